/*
 * Tests setting a track as the ringtone, notification sound or alarm sound from its long-press
 * menu. The track is copied into the matching public folder of external storage, handed to the
 * media scanner and made the system default of that type. Each test grants or withholds the
 * storage and write-settings permissions. When they are missing, the app first explains and sends
 * the user to the system write-settings screen, then explains and requests storage at run time,
 * and carries out the chosen action once both arrive. Refused requests, live streams, absent
 * storage, no phone radio and failed downloads each end without a default.
 */
package com.norraVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Full permission names, as granted through the shadow application and as compared with the
     * permissions the activity requests.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String SETTINGS = "android.permission.WRITE_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private Audio335027 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device where the user has not yet let the app change system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /** Long-presses the first track and returns the context menu that opens. */
    private AlertDialog longPress() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the menu entry titled res; false when it is not offered. */
    private boolean pick(AlertDialog menu, int res) {
        // Compares each list item's toString with the resource text and clicks the first match,
        // settling so the action's work is done on return.
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(res))) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return true;
            }
        }
        return false;
    }

    private AudioItem firstTrack() {
        // Item 0 of the adapter is the item the long-press menu acts on, so tests change its type
        // or uri before choosing.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    private boolean choose(int res) {
        return pick(longPress(), res);
    }

    /** The file that the system default sound of the type points at. */
    private File defaultSound(int type) {
        // No default of the type gives a null URI, and this method then returns null.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return uri == null ? null : new File(uri.getPath());
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void eachEntrySetsTheDefaultOfItsTypeToACopyOfTheTrack() throws IOException {
        shadowOf(app).grantPermissions(STORAGE, SETTINGS);
        activity = host.launch().get();
        byte[] rain = app.getAssets().open("rain.wav").readAllBytes();
        // 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. They
        // line up by index with the menu entries and public folders.
        int[] types = {1, 2, 4};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // For each type the default must point at rain.wav in that folder, hold the asset's bytes
        // and have been passed to the media scanner.
        for (int i = 0; i < 3; i++) {
            assertTrue(choose(entries[i]));
            File file = defaultSound(types[i]);
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "rain.wav"), file);
            assertArrayEquals(rain, Files.readAllBytes(file.toPath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        }
    }

    @Test
    public void missingPermissionsAreExplainedRequestedAndTheActionResumes() throws IOException {
        // The rationale flag makes the app explain before requesting storage; write settings is
        // explained first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity = host.launch().get();
        choose(R.string.audio_context_menu_alarm_sound);
        // The positive button on the write-settings explanation starts the system
        // MANAGE_WRITE_SETTINGS screen for a result.
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Once that permission is granted, the returned result brings up the storage explanation.
        shadowOf(app).grantPermissions(SETTINGS);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // Result 0 is PERMISSION_GRANTED, so granting storage resumes the alarm action picked
        // before both requests.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        host.settle();
        assertArrayEquals(app.getAssets().open("rain.wav").readAllBytes(), Files.readAllBytes(defaultSound(4).toPath()));
    }

    @Test
    public void refusingDropsThePendingRequest() {
        activity = host.launch().get();
        choose(R.string.audio_context_menu_notification_sound);
        // Negative on the write-settings explanation drops the action. A later activity result,
        // even with the permission now granted, leads to no storage request.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(app).grantPermissions(SETTINGS);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The second attempt gets a storage result of -1 (PERMISSION_DENIED), so no notification
        // default is set.
        choose(R.string.audio_context_menu_notification_sound);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        host.settle();
        assertNull(defaultSound(2));
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutRadioAreRefusedWithToasts() {
        shadowOf(app).grantPermissions(STORAGE, SETTINGS);
        activity = host.launch().get();
        AudioItem item = firstTrack();
        // Changing the adapter's item changes what the action sees, and a live stream is refused
        // with a toast.
        item.type = AudioItem.Type.LIVE_STREAM;
        choose(R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        item.type = AudioItem.Type.TRACK;
        // With storage removed the copy is refused, and the toast names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(R.string.audio_context_menu_alarm_sound);
        assertEquals("There is no external storage to keep the alarm sound on.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        AlertDialog menu = longPress();
        // The radio is gone after the menu offered the entry, so the action checks again.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, R.string.audio_context_menu_ringtone));
        assertEquals("This device can't take calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // With no radio the menu no longer offers the ringtone entry, and no ringtone default was
        // ever set.
        assertFalse(choose(R.string.audio_context_menu_ringtone));
        assertNull(defaultSound(1));
    }

    @Test
    public void webTrackIsDownloadedAndAFailureBroadcastsError() throws IOException {
        byte[] tone = {1, 2, 3, 4};
        // Port 0 picks any free loopback port. Only /tone.mp3 is served, so a request for gone.mp3
        // gets a 404 reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        List<String> results = new ArrayList<>();
        // Records the service's success and error broadcasts in arrival order.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        shadowOf(app).grantPermissions(STORAGE, SETTINGS);
        activity = host.launch().get();
        AudioItem item = firstTrack();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // With the first row pointing at the server, the ringtone is downloaded and kept under the
        // URL's file name with the served bytes.
        item.uri = base + "tone.mp3";
        choose(R.string.audio_context_menu_ringtone);
        // The alarm request for the missing file fails, so there is no alarm default and the
        // second broadcast is the error.
        item.uri = base + "gone.mp3";
        choose(R.string.audio_context_menu_alarm_sound);
        // Each choose settles, so both downloads are done before the server stops and the checks
        // run.
        server.stop(0);
        assertEquals("tone.mp3", defaultSound(1).getName());
        assertArrayEquals(tone, Files.readAllBytes(defaultSound(1).toPath()));
        assertNull(defaultSound(4));
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), results);
    }
}
