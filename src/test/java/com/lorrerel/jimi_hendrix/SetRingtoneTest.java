/*
 * Robolectric tests for setting a playlist row as the ringtone, notification or alarm sound from
 * the screen's context menu. setUp starts a local HTTP server that serves one 3000-byte file, and
 * turns off the media provider so MediaStore inserts are recorded. launch then sets the
 * write-settings and storage grants, opens the screen, points row 2 at that server and collects
 * every result broadcast into got. Each test drives the flow with pick, answers permission dialogs
 * with press or answer, and checks the outcome with assertSet, the system default URIs and got.
 */
package com.lorrerel.jimi_hendrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
    private static final String WES = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per result broadcast, in arrival order: "SET" for a success or the error message,
     * so tests can compare it with List.of.
     */
    private final List<String> got = new ArrayList<>();
    private AppHost host;
    private Audio578426 a;
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts with storage mounted; refusesWithAToast unmounts it to reach the
        // no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which launch reads back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            final boolean ok = x.getRequestURI().getPath().equals("/files/track3.wav");
            // Only this one path gets a 200 with exactly 3000 bytes. Any other path gets a 404,
            // and a length of -1 tells HttpServer to send no body; aFailedCopyBroadcastsError
            // relies on this to make the copy fail.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? 3000 : -1);
            try (OutputStream o = x.getResponseBody()) { if (ok) o.write(new byte[3000]); }
        });
        server.start();
        // Robolectric's media provider plays MediaProvider for apps targeting 29+, which refuse _data;
        // this app targets 28 (legacy storage), so inserts go to ShadowContentResolver, which records them.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = AppHost.install();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void launch(boolean canWrite, boolean storage)
    {
        writeSettings(canWrite);
        if (storage)
            shadowOf(app).grantPermissions(WES);
        a = host.launch(Audio578426.class).get();
        // The url track points at this test's server.
        playlist().items.get(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/track3.wav";
        final IntentFilter f = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        f.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter only needs to list every category an intent carries, so adding the default
        // category lets broadcasts with it match as well as those without.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent i)
            {
                // Error broadcasts are told apart by the end of their action, and their message
                // extra is recorded so tests can check its text.
                got.add(i.getAction().endsWith("ERROR") ? i.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE) : "SET");
            }
        }, f);
    }

    private Playlist playlist()
    {
        // Returns the playlist held by the recycler's adapter, so edits the tests make to its
        // items, such as a url or a source, land on the object the adapter holds.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void writeSettings(boolean on)
    {
        // On gives MODE_ALLOWED for this app's uid and package; off gives MODE_DEFAULT, the unset
        // mode, not an explicit denial.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    private void pick(int group, int index)
    {
        // The item id is the playlist row and the group is the kind of sound: group 1 sets the
        // ringtone, 2 the notification and 3 the alarm. So pick(3, 2) makes row 2, the server
        // track, the alarm.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // True means the screen handled the item; runUntilIdle then lets the copy and its
        // broadcast finish before the caller asserts.
        assertTrue(a.onContextItemSelected(item));
        host.runUntilIdle();
    }

    private static Uri sound(int type)
    {
        // Null while that type's default has not been set in the test, which the refusal tests
        // check.
        return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
    }

    /** Checks that the last MediaStore entry is the default of that type, a copy of length bytes. */
    private void assertSet(int type, String column, long length)
    {
        final List<ShadowContentResolver.InsertStatement> ins = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is checked, so each call looks at the pick just made even after
        // earlier ones.
        final ShadowContentResolver.InsertStatement last = ins.get(ins.size() - 1);
        final ContentValues v = last.getContentValues();
        assertTrue(v.getAsBoolean(column));
        assertFalse(v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        // The file at the row's DATA path must be a full copy: as long as the track1.wav asset for
        // row 0, or 3000 bytes for the server track.
        assertEquals(length, new File(v.getAsString(MediaStore.MediaColumns.DATA)).length());
        // The default URI must name an entry under the insert's table URI; the trailing slash
        // keeps a longer sibling path from passing as a prefix.
        assertTrue(sound(type).toString().startsWith(last.getUri() + "/"));
    }

    private long assetLength() throws Exception
    {
        return app.getAssets().openFd("track1.wav").getLength();
    }

    /** Checks the latest dialog's message and presses its button. */
    private void press(int message, int button)
    {
        final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        host.runUntilIdle();
    }

    @Test
    public void setsEachSoundFromAnAssetOrRemoteTrack() throws Exception
    {
        launch(true, true);
        pick(1, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, assetLength());
        pick(2, 0);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, assetLength());
        pick(3, 2);
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, 3000);
        assertEquals(List.of("SET", "SET", "SET"), got);
    }

    @Test
    public void withoutWriteSettingsAsksAndCarriesOnOnlyWithTheGrant() throws Exception
    {
        launch(false, true);
        pick(2, 0);
        // Refusing the request must not open the system settings screen.
        press(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        pick(2, 0);
        press(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity sa = shadowOf(a);
        final ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Result code 0 is RESULT_CANCELED, and the op is still unset, so nothing is set.
        sa.receiveResult(settings.intent, 0, null);
        host.runUntilIdle();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        pick(2, 0);
        press(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The op is allowed before the same result code 0 comes back. The screen goes on because
        // the grant now holds, not because of the result code.
        writeSettings(true);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, 0, null);
        host.runUntilIdle();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, assetLength());
        // Only the granted attempt broadcasts; the refused and cancelled ones send neither a
        // success nor an error.
        assertEquals(List.of("SET"), got);
    }

    /** Answers the system permission request as the user does. */
    private void answer(int result)
    {
        final Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. On a grant the permission is also
        // granted in the shadow, so a later check by the screen agrees with the reported result.
        if (result == 0)
            shadowOf(app).grantPermissions(WES);
        // The result comes back the way the system's permission activity returns it: RESULT_OK,
        // with the requested names and their results as extras, which Activity passes to its
        // permission-result callback.
        shadowOf(a).receiveResult(request, -1, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { WES })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
        host.runUntilIdle();
    }

    @Test
    public void withoutStorageAsksTheSystemAfterTheRationale() throws Exception
    {
        launch(true, false);
        // With the rationale flag on, the screen first shows its own explanation. Only that
        // dialog's positive button leads to the system request, which has request code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WES, true);
        pick(3, 0);
        press(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(-1);
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        // Without the rationale, the pick goes straight to the system request, so no press comes
        // before answer.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WES, false);
        pick(3, 0);
        answer(0);
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, assetLength());
        assertEquals(List.of("SET"), got);
    }

    @Test
    public void refusesWithAToast()
    {
        launch(true, true);
        // Row 1, now a live stream, can't be copied, so choosing it as the notification sound is
        // refused.
        playlist().items.get(1).source = AudioItem.Source.STREAM;
        pick(2, 1);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        pick(2, 99);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Phone type 0 is PHONE_TYPE_NONE, so the ringtone is refused with the Wi-Fi message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(0);
        pick(1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // None of the refusals starts a copy, so nothing is broadcast and no default is set.
        assertTrue(got.isEmpty());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFailedCopyBroadcastsError()
    {
        launch(true, true);
        // The changed path gets a 404 from the test server, so the copy fails.
        playlist().items.get(2).url += ".missing";
        pick(3, 2);
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).contains("track3.wav.missing"));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }
}
