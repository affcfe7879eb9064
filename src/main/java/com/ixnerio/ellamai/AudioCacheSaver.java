/*
 * IntentService that turns the parcelled cache map into JSON and writes it privately under the
 * requested file name on its worker thread. It then broadcasts the outcome with category DEFAULT
 * and echoes the file name back; AudioCacheLoader reads the same file.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME and reports
 * SAVED, CANCELLED (the service was stopped first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // The file is opened, and so truncated, before the cancel check, which means a CANCELLED
        // reply leaves nothing written to it.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            byte[] data = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
            if (cancelled)
                result = "CANCELLED";
            else
                out.write(data);
        } catch (IOException | JSONException | RuntimeException e) {
            // RuntimeException is caught as well, which covers a request with no cache extra
            // (cache.toJson() on null), so every request still gets a reply.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixnerio.ellamai.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
