package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The track-info dialog's fetches, as the screens start them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Shared by all callbacks, so a test can compare the full sequence, such as an error followed
     * by an empty info.
     */
    private final List<Object> heard = new ArrayList<>();

    /** What a screen's stream-info helper hears, in order. */
    private final MetadataFetchTask.DownloadCallback streamCallback = new MetadataFetchTask.DownloadCallback() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            heard.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            heard.add(url + " " + errorCode);
        }
    };

    @Test
    public void aLiveStreamsFiguresComeFromItsServersStatusPage() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            new MetadataFetchTask(streamCallback).execute("http://127.0.0.1:" + server.port() + "/stream");
            host.settle();
        } finally {
            server.stop();
        }
        assertEquals(1, heard.size());
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, info.status);
        assertEquals(32, info.maxListeners);
        assertEquals(64, info.bitrate);
        assertTrue(info.getSongTitle().startsWith("Stand-in Radio - "));
    }

    @Test
    public void anUnreachableStatusPageReportsItsErrorAndThenNoInfo() throws Exception {
        int port;
        // Binds a free loopback port and closes the socket right away, so nothing listens on that
        // port when the fetch runs.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        new MetadataFetchTask(streamCallback).execute(url);
        host.settle();
        // The error arrives with code -1 and comes before the empty info. The order is part of
        // what is asserted.
        assertEquals(Arrays.<Object>asList(url + " -1", StreamInfo.empty()), heard);
    }

    @Test
    public void anAssetsTagsAreRead() throws Exception {
        host.assetTags("tone_low.wav", "Stand-in Band", "Tones", "2024");
        new AssetMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                heard.add(info);
            }
        }).execute(host.app.getAssets().openFd("tone_low.wav"));
        host.settle();
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Stand-in Band", "Tones", "2024"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void theStatusPageIsOneLineOfSevenFields() {
        StreamInfo info = StreamInfo.parse("<html><body>3,1,7,32,5,128,Band - Song, Part 2</body></html>");
        assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // Commas inside the seventh field stay in the title, and an empty seventh field gives an
        // empty title.
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        assertEquals("", StreamInfo.parse("0,0,0,32,0,64,").getSongTitle());

        assertNull(StreamInfo.parse("<html><body>Server is down</body></html>"));
        // A page with no fields, or a non-numeric field, parses to null rather than to a partial
        // info.
        assertNull(StreamInfo.parse("1,1,many,32,1,64,Song"));
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are cut down to whole seconds, not rounded: 59999 ms gives 0:59. 754000 ms
        // is 754 s, which is 12 minutes and 34 seconds.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("12:34", TimeFormatter.format(754000));
    }
}
