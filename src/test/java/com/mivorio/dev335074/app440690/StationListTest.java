package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /** A screen as the stations are: its parent is the first class of activity_000_classes. */
    public static class Screen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityDefaults().isReachable(this, "material");
        }
    }

    @Test
    public void launcherListsTheStationsAndOpensThePickedOne() {
        StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Station 113593", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        assertEquals("com.mivorio.dev335074.app440690.Radio113593", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upGoesToTheLauncherOverTheScreen() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
