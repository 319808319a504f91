package com.peltenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import camera.CameraStandIn;
import com.peltenex.net.Request;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app here: the camera stand-in on camera.host, then the launcher activity under
 * Robolectric, which plays the phone. The static methods do only the phone's part (its Wi-Fi, the
 * animation it starts, the activity the app asks for, the main looper); the tests use them too.
 * Run by the README's start command; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Joins the phone's Wi-Fi to the access point with this BSSID. */
    public static void joinWifi(String bssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper, and with it the frames that draw the screen, for this long in real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Launches the launcher activity: the intro fades in, then the switcher shows the connect screen. */
    public static ActivityController<AVIntro> launch() {
        ActivityController<AVIntro> intro = Robolectric.buildActivity(AVIntro.class).setup();
        run(700);
        // Android starts the switcher's in-animation on the view that it shows; Robolectric does not.
        ViewSwitcher switcher = intro.get().findViewById(R.id.viewSwitcher);
        switcher.getCurrentView().startAnimation(switcher.getInAnimation());
        run(700);
        return intro;
    }

    /** Taps connect, then starts the activity that the start screen asks for, as the system does. */
    public static ActivityController<AVViewer> openViewer(ActivityController<AVIntro> intro) {
        intro.get().findViewById(R.id.connWifi).performClick();
        Intent intent = shadowOf(intro.get()).getNextStartedActivity();
        intro.pause();
        ActivityController<AVViewer> viewer = Robolectric.buildActivity(AVViewer.class, intent).setup();
        intro.stop();
        return viewer;
    }

    /** Closes the viewer and hands its result back to the start screen, as the system does. */
    public static void closeViewer(ActivityController<AVViewer> viewer, ActivityController<AVIntro> intro) {
        viewer.pause();
        intro.restart();
        shadowOf(intro.get()).receiveResult(viewer.getIntent(), shadowOf(viewer.get()).getResultCode(),
                shadowOf(viewer.get()).getResultIntent());
        intro.resume();
        viewer.stop().destroy();
        run(100);
    }

    public static AVViewer.ActionState actionState(AVViewer viewer) {
        return AVViewer.ActionState.values()[viewer.findViewById(R.id.action).getBackground().getLevel()];
    }

    @Test
    public void start() throws Exception {
        CameraStandIn camera = CameraStandIn.start(Request.HOST);
        try {
            joinWifi("1c:4a:f7:12:34:56");
            ActivityController<AVIntro> intro = launch();
            AVIntro start = intro.get();
            System.out.println("Start screen: " + ((TextView) start.findViewById(R.id.version)).getText()
                    + ", Wi-Fi indicators selected: " + start.findViewById(R.id.connWifi).isSelected()
                    + "/" + start.findViewById(R.id.notiWifi).isSelected() + "; tapping connect");
            ActivityController<AVViewer> viewer = openViewer(intro);
            System.out.println("Viewer: session with the camera at " + Request.HOST + " starting");
            run(4000);
            AVViewer screen = viewer.get();
            RadioGroup modes = screen.findViewById(R.id.modes);
            System.out.println("Viewer: camera mode " + (modes.getCheckedRadioButtonId() == R.id.video ? "video" : "photo")
                    + ", action " + actionState(screen) + ", controller shown: "
                    + (screen.findViewById(R.id.controllerLayer).getVisibility() == View.VISIBLE)
                    + ", requests the camera got: " + camera.received() + "; pressing back");
            screen.onBackPressed();
            closeViewer(viewer, intro);
            System.out.println("Start screen again; the camera got " + camera.received());
            intro.pause().stop().destroy();
        } finally {
            camera.stop();
        }
    }
}
