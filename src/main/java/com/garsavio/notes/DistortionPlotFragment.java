/*
 * Draws a fixed distortion chart with SchematicView shapes: a framed grid, percentage labels on
 * the left, decibel labels on the right and top, five coloured curves and the numbers 2 to 6.
 * Everything is built in onCreateView; there are no variants, so the key and label getters return
 * null.
 */
package com.garsavio.notes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import schematic.SchematicElement;
import schematic.Polyline;
import schematic.TextLabel;
import calc2.UnitFormatter;
import ui2.SchematicView;

public final class DistortionPlotFragment extends DutyFragmentBase {

    /**
     * Interpolates the x and y control points separately with the same step count and joins the
     * results into one coloured Polyline.
     */
    private static void addCurve(ArrayList shapes, int color, int steps, float[] x, float[] y) {
        shapes.add(new Polyline(color, UnitFormatter.interpolateBezier(steps, x), UnitFormatter.interpolateBezier(steps, y)));
    }

    @Override
    final String getSelectedKey() {
        // No variant selector exists, so no key is reported.
        return null;
    }

    @Override
    final String getSelectedLabel() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chart adds 40 shapes, so the initial capacity of 64 avoids regrowth.
        ArrayList shapes = new ArrayList(64);
        // Closed frame: five points trace the rectangle from x 100 to 500 and y 50 to 350,
        // returning to the start.
        shapes.add(new Polyline(SchematicElement.AXIS, 0.10F, new float[]{100.0F, 100.0F, 500.0F, 500.0F, 100.0F}, new float[]{50.0F, 350.0F, 350.0F, 50.0F, 50.0F}));
        // Gives lines at 200, 300 and 400; the edges at 100 and 500 come from the frame. Steps of
        // 100 are exact in float, so no drift adds an extra line.
        for (float x = 200.0F; x < 500.0F; x += 100.0F)
            shapes.add(new Polyline(SchematicElement.AXIS, 0.10F, new float[]{x, x}, new float[]{50.0F, 350.0F}));
        // Five lines at y 100 to 300 in steps of 50; the frame supplies 50 and 350.
        for (float y = 100.0F; y < 350.0F; y += 50.0F)
            shapes.add(new Polyline(SchematicElement.AXIS, 0.10F, new float[]{100.0F, 500.0F}, new float[]{y, y}));
        // One decade of percentage per 50 units.
        shapes.add(new TextLabel(90.0F, 50.0F, "0.0001 %", 9));
        shapes.add(new TextLabel(90.0F, 100.0F, "0.001 %", 9));
        shapes.add(new TextLabel(90.0F, 150.0F, "0.01 %", 9));
        shapes.add(new TextLabel(90.0F, 200.0F, "0.1 %", 9));
        shapes.add(new TextLabel(90.0F, 250.0F, "1 %", 9));
        shapes.add(new TextLabel(90.0F, 300.0F, "10 %", 9));
        shapes.add(new TextLabel(90.0F, 350.0F, "100 %", 9));
        // Each 50 units also equals 20 dB: 0.0001 % is a ratio of 1e-6, which is -120 dB, and 100
        // % is 0 dB.
        shapes.add(new TextLabel(510.0F, 50.0F, UnitFormatter.formatDb(-120.0), 8));
        shapes.add(new TextLabel(510.0F, 100.0F, UnitFormatter.formatDb(-100.0), 8));
        shapes.add(new TextLabel(510.0F, 150.0F, UnitFormatter.formatDb(-80.0), 8));
        shapes.add(new TextLabel(510.0F, 200.0F, UnitFormatter.formatDb(-60.0), 8));
        shapes.add(new TextLabel(510.0F, 250.0F, UnitFormatter.formatDb(-40.0), 8));
        shapes.add(new TextLabel(510.0F, 300.0F, UnitFormatter.formatDb(-20.0), 8));
        shapes.add(new TextLabel(510.0F, 350.0F, UnitFormatter.formatDb(0.0), 8));
        // Top scale: 200 units per 20 dB, from 40 at x 100 down to 0 at x 500.
        shapes.add(new TextLabel(100.0F, 25.0F, UnitFormatter.formatDb(40.0), 2));
        shapes.add(new TextLabel(300.0F, 25.0F, UnitFormatter.formatDb(20.0), 2));
        shapes.add(new TextLabel(500.0F, 25.0F, UnitFormatter.formatDb(0.0), 2));
        // distortion curves, each a straight part followed by a smoothed part
        shapes.add(new Polyline(Color.RED, new float[]{100.0F, 500.0F}, new float[]{245.0F, 290.0F}));
        shapes.add(new Polyline(Color.MAGENTA, new float[]{100.0F, 425.0F}, new float[]{155.0F, 245.0F}));
        // The smoothed part starts at (425,245), the end of the straight part above, so the two
        // join without a gap.
        addCurve(shapes, Color.MAGENTA, 10, new float[]{425.0F, 465.0F, 500.0F}, new float[]{245.0F, 250.0F, 227.5F});
        // A packed colour int passed in place of a Color constant, used for both parts of this
        // curve.
        shapes.add(new Polyline(-12566273, new float[]{100.0F, 375.0F}, new float[]{125.0F, 200.0F}));
        addCurve(shapes, -12566273, 10, new float[]{375.0F, 430.0F, 500.0F}, new float[]{200.0F, 215.0F, 145.0F});
        shapes.add(new Polyline(Color.GREEN, new float[]{100.0F, 375.0F}, new float[]{95.0F, 155.0F}));
        addCurve(shapes, Color.GREEN, 10, new float[]{375.0F, 460.0F, 500.0F}, new float[]{155.0F, 162.5F, 50.0F});
        shapes.add(new Polyline(Color.CYAN, new float[]{110.0F, 350.0F}, new float[]{50.0F, 115.0F}));
        addCurve(shapes, Color.CYAN, 10, new float[]{350.0F, 425.0F, 460.0F}, new float[]{115.0F, 125.0F, 50.0F});
        shapes.add(new TextLabel(300.0F, 275.0F, "2"));
        shapes.add(new TextLabel(300.0F, 225.0F, "3"));
        shapes.add(new TextLabel(300.0F, 190.0F, "4"));
        shapes.add(new TextLabel(300.0F, 150.0F, "5"));
        shapes.add(new TextLabel(300.0F, 110.0F, "6"));
        // Drawing only: no listener is attached, so the view just renders the shape list.
        SchematicView l = new SchematicView(getActivity(), null, false);
        l.setSchematic(shapes);
        return l;
    }
}
