/*
 * Draws a chart of sampled series on an Android canvas. setData stores the samples, flags, bar
 * flags and threshold mark, then updateRange fixes the X and Y limits. It also flattens the sample
 * values into one series-major array, converting them to dB when flag bit 4 is set, and marks the
 * cached layout stale. onDraw calls buildGrid and rebuilds the sample x pixels only when the size
 * or range changed. It then paints the grid, each series as a polyline or as filled bars, and
 * finally the annotations in draw order. The theme colors are static, so they are shared by every
 * instance and by the annotation classes.
 */
package ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garsavio.circuitcalculator.TheApp;

import calc2.AxisFormatter;
import calc2.UnitFormatter;

import java.util.ArrayList;
import java.util.Collections;

public final class ChartView extends View {

    /**
     * Delegates with no attributes and default style 0, so the theme setup below runs for
     * code-created views too.
     */
    public ChartView(Context context) {
        this(context, null, 0);
    }

    /**
     * Sets the text size to 12dp in pixels and picks colors from the theme name. backgroundColor
     * and the grid colors are static, so constructing any ChartView recolors every existing one,
     * while the two palettes belong to this instance.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        String theme = TheApp.resolveThemeName();
        // A theme name that matches none of these cases, including an unknown one, gets a black
        // background.
        switch (theme) {
            case "MaterialDark":
                backgroundColor = 0xff202020;
                break;

            case "HoloLight":
                backgroundColor = 0xfff0f0f0;
                break;

            case "MaterialLight":
            case "Light":
                backgroundColor = 0xffffffff;
                break;

            default:
                backgroundColor = 0xff000000;
                break;
        }
        // Light themes get dark text and a darker palette. Every other name, "MaterialDark"
        // included, gets the default white-on-dark set.
        switch (theme) {
            case "HoloLight":
            case "MaterialLight":
            case "Light":
                foregroundColor = 0xff000000;
                gridColor = 0xff808080;
                midGridColor = 0xffa0a0a0;
                minorGridColor = 0xffd0d0d0;
                seriesColors[0] = 0xff0554c3;
                seriesColors[1] = 0xff058015;
                seriesColors[2] = 0xffb94321;
                seriesColors[3] = 0xffa000a0;
                // Each fill color keeps its line color's RGB but uses alpha 0x20, which is 32/255
                // or about 12.5% opacity, so bars stay see-through over the grid.
                seriesFillColors[0] = 0x200554c3;
                seriesFillColors[1] = 0x20058015;
                seriesFillColors[2] = 0x20b94321;
                seriesFillColors[3] = 0x20a000a0;
                break;

            default:
                foregroundColor = 0xffffffff;
                gridColor = 0xff777777;
                midGridColor = 0xff606060;
                minorGridColor = 0xff404040;
                seriesColors[0] = 0xffd0c333;
                seriesColors[1] = 0xff51b5fd;
                seriesColors[2] = 0xffff5f23;
                seriesColors[3] = 0xff45c055;
                seriesFillColors[0] = 0x20d0c333;
                seriesFillColors[1] = 0x2051b5fd;
                seriesFillColors[2] = 0x20ff5f23;
                seriesFillColors[3] = 0x2045c055;
                break;
        }
    }

    /**
     * Keeps the given list reference, so samples must be sorted by position: the first and last
     * entries define the X range. If barsFlags is given, it needs at least _seriesCount entries
     * because onDraw indexes it by series. Each Sample needs at least _seriesCount values.
     */
    public void setData(ArrayList _samples, int _seriesCount, int _flags, boolean[] barsFlags, double _mark, AxisFormatter _xf, AxisFormatter _yf) {
        samples = _samples;
        seriesCount = _seriesCount;
        flags = _flags;
        mark = _mark;
        xf = _xf;
        yf = _yf;
        if (barsFlags != null) {
            seriesFlags = barsFlags;
        } else {
            seriesFlags = new boolean[_seriesCount];
            // bit 0x10: draw all series as bars
            boolean boolValue = (flags & 0x10) != 0;
            for (int i = 0; i < _seriesCount; i++) {
                seriesFlags[i] = boolValue;
            }
        }
        // Sorting here puts higher drawOrder first, so straight lines are drawn beneath arrows,
        // point markers, text boxes and finally the legend. Annotations added later stay unsorted
        // until the next setData call.
        Collections.sort(annotations);
        final int n = samples.size();
        if (n > 0) {
            updateRange(((Sample) samples.get(0)).position, ((Sample) samples.get(n - 1)).position);
        }
        // Forces onDraw to rebuild the grid and x pixel cache even when updateRange saw no range
        // change.
        lastWidth = -1;
        invalidate();
    }

