/*
 * Launches MainActivity under Robolectric and checks its launcher list: which entries the
 * ListView's adapter reports, and which intent the e-mail entry starts. list() pulls the ListView
 * out of the activity's content frame, and tap() finds an entry by its string form and clicks it.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Host host = new Host();
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly launched activity.
     */
    private final MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
    private ListView list() {
        // This assumes the activity's root view is the ListView itself. Any other root would throw
        // a ClassCastException here.
        return (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void tap(String entry) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched through String.valueOf of the adapter item, the same form the
            // listing test collects.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // performItemClick needs a row view, so one is built with no recycled view. The
                // position is passed as the item id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A missing entry fails the test, where returning quietly would let the assertions that
        // follow run against nothing.
        throw new AssertionError("no entry " + entry);
    }

    @Test
    public void listsEveryScreenByItsTitleAndTheEmailEntry() {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list().getAdapter().getItem(i)));
        }
        // The list is compared in order: the thirteen playlist screens by title, then the e-mail
        // entry last.
        assertEquals(Arrays.asList(
                "Playlist 199365",
                "Playlist 199366",
                "Playlist 199369",
                "Playlist 199371",
                "Playlist 199375",
                "Playlist 199381",
                "Playlist 199388",
                "Playlist 199401",
                "Playlist 199404",
                "Playlist 199408",
                "Playlist 199418",
                "Playlist 199420",
                "Playlist 199421",
                "Send us an e-mail"), entries);
    }

    @Test
    public void emailEntrySendsTheMailtoIntent() {
        tap("Send us an e-mail");
        // Robolectric records started intents instead of launching them. If nothing was started
        // this returns null and the next line throws.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:contact@mivorio.example", sent.getData().toString());
        assertEquals("Mivorio Audio", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
