package ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import calc2.CircuitComponent;
import schematic.Bound;
import schematic.SchematicElement;

/**
 * Shows one or more sheets of schematic elements. Each sheet is a list of
 * {@link SchematicElement}s in schematic units with y pointing up. All sheets share one scale,
 * chosen so that the largest sheet fits the view; the sheets are stacked from top to bottom
 * (sheet 0 first) and the view scrolls vertically when they do not fit.
 * <p>
 * A tap on a sheet selects it (it is drawn highlighted) and reports the sheet index through
 * {@link SchematicListener#onSelectionChanged(int)} when it changed; a tap that hits an element
 * reports the sheet index and the element through {@link SchematicListener#onElementTapped}.
 */
public final class SchematicView extends View {

    /**
     * Receives the taps on a {@link SchematicView}.
     */
    public interface SchematicListener {
        /**
         * An element of sheet {@code sheet} was tapped.
         */
        void onElementTapped(int sheet, SchematicElement element);

        /**
         * The selected sheet changed to {@code sheet}.
         */
        void onSelectionChanged(int sheet);
    }

    private final SchematicListener listener;
    private final boolean drawGrid;

    /** The sheets; each holds the elements of one page. */
    private final ArrayList<ArrayList> sheets = new ArrayList<>();
    /** Fixed area of each sheet in schematic units, or null where the elements' bounds are used. */
    private final ArrayList<Bound> areas = new ArrayList<>();

    private int highlighted = -1;
    private float scrollOffset = 0;

    // layout of the last draw
    private float mag = 1;
    private float[] sheetOffsetX = new float[0], sheetOffsetY = new float[0];
    private float[] sheetTop = new float[0], sheetBottom = new float[0];
    private float contentHeight = 0;

    // touch tracking
    private final int touchSlop;
    private float downX, downY, lastY;
    private boolean dragging;

    private final Paint highlightPaint = new Paint();
    private final Paint gridPaint = new Paint();

