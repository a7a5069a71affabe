package com.mivorio.dev658544.app673735;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info is available.
 */
final class Audio199381ErrorToast implements Runnable
{
  // Reference to the instantiating class
  final Audio199381 outer;
  
  // Anonymous inner class constructor
  Audio199381ErrorToast(final Audio199381 audio)
  {
    super();
    
    // Set the reference to the instantiating class
    outer = audio;    
  }

  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);

    // Let the user know nothing was found
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