    /**
     * Picking a color as index modulo maxUsedColors means, for example, that a count of 2 gives
     * series 0 and 2 the same color. A count of 0 becomes 1, and a count of 7 becomes 4.
     */
    public void setMaxUsedColorsCount(int count) {
        // Clamped to 1..4 because colors are picked as index modulo maxUsedColors from a
        // four-entry palette.
        maxUsedColors = Math.min(Math.max(count, 1), seriesColors.length);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // The grid and the sample x pixels are cached and rebuilt only when the size changes or
        // setData or updateRange resets lastWidth or lastHeight to -1. buildGrid must run first because
        // toPixelX reads the plotBounds it sets.
        if (lastWidth != width || lastHeight != height) {
            buildGrid(width, height);
            lastWidth = width;
            lastHeight = height;
            ArrayList _samples = samples;
            final int n = _samples.size();
            double[] positions = new double[n];
            for (int i = 0; i < n; i++) {
                positions[i] = ((Sample) _samples.get(i)).position;
            }
            sampleXPixels = toPixelX(positions);
        }
        // Paints the grid lines first, each in its own color. Ticks and labels are then drawn in
        // the foreground color, ignoring the color stored in the tick segments.
        canvas.drawColor(backgroundColor);
        Paint paint = this.paint;
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        for (Segment s : gridLines) {
            paint.setColor(s.color);
            canvas.drawLine(s.startX, s.startY, s.endX, s.endY, paint);
        }
        paint.setColor(foregroundColor);
        for (Segment s : tickLines) {
            canvas.drawLine(s.startX, s.startY, s.endX, s.endY, paint);
        }
        for (TextLabel l : labels) {
            canvas.drawText(l.text, l.left, l.baseline, paint);
        }
        // Stroke width 0 draws the plot frame as a hairline.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(plotBounds.left, plotBounds.top, plotBounds.right, plotBounds.bottom, paint);
        // Series drawing is skipped when there are no series, which also keeps the division by
        // seriesCount below from dividing by zero.
        if (seriesCount > 0) {
            // The clip is never restored, so the series and also the annotations drawn after them
            // are cut off at the plot frame.
            canvas.clipRect(plotBounds.left, plotBounds.top, plotBounds.right, plotBounds.bottom);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            // bit 2: logarithmic Y axis
            final boolean log = (flags & 2) != 0;
            final double vmin, vmax;
            if (log) {
                vmin = logYMin;
                vmax = logYMax;
            } else {
                vmax = yMax;
                vmin = yMin;
            }
            // ke is pixels per value unit. A value v maps to top - (v - vmax) * ke, so vmax lands
            // on the top row and vmin on the bottom. For example, with top 0, bottom 200 and a
            // range of -10..10, ke is 10 and v = 0 maps to row 100.
            final double ke = (plotBounds.bottom - plotBounds.top) / (vmax - vmin);
            final double vo = log ? logYMax : yMax;
            final float y0 = plotBounds.top;
            double[] values = this.values;
            // values is series-major, so series z occupies N consecutive entries, and N equals the
            // number of cached sample x pixels.
            int N = values.length / seriesCount;
            paint.setStyle(Paint.Style.FILL);
            float threshold;
            // The threshold row is the baseline that bars are filled to. A mark at or above
            // Double.MAX_VALUE fills to the top. A mark at or below Double.MIN_VALUE, the smallest
            // positive double, fills to the bottom, so the default of 0 and negative marks fill to
            // the bottom. Other marks are mapped to a row and clamped into the plot.
            if (mark >= Double.MAX_VALUE) {
                threshold = plotBounds.top;
            } else if (mark <= Double.MIN_VALUE) {
                threshold = plotBounds.bottom;
            } else {
                threshold = y0 - (float) (((log ? Math.log(mark) : mark) - vo) * ke);
                threshold = Math.min(Math.max(threshold, plotBounds.top), plotBounds.bottom);
            }
            Path path = this.path;
            int z, j;
            // Each pass of this loop handles one series: j walks the flat values array while z
            // counts series, so colors, bar flags and fill colors are looked up by z.
            for (j = 0, z = 0; j < values.length; z++) {
                paint.setColor(seriesColors[z % maxUsedColors]);
                float x = sampleXPixels[0];
                // left edge of the next bar
                float barX = x;
                float y = y0 - (float) (((log ? Math.log(values[j++]) : values[j++]) - vo) * ke);
                float max = y, min = y;
                // Samples that fall on the same pixel column as the previous point only widen the
                // min and max of that column. The column's span is drawn as one vertical line once
                // a new column starts.
                for (int i = 1; i < N; i++) {
                    float xx = sampleXPixels[i];
                    float yy = y0 - (float) (((log ? Math.log(values[j++]) : values[j++]) - vo) * ke);
                    if (xx != x) {
                        // A bar fill is a triangle under the sloped edge from (barX, y) to (xx,
                        // yy), plus a rectangle from there to the threshold row. Screen y grows
                        // downward. For example, with y = 50, yy = 80 and threshold 150, the
                        // triangle spans rows 50..80 on the left and the rectangle spans rows
                        // 80..150.
                        if (seriesFlags[z]) {
                            paint.setColor(seriesFillColors[z % maxUsedColors]);
                            if ((xx - barX) > 1.0f) {
                                path.moveTo(barX, y);
                                path.lineTo(xx, yy);
                                float gly, hio;
                                if (yy > y) {
                                    if (threshold > yy) {
                                        path.lineTo(barX, yy);
                                        path.close();
                                        canvas.drawPath(path, paint);
                                        gly = yy;
                                        hio = threshold;
                                    } else {
                                        path.lineTo(xx, y);
                                        path.close();
                                        canvas.drawPath(path, paint);
                                        gly = threshold;
                                        hio = y;
                                    }
                                } else {
                                    if (threshold < y) {
                                        path.lineTo(barX, yy);
                                        path.close();
                                        canvas.drawPath(path, paint);
                                        gly = threshold;
                                        hio = yy;
                                    } else {
                                        path.lineTo(xx, y);
                                        path.close();
                                        canvas.drawPath(path, paint);
                                        gly = y;
                                        hio = threshold;
                                    }
                                }
                                canvas.drawRect(barX, gly, xx, hio, paint);
                                // Rewinding empties the shared path so the next bar starts fresh
                                // while its allocated storage is reused.
                                path.rewind();

                                barX = xx;
                            }
                            // Restores the solid series color so the connecting line below is not
                            // drawn in the translucent fill color.
                            paint.setColor(seriesColors[z % maxUsedColors]);
                        } else {
                            if (min != max) {
                                canvas.drawLine(x, min, x, max, paint);
                            }
                        }
                        // Both line and bar series draw the segment from the previous point to
                        // this one, so bars get an outline along their tops.
                        canvas.drawLine(x, y, xx, yy, paint);
                        x = xx;
                        y = yy;
                        min = y;
                        max = y;
                    } else if (max < yy) {
                        max = yy;
                    } else if (min > yy) {
                        min = yy;
                    }
                }
            }
        }
        // Annotations reuse this paint as the series left it, for example with a 2dp stroke width,
        // and each one sets the color and style it needs.
        for (Annotation annotation : annotations) {
            annotation.draw(canvas, paint, this);
        }
    }

    /**
     * Asks for a 200dp square by default. EXACTLY takes the given size, AT_MOST caps the default
     * at the given size, and UNSPECIFIED keeps 200dp. At a density of 2 the default is 400 px, so
     * an AT_MOST of 300 gives 300.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The index is used directly, not modulo maxUsedColors, so any index outside 0..3 returns the
     * foreground color.
     */
    public int seriesColor(int seriesIndex) {
        return seriesIndex >= 0 && seriesIndex < seriesColors.length ? seriesColors[seriesIndex] : foregroundColor;
    }

