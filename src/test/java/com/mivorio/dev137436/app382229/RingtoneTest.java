/*
 * Runs SetRingtoneService on an intent carrying an audio item, its folder and a RingtoneManager
 * type, and checks the broadcast it sends back. An asset yields RINGTONE_SET, with the default
 * sound of that type readable through the content resolver. A missing asset or a live stream
 * yields ERROR.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.util.List;

/** SetRingtoneService, sent the intent the list screens send. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the extra keys and the reply actions.
     */
    private static final String SERVICE = "com.mivorio.dev137436.app382229.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mounted() {
        // Each test runs with external storage reported as mounted and a MIME type known for .wav
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }

    private Intent send(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Radio84291/radio_playlist_382229_137436_84291");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread. The reply is the last broadcast
        // recorded for the application, and get(-1) throws if none was sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        Intent reply = send(new AudioItem("jingle.wav", "Station jingle", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "RINGTONE_SET", reply.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // The default notification URI must open through the content resolver and give 2044 bytes,
        // the length the test expects of the copy.
        InputStream copy = app.getContentResolver().openInputStream(sound);
        assertEquals(2044, HttpDownloadUtils.readAll(copy).length);
        copy.close();
    }

    @Test
    public void missingAssetOrLiveStreamSendsAnError() {
        Intent reply = send(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", reply.getAction());
        // A live stream fails with a fixed message in the ERROR_MESSAGE extra and leaves the
        // default ringtone unset.
        reply = send(new AudioItem("http://localhost:18080/radio/stream", "Mivorio Radio", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "ERROR", reply.getAction());
        assertEquals("A live stream cannot be set as ringtone", reply.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) == null);
    }
}
