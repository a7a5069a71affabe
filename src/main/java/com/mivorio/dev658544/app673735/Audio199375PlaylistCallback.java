/*
 * MetadataFetchTask callback for one Audio199375 item. Stream info goes to showTrackInfo with that
 * item, and error code -3 or -1 stores the string argument in lastErrorHtml; other codes are
 * ignored.
 */
package com.mivorio.dev658544.app673735;

final class Audio199375PlaylistCallback implements MetadataFetchTask.DownloadCallback
{
	final Audio199375 audio;
	final AudioItem item;

	Audio199375PlaylistCallback(Audio199375 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String error, int code)
	{
		if (code == -3 || code == -1)
		{
			audio.lastErrorHtml = error;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		audio.showTrackInfo(item, streamInfo);
	}
}