    /**
     * Sets the X limits from the given window and recomputes the Y limits from the samples and
     * annotations inside it. Every changed bound sets lastWidth or lastHeight to -1, so the next
     * onDraw rebuilds the grid. The Y scan uses the unrounded _curmin.._curmax, so narrowing X
     * rescales Y to the visible part.
     */
    public final void updateRange(double _curmin, double _curmax) {
        // X limits are rounded with UnitFormatter.roundSignificant to 3 digits before comparing,
        // so tiny changes in the window do not trigger a grid rebuild.
        final double curmin = UnitFormatter.roundSignificant(_curmin, 3);
        if (curmin != xMin) {
            xMin = curmin;
            lastWidth = -1;
        }
        // Non-positive bounds are replaced by 1e-18 so Math.log stays finite, giving about -41.4
        // instead of negative infinity or NaN.
        final double curLogMin = Math.log(_curmin > 0.0 ? _curmin : 1e-18);
        if (curLogMin != logXMin) {
            logXMin = curLogMin;
            lastWidth = -1;
        }
        final double curmax = UnitFormatter.roundSignificant(_curmax, 3);
        if (curmax != xMax) {
            xMax = curmax;
            lastWidth = -1;
        }
        final double curLogMax = Math.log(_curmax > 0 ? _curmax : 1e-18);
        if (curLogMax != logXMax) {
            logXMax = curLogMax;
            lastWidth = -1;
        }
        ArrayList _samples = samples;
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        final int sc = seriesCount;
        // Layout is series-major: index = series * sampleCount + sampleIndex. With 3 samples and 2
        // series, series 0 fills indices 0..2 and series 1 fills 3..5, which is the order onDraw
        // reads them in.
        double[] dis = new double[_samples.size() * sc];
        // bit 4: values are shown in dB
        boolean wtd = (flags & 4) != 0;
        if (wtd) {
            for (int series = 0, j = 0; series < sc; series++) {
                for (Sample sam : (ArrayList<Sample>) _samples) {
                    double v = sam.values[series];
                    // Non-positive values cannot be converted by UnitFormatter.ratioToDb20. They
                    // are stored as -144 dB and kept out of the limits.
                    if (v > 0.0) {
                        double ydb = UnitFormatter.ratioToDb20(v);
                        dis[j++] = ydb;
                        if (sam.position >= _curmin && sam.position <= _curmax) {
                            max = Math.max(max, ydb);
                            min = Math.min(min, ydb);
                        }
                    } else {
                        dis[j++] = -144.0;
                    }
                }
            }
        } else {
            for (int series = 0, j = 0; series < sc; series++) {
                for (Sample sam : (ArrayList<Sample>) _samples) {
                    double yy = sam.values[series];
                    dis[j++] = yy;
                    if (Math.abs(yy) <= Double.MAX_VALUE) {  // infinite and NaN values do not set the limits
                        if (sam.position >= _curmin && sam.position <= _curmax) {
                            max = Math.max(max, yy);
                            min = Math.min(min, yy);
                        }
                    }
                }
            }
        }
        // Replaced on every call. onDraw reads this array, so it holds dB values when flag bit 4
        // is set.
        values = dis;
        // Only point markers whose x lies in the window, and arrows inside it or crossing either
        // bound, can widen the Y limits. Every other annotation returns Double.MAX_VALUE from both
        // extent methods, and the checks below skip that value.
        for (Annotation a : annotations) {
            boolean consider = false;
            if (a instanceof PointMarker) {
                PointMarker marker = (PointMarker) a;
                consider = marker.xValue >= _curmin && marker.xValue <= _curmax;
            }
            if (a instanceof ArrowMarker) {
                ArrowMarker am = (ArrowMarker) a;
                consider = (am.startX >= _curmin && am.endX <= _curmax)
                        || (am.startX <= _curmin && am.endX >= _curmin)
                        || (am.startX <= _curmax && am.endX >= _curmax);
            }
            if (consider) {
                double c;
                if ((c = a.maxValue()) < Double.MAX_VALUE) {
                    // Annotation extents are converted the same way as sample values so the limits
                    // stay in one scale.
                    if (wtd) {
                        c = c > 0.0 ? UnitFormatter.ratioToDb20(c) : -144.0;
                    }
                    max = Math.max(max, c);
                }
                if ((c = a.minValue()) < Double.MAX_VALUE) {
                    if (wtd) {
                        c = c > 0.0 ? UnitFormatter.ratioToDb20(c) : -144.0;
                    }
                    min = Math.min(min, c);
                }
            }
        }
        double lim_min, lim_max;
        // In linear Y, data spanning min..max gets a 10% margin on each side: the half range is
        // scaled by 0.55 around the midpoint, so 0..10 becomes -0.5..10.5. Flat data gets ±1, so
        // all 3 becomes 2..4, and any tiny nonzero range is widened to ±0.0001. With no finite
        // data the limits default to -10..10.
        if ((flags & 2) == 0) {
            if (max == Double.NEGATIVE_INFINITY && min == Double.POSITIVE_INFINITY) {
                lim_min = -10;
                lim_max = 10;
            } else {
                double avr = (max + min) * 0.5;
                double rng = (max - min) * 0.55;
                if (rng < 0.0001) {
                    rng = max > min ? 0.0001 : 1;
                }
                lim_min = avr - rng;
                lim_max = avr + rng;
            }
        } else {
            // In log Y, the minimum is halved and the maximum doubled, so 0.01..100 becomes
            // 0.005..200.
            lim_min = min * 0.5;
            lim_max = max * 2.0;
        }
        // Each changed Y limit also refreshes its log counterpart, using 1e-18 in place of
        // non-positive limits, and marks the height cache stale.
        if (yMin != lim_min) {
            yMin = lim_min;
            logYMin = Math.log(lim_min > 0 ? lim_min : 1e-18);
            lastHeight = -1;
        }
        if (this.yMax != lim_max) {
            this.yMax = lim_max;
            logYMax = Math.log(lim_max > 0 ? lim_max : 1e-18);
            lastHeight = -1;
        }
    }

