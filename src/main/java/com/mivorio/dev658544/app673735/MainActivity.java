/*
 * Builds the launcher list from this app's own activities as declared to the package manager,
 * skipping the launcher itself, and appends an e-mail row. The class names in screens line up with
 * the adapter's first rows, so a clicked position either starts that screen or, one past them,
 * sends the e-mail. The remaining overrides leave the launcher with no parent screen and no up
 * arrow.
 */
package com.mivorio.dev658544.app673735;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every screen of the app by its title, and the e-mail entry last.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i is the class of adapter row i; the e-mail row sits at index screens.size().
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void setContentView() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        PackageManager pm = getPackageManager();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Without this check the launcher would list itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    adapter.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name should always be found.
            throw new IllegalStateException(e);
        }
        adapter.add(getString(R.string.send_email));
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With three screens, positions 0 to 2 open a screen and position 3 is the e-mail row.
        if (position < screens.size()) {
            startActivity(new Intent().setClassName(this, screens.get(position)));
        } else {
            new Email24516().runIntent(this);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array makes ParentChecker.findParent return null, so the up arrow does nothing
        // here.
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
