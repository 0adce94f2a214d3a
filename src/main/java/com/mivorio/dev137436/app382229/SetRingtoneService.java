/*
 * Handles one request per intent on the IntentService worker. It reads the item, asset folder and
 * ringtone type from PREFIX-named extras, then opens the item's audio. It inserts a media store
 * row flagged for that type, copies the bytes into it and makes the new uri the type's default.
 * Any IOException or RuntimeException along the way turns the reply into ERROR carrying the
 * exception's message, and exactly one broadcast goes out at the end either way.
 */
package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to shared
 * storage, registers it with the media store and sets it with RingtoneManager. Answers
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and reply action is built from this prefix, so senders and receivers must form
     * the same strings; the error message extra alone uses its own name.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app382229.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE, and any value other than notification or alarm
        // is treated as a ringtone in the name, folder and flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The localized type name is used only in the messages of the two checks that follow.
            String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                    : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
            if (!StorageUtils.isExternalStorageAvailable()) {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName));
            }
            // Live streams are refused before any stream is opened or any row inserted.
            if (item.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
            }
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The display name is the last path segment of the item's uri, and its extension picks
            // the MIME type; with no known extension getMimeTypeFromExtension gives null.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // A null item throws NullPointerException before this point, and a file that can't be
            // opened throws here; both are caught below and reported as ERROR.
            InputStream in = open(item, folder);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // From Android 10 the media store places the file by RELATIVE_PATH. Before that the
            // row needs an absolute DATA path, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            // copy closes both streams, even when the write fails.
            copy(in, getContentResolver().openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction(PREFIX + "ERROR");
            reply.putExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** The item's audio: an asset of the folder, a local file or the downloaded copy of a remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the asset name is the item's uri itself; otherwise it is
            // folder/uri.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Remote items are read from the path AudioCacheMap gives for their uri. If nothing was
        // downloaded there, FileNotFoundException is thrown and the reply becomes ERROR.
        return new FileInputStream(item.isLocalFile() ? item.uri : new AudioCacheMap().getPath(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                // The whole file is read into memory and written in a single call.
                out.write(HttpDownloadUtils.readAll(in));
            } finally {
                // The nested finally blocks close out before in, and in is still closed if closing
                // out throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
