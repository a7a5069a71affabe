/*
 * A Robolectric test used as a console runner: it launches MainActivity and prints its title and
 * numbered launcher entries. When the open system property names an entry by its text or its
 * 1-based number, it taps that entry. An intent for this app's own package is launched and its
 * RecyclerView rows are printed as their visible texts; any other intent is printed as its action,
 * data and sorted extras. A StandInServer runs for the whole test, started before it and stopped
 * after it.
 */
package com.mivorio.dev658544.app673735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import server.StandInServer;

/**
 * The start: launches the app as the system does and prints what the launcher shows. With
 * -Dopen=ENTRY it taps that entry and prints what comes up: the next screen's title and rows, or
 * the intent that was sent. Run by the README's start command. The stand-in server runs meanwhile, for the
 * remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.screenBinds();
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("== " + main.getTitle());
        // find searches depth-first from the decor view, so the first ListView it meets is used.
        ListView list = find(main.getWindow().getDecorView(), ListView.class);
        String open = System.getProperty("open");
        int tap = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String entry = String.valueOf(list.getAdapter().getItem(i));
            System.out.println("  " + (i + 1) + ". " + entry);
            // Matches on text or 1-based number; when several entries match, the last one wins
            // because the loop keeps going.
            if (entry.equals(open) || String.valueOf(i + 1).equals(open)) {
                tap = i;
            }
        }
        // Without the property, only the launcher list is printed.
        if (open == null) {
            return;
        }
        if (tap < 0) {
            System.out.println("no entry " + open);
            return;
        }
        list.performItemClick(list.getAdapter().getView(tap, null, list), tap, tap);
        Intent sent = shadowOf(main).getNextStartedActivity();
        // Only an explicit component in this app's package is launched; implicit intents and
        // intents for other packages are only described.
        if (sent.getComponent() != null && sent.getComponent().getPackageName().equals(main.getPackageName())) {
            Activity screen = host.launch(sent).get();
            System.out.println("== " + screen.getTitle());
            RecyclerView rows = find(screen.getWindow().getDecorView(), RecyclerView.class);
            RecyclerView.Adapter adapter = rows == null ? null : rows.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Every row, also those below the screen's edge.
                RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                System.out.println("  " + texts(row.itemView, new StringBuilder()));
            }
        } else {
            System.out.println("sent " + sent.getAction() + " " + sent.getData());
            Bundle extras = sent.getExtras();
            // A TreeSet sorts the keys so the output order is stable; an intent with no extras
            // prints no lines.
            for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        }
    }

    /**
     * Searches in pre-order and returns null when no view of the class exists, a case the row
     * printing allows for.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Only visible TextViews with text are added, joined by " | " in the tree's pre-order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
