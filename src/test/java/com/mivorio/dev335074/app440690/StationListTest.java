package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    @Test
    public void launcherListsTheStationsAndOpensThePickedOne() {
        StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Station 113593", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        assertEquals("com.mivorio.dev335074.app440690.Radio113593", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
