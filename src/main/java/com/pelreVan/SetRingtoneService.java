/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, folder and
 * sound-type extras and opens the track either from the app's assets or by fetching it into the
 * cache directory. It then writes the track into the media store by one of two paths, chosen by
 * SDK level. The resulting content URI becomes the default for that sound type. The answer always
 * carries the type extra so a receiver knows which sound it concerns, and any IOException or
 * SecurityException replaces it with the ERROR intent.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a playlist item the phone's ringtone, notification or alarm sound: saves the track in the
 * media store, in the shared folder of that sound type, and sets it as the default sound.
 * Answers with a RINGTONE_SET or an ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.pelreVan.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.pelreVan.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent("com.pelreVan.SetRingtoneService.RINGTONE_SET");
        try {
            // TYPE_ALARM goes to the alarms folder and TYPE_NOTIFICATION to the notifications
            // folder; any other value, ringtone included, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            // An asset path is prefixed with the folder when one is given, so folder "sounds" and
            // uri "bell.ogg" open "sounds/bell.ogg".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                File download = new File(getCacheDir(), name);
                // The download is written to the cache directory under the same name and then read
                // back as a plain file stream.
                FileFetcher.fetch(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
                in = new FileInputStream(download);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // MimeTypeMap returns null for an unknown extension, and then a null MIME type is
            // stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one flag is true for the three known types; for any other type all three are
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file and takes its content.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI is handed to copy, which closes the input and then throws, so the
                // stream is not left open.
                copy(in, soundUri != null ? getContentResolver().openOutputStream(soundUri) : null);
            } else {
                // Before Q the file is written first and then registered by its absolute path in
                // DATA, so the insert must follow the copy.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
                // throws FileNotFoundException, which is an IOException.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // The Q path has already thrown inside copy when the insert returned null, so a null
            // reaches this check only on the older path.
            if (soundUri == null) {
                throw new IOException("The media store refused " + name);
            }
            // This can throw SecurityException when the app may not write system settings; the
            // catch turns that into an ERROR answer.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra("com.pelreVan.extra.TO_PATH", soundUri.toString());
        } catch (IOException | SecurityException e) {
            // A new intent replaces the result, so a failure never carries a TO_PATH.
            result = new Intent("com.pelreVan.SetRingtoneService.ERROR");
            result.putExtra("com.pelreVan.extra.ERROR_MESSAGE", e.getMessage());
        }
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Try-with-resources closes both streams even when the null check throws; a null resource
        // is simply skipped on close.
        try (InputStream from = in; OutputStream to = out) {
            if (to == null) {
                throw new IOException("No place to save the sound");
            }
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = from.read(buffer)) != -1) {
                to.write(buffer, 0, count);
            }
        }
    }
}
