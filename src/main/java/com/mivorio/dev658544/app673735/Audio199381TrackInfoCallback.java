package com.mivorio.dev658544.app673735;

/**
 * Fills the track info fields from the loaded info and shows the track info dialog for the item.
 */
final class Audio199381TrackInfoCallback implements TrackInfoListener
{
  // Reference to the instantiating class
  final Audio199381 outer;
  
  // Reference to the item whose track info got loaded
  final AudioItem item;

  
  Audio199381TrackInfoCallback(final Audio199381 audio, final AudioItem item)
  {
    super();
    
    // Set the reference to the instantiating class
    outer = audio;
    
    // Set the reference to the item whose track info got loaded
    this.item = item;
  }
  

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    
    this.outer.clearTrackInfo();

    this.outer.trackTitle = this.item.title;
    
    // A null result leaves artist, album and year blank instead of keeping values from an earlier
    // track.
    if (trackInfo != null)
    {
      // The info is available
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      // No info available; use blanks for these
      this.outer.trackArtist = this.outer.trackAlbum = this.outer.trackYear = "";
    }
    
    // The shoutcast field is always blank for a track.
    this.outer.trackShoutcast = "";
    
    this.outer.trackDescription = this.item.description;
    
    // The fields must be set before applyTrackInfo and prepareTrackInfoDialog, which work from
    // them.
    this.outer.updateTrackInfoViews();

    this.outer.showingTrackInfo = true;
    
    this.outer.prepareTrackInfoDialog();
    
    this.outer.showDialog(2);
  }

}
