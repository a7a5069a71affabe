/*
 * A RecyclerView that drops its adapter whenever it is detached from its window.
 */
package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Passing true removes and recycles the existing views, so nothing from the old adapter stays
    // attached after detaching.
    swapAdapter(null, true);
  }
}
