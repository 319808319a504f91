/*
 * Displays a remote image feed by fetching one JPEG from Request.URL_MJPEG on each RenderView
 * timer tick and drawing it scaled to fit and centered. drawFrame opens a new connection per tick,
 * decodes the body and calls resizeBitmap, which computes the size and also stores the centering
 * offset in drawXY for the draw that follows. Any exception is printed, and that tick draws
 * nothing.
 */
package com.peltenex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;

import com.peltenex.net.Request;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class MJPEGViewer extends RenderView {

    /**
     * Written by resizeBitmap right before drawFrame reads it, both on the timer thread.
     */
    private Point drawXY;


    public MJPEGViewer(Context context) {
        super(context);
    }

    public MJPEGViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }


    @Override
    protected void drawFrame(Canvas canvas) {
        BufferedInputStream bis = null;
        try {

            URLConnection mjpeg = (new URL(Request.URL_MJPEG)).openConnection();
            // Half-second limits keep a stalled reply from holding up the render loop, which waits
            // for this call to finish before its next tick.
            mjpeg.setConnectTimeout(500);
            mjpeg.setReadTimeout(500);
            mjpeg.setDefaultUseCaches(false);
            mjpeg.addRequestProperty("Cache-Control", "no-cache");
            mjpeg.connect();

            // An unknown (-1) or zero length skips the frame and closes the reply; a known length
            // sizes the read buffer.
            int mjpegLen = mjpeg.getContentLength();
            if (mjpegLen > 0) {
                bis = new BufferedInputStream(mjpeg.getInputStream(), mjpegLen);
                // decodeStream yields null for data it cannot decode, and resizeBitmap passes null
                // through, so such a frame is skipped.
                Bitmap frame = resizeBitmap(BitmapFactory.decodeStream(bis));
                if (frame != null) {
                    // The black fill clears the previous frame from the margins left by
                    // letterboxing.
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(frame, drawXY.x, drawXY.y, null);
                    frame.recycle();
                }
            } else {
                mjpeg.getInputStream().close();
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException eurl) {
            eurl.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Point resetDrawPosition(final float resizeW, final float resizeH) {
        return new Point((int) ((viewW - resizeW) / 2), (int) ((viewH - resizeH) / 2));
    }

    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return bitmap;
        }

        float resizeW, resizeH;
        // Portrait views fill the width and all others the height. Example: a 1920x1080 view and a
        // 640x480 frame give 1440x1080, drawn at x 240; a frame with a wider aspect than the view
        // comes out wider than it, and the negative x crops both sides.
        if (viewW < viewH) {
            resizeW = viewW;
            resizeH = resizeW * bitmap.getHeight() / bitmap.getWidth();
        } else {
            resizeH = viewH;
            resizeW = resizeH * bitmap.getWidth() / bitmap.getHeight();
        }

        drawXY = resetDrawPosition(resizeW, resizeH);

        return Bitmap.createScaledBitmap(bitmap, (int) resizeW, (int) resizeH, true);
    }

}
