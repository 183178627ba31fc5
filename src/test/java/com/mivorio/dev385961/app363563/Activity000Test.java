/*
 * Robolectric tests of the launcher's screen list and of Up navigation back to it.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        // The last row of the list is expected to be the YouTube screen, shown by its activity
        // title.
        assertEquals(launcher.getString(R.string.YouTube_activity_title), list.getAdapter().getItem(screens.length - 1));

        // Tapping that row must start the activity whose class name is the last entry of the
        // screens array.
        list.performItemClick(null, screens.length - 1, 0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screens[screens.length - 1], started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Gallery40599 screen = Robolectric.buildActivity(Gallery40599.class).setup().get();
        // Selecting the home item must start the launcher and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
