/*
 * IntentService that reads the cache file named in the request on its worker thread and answers
 * with a broadcast whose action ends in LOADED, CANCELLED or ERROR. Every reply has category
 * DEFAULT and echoes EXTRA_FILENAME, so a receiver can tell which request it answers.
 * AudioCacheSaver writes the same JSON format that is parsed here.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap saved in the app's file EXTRA_FILENAME and sends it in a LOADED
 * broadcast (an empty one while the file does not exist yet), or reports CANCELLED (the service
 * was stopped first) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set from onDestroy() on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        Intent broadcast = new Intent();
        if (!getFileStreamPath(filename).exists()) {
            broadcast.setAction("com.ixnerio.ellamai.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } else try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading stops early once the service is cancelled, but the partial bytes are still
            // parsed; if that parse fails, the reply is CANCELLED rather than ERROR.
            for (int n; !cancelled && (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            AudioCacheMap cache = AudioCacheMap.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            // When the service is cancelled, the action is CANCELLED even though the parsed map is
            // attached, and that map may come from only part of the file.
            broadcast.setAction("com.ixnerio.ellamai.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : "LOADED"));
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException e) {
            broadcast.setAction("com.ixnerio.ellamai.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : "ERROR"));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
