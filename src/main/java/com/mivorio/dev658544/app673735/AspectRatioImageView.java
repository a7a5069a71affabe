/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads an
 * adjust bit set, an optional ancestor id and two ratios from XML attributes into final fields.
 * onMeasure takes the space inside the padding and may cap it by a fraction of a named ancestor's
 * size. It then rewrites one or both measure specs as EXACTLY, depending on the adjust bits,
 * before handing off to ImageView's own measuring.
 */
package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthAdjust;
    private final boolean heightAdjust;
    /**
     * -1 when the parentId attribute is absent, which turns off the ancestor cap in onMeasure.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width that may be used; when both ratios are 1.0 the ancestor
     * lookup is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute with no default style resource; the
        // array must be recycled once the reads below are done.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: bit 1 makes height follow width, bit 2 makes width follow
        // height, and 3 fits the drawable inside both bounds.
        widthAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // adjust is read twice, once per bit, so a value of 3 sets both flags and 0 sets neither,
        // which leaves plain ImageView measuring.
        heightAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        // These are the spec sizes minus padding, so with a small or zero spec size they can be
        // zero or negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // The cap applies only when an id was configured and at least one ratio differs from 1.0.
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find the ancestor view with the configured id
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up through View parents and stops at the first one whose id matches; it ends
            // as null when a non-View parent is reached with no match, and then no cap is applied.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null) {
                    double size;
                    // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                    // WRAP_CONTENT are negative and fall back to the ancestor's last measured
                    // width; for example width 400, ratio 0.5 and padding 20 give 400*0.5-20 =
                    // 180.
                    if (params.width > 0) {
                        size = params.width * widthRatio - horizPadding;
                    } else {
                        size = parent.getMeasuredWidth() * widthRatio - horizPadding;
                    }
                    // The cap only ever shrinks maxWidth and is ignored when it is not positive,
                    // so with maxWidth 300 and size 180 the width becomes 180.
                    if (size > 0 && maxWidth > size) {
                        maxWidth = size;
                    }
                    if (params.height > 0) {
                        size = params.height * heightRatio - vertPadding;
                    } else {
                        size = parent.getMeasuredHeight() * heightRatio - vertPadding;
                    }
                    if (size > 0 && maxHeight > size) {
                        maxHeight = size;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // constrain width and/or height proportionally
            if (widthAdjust && heightAdjust) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Uses the smaller scale so both bounds hold; for example maxWidth 300,
                    // maxHeight 400 and a 200x100 drawable give min(1.5, 4) = 1.5, so the size
                    // becomes 300x150. The scale can exceed 1 and enlarge the drawable, and abs
                    // keeps it non-negative.
                    double scale = Math.min(Math.abs(maxWidth/width), Math.abs(maxHeight/height));
                    width = scale * width;
                    height = scale * height;
                    // Adding 0.5 before truncating rounds to the nearest pixel, and padding is
                    // added back because measure specs include it.
                    int finalWidth = (int) (width + 0.5) + horizPadding;
                    int finalHeight = (int) (height + 0.5) + vertPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthAdjust) {
                double width = d.getIntrinsicWidth();
                if (width > 0) {
                    double height = d.getIntrinsicHeight();
                    // Only the height spec becomes EXACTLY and the width spec passes through
                    // unchanged; for example maxWidth 300 and a 200x100 drawable give height 150.
                    height = maxWidth * height / width;
                    int finalHeight = (int) (height + 0.5) + vertPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightAdjust) {
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    double width = d.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 300 and a 200x100 drawable give width
                    // 300*200/100 = 600.
                    width = maxHeight * width / height;
                    int finalWidth = (int) (width + 0.5) + horizPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
