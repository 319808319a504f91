/*
 * Runs AVViewer end to end against a CameraStandIn. open() goes from the launch through the
 * connect tap, so each test sees the session start the app itself performs, and the camera records
 * the msg_id of every request it receives. Tests drive the viewer with clicks, touches, lifecycle
 * calls and camera commands, then wait with runUntil. They check the requests, the camera's
 * settings, the progress dialog and the action button's state, which is read from its background
 * level. tearDown closes whatever open() left, so tests that open several times in a row stay
 * independent.
 */
package com.peltenex;

import static com.peltenex.AVViewer.ActionState.PHOTO_ENABLE;
import static com.peltenex.AVViewer.ActionState.PHOTO_REC;
import static com.peltenex.AVViewer.ActionState.VIDEO_DISABLE;
import static com.peltenex.AVViewer.ActionState.VIDEO_ENABLE;
import static com.peltenex.AVViewer.ActionState.VIDEO_REC;
import static com.peltenex.StartApp.actionState;
import static com.peltenex.StartApp.closeViewer;
import static com.peltenex.StartApp.joinWifi;
import static com.peltenex.StartApp.launch;
import static com.peltenex.StartApp.openViewer;
import static com.peltenex.StartApp.run;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import camera.CameraStandIn;
import com.peltenex.net.Request;
import com.peltenex.widget.DFProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AVViewerTest {
    /**
     * Three rounds of 13, 6 and 12, which a video-mode session sends after the session start or
     * after a switch to video. In photo mode, a -14 reply to 6 cuts this short.
     */
    private static final List<Integer> CHAIN = asList(13, 6, 12, 13, 6, 12, 13, 6, 12);

    private CameraStandIn camera;
    private ActivityController<AVIntro> intro;
    private ActivityController<AVViewer> viewer;
    private AVViewer screen;

    /** From the app's start, against a stand-in camera with these settings, as a user opens it. */
    private AVViewer open(String... settings) throws IOException {
        // Closes any earlier viewer and camera first, so a test can call open() again with other
        // settings.
        tearDown();
        camera = CameraStandIn.start(Request.HOST, settings);
        // The same access point bytes that AVIntroTest matches, so the connect tap starts the
        // viewer.
        joinWifi("1C:4A:F7:00:00:01");
        intro = launch();
        viewer = openViewer(intro);
        screen = viewer.get();
        return screen;
    }

    private AVViewer openAndLoad(String... settings) throws IOException {
        open(settings);
        // The progress dialog goes away once loading ends, as resumeStartsSession shows, so its
        // absence is the signal that the screen is ready.
        runUntil(() -> progress() == null);
        return screen;
    }

    @After
    public void tearDown() {
        // Closing goes through closeViewer so the intro receives the result, and then the intro is
        // destroyed too. Clearing the fields makes the @After call that follows an open() a no-op
        // for what was already closed.
        if (viewer != null) {
            closeViewer(viewer, intro);
            intro.pause().stop().destroy();
            viewer = null;
        }
        if (camera != null) {
            // The camera is stopped only after the viewer has been closed.
            camera.stop();
            camera = null;
        }
    }

    private static void runUntil(BooleanSupplier condition) {
        // Polls every 20 ms for up to 5 s of real time; the final assert turns a timeout into a
        // failure instead of a hang.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Object progress() {
        // The viewer's progress dialog uses the tag DF, as the intro's busy dialog does; null
        // means that no dialog is up.
        return screen.getSupportFragmentManager().findFragmentByTag("DF");
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void awaitAction(AVViewer.ActionState state) {
        runUntil(() -> actionState(screen) == state);
    }

    /** The requests that the camera got, keep-alives left out. */
    private List<Integer> requests() {
        // Keep-alives (64) arrive on their own schedule, so leaving them out keeps the expected
        // lists independent of timing.
        return camera.received().stream().filter(id -> id != 64).collect(Collectors.toList());
    }

    private void assertClosedWithToast(String text) {
        runUntil(screen::isFinishing);
        // The extra 100 ms lets the toast posted on closing show before its text is read.
        run(100);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and then a CANCEL at one point, followed by 600 ms for the screen to react.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        run(600);
    }

    @Test
    public void resumeStartsSessionLoadsConfigAndKeepsAlive() throws IOException {
        open();
        // After 50 ms the progress dialog is up while the session starts.
        run(50);
        assertTrue(progress() instanceof DFProgress);
        runUntil(() -> camera.received().contains(64) && progress() == null);
        // Session start 1, three rounds of the chain, the config request 8, then the first
        // keep-alive.
        assertEquals(asList(1, 13, 6, 12, 13, 6, 12, 13, 6, 12, 8, 64), camera.received());
        assertEquals(R.id.video, ((RadioGroup) screen.findViewById(R.id.modes)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.controllerLayer).getVisibility());
        assertEquals(VIDEO_ENABLE, actionState(screen));
        // Over the next 5.2 s exactly one more keep-alive goes out, two in all.
        run(5200);
        assertEquals(2, Collections.frequency(camera.received(), 64));
    }

    @Test
    public void sessionFollowsTheCamerasModeAndCard() throws IOException {
        // A -14 reply to msg_id 6 (dual streams in photo mode) goes straight to makeConfig.
        openAndLoad("current_mode=1");
        // Photo mode: 1, one 13, the refused 6, then the config, with no 12 and no repeated
        // rounds.
        assertEquals(asList(1, 13, 6, 8), requests());
        assertEquals(R.id.photo, ((RadioGroup) screen.findViewById(R.id.modes)).getCheckedRadioButtonId());
        assertEquals(PHOTO_ENABLE, actionState(screen));

        // With no card the action stays disabled, and a tap sends no 3, the msg_id that
        // JSON_START_RECORD carries in RequesterTest.
        openAndLoad("sd_in=0");
        assertEquals(VIDEO_DISABLE, actionState(screen));
        click(R.id.action);
        run(300);
        assertFalse(requests().contains(3));
    }

    @Test
    public void actionButtonRecordsVideo() throws IOException {
        openAndLoad();
        click(R.id.action);
        // While recording, the camera's recording_status is 1, the indicator shows, and both back
        // and the mode button are disabled.
        awaitAction(VIDEO_REC);
        run(100);
        assertEquals(1, camera.get("recording_status"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recodingIndication).getVisibility());
        assertFalse(screen.findViewById(R.id.back).isEnabled());
        assertFalse(screen.findViewById(R.id.modeChange).isEnabled());
        // A second tap stops recording and undoes each of these.
        click(R.id.action);
        awaitAction(VIDEO_ENABLE);
        run(100);
        assertEquals(0, camera.get("recording_status"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.recodingIndication).getVisibility());
        assertTrue(screen.findViewById(R.id.back).isEnabled());
    }

    @Test
    public void actionButtonTakesPhoto() throws IOException {
        openAndLoad("current_mode=1");
        click(R.id.action);
        // One photo taken: the camera's photo_remain reaches 1199 before the button is enabled
        // again.
        runUntil(() -> camera.get("photo_remain") == 1199);
        awaitAction(PHOTO_ENABLE);
    }

    @Test
    public void photoOptionsKeepTheShutterBusy() throws IOException {
        // Timelapse: the photo runs until the next press; back is refused meanwhile.
        openAndLoad("current_mode=1", "photo_option=3");
        click(R.id.action);
        runUntil(() -> camera.get("capture_status") == 1);
        // The pause lets the camera's reply arrive, so PHOTO_REC here shows that the shutter stays
        // busy after the camera has answered.
        run(200);
        assertEquals(PHOTO_REC, actionState(screen));
        // Back is refused while the photo runs.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        click(R.id.action);
        awaitAction(PHOTO_ENABLE);
        // The second press ended the capture on the camera.
        assertEquals(0, camera.get("capture_status"));

        // Self-timer: the camera's notification when the photo is taken ends it.
        openAndLoad("current_mode=1", "photo_option=9");
        click(R.id.action);
        runUntil(() -> camera.get("capture_status") == 1);
        run(300);
        assertEquals(PHOTO_REC, actionState(screen));
        // Without a second press, the viewer stays busy until the camera reports the photo.
        runUntil(() -> camera.get("photo_remain") == 1199);
        awaitAction(PHOTO_ENABLE);
    }

    @Test
    public void modeSwitcherChangesMode() throws IOException {
        openAndLoad();
        ViewSwitcher switcher = screen.findViewById(R.id.controllerSwitcher);
        click(R.id.modeChange);
        // Child 1 is the mode chooser.
        assertEquals(1, switcher.getDisplayedChild());
        // Counting the requests sent so far means the sublist below holds only those caused by the
        // switch.
        int sent = requests().size();
        click(R.id.photo);
        runUntil(() -> actionState(screen) == PHOTO_ENABLE && progress() == null);
        // The switch to photo sends 34, then 13 and 6, where the -14 reply stops the chain.
        assertEquals(asList(34, 13, 6), requests().subList(sent, requests().size()));
        assertEquals(1, camera.get("current_mode"));
        assertEquals(0, switcher.getDisplayedChild());

        click(R.id.modeChange);
        sent = requests().size();
        click(R.id.video);
        runUntil(() -> actionState(screen) == VIDEO_ENABLE && progress() == null);
        List<Integer> expected = new ArrayList<>(asList(33));
        expected.addAll(CHAIN);
        // The switch to video sends 33, then the full chain.
        assertEquals(expected, requests().subList(sent, requests().size()));

        click(R.id.modeChange);
        // Close returns the switcher to the controls without changing the mode.
        click(R.id.close);
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void cameraNotificationsSetTheActionButton() throws IOException {
        openAndLoad();
        for (String event : asList("sd_error", "file_limit", "sd_full", "sd_removed", "notify 16777217 19",
                "notify 16777217 18", "notify 16777217 17")) {
            // Each event disables the action, and sd_inserted enables it again before the next
            // event is tried.
            camera.command(event);
            awaitAction(VIDEO_DISABLE);
            camera.command("sd_inserted");
            awaitAction(VIDEO_ENABLE);
        }
        click(R.id.action);
        awaitAction(VIDEO_REC);
        // A stop reported by the camera ends recording without a tap.
        camera.command("record_stop");
        awaitAction(VIDEO_ENABLE);

        camera.command("low_battery");
        // Low battery closes the viewer with a toast, so a fresh open is needed before the
        // power-off case.
        assertClosedWithToast("Camera low battery");

        openAndLoad();
        camera.command("power_off");
        assertClosedWithToast("Camera power off");
    }

    @Test
    public void errorRepliesDisableOrGoBack() throws IOException {
        // The app takes the card for usable again, the camera's card is still full: -17.
        openAndLoad();
        camera.command("sd_full");
        awaitAction(VIDEO_DISABLE);
        camera.command("notify 16777217 23");
        awaitAction(VIDEO_ENABLE);
        // The tap sends the record request, the camera replies -17, and the action is disabled
        // while the viewer stays open.
        click(R.id.action);
        awaitAction(VIDEO_DISABLE);
        assertFalse(screen.isFinishing());

        // The camera was switched to photo on its own button: -15 goes back.
        openAndLoad();
        camera.command("mode_button");
        // After the camera changed its own mode, the record request is answered with -15 and the
        // viewer finishes.
        click(R.id.action);
        runUntil(screen::isFinishing);
    }

    @Test
    public void lostConnectionClosesTheViewer() throws IOException {
        openAndLoad();
        // drop ends the connection, and the viewer closes with a toast.
        camera.command("drop");
        assertClosedWithToast("Camera disconnected");
    }

    @Test
    public void pressOutsideTheControllerToggles() throws IOException {
        openAndLoad();
        View layer = screen.findViewById(R.id.controllerLayer);
        // The pause lets the screen lay out, so getLocationOnScreen returns real positions.
        run(500);
        int[] at = new int[2];
        screen.findViewById(R.id.action).getLocationOnScreen(at);
        // Five pixels into the action button: a press on the controller leaves the layer enabled.
        touch(at[0] + 5, at[1] + 5);
        assertTrue(layer.isEnabled());
        // Near the top left corner, outside the controller, each press toggles the layer: first
        // off, then on.
        touch(10, 10);
        assertFalse(layer.isEnabled());
        touch(10, 10);
        assertTrue(layer.isEnabled());
    }

    @Test
    public void backLeavesExceptWhileRecording() throws IOException {
        openAndLoad();
        click(R.id.action);
        awaitAction(VIDEO_REC);
        // Back is refused while recording and accepted once recording has stopped.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        click(R.id.action);
        awaitAction(VIDEO_ENABLE);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stopEndsTheSessionAndResumeOpensAFreshOne() throws IOException {
        open();
        run(50);
        assertTrue(progress() instanceof DFProgress);
        viewer.pause().stop();
        run(100);
        assertNull(progress());
        List<Integer> received = camera.received();
        // Stopping while the session starts removes the dialog and ends with request 2, the msg_id
        // of JSON_STOP_SESSION in RequesterTest. Nothing more arrives in the next 300 ms.
        assertEquals(2, (int) received.get(received.size() - 1));
        run(300);
        assertEquals(received, camera.received());

        viewer.restart().resume();
        // The config requests so far are counted, so the wait below needs a new one.
        int configs = Collections.frequency(received, 8);
        runUntil(() -> Collections.frequency(camera.received(), 8) > configs && progress() == null);
        // The last 1 marks where the fresh session starts, and from there the full opening
        // sequence repeats.
        List<Integer> again = requests().subList(requests().lastIndexOf(1), requests().size());
        List<Integer> expected = new ArrayList<>(asList(1));
        expected.addAll(CHAIN);
        expected.add(8);
        assertEquals(expected, again);
    }

    @Test
    public void stopWhileTheConfigIsFetchedLeavesNoPolling() throws IOException {
        // The camera serves the config only after the pause that follows its reply to msg_id 8,
        // so the viewer stops before the config arrives.
        open();
        runUntil(() -> camera.received().contains(8));
        // Stopped while the config is still pending.
        viewer.pause().stop();
        run(500);
        viewer.restart().resume();
        // The resumed session has sent its own config request and a keep-alive.
        runUntil(() -> Collections.frequency(camera.received(), 8) == 2 && camera.received().contains(64));
        int polls = Collections.frequency(camera.received(), 64);
        run(5200);
        // Exactly one keep-alive in 5.2 s, as in resumeStartsSession, so the stopped session left
        // no second polling behind.
        assertEquals(polls + 1, Collections.frequency(camera.received(), 64));
    }
}
