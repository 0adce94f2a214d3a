/*
 * Checks that the launcher list shows four entries, and that tapping the first three starts the
 * podcast screen, the radio screen and a store page for another app.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Measures the list and lays it out in a 480 × 800 frame, as a screen would, before the test
     * reads its adapter and clicks rows.
     */
    private ListView open(Activity000 activity) {
        ListView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void listsItsFourEntriesAndOpensEach() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = open(activity);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Podcast", list.getAdapter().getItem(0));

        // performItemClick with a null view still calls the list's click listener with the given
        // position.
        list.performItemClick(null, 0, 0);
        assertEquals(Podcast8919.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        assertEquals(Radio84291.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        // The third entry opens a market URI rather than an activity in this app.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.mivorio.dev137436.app41426", store.getDataString());
    }
}
