package com.pelreVan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a playlist item the phone's ringtone, notification or alarm sound: saves the track to the
 * shared folder of that sound type, adds it to the media store, and sets it as the default sound.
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
        int type = intent.getIntExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent("com.pelreVan.SetRingtoneService.RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            if (item.isAsset()) {
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                copyAsset(assetPath, file);
            } else {
                FileFetcher.fetch(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (soundUri == null) {
                throw new IOException("The media store refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra("com.pelreVan.extra.TO_PATH", soundUri.toString());
        } catch (IOException | SecurityException e) {
            result = new Intent("com.pelreVan.SetRingtoneService.ERROR");
            result.putExtra("com.pelreVan.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
