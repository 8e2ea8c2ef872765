/*
 * Models a MOSFET gate-drive circuit as an editable schematic. Input parameters and a pair of gate
 * resistors are held in fields. recalculate() turns them into switching times, driver peak
 * currents and losses, and buildResultRows() formats everything into rows that SchematicView
 * shows. A tap on a labelled element copies that value into selectedRow and opens PropertyDialog.
 * The OK click then routes the edited value through applyEdit(), which checks it against the other
 * fields, and after that recalculate() and refreshCircuitView() run in that order. Ron and Roff
 * are each kept as a minimum plus a value snapped to the series chosen in the spinner, so changing
 * the series re-rounds both from the stored minima.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * MOSFET gate-drive schematic: editable component values, the computed
 * on/off gate resistors, switching times, driver peak currents and losses.
 */
public final class CircuitSchematicFragment extends BaseCircuitFragment
        implements   SchematicView.SchematicListener
                   , View.OnClickListener
                   , AdapterView.OnItemSelectedListener {

    /**
     * Filled with Solver values in onCreateView; its selected item is cast back to Solver to get
     * the series array used when rounding Ron and Roff.
     */
    private Spinner                                seriesSpinner;
    private SchematicView circuitView;
    /**
     * Row that onElementTapped opened in PropertyDialog, cleared by every onClick; null means no
     * edit is pending, and onClick checks this before applying anything.
     */
    private ComponentValue                          selectedRow;

    // ---- Inputs ----
    private double irms;
    private double imin;
    private double imax;
    private double vds;
    private double rgate;
    private double lon;
    private double ciss;
    private double coss;
    private double qgd;
    private double qg;
    private double vMiller;
    private double vgsth;
    private double rds;
    private double vdrv;
    private double freq;

    // ---- Outputs ----
    private double ronMin;
    /**
     * ronMin and roffMin are the unrounded lower bounds, while ron and roff are those values
     * snapped to the selected series; only the snapped pair is read by recalculate().
     */
    private double ron;
    private double roffMin;
    private double roff;
    private double tonLow;
    private double tonHigh;
    private double toffLow;
    private double toffHigh;
    private double pdrv;
    private double psw;
    private double ion;
    private double ioff;

    /**
     * Every field starts at zero, and usable values arrive only when onCreateView calls
     * resetState; recalculate on these zeros would produce NaN from 0/0 inside its logarithms.
     */
    public CircuitSchematicFragment() {
        seriesSpinner = null;
        circuitView   = null;
        selectedRow   = null;

        irms = 0.0; imin = 0.0; imax = 0.0; vds = 0.0; rgate = 0.0;
        lon = 0.0; ciss = 0.0; coss = 0.0; qgd = 0.0; qg = 0.0;
        vMiller = 0.0; vgsth = 0.0; rds = 0.0; vdrv = 0.0; freq = 0.0;

        ronMin = 0.0; ron = 0.0; roffMin = 0.0; roff = 0.0;
        tonLow = 0.0; tonHigh = 0.0; toffLow = 0.0; toffHigh = 0.0;
        pdrv = 0.0; psw = 0.0; ion = 0.0; ioff = 0.0;
    }

    // ---- Calculation engine -----------------------------------------------

    /**
     * Recompute every derived output from the current inputs.
     */
    private void recalculate() {
        // Driver power is total gate charge times drive voltage times frequency; with the
        // defaults, 7.5e-8 C × 4.5 V × 300 kHz gives about 0.101 W.
        pdrv = qg * vdrv * freq;

        // Gate charging through Ron + Rgate: up to the threshold, up to the
        // Miller plateau, and across the plateau with the gate-drain charge.
        final double onResistance = ron + rgate;
        // Both headrooms stay positive because applyEdit enforces vdrv > vMiller > vgsth. With the
        // defaults they are 4.5 − 2.3 = 2.2 V and 4.5 − 2.6 = 1.9 V, so each logarithm below takes
        // an argument above 1.
        final double thresholdHeadroom = vdrv - vgsth;
        final double millerHeadroom = vdrv - vMiller;
        final double toThreshold = onResistance * 0.0 + ciss * onResistance * Math.log(vdrv / thresholdHeadroom);
        final double toPlateau = ciss * onResistance * Math.log(thresholdHeadroom / millerHeadroom);
        // tonLow covers the rise from threshold to the plateau, plus the plateau itself, where Qgd
        // is delivered at a current of millerHeadroom / onResistance. tonHigh then adds the
        // initial charge from zero up to the threshold.
        tonLow = toPlateau + onResistance * qgd / millerHeadroom;
        tonHigh = toThreshold + tonLow;

        // Gate discharging through Roff + Rgate.
        final double offResistance = roff + rgate;
        // Turn-off runs the other way. The plateau removes Qgd at a current of vMiller /
        // offResistance, and the gate then falls from vMiller to vgsth, giving toffLow. tail adds
        // the earlier fall from vdrv to vMiller, giving toffHigh.
        final double plateauTime = qgd * offResistance / vMiller;
        final double toThresholdOff = ciss * offResistance * Math.log(vMiller / vgsth);
        final double tail = ciss * offResistance * Math.log(vdrv / vMiller);
        toffLow = plateauTime + toThresholdOff;
        toffHigh = tail + toffLow;

        // Driver peak source / sink currents.
        ion = vdrv * 0.7357588823428847 / onResistance;
        ioff = 0.7357588823428847 * vdrv / offResistance;

        // Conduction loss, switching-edge overlap and capacitance losses.
        psw = irms * irms * rds + vds * 0.5 * freq * (tonLow * imin + toffLow * imax)
                + ciss * 0.5 * vdrv * vdrv * freq + coss * 0.5 * vds * vds * freq;
    }

    /** Recompute the minimum and series-rounded gate resistors from Lon and Ciss. */
    private void updateRon(final double[] series) {
        // Minimum Ron is twice sqrt(Lon / Ciss), less Rgate, floored at zero. Example: sqrt(2e-8 /
        // 1.14e-8) ≈ 1.325, doubled ≈ 2.65, minus 0.9 gives about 1.75 Ω; roffMin then becomes
        // about 0.87 Ω.
        ronMin = Math.max(Math.sqrt(lon / ciss) * 2.0 - rgate, 0.0);
        ron = Solver.roundToSeries(ronMin, series);
        // roffMin is assigned inside the call argument, so here it becomes half the new ronMin
        // before roff is picked with nearestSeriesValueBelow. This overwrites any Roff typed
        // earlier.
        roff = Solver.nearestSeriesValueBelow(roffMin = ronMin / 2.0, series);
    }

    /**
     * Produce the model's schematic-display rows.
     */
    private ArrayList buildResultRows() {
        // Ron, Roff, Vds, Rds, Rgate, Lon, Loff and Vdrv rows carry two numbers; the rest carry
        // text already formatted with units through string resources. Every row name here also
        // names a Component or TextLabel built in onCreateView.
        final ArrayList result = new ArrayList();
        result.add(new ComponentValue(null, "Ron", 1, ronMin, ron));
        result.add(new ComponentValue(null, "Roff", 1, roffMin, roff));
        result.add(new ComponentValue(null, "Vds", -11, vds, vds));
        result.add(new ComponentValue(null, "Irms", -49, TheApp.formatString(
                R.string.GateDriveSchInIrms1, UnitFormatter.formatAmps(irms))));
        result.add(new ComponentValue(null, "Imin", -49, TheApp.formatString(
                R.string.GateDriveSchInImin1, UnitFormatter.formatAmps(imin))));
        result.add(new ComponentValue(null, "Imax", -49, TheApp.formatString(
                R.string.GateDriveSchInImax1, UnitFormatter.formatAmps(imax))));
        result.add(new ComponentValue(null, "Rds", 1, rds, rds));
        result.add(new ComponentValue(null, "Vgsth", -49, TheApp.formatString(
                R.string.GateDriveSchInVth1, UnitFormatter.formatVolts(vgsth))));
        result.add(new ComponentValue(null, "Vmiller", -49, TheApp.formatString(
                R.string.GateDriveSchInVplateau1, UnitFormatter.formatVolts(vMiller))));
        result.add(new ComponentValue(null, "Ton", -49, TheApp.formatString(
                R.string.GateDriveSchDelayOnTime2,
                UnitFormatter.formatSeconds(tonLow),
                UnitFormatter.formatSeconds(tonHigh))));
        result.add(new ComponentValue(null, "Qgd", -49, TheApp.formatString(
                R.string.GateDriveSchInQgd1, UnitFormatter.formatCoulombs(qgd))));
        result.add(new ComponentValue(null, "Toff", -49, TheApp.formatString(
                R.string.GateDriveSchDelayOffTime2,
                UnitFormatter.formatSeconds(toffLow),
                UnitFormatter.formatSeconds(toffHigh))));
        result.add(new ComponentValue(null, "Qg", -49, TheApp.formatString(
                R.string.GateDriveSchInQg1, UnitFormatter.formatCoulombs(qg))));
        result.add(new ComponentValue(null, "Rgate", 1, rgate, rgate));
        result.add(new ComponentValue(null, "Ciss", -49, TheApp.formatString(
                R.string.GateDriveSchInCiss1, UnitFormatter.formatFarads(ciss))));
        result.add(new ComponentValue(null, "Coss", -49, TheApp.formatString(
                R.string.GateDriveSchInCoss1, UnitFormatter.formatFarads(coss))));
        result.add(new ComponentValue(null, "Lon", 7, lon, lon));
        result.add(new ComponentValue(null, "Loff", 7, lon, lon));
        result.add(new ComponentValue(null, "Vdrv", -11, vdrv, vdrv));
        result.add(new ComponentValue(null, "F", -49, TheApp.formatString(
                R.string.GateDriveSchInFreq1, UnitFormatter.formatHertz(freq))));
        result.add(new ComponentValue(null, "Pdrv", -49, TheApp.formatString(
                R.string.GateDriveSchDrvPwr1, UnitFormatter.formatWatts(pdrv))));
        result.add(new ComponentValue(null, "Psw", -49, TheApp.formatString(
                R.string.GateDriveSchSwPwr1, UnitFormatter.formatWatts(psw))));
        result.add(new ComponentValue(null, "Ion", -49, UnitFormatter.formatAmps(ion)));
        result.add(new ComponentValue(null, "Ioff", -49, UnitFormatter.formatAmps(ioff)));
        return result;
    }

    private Solver selectedSeries() {
        // The cast holds because the adapter is built from Solver.values(); this needs the spinner
        // that onCreateView creates.
        return (Solver) seriesSpinner.getSelectedItem();
    }

    /** Validate and apply one edited parameter. */
    private void applyEdit(final String label
            , final double newValue
            , final double[] series)  throws AnalysisException {

        // Zero and negative values are rejected for every label before the switch, so no input
        // reaches recalculate as non-positive through this path. A label with no case leaves every
        // field unchanged.
        if (newValue <= 0.0) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        } else switch (label) {
            //inputs
            case "Irms":
                irms = newValue;
                break;
            case "Imin":
                imin = newValue;
                break;
            case "Imax":
                imax = newValue;
                break;
            case "Vds":
                vds = newValue;
                break;
            case "Rgate":
                rgate = newValue;
                // The three values that feed ronMin recompute both resistor minima and their
                // series values together, discarding any Ron or Roff typed earlier.
                updateRon(series);
                break;
            case "Lon":
                lon = newValue;
                updateRon(series);
                break;
            case "Ciss":
                ciss = newValue;
                updateRon(series);
                break;
            case "Coss":
                coss = newValue;
                break;
            case "Qg":
                // Qg and Qgd are each checked against the other's current value, so Qg stays
                // strictly above Qgd; both checks share one message.
                if (newValue <= qgd) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExChTotDrain));
                }
                qg = newValue;
                break;
            case "Qgd":
                if (newValue >= qg) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExChTotDrain));
                }
                qgd = newValue;
                break;
            case "Vmiller":
                // Vmiller must lie strictly between vgsth and vdrv. Since each check uses current
                // values, widening the range can need edits in order, for example raising Vdrv
                // before moving Vmiller above the old vdrv.
                if (newValue <= vgsth) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExPlThV));
                }
                if (newValue >= vdrv) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExSwPlV));
                }
                vMiller = newValue;
                break;
            case "Vgsth":
                // Only the upper bound is checked here; the test at the top already rules out
                // zero.
                if (newValue >= vMiller) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExPlThV));
                }
                vgsth = newValue;
                break;
            case "Rds":
                rds = newValue;
                break;
            case "Vdrv":
                if (newValue <= vMiller) {
                    throw new AnalysisException(TheApp.getStringById(R.string.GateDriveExSwPlV));
                }
                vdrv = newValue;
                break;
            case "F":
                freq = newValue;
                break;
            //outputs
            case "Ron":
                // A typed Ron only has to reach ronMin and is kept as typed. roff is re-derived
                // from half of it: Ron = 4 Ω gives roffMin = 2 Ω and roff the series value chosen
                // below 2 Ω.
                if (newValue < ronMin) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1
                            , UnitFormatter.formatResistance(ronMin)));
                }
                roff = Solver.nearestSeriesValueBelow(roffMin = (newValue * 0.5), series);
                ron = newValue;
                break;
            case "Roff":
                // Roff may be any positive value up to ron. It replaces roffMin as well, so a
                // later series change rounds from this typed value rather than from half of Ron.
                if (newValue > ron) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1
                            , UnitFormatter.formatResistance(ron)));
                }
                roffMin = newValue;
                roff = newValue;
                break;
        }
    }

    private void refreshCircuitView() {
        // Rebuilds every row from the fields, so it has to follow recalculate to show current
        // outputs; invalidate requests the redraw.
        circuitView.setValues(buildResultRows(), 0);
        circuitView.invalidate();
    }

    // ---- SchematicView.SchematicListener ----------------------------------

    @Override
    public final void onSelectionChanged(final int tab) {
    }

    @Override
    public final void onElementTapped(final int index, final SchematicElement element) {
        // Only Labeled elements with a label listed below create a row; result-only labels such as
        // Ton or Psw match no case.
        if (element instanceof Labeled) {
            final String label = ((Labeled) element).getLabel();
            switch (label) {
                //inputs
                case "Irms":
                    // Each input row carries the current value twice, so the dialog opens on what
                    // the field holds now.
                    selectedRow = new ComponentValue(null, label, -12, irms, irms);
                    break;
                case "Imin":
                    selectedRow = new ComponentValue(null, label, -12, imin, imin);
                    break;
                case "Imax":
                    selectedRow = new ComponentValue(null, label, -12, imax, imax);
                    break;
                case "Vds":
                    selectedRow = new ComponentValue(null, label, -11, vds, vds);
                    break;
                case "Rgate":
                    selectedRow = new ComponentValue(null, label, 1, rgate, rgate);
                    break;
                case "Lon":
                    selectedRow = new ComponentValue(null, label, 7, lon, lon);
                    break;
                case "Ciss":
                    selectedRow = new ComponentValue(null, label, 4, ciss, ciss);
                    break;
                case "Coss":
                    selectedRow = new ComponentValue(null, label, 4, coss, coss);
                    break;
                case "Qg":
                    selectedRow = new ComponentValue(null, label, -25, qg, qg);
                    break;
                case "Qgd":
                    selectedRow = new ComponentValue(null, label, -25, qgd, qgd);
                    break;
                case "Vmiller":
                    selectedRow = new ComponentValue(null, label, -11, vMiller, vMiller);
                    break;
                case "Vgsth":
                    selectedRow = new ComponentValue(null, label, -11, vgsth, vgsth);
                    break;
                case "Rds":
                    selectedRow = new ComponentValue(null, label, 1, rds, rds);
                    break;
                case "Vdrv":
                    selectedRow = new ComponentValue(null, label, -11, vdrv, vdrv);
                    break;
                case "F":
                    selectedRow = new ComponentValue(null, label, -18, freq, freq);
                    break;
                //outputs
                case "Ron":
                    // Ron and Roff pass their minimum and their chosen value, the same pair their
                    // result rows carry.
                    selectedRow = new ComponentValue(null, label, 1, ronMin, ron);
                    break;
                case "Roff":
                    selectedRow = new ComponentValue(null, label, 1, roffMin, roff);
                    break;
            }

            if (selectedRow != null) {
                // This fragment is passed to the dialog as its listener argument; onClick applies
                // selectedRow when the OK id arrives.
                PropertyDialog.show(getActivity(), this, false, selectedRow, selectedSeries(), null, null);
            }
        }
    }

    @Override
    final void resetState() {
        // The defaults form a state that passes every check in applyEdit: vdrv 4.5 > vMiller 2.6 >
        // vgsth 2.3, and qg 7.5e-8 > qgd 2.1e-8.
        irms = 5.5; imin = 6.0; imax = 8.0; vds = 7.5; rgate = 0.9;
        lon = 2e-08;
        ciss = 1.14e-08; coss = 1.08e-09;
        qg = 7.5e-08; qgd = 2.1e-08;
        vMiller = 2.6; vgsth = 2.3; rds = 0.0012;
        vdrv = 4.5; freq = 300000.0;
        // ronMin is set directly here, not through updateRon, so after a reset it need not equal
        // what the Lon, Ciss and Rgate formula gives (about 1.75 Ω).
        ronMin = 1.8; roffMin = ronMin * 0.5;

        // When reached from onCreateView the item listener is not yet attached, so selecting E24
        // here does not run onItemSelected; the rounding is done directly below.
        seriesSpinner.setSelected(false);
        seriesSpinner.setSelection(Solver.E24.ordinal(), false);

        final double[] series = Solver.E24.getValues();
        ron = Solver.roundToSeries(ronMin, series);
        roff = Solver.nearestSeriesValueBelow(roffMin, series);

        // Must follow the rounding, because the switching times and peak currents read ron and
        // roff.
        recalculate();
        refreshCircuitView();
    }

    // ---- Listeners ---------------------------------------------------------

    @Override
    public final void onClick(final View v) {
        // A rejected value throws before any assignment in applyEdit, so it changes no field and
        // only shows the message.
        if (v.getId() == R.string.BtnPropOkId && selectedRow != null) {
            try {
                applyEdit(selectedRow.name, selectedRow.primaryValue, selectedSeries().getValues());
                recalculate();
                refreshCircuitView();
            } catch (AnalysisException e) {
                UiHelper.showErrorText(getActivity(), e.getMessage());
            }
        }
        // Cleared on every click, OK or not, so a dismissed dialog leaves nothing pending.
        selectedRow = null;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater
            , final ViewGroup container
            , final Bundle savedInstanceState) {

        final Activity context = getActivity();
        final ArrayList elements = new ArrayList();

        // Component labels such as Ron, Rgate and Lon match cases in onElementTapped, which is
        // what makes those symbols editable; the On, Off and MOSFET labels come from string
        // resources and match no case.
        elements.add(new Component(50, 100, SchematicElement.VOLTAGE, "Vdrv", 25, -5, 10, 25));
        elements.add(new Component(700, 50, SchematicElement.VOLTAGE, "Vds", 10, 25, 10, -40));
        elements.add(new Component(75, 150, SchematicElement.SWITCH, TheApp.getStringById(R.string.GateDriveSchOn), 0, 25, -50, -30));
        elements.add(new Component(75, 50, SchematicElement.SWITCH, TheApp.getStringById(R.string.GateDriveSchOff), 0, -25, -50, -30));
        elements.add(new Component(250, 150, SchematicElement.INDUCTOR, "Lon", -15, 20, 30, 20));
        elements.add(new Component(250, 50, SchematicElement.INDUCTOR, "Loff", -15, 20, 30, 20));
        elements.add(new Component(525, 150, SchematicElement.NMOS, "Q1", 60, 50, TheApp.getStringById(R.string.LblMOSFET), 60, 25));
        elements.add(new Component(150, 150, SchematicElement.RESISTOR, "Ron", 0, 20, 0, -35));
        elements.add(new Component(150, 50, SchematicElement.RESISTOR, "Roff", 0, 20, 0, -35));
        elements.add(new Component(425, 150, SchematicElement.RESISTOR, "Rgate", 0, 20, 0, -35));
        elements.add(new Component(550, 75, SchematicElement.RESISTOR_VERTICAL, "Rds", 35, -20, 35, -40));
        elements.add(new Component(500, 200, SchematicElement.CAPACITOR_VERTICAL, "Cgd", -50, 0, -80, -40));
        elements.add(new Component(500, 50, SchematicElement.CAPACITOR_VERTICAL, "Cgs", -50, 0, -80, -40));
        elements.add(new Component(575, 125, SchematicElement.CAPACITOR_VERTICAL, "Cds", 10, 0, 5, -40));
        elements.add(new Component(550, 400, SchematicElement.INDUCTOR_VERTICAL, "L", -25, -50, -25, -75));
        elements.add(new Component(550, 425, SchematicElement.TERMINAL
                , SchematicElement.LEAD_DOWN, "+Vs", -20, 30, 0, 30
                , 2));

        // Each of these two wires ends at the point where it starts, drawing a closed loop.
        elements.add(new Polyline(SchematicElement.WIRE
                , new float[]{10, 10, 125, 125, 10}, new float[]{-15, 240, 240, -15, -15}));
        elements.add(new Polyline(SchematicElement.WIRE
                , new float[]{400, 400, 675, 675, 400}, new float[]{-15, 240, 240, -15, -15}));
        elements.add(new Polyline(new float[]{375, 375, 400}, new float[]{50, 150, 150}));
        elements.add(new Polyline(new float[]{500, 500}, new float[]{75, 150}));
        elements.add(new Polyline(new float[]{550, 550, 700, 700}, new float[]{225, 275, 275, 100}));
        elements.add(new Polyline(new float[]{500, 575, 575}, new float[]{225, 225, 150}));
        elements.add(new Polyline(new float[]{550, 550}, new float[]{100, 150}));
        elements.add(new Polyline(new float[]{575, 575}, new float[]{0, 100}));
        elements.add(new Polyline(new float[]{50, 50, 700}, new float[]{50, 0, 0}));

        // Junction dots sit where wires meet, for example (375,150), where the wire from (375,50)
        // turns toward (400,150).
        elements.add(new Junction(50, 50));
        elements.add(new Junction(375, 150));
        elements.add(new Junction(500, 0));
        elements.add(new Junction(500, 150));
        elements.add(new Junction(550, 0));
        elements.add(new Junction(550, 225));
        elements.add(new Junction(550, 275));
        elements.add(new Junction(575, 0));

        // Most parameter TextLabels (x 25 to 75, y 275 to 450) fall inside this frame; Imin, Imax
        // and Irms at x 575 lie outside it.
        elements.add(new Polyline(SchematicElement.FRAME
                , 0.1F, new float[]{10, 10, 475, 475, 10}, new float[]{265, 475, 475, 265, 265}));
        // Each TextLabel name is also a row name from buildResultRows.
        elements.add(new TextLabel("Imin", 575, 300));
        elements.add(new TextLabel("Imax", 575, 340));
        elements.add(new TextLabel("Irms", 575, 380));
        elements.add(new TextLabel("Vgsth", 50, 450));
        elements.add(new TextLabel("Vmiller", 50, 425));
        elements.add(new TextLabel("Ciss", 75, 400));
        elements.add(new TextLabel("Coss", 75, 375));
        elements.add(new TextLabel("Qgd", 50, 350));
        elements.add(new TextLabel("Qg", 50, 325));
        elements.add(new TextLabel("Ton", 25, 300));
        elements.add(new TextLabel("Toff", 25, 275));
        elements.add(new TextLabel("F", 150, 225));
        elements.add(new TextLabel("Ion", 250, 125));
        elements.add(new TextLabel("Ioff", 250, 25));
        elements.add(new TextLabel("Pdrv", 25, -50));
        elements.add(new TextLabel("Psw", 400, -50));

        seriesSpinner = new Spinner(context);
        seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, Solver.values()));

        circuitView = new SchematicView(context, this, true);
        circuitView.setSchematic(elements, 0, -50, 775, 500);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout head = new LinearLayout(context);
        final TextView resistorHeader = new TextView(context);
        resistorHeader.setText(R.string.SchLblResTol);
        resistorHeader.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        resistorHeader.setTypeface(null, Typeface.BOLD);
        head.addView(resistorHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        head.addView(seriesSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
        layout.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Zero height with weight 1 gives the schematic all the vertical space left below the
        // header row.
        layout.addView(circuitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        // Has to come after seriesSpinner and circuitView are created, since resetState uses both;
        // the listener is attached only afterwards.
        resetState();
        seriesSpinner.setOnItemSelectedListener(this);

        // ADJUST_NOTHING stops the window from resizing when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return layout;
    }

    @Override
    public final void onItemSelected(final AdapterView parent, final View v, final int position, final long id) {
        // Re-rounds from the stored minima, not from the current ron and roff, so switching series
        // back and forth always gives the same pair. roffMin may hold a typed Roff rather than
        // half of Ron.
        final double[] series = selectedSeries().getValues();
        ron = Solver.roundToSeries(ronMin, series);
        roff = Solver.nearestSeriesValueBelow(roffMin, series);
        recalculate();
        refreshCircuitView();
    }

    @Override
    public final void onNothingSelected(final AdapterView parent) {
    }
}
