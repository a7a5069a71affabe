/*
 * Sends an email through EmailUtils, taking the address, subject and body from string resources.
 */
package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.content.res.Resources;

public class Email24516 {
 
  public void runIntent(Context context) {
    // Strings are resolved through the application context's resources.
    Resources res = context.getApplicationContext().getResources();
    EmailUtils.sendEmail(context,
      res.getString(R.string.Email24516_address),
      res.getString(R.string.Email24516_subject),
      res.getString(R.string.Email24516_text));
  }
}