    /**
     * Clears and refills the grid lines, ticks and labels, and sets plotBounds. The plot area
     * starts at the top edge. Its bottom leaves one text line plus 6dp for the X labels, and its
     * left edge leaves room for the widest Y label measured. It reads the range fields, so
     * updateRange must have run first.
     */
    private void buildGrid(float wf, float hf) {
        ArrayList<Segment> segments =gridLines;
        ArrayList<Segment> ticks = tickLines;
        ArrayList<TextLabel> texts = labels;
        segments.clear();
        ticks.clear();
        texts.clear();
        float spaceInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        float spaceInPixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float spaceInPixels3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        Paint paint = this.paint;
        Paint.FontMetrics szf = paint.getFontMetrics();
        // tsz is the full line height from the font's top to its bottom, which sizes both the X
        // label strip and the tick spacing.
        float tsz = szf.bottom - szf.top;
        float xaxisOrY = hf + 0.0f - tsz - spaceInPixels;
        float zeroYPixel = xaxisOrY - 0.0f;
        AxisFormatter vf = yf == null ? UnitFormatter::formatNumber : yf;
        // The linear Y range sets the label step even in log mode, where the step is only used to
        // measure label widths.
        double pixelsPerUnit = zeroYPixel / (yMax - yMin);
        double ppu;
        // The target spacing of 1.5 text heights is converted to value units and rounded to a
        // step. For example, 300 px over a range of 20 gives 15 px per unit, and tsz 20 gives 30
        // px, or 2 units, which niceStep turns into 5. Bit 4 uses niceLinearStep and bit 8 uses
        // niceLogStep instead.
        if ((flags & 4) != 0) {
            ppu = niceLinearStep(tsz * 1.5f / pixelsPerUnit);
        } else if ((flags & 8) != 0) {
            ppu = niceLogStep(tsz * 1.5f / pixelsPerUnit);
        } else {
            ppu = niceStep(tsz * 1.5f / pixelsPerUnit);
        }
        // topValue is the largest multiple of the step not above yMax, and bottomValue the
        // smallest not below yMin. The labels at both ends and their neighbors are measured, and
        // the widest is padded by the width of "XX".
        double topValue = Math.floor(yMax / ppu) * ppu;
        float labelWidth = Math.max(paint.measureText(vf.format(topValue)), paint.measureText(vf.format(topValue - ppu)));
        double bottomValue = Math.ceil(yMin / ppu) * ppu;
        labelWidth = Math.max(labelWidth, Math.max(paint.measureText(vf.format(bottomValue)), paint.measureText(vf.format(bottomValue + ppu))));
        labelWidth += paint.measureText("XX");
        float gridLeftX = labelWidth + (spaceInPixels + paint.measureText(" "));
        plotBounds.top = 0.0f;
        plotBounds.left = gridLeftX;
        // The right edge sits one pixel inside the view so the stroked frame stays visible.
        plotBounds.right = wf - 1.0f;
        plotBounds.bottom = xaxisOrY;
        // Ascent is negative, so this shifts each label's baseline down by half the ascent,
        // roughly centering the text on its tick row.
        float marginY = -0.5f * szf.ascent;
        int gridColorRgb;
        float simg = wf - gridLeftX;
        // In linear Y, ticks run downward from topValue one step at a time while they stay above
        // yMin. Rows are truncated to whole pixels. Values within half a step of zero print as 0,
        // hiding residues such as 1e-16 from repeated subtraction.
        if ((flags & 2) == 0) {
            double dy = ppu * 0.5;
            double yyvv = topValue;
            do {
                float yyvvi = (int) ((yMax - yyvv) * pixelsPerUnit);
                float y = 0.0f + yyvvi;
                ticks.add(new Segment(gridLeftX - spaceInPixels, y, gridLeftX, y, foregroundColor));
                segments.add(new Segment(gridLeftX, y, wf, y, gridColor));
                String text = vf.format(Math.abs(yyvv) < dy ? 0 : yyvv);
                texts.add(new TextLabel(text, labelWidth - paint.measureText(text), y + marginY));
                yyvv -= ppu;
            } while (yyvv > yMin);
        } else {
            // In log Y, ticks are placed at each multiple of the current decade. smallStep counts
            // down to the next decade: 9 marks a decade start with a long tick and a label, 5 gets
            // a 4dp tick, and others get 2dp. For example, yMin 0.003 starts at 0.004 with
            // smallStep 6, puts a medium tick at 0.005, and reaches 0.01 with smallStep 9, where
            // the decade becomes 0.01.
            double pixelsPerLog = zeroYPixel / (logYMax - logYMin);
            double minVal = yMin > 0.0 ? yMin : 1e-18;
            double nextVal = floorPowerOfTen(minVal);
            double currentVal = Math.max(yMin, 1e-18);
            int smallStep;
            if (currentVal > nextVal) {
                int d = (int) (currentVal / nextVal);
                smallStep = 10 - d;
                currentVal = (d + 1) * nextVal;
            } else if (currentVal == nextVal) {
                smallStep = 10;
            } else {
                smallStep = 9;
            }
            float y;
            do {
                y = 0.0f - (float) ((Math.log(currentVal) - logYMax) * pixelsPerLog);
                if (--smallStep == 0) {
                    nextVal *= 10;
                    smallStep = 9;
                }
                if (smallStep == 9) {
                    ticks.add(new Segment(gridLeftX - spaceInPixels, y, gridLeftX, y, foregroundColor));
                    String text = vf.format(currentVal);
                    texts.add(new TextLabel(text, labelWidth - paint.measureText(text), y + marginY));
                } else {
                    ticks.add(new Segment(gridLeftX - (smallStep == 5 ? spaceInPixels2 : spaceInPixels3), y, gridLeftX, y, foregroundColor));
                }
                segments.add(new Segment(gridLeftX, y, wf, y, gridColor));
                currentVal += nextVal;
            } while (currentVal < yMax);
        }
        // The X labels use their own formatter, falling back to UnitFormatter::formatNumber when
        // none was given.
        vf = xf == null ? UnitFormatter::formatNumber : xf;
        // The X label baseline sits one descent above the view's bottom, inside the strip reserved
        // below the plot.
        final float xaxisTextY = hf - szf.descent;
        // bit 1: logarithmic X axis
        if ((flags & 1) == 0) {
            // The major X step comes from the wider of the labels for xMax and xMax/10, padded by
            // 20% and converted to units by niceStep. It is then split into 10 minor intervals.
            // For example, for 0..100 over 500 px with a 60 px gap, 12 units round to 20, so
            // majors fall at 0, 20, 40 and minors every 2.
            double gap = Math.max(paint.measureText(vf.format(xMax)), paint.measureText(vf.format(xMax * 0.1))) * 1.2f;
            final double rangeX = xMax - xMin;
            // A zero or inverted X range uses a divisor of 1, so the step math stays finite.
            final double factor = simg / (rangeX <= 0.0 ? 1.0 : rangeX);
            double xInterval = niceStep(gap / factor);
            xInterval *= 0.1;
            // index tracks the position within the current run of 10 minor intervals. Reaching 11
            // marks a major line with a label, and 6 marks the halfway line in the mid color. A
            // start exactly on a major step gets its label and tick here, because the loop only
            // draws minors to the right of gridLeftX.
            int startStep = (int) Math.ceil(xMin / xInterval);
            double xx = xInterval * startStep;
            int index = startStep % 10;
            if (index == 0) {
                String text = vf.format(xx);
                texts.add(new TextLabel(text, gridLeftX - paint.measureText(text) * 0.5f, xaxisTextY));
                ticks.add(new Segment(gridLeftX, xaxisOrY, gridLeftX, xaxisOrY + spaceInPixels, foregroundColor));
            }
            do {
                float x = gridLeftX + (float) ((xx - xMin) * factor);
                if (++index >= 11) {
                    index = 1;
                    segments.add(new Segment(x, 0, x, xaxisOrY, gridColor));
                    String text = vf.format(xx);
                    texts.add(new TextLabel(text, x - paint.measureText(text) * 0.5f, xaxisTextY));
                    ticks.add(new Segment(x, xaxisOrY, x, xaxisOrY + spaceInPixels, foregroundColor));
                } else if (x > gridLeftX) {
                    gridColorRgb = minorGridColor;
                    if (index == 6) {
                        gridColorRgb = midGridColor;
                        ticks.add(new Segment(x, xaxisOrY, x, xaxisOrY + spaceInPixels2, foregroundColor));
                    }
                    segments.add(new Segment(x, 0, x, xaxisOrY, gridColorRgb));
                }
                xx += xInterval;
            } while (xx < xMax);
        } else {
            // In log X, the walk is the same decade-and-multiples walk as log Y. It starts from
            // xMin rounded with UnitFormatter.roundSignificant to 6 digits, and uses 1e-18 for
            // non-positive starts. Decade starts get a label, a full grid line and a long tick,
            // fives get the mid color with 4dp ticks, and other multiples get the minor color with
            // 2dp ticks.
            double factorLog = simg / (logXMax - logXMin);
            double area = UnitFormatter.roundSignificant(xMin, 6);
            if (area <= 0.0) {
                area = 1e-18;
            }
            double semiStep = floorPowerOfTen(area);
            double currentVal = area;
            int smallStep;
            if (currentVal > semiStep) {
                int d = (int) (currentVal / semiStep);
                smallStep = 10 - d;
                currentVal = (d + 1) * semiStep;
            } else if (currentVal == semiStep) {
                smallStep = 10;
            } else {
                smallStep = 9;
            }
            do {
                float x = gridLeftX + (float) ((Math.log(currentVal) - logXMin) * factorLog);
                if (--smallStep == 0) {
                    semiStep *= 10;
                    smallStep = 9;
                }
                if (smallStep == 9) {
                    ticks.add(new Segment(x, xaxisOrY, x, xaxisOrY + spaceInPixels, foregroundColor));
                    String text = vf.format(currentVal);
                    texts.add(new TextLabel(text, x - paint.measureText(text) * 0.5f, xaxisTextY));
                    segments.add(new Segment(x, 0, x, xaxisOrY, gridColor));
                } else {
                    gridColorRgb = minorGridColor;
                    float spaceY = spaceInPixels3;
                    if (smallStep == 5) {
                        gridColorRgb = midGridColor;
                        spaceY = spaceInPixels2;
                    }
                    segments.add(new Segment(x, 0, x, xaxisOrY, gridColorRgb));
                    ticks.add(new Segment(x, xaxisOrY, x, xaxisOrY + spaceY, foregroundColor));
                }
                currentVal += semiStep;
            } while (currentVal < xMax);
        }
    }

