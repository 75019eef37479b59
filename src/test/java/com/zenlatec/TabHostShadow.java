package com.zenlatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's TabHost keeps the tabs but hosts no tab content: it starts no tab activity, puts the
 * indicators beside the tab widget instead of in it, and calls the tab-change listener even for the
 * tab already shown. This one does what the platform's TabHost does with its LocalActivityManager:
 * the first tab added becomes current, indicators go into the tab widget, and a tab's activity is
 * created (or resumed) when the tab becomes current, the previous one paused, before the listener
 * hears of it. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

    @RealObject
    private TabHost host;
    private final List<TabHost.TabSpec> specs = new ArrayList<>();
    private final Map<String, ActivityController<? extends Activity>> tabActivities = new HashMap<>();
    private ActivityController<? extends Activity> current;
    private int shown = -1;
    /** Every tab activity started, to be ended with the test as the process would end them. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        super.addTab(spec);
        specs.add(spec);
        View indicator = shadowOf(spec).getIndicatorAsView();
        if (indicator != null) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
        } else {
            TextView title = new TextView(host.getContext());
            title.setId(android.R.id.title);
            title.setText(shadowOf(spec).getIndicatorLabel());
            indicator = title;
        }
        if (getTabWidget() != null) {
            getTabWidget().addView(indicator);
        }
        if (shown == -1) {
            setCurrentTab(0);
        }
    }

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        if (index < 0 || index >= specs.size() || index == shown) {
            return;
        }
        shown = index;
        Intent intent = shadowOf(specs.get(index)).getContentAsIntent();
        if (intent != null) {
            if (current != null) {
                current.pause();
            }
            String tag = specs.get(index).getTag();
            current = tabActivities.get(tag);
            if (current == null) {
                current = Robolectric.buildActivity(activityClass(intent), intent).setup();
                tabActivities.put(tag, current);
                started.add(current);
            } else {
                current.resume();
            }
        }
        super.setCurrentTab(index);
    }

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).getTag().equals(tag)) {
                setCurrentTab(i);
            }
        }
    }

    /** The activity shown in the tab with this tag, once the tab has been current. */
    public Activity tabActivity(String tag) {
        ActivityController<? extends Activity> controller = tabActivities.get(tag);
        return controller == null ? null : controller.get();
    }

    /** Ends the tab activities of the test (their timers and receivers with them). */
    static void destroyTabActivities() {
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended
            }
        }
        started.clear();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
