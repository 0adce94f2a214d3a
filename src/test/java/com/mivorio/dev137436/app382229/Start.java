package com.mivorio.dev137436.app382229;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): the stub server and the host's part, then the
 * launcher, printing what it shows. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        new Host();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        ListView list = launcher.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
