package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio113593Test {

    private final StationScreen<Radio113593> screen = new StationScreen<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        screen.open(Radio113593.class);

        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertTrue(screen.audio.getCurrentItem().isAsset());
        assertEquals("Station 113593 jingle", screen.text(R.id.track_title));
    }
}
