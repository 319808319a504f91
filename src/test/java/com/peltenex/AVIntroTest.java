/*
 * Drives the launcher activity AVIntro under Robolectric through StartApp's helpers. joinWifi and
 * wifiConnected set the shadow Wi-Fi and connectivity state. A broadcast, followed by a short run
 * of the main looper, lets the screen's Wi-Fi monitor react, and the two Wi-Fi indicators are read
 * back through their selected state. Other tests cover the fade into the connect screen, which
 * activity a connect tap starts, the codes AV.WiFiMonitor reports, the busy dialog left on the
 * intro after a refused session, and the Object overloads of startActivity.
 */
package com.peltenex;

import static com.peltenex.StartApp.closeViewer;
import static com.peltenex.StartApp.joinWifi;
import static com.peltenex.StartApp.launch;
import static com.peltenex.StartApp.openViewer;
import static com.peltenex.StartApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import camera.CameraStandIn;
import com.peltenex.net.Request;
import com.peltenex.widget.DFSystemBusy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AVIntroTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces the shadow's Wi-Fi NetworkInfo. The detailed state stays CONNECTED whatever state
     * is passed, so only the coarse state and the availability flag vary between calls.
     */
    private static void wifiConnected(NetworkInfo.State state, boolean available) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, available, state));
    }

    /**
     * Fails the test if the two indicators disagree, so every caller also checks that they move
     * together, and returns their common selected state.
     */
    private static boolean indicatorsSelected(AVIntro intro) {
        boolean connect = intro.findViewById(R.id.connWifi).isSelected();
        assertEquals(connect, intro.findViewById(R.id.notiWifi).isSelected());
        return connect;
    }

    @Test
    public void introFadesIntoConnectScreenWithVersionAndIndicators() {
        // A lowercase BSSID: the other tests join with uppercase, and both forms select the
        // indicators.
        joinWifi("1c:4a:f7:12:34:56");
        AVIntro intro = launch().get();
        // Child 1 is the connect screen, which launch() waits for through its two 700 ms runs.
        assertEquals(1, ((ViewSwitcher) intro.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        assertEquals("Ver 1.0", ((TextView) intro.findViewById(R.id.version)).getText().toString());
        assertTrue(indicatorsSelected(intro));
    }

    @Test
    public void connectOpensViewerOnTheCamerasAccessPointElseWifiSettings() {
        // Before the connect screen has faded in, a tap does nothing.
        AVIntro early = Robolectric.buildActivity(AVIntro.class).setup().get();
        early.findViewById(R.id.connWifi).performClick();
        assertNull(shadowOf(early).getNextStartedActivity());

        // No access point has been joined in this test, so a tap on the faded-in screen opens the
        // system Wi-Fi settings instead of the viewer.
        AVIntro intro = launch().get();
        intro.findViewById(R.id.connWifi).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // that the latest tap caused.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());

        // On the matching access point the viewer is started for a result under AVIntro.REQ_CODE;
        // in the busy-dialog test, closeViewer hands that result back.
        joinWifi("1C:4A:F7:12:34:56");
        intro.findViewById(R.id.connWifi).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(AVIntro.REQ_CODE, started.requestCode);
        assertEquals(AVViewer.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void wifiMonitorIsRegisteredWhileTheScreenLivesAndRefreshesIndicators() {
        ActivityController<AVIntro> controller = launch();
        AVIntro intro = controller.get();
        // A fresh launch without joinWifi leaves both indicators unselected.
        assertFalse(indicatorsSelected(intro));
        joinWifi("1C:4A:F7:12:34:56");
        wifiConnected(NetworkInfo.State.CONNECTED, true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only delivered while the main looper runs, hence run(50) before the
        // check.
        run(50);
        assertTrue(indicatorsSelected(intro));
        // Exactly one receiver for the Wi-Fi state action while the activity lives, so the monitor
        // is registered only once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).size());

        controller.pause().stop().destroy();
        // After destroy no receiver is left for the connectivity action, so the monitor is
        // unregistered together with the activity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void accessPointIsMatchedByItsBssidWhileWifiIsOn() {
        AVIntro intro = launch().get();
        wifiConnected(NetworkInfo.State.CONNECTED, true);
        // Each row holds a BSSID and the expected indicator state. The access point's bytes at a
        // later position still match, a different third byte does not, and a null BSSID does not.
        String[][] cases = {{"02:1c:4a:f7:00:01", "true"}, {"1C:4A:F8:12:34:56", "false"}, {null, "false"}};
        for (String[] bssid : cases) {
            joinWifi(bssid[0]);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            run(50);
            // The BSSID is the assertion message, so a failure names its row.
            assertEquals(bssid[0], Boolean.parseBoolean(bssid[1]), indicatorsSelected(intro));
        }
        joinWifi("1C:4A:F7:12:34:56");
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(50);
        assertFalse(indicatorsSelected(intro));
    }

    @Test
    public void wifiMonitorMapsBroadcastsToItsOwnCodes() {
        List<Integer> codes = new ArrayList<>();
        // The monitor is built directly and fed intents through onReceive without being
        // registered, so only its mapping from broadcasts to codes is under test.
        AV.WiFiMonitor monitor = new AV.WiFiMonitor(app());
        monitor.setOnChangeNetworkStatusListener(codes::add);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // These five Wi-Fi states, in this order, give codes 0 to 4.
        for (int state : new int[] {WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_DISABLING,
                WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_UNKNOWN}) {
            shadowOf(wifi).setWifiState(state);
            monitor.onReceive(app(), new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        // These six connection states on an available network give codes 5 to 10.
        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED,
                NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTING,
                NetworkInfo.State.SUSPENDED, NetworkInfo.State.UNKNOWN}) {
            wifiConnected(state, true);
            monitor.onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A connected but unavailable network adds no code: the list ends at 10, so twelve
        // broadcasts give eleven codes.
        wifiConnected(NetworkInfo.State.CONNECTED, false);
        monitor.onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), codes);
    }

    @Test
    public void systemBusyFromTheCameraShowsTheBusyDialog() throws Exception {
        // Busy recording, then refusing the session itself.
        for (boolean refusesSession : new boolean[] {false, true}) {
            // Each round starts its own camera. Without a refusal it reports recording_status=1;
            // with one it reports 0 but is told to answer busy.
            CameraStandIn camera = CameraStandIn.start(Request.HOST, "recording_status=" + (refusesSession ? 0 : 1));
            try {
                if (refusesSession) {
                    camera.command("busy");
                }
                joinWifi("1C:4A:F7:12:34:56");
                ActivityController<AVIntro> intro = launch();
                ActivityController<AVViewer> viewer = openViewer(intro);
                // The viewer is expected to finish by itself. The loop waits up to 5 s of real
                // time, and the asserts below catch a timeout.
                long end = System.currentTimeMillis() + 5000;
                while (!viewer.get().isFinishing() && System.currentTimeMillis() < end) {
                    run(20);
                }
                // closeViewer passes the viewer's result code and intent to the intro, which then
                // shows the busy dialog under the tag DF.
                closeViewer(viewer, intro);
                assertEquals(AVViewer.RESULT_OK, shadowOf(viewer.get()).getResultCode());
                assertTrue(intro.get().getSupportFragmentManager().findFragmentByTag("DF") instanceof DFSystemBusy);
            } finally {
                // Stops the camera even when an assertion fails, before the next round starts a
                // new one.
                camera.stop();
            }
        }
    }

    @Test
    public void startActivityTakesAnIntentAClassOrAnAction() {
        AVIntro intro = launch().get();
        Intent intent = new Intent("com.peltenex.TEST");
        // The cast selects AVIntro's startActivity(Object) over Activity's startActivity(Intent).
        // An Intent is started unchanged, as the equality shows.
        intro.startActivity((Object) intent);
        assertEquals(intent, shadowOf(intro).getNextStartedActivity());
        // A Class becomes an explicit intent for that activity.
        intro.startActivity((Object) AVViewer.class);
        assertEquals(AVViewer.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // An action string becomes an intent with that action, started for a result under the
        // given request code.
        intro.startActivityForResult((Object) Settings.ACTION_WIFI_SETTINGS, 7);
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(7, started.requestCode);
    }
}
