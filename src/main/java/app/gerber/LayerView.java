/*
 * Displays layers on a SurfaceView whose drawing runs on a separate RenderThread, with one Matrix
 * mapping layer coordinates to the screen. Touch events go to a GestureDetector for panning and
 * taps and to a ScaleGestureDetector for pinch zoom. Each handler edits the matrix while holding
 * the SurfaceHolder's monitor, the same lock the render thread holds while drawing, then calls
 * requestRedraw, which sets a flag and wakes the thread through this view's monitor.
 * surfaceCreated starts the thread and surfaceDestroyed stops and joins it. Four corner buttons
 * laid out in onLayout fit the board to the view or zoom about its centre.
 */
package app.gerber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import app.draw.DrawCommand;

public final class LayerView extends SurfaceView
        implements View.OnTouchListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback {

    /**
     * Raw list that drawLayers reads on the render thread; setLayers replaces its contents.
     */
    private final ArrayList layers = new ArrayList(0);
    /**
     * Shared with paintState and the buttons; drawLayers sets it up again for each layer before
     * drawing.
     */
    private final Paint paint = new Paint();
    private final PaintState paintState;
    /**
     * Layer-to-screen transform; every change is made while holding getHolder()'s monitor.
     */
    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The array index matches the type passed to configure: 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left.
     */
    private final ControlButton[] buttons = {
            new ControlButton(), new ControlButton(), new ControlButton(), new ControlButton()
    };
    /**
     * Non-null from surfaceCreated until surfaceDestroyed; requestRedraw does nothing while it is
     * null.
     */
    private RenderThread renderThread;
    /** Set by requestRedraw and cleared by the render thread, both under this view's monitor. */
    private boolean redrawPending;

    public LayerView(Context context) {
        this(context, null, 0);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paintState = new PaintState(paint);
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        // With long press disabled, holding still never reaches onLongPress, which is empty here.
        gestureDetector.setIsLongpressEnabled(false);

        setOnTouchListener(this);
        getHolder().addCallback(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Buttons are 60 by 40 dp; at a density of 2 that is 120 by 80 px, so button 1 spans x
        // from w - 120 to w - 1.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float bw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, dm)
                , bh = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, dm)
                , w = (float) getWidth()
                , h = (float) getHeight();

        buttons[0].configure(0, 1f, 1f, bw, bh);
        buttons[1].configure(1, w - bw, 1f, bw, bh);
        buttons[2].configure(2, w - bw, h - bh, bw, bh);
        buttons[3].configure(3, 1f, h - bh, bw, bh);

        // Every layout refits the board, so a resize discards any pan or zoom.
        fitToView();
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Defaults to 200 dp per side; EXACTLY takes the spec size, AT_MOST caps the default at
        // the spec size, and UNSPECIFIED keeps the default.
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, dm)
                , h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, dm);
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
        }
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The step factor is clamped to 0.01–100 and applied about the pinch focus, so the point
        // under the fingers stays in place.
        float s = Math.min(100f, Math.max(0.01f, detector.getScaleFactor()));
        synchronized (getHolder()) {
            matrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());
        }
        requestRedraw();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        synchronized (getHolder()) {
            // distanceX and distanceY are the previous position minus the current one, so they are
            // negated to move the board with the finger.
            matrix.postTranslate(-distanceX, -distanceY);
        }
        requestRedraw();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // Buttons 0 and 3 both fit the view; 1 zooms in by 1.25 and 2 zooms out by 0.8, its
        // reciprocal, so one tap of each restores the scale.
        for (ControlButton b : buttons) {
            if (b.hitTest(x, y) != null) {
                switch (b.type) {
                    case 0:
                    case 3:
                        fitToView();
                        return true;
                    case 1:
                        zoomBy(1.25f);
                        return true;
                    case 2:
                        zoomBy(0.8f);
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, and returning true keeps the view receiving the rest of
        // the gesture.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }

    public void setLayers(ArrayList<GerberLayer> newLayers) {
        // Copies the caller's elements, so later additions to or removals from newLayers do not
        // reach the view; the board is not refit here.
        layers.clear();
        layers.addAll(newLayers);
        requestRedraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread == null) {
            renderThread = new RenderThread(this, holder);
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            // running is cleared before notify, so the woken thread's wait loop sees it and exits.
            renderThread.setRunning(false);
            boolean retry = true;
            // notify and join are repeated until join finishes without interruption, so the thread
            // has stopped drawing before the surface goes away.
            while (retry) {
                synchronized (this) {
                    notify();
                }
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException ignored) {
                }
            }
            // Clearing the field lets a later surfaceCreated start a fresh thread.
            renderThread = null;
        }
    }

    private void drawLayers(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        canvas.save();
        // Layers are drawn through the matrix; canvas.restore below returns to screen coordinates
        // for the buttons.
        canvas.setMatrix(matrix);
        // Walks from the last layer to the first, so index 0 is painted last and ends up on top.
        for (int i = layers.size(); --i >= 0; ) {
            GerberLayer layer = (GerberLayer) layers.get(i);
            if (!layer.visible) {
                continue;
            }
            int color = layer.color;
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(false);
            // paintState records the layer colour, so a command can switch to black and then call
            // restoreColor.
            paintState.setColor(color);
            for (DrawCommand command : (ArrayList<DrawCommand>) layer.items) {
                command.draw(canvas, paintState);
            }
        }
        canvas.restore();
        // Width 0 gives hairline button outlines, whatever width a command left on the shared
        // paint.
        paint.setStrokeWidth(0f);
        for (ControlButton button : buttons) {
            button.drawButton(canvas, paint);
        }
    }

    /**
     * Fits the union of the visible layers' bounds into the view and flips Y so that layer y grows
     * upward.
     */
    private void fitToView() {
        if (layers.isEmpty()) {
            return;
        }
        final float width = (float) getWidth()
                , height = (float) getHeight();

        float bMinX = Float.MAX_VALUE, bMinY = Float.MAX_VALUE
                , bMaxX = -Float.MAX_VALUE, bMaxY = -Float.MAX_VALUE;
        for (GerberLayer l : (ArrayList<GerberLayer>) layers) {
            if (!l.visible) {
                continue;
            }
            bMinX = Math.min(bMinX, l.bounds.minX);
            bMinY = Math.min(bMinY, l.bounds.minY);
            bMaxX = Math.max(bMaxX, l.bounds.maxX);
            bMaxY = Math.max(bMaxY, l.bounds.maxY);
        }
        // Extents are floored at 1e-6, so a board with zero size does not cause a division by
        // zero.
        float extX = Math.max(bMaxX - bMinX, 0.000001f);
        float extY = Math.max(bMaxY - bMinY, 0.000001f);
        // Using the smaller axis ratio keeps the whole board visible without changing its aspect
        // ratio.
        float scale = Math.min(width / extX, height / extY);
        float cX = 0.5f * width, cY = 0.5f * height;
        synchronized (getHolder()) {
            // Example: a 200x100 view and bounds 0–10 by 0–5 give scale 20. Point (5, 2.5) flips
            // to (5, 97.5), scales about (0, 100) to (100, 50), and the translation (0, 0) leaves
            // it at the view centre, while (0, 0) lands at (0, 100), the bottom-left corner.
            matrix.setScale(1f, -1f, cX, cY);
            matrix.postScale(scale, scale, 0f, height);
            matrix.postTranslate(cX - (0.5f * extX + bMinX) * scale, -(cY - (0.5f * extY + bMinY) * scale));
        }

        requestRedraw();
    }

    /**
     * Before the thread exists no flag is set; the thread's first pass draws anyway.
     */
    private void requestRedraw() {
        if (renderThread != null) {
            synchronized (this) {
                // The flag is set before notify, so a request made while the thread is drawing is
                // not lost: the next wait loop sees the flag and draws again.
                redrawPending = true;
                notify();
            }
        }
    }

    private void zoomBy(float factor) {

        float s = Math.min(100f, Math.max(0.01f, factor));
        synchronized (getHolder()) {
            // Uses the same clamp as onScale, but the pivot is the view centre.
            matrix.postScale(s, s, getWidth() >>> 1, getHeight() >> 1);
        }
        requestRedraw();
    }

    private static final class RenderThread extends Thread {

        private final SurfaceHolder holder;
        private final LayerView view;
        /**
         * Volatile because the UI thread clears it while this thread reads it.
         */
        private volatile boolean running;

        private RenderThread(LayerView view, SurfaceHolder holder) {
            super("surface");
            this.view = view;
            this.holder = holder;
            setRunning(true);
        }

        private void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            // Each pass draws one frame, then sleeps until a redraw is requested or running is
            // cleared.
            while (running) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    // Drawing holds the holder's monitor so a gesture cannot change the matrix in
                    // the middle of a frame; finally posts the canvas even if drawing throws.
                    synchronized (holder/*NOT THIS*/) {
                        view.drawLayers(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                synchronized (view/*NOT holder*/) {
                    // An interrupt ends the wait early; the flag is then cleared and, while
                    // running, the loop draws one more frame.
                    try {
                        while (running && !view.redrawPending) {
                            view.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                    view.redrawPending = false;
                }
            }
        }
    }

    private static final class ControlButton {

        private int type;
        private float left, top, right, bottom;

        /**
         * Bounds are inclusive; returns this on a hit and null otherwise.
         */
        private ControlButton hitTest(float x, float y) {
            if (x >= left && x <= right && y >= top && y <= bottom) {
                return this;
            }
            return null;
        }

        private void drawButton(Canvas canvas, Paint paint) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff808080);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setColor(0xffffffff);
            // The icon spans half of the button's shorter side: a square for fit, a plus for zoom
            // in, a minus for zoom out.
            float s = Math.min(right - left, bottom - top) * 0.25f
                    , cX = 0.5f * (right + left), cY = 0.5f * (bottom + top);
            switch (type) {
                case 0:
                case 3:
                    canvas.drawRect(cX - s, cY - s, cX + s, cY + s, paint);
                    break;
                case 1:
                    canvas.drawLine(cX, cY - s, cX, cY + s, paint);
                    canvas.drawLine(cX - s, cY, cX + s, cY, paint);
                    break;
                case 2:
                    canvas.drawLine(cX - s, cY, cX + s, cY, paint);
                    break;
            }
        }

        private void configure(int type, float left, float top, float width, float height) {
            this.type = type;
            this.left = left;
            // right and bottom are the last pixel inside the button, hence the - 1.
            this.right = left + width - 1f;
            this.top = top;
            this.bottom = top + height - 1f;
        }
    }
}
