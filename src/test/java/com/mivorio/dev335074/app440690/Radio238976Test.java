package com.mivorio.dev335074.app440690;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio238976Test {

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Test
    public void goesThroughItsJobs() {
        Radio238974Test.goesThroughItsJobs(Radio238976.class);
    }
}