    /**
     * Maps X values to view columns as left + (a - min) * scale, taking the natural log first in
     * log mode, where zero gives negative infinity and negatives NaN. For example, for a plot from
     * 100 to 600 and a range of 0..1, the value 0.25 maps to 225. It relies on plotBounds, so
     * buildGrid must run first.
     */
    private float[] toPixelX(double[] xValues) {
        final boolean linear = (flags & 1) == 0;
        final double ke = (plotBounds.right - plotBounds.left) / ((linear ? xMax : logXMax) - (linear ? xMin : logXMin));
        final double vo = linear ? xMin : logXMin;
        float[] result = new float[xValues.length];
        for (int i = 0; i < result.length; i++) {
            double a = xValues[i];
            if (!linear) {
                a = Math.log(a);
            }
            result[i] = plotBounds.left + (float) ((a - vo) * ke);
        }
        return result;
    }

    /**
     * Maps raw Y values to view rows with the current Y limits, applying the dB conversion itself
     * when bit 4 is set. Annotation coordinates are therefore given in raw units, while onDraw
     * reads values already converted by updateRange.
     */
    private float[] toPixelY(double[] yValues) {
        final boolean wtd = (flags & 4) != 0;
        final boolean linear = (flags & 2) == 0;
        final double ke = (plotBounds.bottom - plotBounds.top) / ((linear ? yMax : logYMax) - (linear ? yMin : logYMin));
        final double vo = linear ? yMax : logYMax;
        float[] result = new float[yValues.length];
        for (int i = 0; i < result.length; i++) {
            double a = yValues[i];
            if (wtd) {
                a = a > 0 ? UnitFormatter.ratioToDb20(a) : -144;
            }
            if (!linear) {
                a = Math.log(a);
            }
            result[i] = plotBounds.top - (float) ((a - vo) * ke);
        }
        return result;
    }

