/*
 * Opens the device's e-mail composer through an ACTION_SENDTO intent on a mailto URI, with the
 * subject and body passed as intent extras.
 */
package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class EmailUtils {
    private EmailUtils() {
    }

    /**
     * Opens the e-mail composer with the address, subject and text filled in.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, needs FLAG_ACTIVITY_NEW_TASK, as there is no calling task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
