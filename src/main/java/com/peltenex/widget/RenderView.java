/*
 * Abstract SurfaceView that repaints on a java.util.Timer while its surface exists. surfaceCreated
 * starts a timer that runs Render every millisecond, surfaceChanged records the size that
 * subclasses scale to, and surfaceDestroyed cancels the timer. Each Render tick locks the canvas,
 * hands it to the subclass's drawFrame and posts it, all while holding the holder's monitor, which
 * surfaceDestroyed also takes.
 */
package com.peltenex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

abstract public class RenderView extends SurfaceView {
    public SurfaceHolder holder;
    private Timer render;

    /**
     * Written on the UI thread by surfaceChanged and read on the timer thread; both stay 0 until
     * the first surfaceChanged.
     */
    protected volatile int viewW;
    protected volatile int viewH;

    public RenderView(Context context) {
        super(context);
        init(context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                render = new Timer();
                // schedule with a period is fixed-delay, so a slow drawFrame delays the next tick
                // instead of letting ticks queue up.
                render.schedule(new Render(), 0, 1);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                viewW = width;
                viewH = height;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops future ticks, after waiting for a run in progress to post its frame.
                synchronized (holder) {
                    render.cancel();
                }
            }
        });
    }

    abstract protected void drawFrame(Canvas canvas);

    private class Render extends TimerTask {
        @Override
        public void run() {
            synchronized (holder) {
                // lockCanvas can return null when the surface is not ready; the finally block
                // posts the canvas even if drawFrame throws.
                Canvas canvas = holder.lockCanvas();
                try {
                    if (canvas != null) {
                        drawFrame(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

}
