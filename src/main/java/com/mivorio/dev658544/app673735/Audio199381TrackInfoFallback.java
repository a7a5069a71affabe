package com.mivorio.dev658544.app673735;

/**
 * Shows the track info dialog with only the item's own title and description when no other info
 * could be obtained.
 */
final class Audio199381TrackInfoFallback implements Runnable
{
  // Reference to the instantiating class
  final Audio199381 outer;
  
  // Reference to the item whose info is being loaded
  final AudioItem item;

  // Anonymous inner class constructor
  Audio199381TrackInfoFallback(final Audio199381 audio, final AudioItem audioitem)
  {
    super();
    
    // Set the reference to the instantiating class
    outer = audio;
    
    // Set the reference to the item whose info could not be obtained
    item = audioitem;
  }

  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    
    this.outer.clearTrackInfo();
    
    this.outer.prepareTrackInfoDialog();

    this.outer.trackTitle = this.item.title;
    
    // These are blanked so values from a previously shown track never appear.
    this.outer.trackArtist = this.outer.trackAlbum = this.outer.trackYear =
        this.outer.trackShoutcast = "";
    
    this.outer.trackDescription = this.item.description;
    
    this.outer.updateTrackInfoViews();

    this.outer.showingTrackInfo = true;
        
    this.outer.showDialog(2);
  }

}
