package com.mivorio.dev658544.app673735;

/**
 * A SHOUTcast server's figures for its stream, read from the server's status page (/7.html).
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /** Not 0 while the server is online. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private String songTitle = "";

    /** The one instance that stands for no info; the screens compare with it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song that the stream is playing; "" if none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status page, one line inside its HTML tags:
     * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle. The
     * song title may hold commas. Null if the page is not such a line.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
