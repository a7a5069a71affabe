/*
 * Fills the Audio199401 screen's track info fields once the tags of one item are read, then shows
 * dialog 2. Dialog 3 is removed and clearTrackInfo runs first. Title and description come from the
 * AudioItem; artist, album and year come from the TrackInfo, each blank when it is null; Shoutcast
 * is always blank. showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2).
 */
package com.mivorio.dev658544.app673735;

final class Audio199401TrackInfoCallback
implements TrackInfoListener {
    final Audio199401 activity;
    final AudioItem item;

    Audio199401TrackInfoCallback(Audio199401 audio199401, AudioItem audioItem) {
        this.activity = audio199401;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