    /**
     * Colors are looked up through seriesColor, so an index outside 0..3 uses the foreground
     * color. None of these adders invalidates the view or re-sorts, so the new annotation appears
     * on the next redraw and takes its sorted place at the next setData call.
     */
    public void addHorizontalLine(int colorIndex, double yValue) {
        annotations.add(new HorizontalLine(yValue, seriesColor(colorIndex)));
    }

    public void addVerticalLine(int colorIndex, double xValue) {
        annotations.add(new VerticalLine(xValue, seriesColor(colorIndex)));
    }

    public void addPointMarker(int colorIndex, double xValue, double yValue, String text) {
        annotations.add(new PointMarker(xValue, yValue, text, seriesColor(colorIndex)));
    }

    public void addArrow(int colorIndex, double sx, double sy, double ex, double ey) {
        annotations.add(new ArrowMarker(sx, sy, ex, ey, seriesColor(colorIndex)));
    }

    /**
     * Legend entries take their colors from the series palette by position, cycling with
     * maxUsedColors, not from a color index.
     */
    public void addLegend(String[] texts, int alignment) {
        annotations.add(new Legend(texts, alignment));
    }

    public void addTextBox(int colorIndex, String text, int alignment) {
        annotations.add(new TextBox(text, alignment, seriesColor(colorIndex)));
    }

    /**
     * The Y limits keep any extents from the removed annotations until updateRange runs again.
     */
    public final void clearAnnotations() {
        annotations.clear();
    }

    /**
     * Rounds v up to a multiple of 20 above 12, or a multiple of 6 above 3. Values above 1 up to 3
     * give 3, and smaller values go to niceStep. For example, 13 gives 20, 25 gives 40, 4 gives 6,
     * and 7 gives 12.
     */
    private static double niceLinearStep(double v) {
        double dru;
        if (v > 12) {
            dru = 20.0;
        } else if (v > 3) {
            dru = 6.0;
        } else if (v > 1) {
            return 3.0;
        } else {
            return niceStep(v);
        }
        v = Math.ceil(v / dru) * dru;
        return v;
    }

    /**
     * Snaps v upward to 360, 180, 90, 45 or 22.5 by threshold. Values of 10 or less go to
     * niceStep.
     */
    private static double niceLogStep(double v) {
        if (v > 180.0) {
            return 360.0;
        } else if (v > 90.0) {
            return 180.0;
        } else if (v > 45.0) {
            return 90.0;
        } else if (v > 22.5) {
            return 45.0;
        } else if (v > 10.0) {
            return 22.5;
        } else {
            return niceStep(v);
        }
    }

    /**
     * Returns 2, 5 or 10 times a power of ten, never below v. After scaling v into 1..10, values
     * in [1,2) give 2, values in [2,5] give 5, and values above 5 give 10. For example, 0.3 gives
     * 0.5, 7 gives 10, and exactly 10 scales to 1 and gives 20. v must be positive and finite for
     * the scaling loops to end.
     */
    private static double niceStep(double v) {
        double q = 1.0;
        while (v >= 10.0) {
            v /= 10;
            q /= 10;
        }
        while (v < 1.0) {
            v *= 10;
            q *= 10;
        }
        if (v <= 5.0) {
            v = Math.floor(v + 1.0);
            v = v >= 3.0 ? 5.0 : v;
        } else {
            v = ((int) (v + 5.0) / 10) * 10.0;
        }
        return v / q;
    }

    /**
     * Returns the largest power of ten not above x. The comparison steps down one decade when
     * Math.pow rounds above x. For example, 0.003 gives 0.001. x must be positive.
     */
    private static double floorPowerOfTen(double x) {
        double a = Math.pow(10.0, Math.floor(Math.log10(x)));
        return a > x ? a * 0.1 : a;
    }

    /**
     * A line in view pixels with its ARGB color. onDraw uses the color only for grid lines and
     * paints ticks in the foreground color.
     */
    private final static class Segment {

        private final float endX;
        private final float endY;
        private final float startX;
        private final float startY;
        private final int color;

