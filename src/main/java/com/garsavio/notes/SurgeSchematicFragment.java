/*
 * Shows reference drawings for five surge categories in a fragment, with a spinner of category
 * names and previous/next buttons above a schematic view. onCreateView builds that layout and
 * selects the starting category from the "sub" argument. Each selection change, from the spinner
 * or the buttons, reaches onItemSelected, which calls one static builder and hands its list of
 * drawing elements to the schematic view. The builders draw a sampled waveform with a value table
 * and legend, a hand-plotted voltage trace with callout labels, or a small circuit. KEYS,
 * getSurgeNames and the switch cases share one index order, which getSelectedKey and
 * getSelectedLabel read back.
 */
package com.garsavio.notes;

import calc2.UnitFormatter;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

/**
 * Implements both listener interfaces itself, so the spinner and the two toolbar buttons all
 * report to this one instance; getSelectedKey and getSelectedLabel override methods of
 * DutyFragmentBase.
 */
public class SurgeSchematicFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Created in onCreateView and null until then; onItemSelected draws into it.
     */
    private ui2.SchematicView schematicView = null;
    /**
     * Also set in onCreateView; onClick, getSelectedKey and getSelectedLabel dereference it, so
     * they depend on the view having been created first.
     */
    private Spinner spinner = null;

    /**
     * Same order as getSurgeNames and the onItemSelected cases, so one spinner position indexes
     * all three; adding a category means extending each of them in step.
     */
    private static final String[] KEYS = { "esd", "eft", "lightning", "auto", "vehicle_wiring" };

    /**
     * Builds fresh localized labels on each call, in KEYS order; this array feeds the spinner
     * adapter.
     */
    static String[] getSurgeNames() {

        return new String[] {
                TheApp.getStringById(R.string.NoteSurgeESD),
                TheApp.getStringById(R.string.NoteSurgeEFT),
                TheApp.getStringById(R.string.NoteSurgeLightning),
                TheApp.getStringById(R.string.NoteSurgeAuto),
                TheApp.getStringById(R.string.NoteSurgeVehicleWiring)
        };
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view's id with the drawable ids passed to createToolbarButton in
        // onCreateView; any other id returns without changing the selection.
        int i, id = view.getId();

        if (id == R.drawable.ico_wizard_prev) {

            i = spinner.getSelectedItemPosition() - 1;

            if (i < 0) {
                // Previous wraps around: from position 0 with five entries, i becomes -1 and is
                // reset to 4.
                i = spinner.getCount() - 1;
            }

        } else if (id == R.drawable.ico_wizard_next) {

            i = spinner.getSelectedItemPosition() + 1;

            if (i >= spinner.getCount()){
                // Next wraps the other way: from position 4 of 5, i becomes 5 and is reset to 0.
                i = 0;
            }

        } else {

            return;
        }

        // false asks for no animation; a changed position is reported to onItemSelected, which
        // redraws, so this method never touches the schematic itself.
        spinner.setSelection(i, false);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup grp, Bundle bun) {

        Activity activity = this.getActivity();

        spinner = new Spinner(activity);

        // The adapter gets the same name array whose order the switch in onItemSelected relies on.
        DutyFragmentBase.DutyAdapter adapter = new DutyFragmentBase.DutyAdapter(activity, getSurgeNames());
        spinner.setAdapter(adapter);

        schematicView = new ui2.SchematicView(activity, null, true);

        // layout
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = new LinearLayout(activity);
        // Width 0 with weight 1 lets the spinner take all the width the two buttons leave free.
        row.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        row.addView(ui2.UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
        row.addView(ui2.UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));

        wrap.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 gives the schematic all the height below the control row.
        wrap.addView(schematicView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        // select category
        spinner.setOnItemSelectedListener(this);
        // The listener is registered on the line above before this initial selection, so the
        // category picked from the "sub" argument gets drawn; getArguments() must be non-null
        // here, and positionOf turns that string into a spinner index.
        spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

        return wrap;
    }

    @Override
    public final void onItemSelected(AdapterView ap, View v, int n, long id) {

        // Every case sets both dest and entries, so the call at the end sees no nulls; a position
        // outside 0..4 returns early and leaves the current drawing as it is.
        ArrayList entries = null;
        ui2.SchematicView dest = null;

        switch (n) {

            case 0:
                dest = schematicView;
                entries = buildEsdSchematic();
                break;

            case 1:
                dest = schematicView;
                entries = buildEftSchematic();
                break;

            case 2:
                dest = schematicView;
                entries = buildLightningSchematic();
                break;

            case 3:
                dest = schematicView;
                entries = buildAutoSchematic();
                break;

            case 4:
                dest = schematicView;
                entries = buildVehicleWiringSchematic();
                break;

            default:
                return;
        }

        // Replaces the drawing with the freshly built list; each builder allocates a new list on
        // every selection.
        dest.setSchematic(entries);
    }

    @Override
    public final void onNothingSelected(AdapterView ap) {
        /* part of AdapterView.OnItemSelectedListener */
    }

    @Override
    final String getSelectedKey() {
        // Indexes KEYS by spinner position, so KEYS must stay as long as, and in the same order
        // as, the adapter's names.
        return KEYS[spinner.getSelectedItemPosition()];
    }

    @Override
    final String getSelectedLabel() {
        // The cast relies on the adapter returning the String names it was built from.
        return (String) spinner.getSelectedItem();
    }

    // Sampled pulse curve (200 points), its timing callout and two guide lines.
    private static void addEsdWave(ArrayList buf, float x0, float y0) {

        // Time starts at 0, where rise1 and rise2 are 0, so the first point lies on the baseline
        // y0.
        float[] y = new float[200];
        float[] x = new float[200];
        double t = 0.0;

        for (int i = 0; i < 200; i++) {

            // Horizontal scale is 6e9 units per second; the last sample at t = 199 × 4.5226e-10 ≈
            // 9.0e-8 s lands at x0 + 540, exactly where the guide lines end.
            x[i] = x0 + (float)(6e9 * t);

            // norm1 and norm2 do not depend on t, so they evaluate to the same constants on every
            // pass; each divides one of the two terms below.
            double norm1 = Math.exp(Math.pow(3.2727272727272734, 0.5555555555555556) * -1.1e-09 / 2e-09);
            double norm2 = Math.exp(Math.pow(5.55, 0.5555555555555556) * -1.2e-08 / 3.7e-08);
            // Each rise grows as (t / constant)^1.8, and rise / (rise + 1) climbs from 0 toward 1,
            // giving a rising front that the following exp(-t / constant) factor then pulls back
            // down.
            double rise1 = Math.pow(t / 1.1e-09, 1.8);
            double rise2 = Math.pow(t / 1.2e-08, 1.8);

            // The curve is the sum of a fast term (1.1e-09 and 2e-09) and a slow term (1.2e-08 and
            // 3.7e-08), scaled by 6.75 drawing units and offset from y0 like the guide lines at
            // +50 and +100.
            y[i] = y0 + (float)(16.6 * rise1 * Math.exp(-t / 2e-09) / (norm1 * (rise1 + 1.0))
                    + 9.3 * rise2 * Math.exp(-t / 3.7e-08) / (norm2 * (rise2 + 1.0))) * 6.75F;

            // The step is 9e-8 / 199, so the 200 samples span 0 to 9e-8 s inclusive.
            t += 4.5226130653266333e-10;
        }

        // The same color int is used for the ESD legend line in buildEsdSchematic; change both
        // together.
        buf.add(new schematic.Polyline(-16728064, x, y));

        // The callout text joins formatSeconds(3e-08) with a ±30 % tolerance from formatPercent.
        String str = String.format("%s ±%s", UnitFormatter.formatSeconds(3e-08), UnitFormatter.formatPercent(30.0));
        buf.add(new schematic.Dimension("", 1, str, x0 + 6.0F, x0 + 186.0F, y0 + 50.0F, y0 - 75.0F));

        // Both dashed guides run 540 units, matching the curve's horizontal extent, at heights y0
        // + 50 and y0 + 100.
        float x1 = x0 + 540.0F;
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 50.0F, y0 + 50.0F }));
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 100.0F, y0 + 100.0F }));
    }

    /**
     * Same sampling scheme as addEsdWave with a single rise-and-decay term: 3e9 units per second
     * and a step of 1.5e-7 / 199, so the last point is at x0 + 1.5e-7 × 3e9 = x0 + 450, the guide
     * lines' length.
     */
    private static void addEftWave(ArrayList buf, float x0, float y0) {

        float[] y = new float[200];
        float[] x = new float[200];
        double t = 0.0;

        for (int i = 0; i < 200; i++) {

            x[i] = x0 + (float)(3.0e9 * t);

            double norm = Math.exp(Math.pow(26.22857142857143, 0.5555555555555556) * -3.5e-09 / 5.1e-08);
            double rise = Math.pow(t / 3.5e-09, 1.8);

            // The term is multiplied by 100, so a value of 1.0 reaches the upper dashed guide at
            // y0 + 100; at t = 0 it is 0.
            y[i] = y0 + (float)(0.92 * rise * Math.exp(-t / 5.1e-08) / (norm * (rise + 1.0))) * 100.0F;

            t += 7.537688442211055e-10;
        }

        // Same color int as the EFT legend line, and as the lightning voltage curve and its
        // legend.
        buf.add(new schematic.Polyline(-8355585, x, y));

        // Callout pairs formatSeconds(5e-08) with ±30 %.
        String str = String.format("%s ±%s", UnitFormatter.formatSeconds(5e-08), UnitFormatter.formatPercent(30.0));
        buf.add(new schematic.Dimension("", 1, str, x0 + 9.0F, x0 + 156.0F, y0 + 50.0F, y0 - 75.0F));

        float x1 = x0 + 450.0F;
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 50.0F, y0 + 50.0F }));
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 100.0F, y0 + 100.0F }));
    }

    /**
     * Same scheme on a longer time scale: 8e6 units per second and a step of 6e-5 / 199, so t runs
     * to 6e-5 s and x to x0 + 480; the rise exponent here is 1.852.
     */
    private static void addLightningVoltage(ArrayList buf, float x0, float y0) {

        float[] y = new float[200];
        float[] x = new float[200];
        double t = 0.0;

        for (int i = 0; i < 200; i++) {

            x[i] = x0 + (float)(8.0e+6 * t);

            double norm = Math.exp(Math.pow(342.5419662921348, 0.5399568034557235) * -3.56e-07 / 6.5845e-05);
            double rise = Math.pow(t / 3.56e-07, 1.852);

            y[i] = y0 + (float)(0.94 * rise * Math.exp(-t / 6.5845e-05) / (norm * (rise + 1.0))) * 100.0F;

            t += 3.0150753768844224e-07;
        }

        buf.add(new schematic.Polyline(-8355585, x, y));

        // Callout for 5e-05 s with ±20 %, spanning x0 + 4 to x0 + 400.
        String str = String.format("%s ±%s", UnitFormatter.formatSeconds(5e-05), UnitFormatter.formatPercent(20.0));
        buf.add(new schematic.Dimension("", 1, str, x0 + 4.0F, x0 + 400.0F, y0 + 50.0F, y0 - 100.0F));

        float x1 = x0 + 480.0F;
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 50.0F, y0 + 50.0F }));
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 100.0F, y0 + 100.0F }));
    }

    /**
     * Shares addLightningVoltage's origin, time step and x scale, so both curves cover 0 to 6e-5 s
     * and overlay each other on one set of axes.
     */
    private static void addLightningCurrent(ArrayList buf, float x0, float y0) {

        float[] y = new float[200];
        float[] x = new float[200];
        double t = 0.0;

        for (int i = 0; i < 200; i++) {

            x[i] = x0 + (float)(8e+6 * t);

            double norm = Math.exp(Math.pow(0.24779747474747477, 0.36483035388544327) * -4.752e-05 / 4.296e-06);
            double rise = Math.pow(t / 4.752e-05, 2.741);

            y[i] = y0 + (float)(0.939 * rise * Math.exp(-t / 4.296e-06) / (norm * (rise + 1.0))) * 100.0F;

            t += 3.0150753768844224e-07;
        }

        // Color matches the current legend line drawn at x 300 in buildLightningSchematic.
        buf.add(new schematic.Polyline(-16728064, x, y));

        float x1 = x0 + 480.0F;
        String str = String.format("%s ±%s", UnitFormatter.formatSeconds(2e-05), UnitFormatter.formatPercent(20.0));
        // Callout for 2e-05 s with ±20 %, placed at offsets different from the voltage curve's
        // callout.
        buf.add(new schematic.Dimension("", 1, str, x0 + 32.0F, x0 + 192.0F, y0 + 35.0F, y0 - 60.0F));

        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 50.0F, y0 + 50.0F }));
        buf.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1F,
                new float[] { x0, x1 }, new float[] { y0 + 100.0F, y0 + 100.0F }));
    }

    /**
     * Returns a fresh list holding a value table, L-shaped axes, the sampled pulse and its legend.
     */
    private static ArrayList buildEsdSchematic() {

        ArrayList buf = new ArrayList();

        // The null cells of the first header row sit in columns 1, 2 and 4, inside the ranges 0–2
        // and 3–4 named in the merge calls; in the data rows the third column is 3.75 times the
        // second, e.g. 8 × 3.75 = 30.
        buf.add(new schematic.Table.TableBuilder(300.0F, -100.0F, 6, 2, 0)
                .addRow(new String[] {
                        TheApp.getStringById(R.string.NoteTxtSurgeESDCnt), null, null,
                        TheApp.getStringById(R.string.NoteTxtSurgeESDAir), null })
                .addRow(new String[] {
                        TheApp.getStringById(R.string.NoteTxtSurgeLevel),
                        TheApp.getStringById(R.string.NoteTxtSurgeESDVlt),
                        TheApp.getStringById(R.string.NoteTxtSurgeESDPeak),
                        TheApp.getStringById(R.string.NoteTxtSurgeLevel),
                        TheApp.getStringById(R.string.NoteTxtSurgeESDVlt) })
                .merge(0, 0, 2, 0)
                .merge(3, 0, 4, 0)
                .addRow(new String[] { "1", "2", "7.5", "1", "2" })
                .addRow(new String[] { "2", "4", "15", "2", "4" })
                .addRow(new String[] { "3", "6", "22.5", "3", "8" })
                .addRow(new String[] { "4", "8", "30", "4", "15" })
                .build());

        float x0 = 0, y0 = 0;
        // Axes drawn as one polyline from (x0, y0 + 125) down to the origin and right to x0 + 600,
        // so the 540-unit curve stays within the horizontal axis.
        buf.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW,
                new float[] { x0, x0, x0 + 600 }, new float[] { y0 + 125, y0, y0 }).setArrows(3, 3));
        addEsdWave(buf, x0, y0);

        // x0 and y0 are reused for the legend: a 20-unit line at y 115 from x 25 to 45, with its
        // label 25 units right of the line start and 5 below.
        x0 = 25; y0 = 115;
        float x1 = x0 + 20;
        buf.add(new schematic.Polyline(-16728064, new float[] { x0, x1 }, new float[] { y0, y0 }));
        buf.add(new schematic.TextLabel(x0 + 25, y0 - 5, TheApp.getStringById(R.string.NoteTxtSurgeESDCurr)));

        return buf;
    }

    private static ArrayList buildEftSchematic() {

        ArrayList buf = new ArrayList();

        // The header spans three rows: row 0 holds one label merged over columns 1–4, row 1 splits
        // that into pairs merged as 1–2 and 3–4, and row 2 names each column. In the data each
        // pair's second value is 20 times its first (0.5 → 10), and the I/O pair is half the
        // power-port pair.
        buf.add(new schematic.Table.TableBuilder(250.0F, -100.0F, 6, 3, 1)
                .addRow(new String[] {
                        null,
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTAmpl),
                        null,
                        null,
                        null })
                .addRow(new String[] {
                        null,
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTPwrPort),
                        null,
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTIO),
                        null })
                .addRow(new String[] {
                        TheApp.getStringById(R.string.NoteTxtSurgeLevel),
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTVcc),
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTIsc),
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTVcc),
                        TheApp.getStringById(R.string.NoteTxtSurgeEFTIsc) })
                .merge(1, 0, 4, 0)
                .merge(1, 1, 2, 1)
                .merge(3, 1, 4, 1)
                .addRow(new String[] { "1", "0.5", "10", "0.25", "5" })
                .addRow(new String[] { "2", "1", "20", "0.5", "10" })
                .addRow(new String[] { "3", "2", "40", "1", "20" })
                .addRow(new String[] { "4", "4", "80", "2", "40" })
                .build());

        float x0 = 0, y0 = 0;
        // Horizontal axis is 500 units, 50 beyond the 450-unit curve.
        buf.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW,
                new float[] { x0, x0, x0 + 500 }, new float[] { y0 + 125, y0, y0 }).setArrows(3, 3));
        addEftWave(buf, x0, y0);

        x0 = 25; y0 = 115;
        float x1 = x0 + 20;
        buf.add(new schematic.Polyline(-8355585, new float[] { x0, x1 }, new float[] { y0, y0 }));
        buf.add(new schematic.TextLabel(x0 + 25, y0 - 5, TheApp.getStringById(R.string.NoteTxtSurgeEFTVolt)));

        // With x0 = 25 and y0 = 115 still set from the legend, these two labels land at (200, -25)
        // and (200, -50); each joins two formatted durations and a formatted frequency.
        String s = String.format("%s / %s @ %s",
                UnitFormatter.formatSeconds(15e-3), UnitFormatter.formatSeconds(0.3), UnitFormatter.formatHertz(5e3));
        buf.add(new schematic.TextLabel(x0 + 175, y0 - 140, s));

        s = String.format("%s / %s @ %s",
                UnitFormatter.formatSeconds(0.75e-3), UnitFormatter.formatSeconds(0.3), UnitFormatter.formatHertz(100e3));
        buf.add(new schematic.TextLabel(x0 + 175, y0 - 165, s));

        return buf;
    }

    private static ArrayList buildLightningSchematic() {

        ArrayList buf = new ArrayList();

        // Row 0 labels classes 0 to 4, row 1 gives each class's voltage, and the last three rows
        // give currents for the three values filled into the NoteTxtSurgeR1 label; each current is
        // the column voltage divided by that value, e.g. 1000 / 12 ≈ 84 and 25 / 2 = 12.5.
        buf.add(new schematic.Table.TableBuilder(250.0F, -125.0F, 6, 2, 1)
                .addRow(new String[] {
                        null,
                        TheApp.formatString(R.string.NoteTxtSurgeClass1, "0"),
                        TheApp.formatString(R.string.NoteTxtSurgeClass1, "1"),
                        TheApp.formatString(R.string.NoteTxtSurgeClass1, "2"),
                        TheApp.formatString(R.string.NoteTxtSurgeClass1, "3"),
                        TheApp.formatString(R.string.NoteTxtSurgeClass1, "4") })
                .addRow(new String[] {
                        null,
                        UnitFormatter.formatVolts(25.0),
                        UnitFormatter.formatVolts(500.0),
                        UnitFormatter.formatVolts(1e3),
                        UnitFormatter.formatVolts(2e3),
                        UnitFormatter.formatVolts(4e3) })
                .addRow(new String[] {
                        TheApp.formatString(R.string.NoteTxtSurgeR1, "42"),
                        UnitFormatter.formatAmps(0.6),
                        UnitFormatter.formatAmps(12.0),
                        UnitFormatter.formatAmps(24.0),
                        UnitFormatter.formatAmps(48.0),
                        UnitFormatter.formatAmps(96.0) })
                .addRow(new String[] {
                        TheApp.formatString(R.string.NoteTxtSurgeR1, "12"),
                        UnitFormatter.formatAmps(2.1),
                        UnitFormatter.formatAmps(42.0),
                        UnitFormatter.formatAmps(84.0),
                        UnitFormatter.formatAmps(167.0),
                        UnitFormatter.formatAmps(334.0) })
                .addRow(new String[] {
                        TheApp.formatString(R.string.NoteTxtSurgeR1, "2"),
                        UnitFormatter.formatAmps(12.5),
                        UnitFormatter.formatAmps(250.0),
                        UnitFormatter.formatAmps(5e2),
                        UnitFormatter.formatAmps(1e3),
                        UnitFormatter.formatAmps(2e3) })
                .build());

        float x0 = 0, y0 = 0;
        buf.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW,
                new float[] { x0, x0, x0 + 500 }, new float[] { y0 + 125, y0, y0 }).setArrows(3, 3));
        // Both curves start at the same origin and share these axes.
        addLightningVoltage(buf, x0, y0);
        addLightningCurrent(buf, x0, y0);

        // Two legend entries, voltage at x 25 and current at x 300, each line using its curve's
        // color int.
        x0 = 25; y0 = 115;
        float x1 = x0 + 20;
        buf.add(new schematic.Polyline(-8355585, new float[] { x0, x1 }, new float[] { y0, y0 }));
        buf.add(new schematic.TextLabel(x0 + 25, y0 - 5, TheApp.getStringById(R.string.NoteTxtSurgeVolt)));

        x0 = 300; y0 = 115;
        x1 = x0 + 20;
        buf.add(new schematic.Polyline(-16728064, new float[] { x0, x1 }, new float[] { y0, y0 }));
        buf.add(new schematic.TextLabel(x0 + 25, y0 - 5, TheApp.getStringById(R.string.NoteTxtSurgeCurr)));

        return buf;
    }

    /**
     * Draws a voltage trace by hand rather than by sampling: a dashed axis at y 0, one wire
     * polyline through fixed points, level labels and six three-line callout groups.
     */
    private static ArrayList buildAutoSchematic() {

        ArrayList buf = new ArrayList();

        // Dashed zero line from x 50 to 925, the same horizontal span as the trace.
        buf.add(new schematic.ArrowLine(schematic.SchematicElement.DASHED,
                new float[] { 50, 925 }, new float[] { 0, 0 }).setArrows(0, 3));

        float[] i, j;

        // i holds the x and j the y of the same 44 points, so both arrays must keep equal length;
        // repeated x values such as 75, 75 make vertical steps, here from the 50 baseline down to
        // 20.
        i = new float[] {
                50,  75,  75,  100, 115, 125, 125, 140, 165, 210, 270, 375,
                375, 380, 390, 400, 400, 407, 410, 417, 425, 460, 460, 500, 500,
                550, 550, 565, 585, 605, 625, 650, 700, 700, 750, 750, 800, 800,
                810, 820, 835, 855, 875, 925
        };

        // 50 is the resting level labeled 14 V below; the largest excursions are 310 at x 125, 357
        // at x 375, -535 at x 400 and -357 at x 800.
        j = new float[] {
                50,  50,  20,  20,  50,  50,  310, 200, 130, 80,  60,  50,
                357, 125, 75,  50,  -535,-50, 0,   30,  50,  50,  -50, -50, 50,  50,
                179, 125, 87,  67,  55,  50,  50,  86,  86,  50,  50,  -357,-150,-75,
                -15, 30,  50,  50
        };

        buf.add(new schematic.Polyline(schematic.SchematicElement.WIRE, i, j));

        // Left-edge labels mark y 0 as 0 V and y 50 as 14 V.
        buf.add(new schematic.TextLabel(0, 0, UnitFormatter.formatVolts(0.0)));
        buf.add(new schematic.TextLabel(0, 50, UnitFormatter.formatVolts(14.0)));
        buf.add(new schematic.TextLabel(10, 75, TheApp.getStringById(R.string.NoteSchAutoN)));

        int x = 75, y = -25;

        // P4
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP41)));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP42)));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP43)));

        // Group start points follow the trace: P5 at x 125 where it peaks at 310; P5, P3, P2, J1
        // and P1 pass a trailing 2 to TextLabel, unlike P4 and R1.
        x = 125;
        y = 375;

        // P5
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP51), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP52), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP53), 2));

        // P3
        x = 375;
        y = 425;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP31), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP32), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP33), 2));

        // R1
        x = 450;
        y = -75;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoR11)));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoR12)));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoR13)));

        // P2
        x = 550;
        // P2 starts above the 179 peak at x 550.
        y = 240;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP21), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP22), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP23), 2));

        // J1
        x = 725;
        // J1 sits above the plateau at 86 between x 700 and 750.
        y = 150;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoJ11), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoJ12), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoJ13), 2));

        // P1
        x = 800;
        // P1 starts at y -390, below the drop to -357 at x 800.
        y = -390;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP11), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP12), 2));
        y -= 25;
        buf.add(new schematic.TextLabel(x, y, TheApp.getStringById(R.string.NoteSchAutoP13), 2));

        return buf;
    }

    /**
     * Builds a small circuit from placed components, two wire segments and three junction dots,
     * all at fixed coordinates.
     */
    private static ArrayList buildVehicleWiringSchematic() {

        ArrayList buf = new ArrayList();

        // R1 and L1 are placed on the line y 150, between the wire ending at x 50 and the junction
        // at x 300; R1's formatted value gets a leading "<".
        buf.add(new schematic.Component(75, 150, schematic.SchematicElement.RESISTOR, "R1", 0, 20,
                "<" + UnitFormatter.formatResistanceCompact(5e-3), 0, -35));

        // R2 and C1 are the vertical parts at x 300, stacked between the ground symbol at y -25
        // and the junction at y 150.
        buf.add(new schematic.Component(300, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -30,
                UnitFormatter.formatResistanceCompact(50), 20, -50));

        buf.add(new schematic.Component(175, 150, schematic.SchematicElement.INDUCTOR, "L1", 0, 20,
                UnitFormatter.formatHenrysCompact(5e-6), 0, -30));

        buf.add(new schematic.Component(300, 125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0,
                UnitFormatter.formatFaradsCompact(100e-9), 10, -40));

        buf.add(new schematic.Component(300, -25, schematic.SchematicElement.GROUND));

        // Input wire from the junction at x 0 to x 50, and output wire from the junction at x 300
        // to the one at x 400.
        buf.add(new schematic.Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
        buf.add(new schematic.Polyline(new float[] { 300, 400 }, new float[] { 150, 150 }));
        buf.add(new schematic.Junction(0, 150));
        buf.add(new schematic.Junction(300, 150));
        buf.add(new schematic.Junction(400, 150));

        return buf;
    }
}
