/*
 * An IntentService that, on its worker thread, reads an AudioItem, its asset folder and a ringtone
 * type from the intent. It copies the track into public storage registered in the media store and
 * makes the new entry the device default for that type. saveTrack chooses the target folder and
 * media flags and creates the media entry, through a relative path on API 29 and later or through
 * a file path before that. It then streams the bytes from the assets or from the network.
 * onHandleIntent sends a local broadcast of success, or of failure on an IOException.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track among the device's ringtones, notification or alarm sounds and sets it as the
 * default sound of that type. Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev385961.app363563.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type in the intent, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            Uri ringtoneUri = saveTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR);
        }
        // The category is added so that receivers whose filters name CATEGORY_DEFAULT match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Copies the track, from the assets or from its URL, among the device's sounds of the type
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification, unknown values included, goes to the
        // alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The stored file takes the last path segment of the uri: "sounds/bell.mp3" gives
        // "bell.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri ringtoneUri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // The media store creates the file in the folder
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (ringtoneUri == null) {
                throw new IOException("Cannot add " + fileName + " to the media store");
            }
            out = getContentResolver().openOutputStream(ringtoneUri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, fileName);
            // Before API 29 the media row is tied to the file by its absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Asset tracks are opened as folder/uri, or as uri alone when no folder is given; other
        // tracks are read from their URL.
        InputStream in = item.isAsset()
                ? getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // Copies in 8 KiB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when copying fails; the error then reaches
            // onHandleIntent, which broadcasts ERROR.
            in.close();
            out.close();
        }
        return ringtoneUri;
    }
}
