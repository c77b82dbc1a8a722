/*
 * Runs the shared jobs routine from Radio113594Test for Radio167250. The server is started and the
 * screen opened before the test, the screen is closed after it, and the server is stopped after
 * the class.
 */
package com.mivorio.dev335074.app440690;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio167250Test {

    private final StationScreen<Radio167250> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio167250.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void goesThroughItsJobs() throws Exception {
        Radio113594Test.jobs(screen, "167250");
    }
}
