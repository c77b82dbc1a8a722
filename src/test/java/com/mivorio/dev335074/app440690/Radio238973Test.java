package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio238973Test {

    private final StationScreen<Radio238973> screen = new StationScreen<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @Before
    public void open() {
        screen.open(Radio238973.class);
    }

    @Test
    public void doesItsJobs() {
        Radio167251Test.doesTheJobs(screen, "238973", () -> Radio238973_PlaylistManager.getStatus(screen.app));
    }

    @Test
    public void trackInfoFallbacksGoThroughItsReporters() {
        // AssetErrorReporter: an asset that can't be opened still shows its own title and description.
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Station 238973 jingle", Radio167251Test.dialogText(R.id.title_text));
        assertEquals("The station jingle", Radio167251Test.dialogText(R.id.description_text));

        // StreamInfoCallback: a stream without a status page is remembered by its error code.
        String dead = "http://127.0.0.1:1/;";
        screen.audio.getPlaylist().getItem(1).uri = dead;
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(dead, screen.activity.lastBadHtml);

        // MissingItemReporter: with no track picked the progress dialog closes with a toast.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertEquals(screen.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
