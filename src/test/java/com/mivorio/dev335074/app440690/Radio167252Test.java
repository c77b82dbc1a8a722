package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio167252Test {

    private final StationScreen<Radio167252> screen = new StationScreen<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @Before
    public void open() {
        screen.open(Radio167252.class);
    }

    @Test
    public void doesItsJobs() {
        Radio167251Test.doesTheJobs(screen, "167252", () -> Radio167252_PlaylistManager.readStatus(screen.app));
    }

    @Test
    public void trackInfoFailuresJustCloseTheProgressDialog() {
        // An asset that can't be opened shows nothing.
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(shadowOf(screen.activity).getDialogById(2));

        // A stream without a status page is not remembered.
        screen.audio.getPlaylist().getItem(1).uri = "http://127.0.0.1:1/;";
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertNull(screen.activity.lastBadHtml);

        // Nor is anything said when no track was picked.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