    /**
     * @param listener receives taps; null makes the view display-only
     * @param drawGrid draws a raster of 25 schematic units behind the elements
     */
    public SchematicView(Context context, SchematicListener listener, boolean drawGrid) {
        super(context);
        this.listener = listener;
        this.drawGrid = drawGrid;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0x283F8FFF);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(0x40808080);
    }

    /**
     * Replaces all sheets by one sheet with these elements; the view is fitted to their bounds.
     */
    public void setSchematic(ArrayList elements) {
        clear();
        addSheet(elements);
    }

    /**
     * Replaces all sheets by one sheet with these elements, fitted to the given area (schematic
     * units, y up) instead of the elements' own bounds. A fixed area keeps the scale when the
     * elements change.
     */
    public void setSchematic(ArrayList elements, float minX, float minY, float maxX, float maxY) {
        clear();
        sheets.add(elements);
        areas.add(new Bound(minX, minY, maxX, maxY));
        refresh();
    }

    /**
     * Appends a sheet below the existing ones.
     */
    public void addSheet(ArrayList elements) {
        sheets.add(elements);
        areas.add(null);
        refresh();
    }

    /**
     * Shows the computed values of sheet {@code page}: each {@link calc2.ComponentValue} of the
     * list is bound by name to the components, text labels and dimensions of the sheet.
     */
    public void setValues(ArrayList values, int page) {
        CircuitComponent.linkValues(sheets.get(page), values);
    }

    /**
     * Draws sheet {@code stage} highlighted; an index without a sheet (e.g. -1) highlights none.
     */
    public void highlightStage(int stage) {
        highlighted = stage;
        invalidate();
    }

    /**
     * Removes all sheets and the highlight, and scrolls back to the top.
     */
    public void clear() {
        sheets.clear();
        areas.clear();
        highlighted = -1;
        scrollOffset = 0;
        refresh();
    }

    /**
     * Fits the sheets anew and redraws.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    private Bound sheetBounds(int i) {
        Bound fixed = areas.get(i);
        if (fixed != null) {
            return fixed;
        }
        Bound b = new Bound();
        for (Object o : sheets.get(i)) {
            if (o instanceof SchematicElement) {
                ((SchematicElement) o).expandBounds(b);
            }
        }
        if (b.minX > b.maxX || b.minY > b.maxY) {
            // an empty sheet takes no room
            b = new Bound(0, 0, 0, 0);
        }
        return b;
    }

    private float padding() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    /**
     * Computes scale and offsets of all sheets for a view of the given size.
     */
    private void layoutSheets(int width, int height) {
        final int n = sheets.size();
        final Bound[] bounds = new Bound[n];
        float maxW = 0, maxH = 0;
        for (int i = 0; i < n; i++) {
            bounds[i] = sheetBounds(i);
            maxW = Math.max(maxW, bounds[i].maxX - bounds[i].minX);
            maxH = Math.max(maxH, bounds[i].maxY - bounds[i].minY);
        }
        final float pad = padding();
        final float availW = Math.max(1, width - 2 * pad), availH = Math.max(1, height - 2 * pad);
        if (maxW <= 0 && maxH <= 0) {
            mag = 1;
        } else if (maxW <= 0) {
            mag = availH / maxH;
        } else if (maxH <= 0) {
            mag = availW / maxW;
        } else {
            mag = Math.min(availW / maxW, availH / maxH);
        }

        sheetOffsetX = new float[n];
        sheetOffsetY = new float[n];
        sheetTop = new float[n];
        sheetBottom = new float[n];
        float y = 0;
        for (int i = 0; i < n; i++) {
            final Bound b = bounds[i];
            final float h = (b.maxY - b.minY) * mag + 2 * pad;
            sheetTop[i] = y;
            sheetBottom[i] = y + h;
            sheetOffsetX[i] = width * 0.5f - (b.minX + b.maxX) * 0.5f * mag;
            sheetOffsetY[i] = y + pad + b.maxY * mag;
            y += h;
        }
        contentHeight = y;
        // content lower than the view is centred vertically
        final float shift = contentHeight < height ? (height - contentHeight) * 0.5f : 0;
        for (int i = 0; i < n; i++) {
            sheetTop[i] += shift;
            sheetBottom[i] += shift;
            sheetOffsetY[i] += shift;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - height));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Without a fixed height the view is as high as the sheets at full width.
            float wanted = 0, maxW = 0;
            for (int i = 0; i < sheets.size(); i++) {
                maxW = Math.max(maxW, sheetBounds(i).maxX - sheetBounds(i).minX);
            }
            final float pad = padding();
            final float scale = maxW > 0 ? (width - 2 * pad) / maxW : 1;
            for (int i = 0; i < sheets.size(); i++) {
                final Bound b = sheetBounds(i);
                wanted += (b.maxY - b.minY) * scale + 2 * pad;
            }
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(height, (int) Math.ceil(wanted)) : (int) Math.ceil(wanted);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth(), height = getHeight();
        layoutSheets(width, height);
        canvas.save();
        canvas.translate(0, -scrollOffset);
        for (int i = 0, n = sheets.size(); i < n; i++) {
            if (i == highlighted) {
                canvas.drawRect(0, sheetTop[i], width, sheetBottom[i], highlightPaint);
            }
            if (drawGrid) {
                drawRaster(canvas, i, width);
            }
            final float ofx = sheetOffsetX[i], ofy = sheetOffsetY[i];
            for (Object o : sheets.get(i)) {
                if (o instanceof SchematicElement) {
                    ((SchematicElement) o).draw(canvas, ofx, ofy, mag);
                }
            }
        }
        canvas.restore();
    }

    /** Dots every 25 schematic units over the sheet's strip. */
    private void drawRaster(Canvas canvas, int i, int width) {
        final float step = 25 * mag;
        if (step < 4) {
            return;
        }
        final float r = Math.max(1, mag);
        final float x0 = sheetOffsetX[i] - (float) Math.floor(sheetOffsetX[i] / step) * step;
        final float ofy = sheetOffsetY[i];
        final float y0 = ofy - (float) Math.floor((ofy - sheetTop[i]) / step) * step;
        for (float y = y0; y <= sheetBottom[i]; y += step) {
            for (float x = x0; x <= width; x += step) {
                canvas.drawCircle(x, y, r, gridPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging && contentHeight > getHeight()) {
                    scrollOffset = Math.max(0, Math.min(scrollOffset + lastY - event.getY(), contentHeight - getHeight()));
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    tap(event.getX(), event.getY());
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Handles a tap at view coordinates (x, y): selects the sheet under it and reports the
     * nearest element whose hit test takes the point.
     */
    private void tap(float x, float y) {
        if (sheetTop.length != sheets.size()) {
            layoutSheets(getWidth(), getHeight());
        }
        final float cy = y + scrollOffset;
        int sheet = -1;
        for (int i = 0; i < sheets.size(); i++) {
            if (cy >= sheetTop[i] && cy < sheetBottom[i]) {
                sheet = i;
                break;
            }
        }
        if (sheet < 0) {
            return;
        }
        if (sheet != highlighted && sheets.size() > 1) {
            highlighted = sheet;
            invalidate();
            listener.onSelectionChanged(sheet);
        }

        // view to schematic coordinates (y up)
        final float sx = (x - sheetOffsetX[sheet]) / mag;
        final float sy = (sheetOffsetY[sheet] - cy) / mag;
        SchematicElement best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Object o : sheets.get(sheet)) {
            if (o instanceof SchematicElement) {
                final SchematicElement hit = ((SchematicElement) o).hitTest(sx, sy);
                if (hit != null) {
                    final float d = hit.distanceSquared(sx, sy);
                    if (best == null || d < bestDistance) {
                        best = hit;
                        bestDistance = d;
                    }
                }
            }
        }
        if (best != null) {
            listener.onElementTapped(sheet, best);
        }
    }
}
