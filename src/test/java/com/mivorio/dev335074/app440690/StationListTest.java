/*
 * Robolectric tests for the launcher and for every station's playback notification. The first test
 * checks that the launcher's first entry opens its station screen. The second test starts the
 * server once and loads each class named in the station_classes array by reflection. For each
 * station it opens the screen and reopens it from the notification three times: after picking a
 * track, after a refresh, and after a stop and restart.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    @Test
    public void launcherListsTheStationsAndOpensThePickedOne() {
        StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Station 113593", list.getAdapter().getItem(0));

        // The row's view may be null here, since only its position 0 decides which station is
        // started.
        list.performItemClick(null, 0, 0);
        assertEquals("com.mivorio.dev335074.app440690.Radio113593", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Every station's playback notification opens its screen again: on the track picked, after a
     * refresh, and after a stop and restart reloaded the playlist.
     */
    @Test
    public void eachStationsNotificationReopensItsScreen() throws Exception {
        StationScreen.startServer();
        // The try/finally stops the server even when one station's check fails, so later tests can
        // bind port 8000.
        try {
            for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.station_classes)) {
                reopensFromTheNotification(Class.forName(name).asSubclass(Activity.class));
            }
        }
        finally {
            StationScreen.stopServer();
        }
    }

    private static <T extends Activity> void reopensFromTheNotification(Class<T> station) throws Exception {
        StationScreen<T> screen = new StationScreen<T>().open(station);
        // Picking the archive first means the reopened screen must show a track other than the
        // first one.
        screen.row(3).performClick();
        screen.settle();
        screen.reopenFromTheNotification();
        screen.refreshWhileServing("Other FM");
        screen.reopenFromTheNotification();
        // Stopping and restarting the activity makes the screen reload its playlist before the
        // last reopen.
        screen.controller.pause().stop();
        screen.settle();
        screen.controller.restart().resume();
        screen.settle();
        screen.reopenFromTheNotification();
        screen.close();
    }
}