        private Segment(float startX, float startY, float endX, float endY, int color) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.color = color;
        }
    }

    /**
     * Pre-measured label: left is the text's left x and baseline its y, both in view pixels.
     */
    private final static class TextLabel {

        private final String text;
        private final float left;
        private final float baseline;

        private TextLabel(String text, float left, float baseline) {
            this.text = text;
            this.left = left;
            this.baseline = baseline;
        }
    }

    /**
     * Extra item drawn over the series. maxValue and minValue give its Y extent in raw units, and
     * Double.MAX_VALUE means no extent, so updateRange ignores it. compareOrder sorts by
     * descending drawOrder, so higher orders are drawn first and end up underneath.
     */
    private static abstract class Annotation implements Comparable {

        public final int compareOrder(Annotation annotation) {
            return annotation.drawOrder() - drawOrder();
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(Object o) {
            return compareOrder((Annotation) o);
        }

        abstract void draw(Canvas canvas, Paint paint, ChartView parent);

        abstract double maxValue();

        abstract double minValue();

        abstract int drawOrder();
    }

    /**
     * Draws a framed, translucent box of series names, each with a 10dp color swatch, at the
     * plot's bottom-left by default. The box is as wide as the longest name plus three half-line
     * gaps and the swatch, and as tall as one line per name plus half a line. The bold typeface it
     * sets stays on the shared paint.
     */
    private final static class Legend extends Annotation {

        private final String[] names;
        private final int alignment;

        private Legend(String[] names, int alignment) {
            this.names = names;
            this.alignment = alignment;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, ChartView parent) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float wt = 0.0f;
            for (String text : names) {
                float f = paint.measureText(text);
                if (wt < f) {
                    wt = f;
                }
            }
            float sw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getResources().getDisplayMetrics());
            float offset = paint.getFontSpacing() * 0.5f;
            float x = parent.plotBounds.left;
            float y = parent.plotBounds.bottom - offset - paint.getFontSpacing() * names.length;
            float boxWidth = wt + offset + offset + offset + sw;
            float boxHeight = paint.getFontSpacing() * names.length + offset;
            // alignment bits: 1 = right, 2 = top, 4 = vertical center
            if ((alignment & 1) != 0) {
                x = parent.plotBounds.right - boxWidth;
            }
            if ((alignment & 2) != 0) {
                y = parent.plotBounds.top;
            }
            if ((alignment & 4) != 0) {
                // Vertical centering puts the box's middle at the middle of the plot: the sum of
                // top and bottom minus the box height, halved.
                y = parent.plotBounds.top + parent.plotBounds.bottom - paint.getFontSpacing() * names.length - offset;
                y *= 0.5f;
            }
            // Masking keeps the background RGB and caps alpha at 0xa0, about 63% opacity, so the
            // grid shows faintly through.
            paint.setColor(backgroundColor & 0xa0ffffff);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + boxWidth, y + boxHeight, paint);
            paint.setColor(parent.gridColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x, y, x + boxWidth, y + boxHeight, paint);
            paint.setStyle(Paint.Style.FILL);
            x += offset;
            float X = x + offset + sw;
            y += paint.getFontSpacing();
            // Ascent is negative, so half of it lifts the swatch line to about mid-height of the
            // text beside it.
            float offs2 = paint.getFontMetrics().ascent * 0.5f;
            for (int i = 0; i < names.length; i++) {
                int color = parent.seriesColors[i % parent.maxUsedColors];
                paint.setColor(color);
                canvas.drawLine(x, y + offs2, x + sw, y + offs2, paint);
                paint.setColor(color);
                canvas.drawText(names[i], X, y, paint);
                y += paint.getFontSpacing();
            }
        }

        @Override
        final double maxValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double minValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final int drawOrder() {
            return 0;
        }
    }

    /**
     * Draws multi-line text in one color over a translucent unframed backing, inset a quarter line
     * from the plot's bottom-left by default. y is the first line's baseline, and eh is the height
     * taken by the lines after the first. Alignment bits match Legend's: 1 right, 2 top, 4
     * vertical center.
     */
    private final static class TextBox extends Annotation {

        private final String[] lines;
        private final int alignment;
        private final int color;


        private TextBox(String text, int alignment, int color) {
            lines = text.split("\n");
            this.alignment = alignment;
            this.color = color;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, ChartView parent) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float wt = 0.0f;
            for (String text : lines) {
                float f = paint.measureText(text);
                if (wt < f) {
                    wt = f;
                }
            }
            float fs = paint.getFontSpacing();
            float eh = fs * (lines.length - 1);
            float offset = fs * 0.25f;
            float x = offset + parent.plotBounds.left;
            float y = parent.plotBounds.bottom - offset - eh;
            if ((alignment & 1) != 0) {
                x = parent.plotBounds.right - offset - wt;
            }
            if ((alignment & 2) != 0) {
                y = parent.plotBounds.top - paint.getFontMetrics().ascent + offset;
            }
            if ((alignment & 4) != 0) {
                y = parent.plotBounds.top + parent.plotBounds.bottom - eh + offset;
                y *= 0.5f;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor & 0xa0ffffff);
            // The backing spans from one font spacing above the first baseline to a quarter line
            // below the last.
            canvas.drawRect(x, y - fs, x + wt, y + eh + offset, paint);
            paint.setColor(color);
            for (String text : lines) {
                canvas.drawText(text, x, y, paint);
                y += fs;
            }
        }

        @Override
        final double maxValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double minValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final int drawOrder() {
            return 1;
        }
    }

    /**
     * Full-width line at a raw Y value. Its extent methods return Double.MAX_VALUE, so it never
     * widens the Y limits, and drawOrder 4 puts it beneath the other annotations.
     */
    private final static class HorizontalLine extends Annotation {

        private final double yValue;
        private final int color;

        private HorizontalLine(double yValue, int color) {
            this.yValue = yValue;
            this.color = color;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, ChartView parent) {
            paint.setColor(color);
            float y = parent.toPixelY(new double[]{yValue})[0];
            canvas.drawLine(parent.plotBounds.left, y, parent.plotBounds.right, y, paint);
        }

        @Override
        final double maxValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double minValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final int drawOrder() {
            return 4;
        }
    }

    /**
     * Full-height line at a raw X value. Like HorizontalLine, it adds no Y extent and is drawn
     * first.
     */
    private final static class VerticalLine extends Annotation {

        private final double xValue;
        private final int color;

        private VerticalLine(double x, int color) {
            xValue = x;
            this.color = color;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, ChartView parent) {
            paint.setColor(color);
            float x = parent.toPixelX(new double[]{xValue})[0];
            canvas.drawLine(x, parent.plotBounds.top, x, parent.plotBounds.bottom, paint);
        }

        @Override
        final double maxValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double minValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final int drawOrder() {
            return 4;
        }
    }

    private final static class ArrowMarker extends Annotation {

        private final double startX;
        private final double startY;
        private final double endX;
        private final double endY;
        private final int color;

        private ArrowMarker(double sx, double sy, double ex, double ey, int color) {
            startX = sx;
            startY = sy;
            endX = ex;
            endY = ey;
            this.color = color;
        }

        /**
         * Fills a triangle whose near point sits about 1.88 px behind (cpx, cpy), opposite the
         * angle. Its two far points lie sz away along angle ± 20°. Screen y is flipped, hence the
         * minus on the sine terms. The head therefore points away from the direction given by
         * angle.
         */
        private void drawHead(Canvas c, Paint p, double angle, float cpx, float cpy, float sz) {
            p.setStyle(Paint.Style.FILL);
            Path path = new Path();
            float vhs = (float) Math.cos(20.0 * Math.PI / 180.0) * 2;
            float px = cpx - vhs * (float) Math.cos(angle);
            float py = cpy + vhs * (float) Math.sin(angle);
            path.moveTo(px, py);
            px = cpx + sz * (float) Math.cos(angle + 20.0 * Math.PI / 180.0);
            py = cpy - sz * (float) Math.sin(angle + 20.0 * Math.PI / 180.0);
            path.lineTo(px, py);
            px = cpx + sz * (float) Math.cos(angle - 20.0 * Math.PI / 180.0);
            py = cpy - sz * (float) Math.sin(angle - 20.0 * Math.PI / 180.0);
            path.lineTo(px, py);
            path.close();
            c.drawPath(path, p);
        }

        /**
         * Draws a line between two data points with a head at each end. pdy is flipped so that
         * atan2 yields a math-oriented angle. Lines shorter than 2.4 head lengths get their heads
         * outside the ends, pointing inward. Longer lines get them at the ends, pointing outward.
         */
        @Override
        final void draw(Canvas c, Paint p, ChartView parent) {
            p.setColor(color);
            float[] pxpl = parent.toPixelX(new double[]{startX, endX});
            float[] pypl = parent.toPixelY(new double[]{startY, endY});
            float sz = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getResources().getDisplayMetrics());
            float pxs = pxpl[0];
            float pxe = pxpl[1];
            float pys = pypl[0];
            float pye = pypl[1];
            float pdx = pxe - pxs;
            float pdy = pys - pye;
            float aLen = (float) Math.hypot(Math.abs(pdx), pdy);
            c.drawLine(pxs, pys, pxe, pye, p);
            double angle = Math.atan2(pdy, pdx);
            if (aLen < (sz + sz) * 1.2f) {
                drawHead(c, p, angle, pxe, pye, sz);
                angle += Math.PI;
            } else {
                drawHead(c, p, angle, pxs, pys, sz);
                angle += Math.PI;
                pxs = pxe;
                pys = pye;
            }
            drawHead(c, p, angle, pxs, pys, sz);
        }

        @Override
        final double maxValue() {
            return Math.max(startY, endY);
        }

        @Override
        final double minValue() {
            return Math.min(startY, endY);
        }

        @Override
        final int drawOrder() {
            return 3;
        }
    }

    /**
     * Draws a filled dot of 4dp radius with its label centered above it on a translucent backing.
     * The label flips below the dot when it would cross the plot top, and moves half its width
     * back inside when it reaches the right or left edge. A null label is stored as an empty
     * string.
     */
    private final static class PointMarker extends Annotation {

        private final double xValue;
        private final double yValue;
        private final String label;
        private final int color;

        private PointMarker(double xValue, double yValue, String label, int color) {
            this.xValue = xValue;
            this.yValue = yValue;
            this.label = label == null ? "" : label;
            this.color = color;
        }

        @Override
        final void draw(Canvas c, Paint p, ChartView parent) {
            float x = parent.toPixelX(new double[]{xValue})[0];
            float y = parent.toPixelY(new double[]{yValue})[0];
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            float s = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parent.getResources().getDisplayMetrics());
            RectF r = new RectF(x - s, y - s, x + s, y + s);
            c.drawOval(r, p);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            float yy = y - 1.5f * s;
            float sp = p.getFontSpacing();
            if (yy - sp < parent.plotBounds.top) {
                yy += (3.0f * s + sp);
            }
            p.setColor(backgroundColor & 0xa0ffffff);
            float ww = p.measureText(label);
            float xx = x - 0.5f * ww;
            if (xx + ww >= parent.plotBounds.right) {
                xx -= 0.5f * ww;
            }
            if (xx < parent.plotBounds.left) {
                xx += (0.5f * ww);
            }
            // yy is the bottom of the label box. The text baseline is raised by the descent so
            // descenders stay inside the backing.
            c.drawRect(xx, yy - sp, xx + ww, yy, p);
            p.setColor(color);
            c.drawText(label, xx, yy - p.getFontMetrics().descent, p);
        }

        @Override
        final double maxValue() {
            return yValue;
        }

        @Override
        final double minValue() {
            return yValue;
        }

        @Override
        final int drawOrder() {
            return 2;
        }
    }

    /**
     * One X position with one value per series. updateRange indexes values by series, so it needs
     * at least seriesCount entries.
     */
    public final static class Sample {

        private final double position;
        private final double[] values;

        public Sample(double position, double[] values) {
            this.position = position;
            this.values = values;
        }
    }

    /**
     * Plot rectangle in view pixels, set by buildGrid and read by the pixel mappers and
     * annotations.
     */
    private final static class PlotBounds {

        private float left;
        private float top;
        private float right;
        private float bottom;
    }

    /**
     * The X limits start at 0..1. Both log X limits start at ln(1e-18), an empty range until
     * updateRange sets them.
     */
    private double xMin = 0.0;
    private double xMax = 1.0;
    private double logXMin = Math.log(1e-18);
    private double logXMax = Math.log(1e-18);

    /**
     * The Y limits start at -10..10, matching the limits updateRange uses when there is no data.
     */
    private double yMin = -10.0;
    private double yMax = 10.0;
    private double logYMax = Math.log(1e-18);
    private double logYMin = Math.log(1e-18);

    private final ArrayList<Segment> gridLines = new ArrayList<Segment>();
    private final ArrayList<Segment> tickLines = new ArrayList<Segment>();
    private final ArrayList<TextLabel> labels = new ArrayList<TextLabel>();
    private final ArrayList<Annotation> annotations = new ArrayList<Annotation>(2);

    private int maxUsedColors = 4;
    private final int[] seriesColors = new int[4];
    private final int[] seriesFillColors = new int[4];

    /**
     * The static colors are shared by every instance and by the nested annotation classes, and
     * each constructor run overwrites them.
     */
    private static int backgroundColor = 0xff000000;
    private static int foregroundColor = 0xffffffff;
    private static int gridColor = 0xff777777;
    private static int midGridColor = 0xff555555;
    private static int minorGridColor = 0xff333333;
    /**
     * A value of -1 marks the cached grid and x pixels as stale, which forces onDraw to rebuild
     * them.
     */
    private int lastWidth = -1, lastHeight = -1;
    private final PlotBounds plotBounds = new PlotBounds();
    private final Paint paint = new Paint();
    /**
     * Reused for every bar fill and rewound after each one.
     */
    private final Path path = new Path();

    // data

    private ArrayList samples = new ArrayList<Sample>(0);
    /**
     * The data fields are set by setData. values, series-major, and sampleXPixels, one per sample,
     * are derived from them by updateRange and onDraw.
     */
    private int seriesCount = 0;
    private int flags = 0;
    private boolean[] seriesFlags = null;
    private double mark = 0.0;
    private double[] values = {};
    private float[] sampleXPixels = null;
    private AxisFormatter xf = null;
    private AxisFormatter yf = null;
}
