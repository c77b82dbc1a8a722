package com.mivorio.dev335074.app440690;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio167250Test {

    private final StationScreen<Radio167250> screen = new StationScreen<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() {
        screen.open(Radio167250.class);
    }

    /** Stopped, so its receivers hear no broadcasts of the next test. */
    @After
    public void close() {
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void goesThroughItsJobs() {
        Radio113594Test.jobs(screen, "167250");
    }
}
