package com.mivorio.dev658544.app673735;

/**
 * Forwards the result of an item info load back to the Audio199381 that started it.
 */
final class Audio199381PlaylistCallback implements MetadataFetchTask.DownloadCallback
{
  // Reference to the instantiating class
  final Audio199381 outer;
  
  // Reference to the item whose info is being loaded
  final AudioItem item;
  

  // Anonymous inner class constructor
  Audio199381PlaylistCallback(final Audio199381 audio, final AudioItem audioitem)
  {
    super();
    
    // Set the reference to the instantiating class
    outer = audio;
    
    // Set the reference to the item whose info is being loaded
    item = audioitem;
  }
  

  @Override
  public final void onStreamInfo(final StreamInfo info)
  {    
    this.outer.showTrackInfo(this.item, info);
  }
  
  
  @Override
  public final void onError(final String filename, final int errorCode)
  {
    // Only codes -3 and -1 record the filename in lastBadHtml. Every other error code is ignored.
    if (errorCode == -3 ||
        errorCode == -1)
    {
      this.outer.lastBadHtml = filename;
    }
  }

}
