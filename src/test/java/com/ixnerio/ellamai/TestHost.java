/*
 * Supplies the system side that the app's services and media calls need under Robolectric. The
 * constructor registers a media store provider, keys file descriptors for the media shadows by
 * file path, and creates and binds AudioService. Tests then call run, which pushes queued
 * startService intents through onStartCommand, drains each intent service's worker looper and
 * destroys those that stopped themselves, repeating until no intents remain. runUntil repeats run
 * for work the host cannot drain itself. Services are cached by class name, so each class has at
 * most one live instance.
 */
package com.ixnerio.ellamai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out: it creates the app's services as the
 * system would, connects bound services with their real binders, and delivers started intents
 * to their services, waiting for the worker threads of the intent services, and has the media
 * store the system would. An intent service
 * that stopped itself is destroyed, so its next intent gets a new instance.
 */
final class TestHost {
    /**
     * Fifteen seconds for the whole of runUntil, not for each run.
     */
    private static final long TIMEOUT_MILLIS = 15000;
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increases with every delivery, so each onStartCommand call gets a distinct start id,
     * starting at 1.
     */
    private int startId;

    TestHost(Application app) {
        this.app = app;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The media shadows know a file descriptor by the file it is open on, as a decoder would.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // On Linux, /proc/self/fd/N links to the file that descriptor N is open on, and
                // the private fd field holds N. Adding the offset keeps apart assets opened in one
                // file at different offsets.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // AudioService is the one service the screens bind.
        Service player = service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The data source the media shadows see for an asset the app opens.
     */
    static DataSource asset(Context context, String path) throws IOException {
        // The transform above turns the descriptor into its path@offset key while it is still
        // open, so closing it afterwards leaves the key usable.
        try (AssetFileDescriptor file = context.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /**
     * The system's media store, which Robolectric has no provider for: it keeps the rows added
     * to it and a file for each.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's id is its 1-based position in this list, so insert returns the list size after
         * adding: the first row is id 1, the third id 3.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // An id that was never inserted throws IndexOutOfBoundsException rather than answering
            // as a missing row.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row's audio lives at cache/media/RELATIVE_PATH/DISPLAY_NAME, so two rows with
            // the same path and name share one file. The folders are made on every open, so a
            // write mode can create the file.
            File file = new File(getContext().getCacheDir(), "media/" + row(uri).getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + "/" + row(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The row is emptied, not removed, so later ids keep their positions; a deleted row's
            // type then reads as null.
            row(uri).clear();
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Delivers every started intent and waits until the services and the main thread are idle.
     */
    void run() {
        Looper main = Looper.getMainLooper();
        do {
            // Lets main-thread work run first, so anything it starts is queued before delivery.
            shadowOf(main).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop, and removing while iterating the live entry set would throw
            // ConcurrentModificationException.
            for (Map.Entry<String, Service> entry : services.entrySet().toArray(new Map.Entry[0])) {
                Service service = entry.getValue();
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper, kept in the private
                    // mServiceLooper field; idling it runs the queued work before the stop check.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(entry.getKey());
                    }
                }
            }
            // The second idle handles what the workers posted back to the main thread; the loop
            // repeats while a worker or that work started another service.
            shadowOf(main).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Runs the host until the condition holds, for work on other threads such as AsyncTasks.
     */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Runs once before the first check, so a condition already met costs no sleep; otherwise
        // it polls every 10 ms, running the host between checks, and fails once TIMEOUT_MILLIS has
        // passed.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
