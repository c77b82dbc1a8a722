/*
 * Runs SetRingtoneService the way Android starts it, on a track given by file URI. It waits for
 * the service's local broadcast, which names either success or error. setRingtone registers a
 * receiver that records the broadcast's action in result, then polls until that action arrives. On
 * success, the test also reads the default ringtone's content back to compare it byte for byte
 * with the source file.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Both the broadcast actions and the intent extras use this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev335074.app440690.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private String result;

    /** Starts the service for the track at uri as Android does and waits for its broadcast. */
    private void setRingtone(String uri) throws InterruptedException {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter must list every category the broadcast carries, so the default category is
        // added for a broadcast that has it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // result stays null until the first broadcast arrives, which ends the wait loop.
                result = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.TrackType.FILE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // This polls up to 500 times with a 10 ms sleep, about five seconds in all. Each pass
        // idles the main looper so that posted broadcasts are delivered, and the loop stops as
        // soon as result is set.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void copiesTheTrackToRingtonesAndMakesItTheDefault() throws Exception {
        File track = File.createTempFile("tone", ".mp3");
        // The three bytes 1, 2, 3 are what the copy must hold.
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        setRingtone(track.toURI().toString());

        assertEquals(PREFIX + "RINGTONE_SET", result);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // With a four-byte buffer, read fills three bytes and leaves the last slot 0, showing the
        // copy is exactly 1, 2, 3.
        byte[] copy = new byte[4];
        assertEquals(3, context.getContentResolver().openInputStream(uri).read(copy));
        assertArrayEquals(new byte[] {1, 2, 3, 0}, copy);
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() throws Exception {
        // No such file exists in the working directory, so reading the track fails and the service
        // must broadcast its error action.
        setRingtone(new File("missing.mp3").toURI().toString());
        assertEquals(PREFIX + "ERROR", result);
    }
}
