package com.peltenex.widget;

import static com.peltenex.StartApp.closeViewer;
import static com.peltenex.StartApp.joinWifi;
import static com.peltenex.StartApp.launch;
import static com.peltenex.StartApp.openViewer;
import static com.peltenex.StartApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import camera.CameraStandIn;
import com.peltenex.AVIntro;
import com.peltenex.AVViewer;
import com.peltenex.R;
import com.peltenex.net.Request;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MJPEGViewerTest {
    /**
     * Every test must set this, since close() stops it without a null check.
     */
    private CameraStandIn camera;
    private ActivityController<AVIntro> intro;
    private ActivityController<AVViewer> viewer;

    /** The viewer opened from the app's start against a stand-in camera with these settings. */
    private AVViewer open(String... settings) throws IOException {
        camera = CameraStandIn.start(Request.HOST, settings);
        joinWifi("1C:4A:F7:00:00:01");
        intro = launch();
        viewer = openViewer(intro);
        run(2000);
        return viewer.get();
    }

    @After
    public void close() {
        // JUnit makes a new instance per test, so only tests that went through open() have a
        // screen to close; the others only stop the camera.
        if (viewer != null) {
            closeViewer(viewer, intro);
        }
        camera.stop();
    }

    /** The screen that the viewer's surface gives for one frame: the host's part. */
    private static Bitmap frame(MJPEGViewer viewer, int width, int height) {
        // The viewer gets the size through its surface callback before drawing, and the bitmap is
        // made the same size.
        shadowOf(viewer).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        viewer.drawFrame(new Canvas(screen));
        return screen;
    }

    private static boolean isCameraPicture(int pixel) {
        return Color.blue(pixel) > 100 && Color.red(pixel) < 80;
    }

    @Test
    public void previewDrawsTheCamerasFramesOneAfterAnother() throws IOException {
        AVViewer screen = open();
        MJPEGViewer preview = screen.findViewById(R.id.mjpegViewer);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Its background stays null while the camera can stream;
        // previewHidesWhereTheCameraCannotStream expects one.
        assertNull(screen.findViewById(R.id.mjpegNotifyer).getBackground());

        Bitmap first = frame(preview, 300, 600);
        // At 300x600 the picture spans about y 187 to 412, so y 100 is the black margin above it.
        assertEquals(Color.BLACK, first.getPixel(150, 100));
        assertTrue(isCameraPicture(first.getPixel(150, 300)));
        assertFalse(first.sameAs(frame(preview, 300, 600)));
    }

    @Test
    public void previewHidesWhereTheCameraCannotStream() throws IOException {
        AVViewer screen = open("video_resolution=44");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mjpegViewer).getVisibility());
        assertNotNull(screen.findViewById(R.id.mjpegNotifyer).getBackground());
    }

    @Test
    public void framesAreFittedAndCentred() throws IOException {
        camera = CameraStandIn.start(Request.HOST);
        MJPEGViewer preview = new MJPEGViewer(RuntimeEnvironment.getApplication());
        // Landscape: the 320x240 frame fits the height, 400x300 centred in 600x300.
        Bitmap landscape = frame(preview, 600, 300);
        // Scale 300/240 = 1.25 puts the picture from x 100 to 500, so x 90 and 510 are outside, x
        // 110 and 489 inside, and y 30 maps to source row 24, above the bar.
        assertEquals(Color.BLACK, landscape.getPixel(90, 150));
        assertTrue(isCameraPicture(landscape.getPixel(110, 30)));
        assertTrue(isCameraPicture(landscape.getPixel(489, 30)));
        assertEquals(Color.BLACK, landscape.getPixel(510, 150));
        // Portrait: it fits the width, 300x225 from y 187.
        Bitmap portrait = frame(preview, 300, 600);
        assertEquals(Color.BLACK, portrait.getPixel(150, 180));
        // y 195 maps to source row 8, (195 - 187.5) / 0.9375, still above the bar; the picture
        // ends near y 412, so 420 is black.
        assertTrue(isCameraPicture(portrait.getPixel(150, 195)));
        assertEquals(Color.BLACK, portrait.getPixel(150, 420));
        // Nearly square but wide: 400x380 gives 506x380, cropped on both sides.
        Bitmap wide = frame(preview, 400, 380);
        // Row 20 tells crop from fit: fitting the width would give 400x300 from y 40 and leave row
        // 20 black, while the 506-wide crop fills all 380 rows and reaches both edges.
        assertTrue(isCameraPicture(wide.getPixel(0, 20)));
        assertTrue(isCameraPicture(wide.getPixel(399, 20)));
    }

    /** The host's surface: its canvases, and whether a frame was posted once it was destroyed. */
    private static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        volatile int posted;
        volatile boolean destroyed, postedAfterDestroyed;

        @Override
        public Canvas lockCanvas() {
            // Null once destroyed, as lockCanvas gives when no surface exists.
            return destroyed ? null : new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only posts after the flag is set count; one in the gap after surfaceDestroyed but
            // before the flag goes unnoticed.
            postedAfterDestroyed |= destroyed;
            posted++;
        }
    }

    @Test
    public void noFrameIsPostedOnceTheSurfaceIsDestroyed() throws Exception {
        camera = CameraStandIn.start(Request.HOST);
        MJPEGViewer preview = new MJPEGViewer(RuntimeEnvironment.getApplication());
        Surface surface = new Surface();
        // The viewer draws through this field, so replacing it routes its posts to Surface; the
        // callback it registered stays on the shadow's holder and is taken from there to drive the
        // lifecycle by hand.
        preview.holder = surface;
        SurfaceHolder.Callback host = shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
        host.surfaceCreated(surface);
        host.surfaceChanged(surface, PixelFormat.RGBA_8888, 300, 600);
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for three posts, so drawing is shown running before the surface goes.
        while (surface.posted < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        host.surfaceDestroyed(surface);
        surface.destroyed = true;
        // The 500 ms gives a drawing thread that did not stop time to post and be caught.
        Thread.sleep(500);
        assertTrue(surface.posted >= 3);
        assertFalse(surface.postedAfterDestroyed);
    }
}
