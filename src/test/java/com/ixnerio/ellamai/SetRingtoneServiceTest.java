/*
 * Drives SetRingtoneService as the system would. Each request is an intent whose extras are keyed
 * by the service's class name plus a suffix, TestHost.run delivers it and waits for the worker,
 * and the service's answer is read back from the broadcasts the app sent. The tests check that the
 * chosen default tone ends up pointing at a copy of the track in the media store, and that a
 * failure leaves the default alone.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.ixnerio.ellamai.SetRingtoneService.";
    private static final String FOLDER = "Audio351577/playlist_823037_702461_351577";
    private Application app;
    private TestHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new TestHost(app);
    }

    private Intent setTone(AudioItem item, int type) {
        // Clearing first makes get(0) the broadcast answering this request rather than one left
        // from an earlier call in the same test; if nothing was broadcast, get(0) throws.
        shadowOf(app).clearBroadcastIntents();
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.run();
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    @Test
    public void eachToneTypeIsSetToTheCopiedTrack() throws IOException {
        AudioItem morning = new AudioItem("morning.ogg", "Morning", "", AudioItem.Kind.ASSET);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(PREFIX + "RINGTONE_SET", setTone(morning, type).getAction());
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The type comes from the MIME_TYPE column of the row the service inserted into
            // TestHost's media store.
            assertEquals("audio/ogg", app.getContentResolver().getType(tone));
            try (InputStream copy = app.getContentResolver().openInputStream(tone);
                 InputStream asset = app.getAssets().open(FOLDER + "/morning.ogg")) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
        // Three distinct URIs show that each tone type got its own copy rather than sharing one
        // media store row.
        assertEquals(3, new HashSet<>(java.util.Arrays.asList(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))).size());
    }

    @Test
    public void anItemWhoseAudioCannotBeReadEndsInError() {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Intent result = setTone(new AudioItem("missing.ogg", "Missing", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", result.getAction());
        assertTrue(result.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.ogg"));
        // The alarm default must still be what it was before the failed copy.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
