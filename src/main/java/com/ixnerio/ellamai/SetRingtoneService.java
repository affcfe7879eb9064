/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and tone type, builds a MediaStore row, and hands the opened output to copyTone,
 * which picks the source by where the track lives. Any IOException, from the insert, the source or
 * the copy, ends in the one ERROR broadcast. Success sets the default for the type and broadcasts
 * that type back. mimeType picks the row's type from the file's extension.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: adds a tone in the
 * shared folder for that tone type to the MediaStore, copies the audio into it and makes it the
 * default,
 * then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixnerio.ellamai.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to set, so it is dropped without a broadcast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than alarm or notification, known or not, files the tone under
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the text after the last slash, e.g. "a/b/tone.ogg" gives
            // "tone.ogg"; a uri with no slash is used whole, since lastIndexOf then returns -1.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // From Android 10 the shared folder is named relative to the storage; before, by path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            else
                values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
            // Exactly one of the three tone flags is true for each known type, and the row is
            // marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert becomes an IOException, so it is reported through the same ERROR
            // broadcast, with the title passed to the message.
            if (uri == null)
                throw new IOException(getString(R.string.unable_to_add_to_media_store, item.title));
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copyTone(item, folder, out);
            } catch (IOException e) {
                // The output is closed before this catch runs, so a failed write or close removes
                // the half-filled row before the error is reported.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Reached only after the copy and close succeeded, so the default never points at a
            // row that was deleted.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // the default category to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * A local asset is read from the playlist folder, a downloaded track from its path and an
     * online one from its address.
     */
    private void copyTone(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        // An asset path gets the folder prefix only when a non-empty folder is given: folder
        // "tones" and uri "bell.ogg" open "tones/bell.ogg".
        if (item.isLocalAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        else if (item.uri.startsWith("/"))
            in = new FileInputStream(item.uri);
        else
            in = new URL(item.uri).openStream();
        // The source is closed here whatever happens; the output stays open for the caller to
        // close.
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    private static String mimeType(String name) {
        // Locale.US keeps lowercasing independent of the device language; "BELL.OGG" gives
        // audio/ogg, and any other extension, such as ".m4a", falls back to audio/mpeg.
        String lower = name.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        return "audio/mpeg";
    }
}
