/*
 * Computes the reservoir capacitor, ripple current and diode stresses for a four-diode full-wave
 * rectifier and shows them on a tappable schematic. onCreateView builds the drawing and calls
 * resetState, which seeds default inputs and runs applyInput once. Tapping a labeled element makes
 * onElementTapped wrap the current value in selectedRow and open a PropertyDialog, and the
 * dialog's OK reaches onClick, which hands the edited value to applyInput. applyInput adjusts the
 * voltages or timing and recomputes the derived fields, and buildResultRows turns them into
 * display rows that linkValues attaches to the schematic items. The fields form one shared model,
 * so each edit starts from the state the previous edit left.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import numeric.NewtonSolver;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * Calculator for the bulk capacitor after a four-diode full-wave rectifier. It implements
 * NewtonSolver.Function so that findRoot can solve Min from an entered capacitance through
 * evaluate().
 */
public final class BulkCapacitorFragment extends BaseCircuitFragment implements NewtonSolver.Function, View.OnClickListener, SchematicView.SchematicListener {
    /**
     * Host activity, captured in onCreateView and used to build the view, show the property dialog
     * and show error text.
     */
    private Activity activity;
    /**
     * Equals capacitorMin after updateParameters; after a C edit it holds the entered capacitance,
     * which evaluate compares against while findRoot solves Min.
     */
    private double capacitorMax;
    /**
     * Capacitance that the current Min voltage requires; a C edit may not enter less than this.
     */
    private double capacitorMin;
    private double diodeAverageCurrent;
    private double diodePeakCurrent;
    private double diodeRms;
    private double diodeVoltage;
    private double frequency;
    private double inputCurrent;
    /**
     * Display names indexed as the constructor lists them; onElementTapped picks them by index for
     * the edit dialog.
     */
    private final String[] labels;
    private double minVoltage;
    private double peakVoltage;
    private double period;
    private double power;
    private double powerFactor;
    private double rippleCurrent;
    private double rmsVoltage;
    /**
     * Drawing elements kept so that every recalculation can link freshly built result rows to the
     * same items.
     */
    private ArrayList schematicItems;
    private SchematicView schematicView;
    /**
     * Row under edit: set by onElementTapped, then read and cleared by onClick whichever button
     * was pressed.
     */
    private ComponentValue selectedRow;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only the OK button with a pending selection applies a value; any other click just drops
        // the selection below.
        if (view.getId() == R.string.BtnPropOkId && this.selectedRow != null) {
            try {
                double d = this.selectedRow.primaryValue;
                // Zero and negative values are refused before applyInput, which divides by
                // frequency and period and takes asin of Min over Peak.
                if (d <= 0.0d) {
                    String str = this.selectedRow.name;
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, str));
                }
                applyInput(this.selectedRow.name, d);
                // Result rows are rebuilt from the updated fields and linked to the drawing, then
                // invalidate forces a redraw with the new text.
                CircuitComponent.linkValues(this.schematicItems, buildResultRows());
                this.schematicView.invalidate();
            } catch (AnalysisException e) {
                UiHelper.showErrorText(this.activity, e.getMessage());
            }
        }
        this.selectedRow = null;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.activity = getActivity();
        this.schematicView = new SchematicView(this.activity, this, true);
        ArrayList buildSchematicItems = buildSchematicItems();
        this.schematicItems = buildSchematicItems;
        this.schematicView.setSchematic(buildSchematicItems);
        resetState();
        getActivity().getWindow().setSoftInputMode(48);
        return this.schematicView;
    }

    /**
     * Selection changes need no action; only taps start an edit.
     */
    @Override // ui2.SchematicView.SchematicListener
    public final void onSelectionChanged(int i) {
    }

    public BulkCapacitorFragment() {
        // Index order matters to onElementTapped: 0 Peak, 1 RMS, 2 Min, 3 half period, 4 period, 5
        // frequency, 6 power.
        String[] strArr = new String[7];
        this.labels = strArr;
        this.activity = null;
        this.selectedRow = null;
        this.peakVoltage = 0.0d;
        this.rmsVoltage = 0.0d;
        this.minVoltage = 0.0d;
        this.frequency = 0.0d;
        this.period = 0.0d;
        this.power = 0.0d;
        this.capacitorMin = 0.0d;
        this.capacitorMax = 0.0d;
        this.rippleCurrent = 0.0d;
        this.diodeVoltage = 0.0d;
        this.diodeRms = 0.0d;
        this.diodeAverageCurrent = 0.0d;
        this.diodePeakCurrent = 0.0d;
        this.inputCurrent = 0.0d;
        this.powerFactor = 0.0d;
        strArr[0] = TheApp.getStringById(R.string.BulkCapLblHPeak);
        strArr[1] = TheApp.getStringById(R.string.BulkCapLblRms);
        strArr[2] = TheApp.getStringById(R.string.BulkCapLblMin);
        strArr[3] = TheApp.getStringById(R.string.BulkCapLblHPeriod);
        strArr[4] = TheApp.getStringById(R.string.BulkCapLblPeriod);
        strArr[5] = TheApp.getStringById(R.string.BulkCapLblFreq);
        strArr[6] = TheApp.getStringById(R.string.BulkCapLblPwr);
    }

    /**
     * Builds a waveform sketch from arcs, falling polylines and the t, T, Min and Peak dimensions,
     * plus the bridge circuit with D1 to D4, C and its wiring. Labels such as "C", "F", "P", "T",
     * "t", "D1" to "D4", "Min", "RMS" and "Peak" are the names that onElementTapped and applyInput
     * switch on, and buildResultRows uses the same names for its rows, so renaming one means
     * changing all of them.
     */
    private ArrayList buildSchematicItems() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new ArrowLine(SchematicElement.CURVE, 3.0f, new float[]{0.0f, 0.0f, 500.0f}, new float[]{150.0f, 0.0f, 0.0f}).setArrows(2, 2));
        // Three identical shape groups sit 100 units apart, the span of the t dimension, with T
        // spanning 200.
        arrayList.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, SchematicElement.ACCENT, 0.1f));
        arrayList.add(new Ellipse(150.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, SchematicElement.ACCENT, 0.1f));
        arrayList.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, SchematicElement.ACCENT, 0.1f));
        arrayList.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 213.0f, 75.0f, SchematicElement.ACCENT, 7.0f));
        arrayList.add(new Ellipse(150.0f, 0.0f, 50.0f, 125.0f, 213.0f, 75.0f, SchematicElement.ACCENT, 7.0f));
        arrayList.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 213.0f, 75.0f, SchematicElement.ACCENT, 7.0f));
        // Each polyline falls from height 120 to 67, the height at which the Min dimension ends,
        // so it sketches the discharge between peaks.
        arrayList.add(new Polyline(SchematicElement.ACCENT, 7.0f, new float[]{64.5f, 109.0f}, new float[]{120.0f, 67.0f}));
        arrayList.add(new Polyline(SchematicElement.ACCENT, 7.0f, new float[]{164.5f, 209.0f}, new float[]{120.0f, 67.0f}));
        arrayList.add(new Polyline(SchematicElement.ACCENT, 7.0f, new float[]{264.5f, 309.0f}, new float[]{120.0f, 67.0f}));
        arrayList.add(new Dimension("t", 1, 0.0f, 100.0f, 0.0f, -40.0f));
        arrayList.add(new Dimension("T", 1, 0.0f, 200.0f, 0.0f, -80.0f));
        arrayList.add(new Dimension("Min", 3, 0.0f, 67.0f, 0.0f, 325.0f));
        arrayList.add(new Dimension("Peak", 3, 0.0f, 125.0f, 0.0f, 425.0f));
        arrayList.add(new TextLabel("F", 225.0f, -40.0f));
        arrayList.add(new TextLabel("P", 225.0f, -75.0f));
        arrayList.add(new TextLabel(400.0f, 105.0f, this.labels[0], 1));
        arrayList.add(new TextLabel(250.0f, 47.0f, this.labels[2], 2));
        // D1 to D4 share the single diodeVoltage field, so tapping any of them edits the same
        // value.
        arrayList.add(new Component(50.0f, -150.0f, SchematicElement.DIODE_VERTICAL, "D1", 20.0f, 0.0f, 50.0f, 0.0f));
        arrayList.add(new Component(200.0f, -150.0f, SchematicElement.DIODE_VERTICAL, "D2", 20.0f, -10.0f, 20.0f, -30.0f));
        arrayList.add(new Component(50.0f, -225.0f, SchematicElement.DIODE_VERTICAL, "D3", 20.0f, -40.0f, 50.0f, -40.0f));
        arrayList.add(new Component(200.0f, -225.0f, SchematicElement.DIODE_VERTICAL, "D4", 20.0f, -10.0f, 20.0f, -30.0f));
        // The capacitor's two extra label rows are filled by buildResultRows with the peak voltage
        // and the ripple current.
        arrayList.add(new Component(350.0f, -200.0f, SchematicElement.CAPACITOR_VERTICAL, "C", -25.0f, 0.0f, 10.0f, 0.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVmax), 10.0f, -40.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -60.0f)}));
        arrayList.add(new TextLabel("RMS", 90.0f, -200.0f));
        float[] fArr = {50.0f, 475.0f};
        arrayList.add(new Polyline(fArr, new float[]{-125.0f, -125.0f}));
        float[] fArr2 = {50.0f, 475.0f};
        arrayList.add(new Polyline(fArr2, new float[]{-275.0f, -275.0f}));
        float[] fArr3 = {0.0f, 50.0f};
        arrayList.add(new Polyline(fArr3, new float[]{-200.0f, -200.0f}));
        float[] fArr4 = {200.0f, 250.0f};
        arrayList.add(new Polyline(fArr4, new float[]{-200.0f, -200.0f}));
        float[] fArr5 = {350.0f, 350.0f};
        arrayList.add(new Polyline(fArr5, new float[]{-275.0f, -250.0f}));
        float[] fArr6 = {350.0f, 350.0f};
        arrayList.add(new Polyline(fArr6, new float[]{-175.0f, -125.0f}));
        arrayList.add(new Junction(50.0f, -200.0f));
        arrayList.add(new Junction(200.0f, -200.0f));
        arrayList.add(new Junction(200.0f, -275.0f));
        arrayList.add(new Junction(200.0f, -125.0f));
        arrayList.add(new Junction(350.0f, -275.0f));
        arrayList.add(new Junction(350.0f, -125.0f));
        arrayList.add(new Junction(0.0f, -200.0f));
        arrayList.add(new Junction(250.0f, -200.0f));
        arrayList.add(new Junction(475.0f, -125.0f));
        arrayList.add(new Junction(475.0f, -275.0f));
        arrayList.add(new TextLabel("D", 0.0f, -300.0f));
        arrayList.add(new TextLabel("PF", 0.0f, -115.0f));
        arrayList.add(new TextLabel("I", 90.0f, -225.0f));
        arrayList.add(new TextLabel("O", 475.0f, -115.0f, 1));
        return arrayList;
    }

    // Capacitance needed so that the voltage does not fall below d between the charging pulses
    private double capacitanceForVoltage(double d) {
        // Discharge time per half-cycle is a quarter period, from the crest down to the zero
        // crossing, plus the time the next half-sine needs to climb back to d; the energy P·t
        // drawn then equals ½C(Peak² − d²), so C = 2·P·t/(Peak² − d²). With 47 Hz, 100 W, Peak
        // 119.21 V and d 80 V, t ≈ 5.319 + 2.491 = 7.81 ms and C ≈ 1.562/7810.5 ≈ 200 µF.
        double d2 = (1.0d / (this.frequency * 4.0d)) + (Math.asin(d / this.peakVoltage) / (this.frequency * 6.283185307179586d));
        double d3 = (d2 + d2) * this.power;
        double d4 = this.peakVoltage;
        return d3 / ((d4 * d4) - (d * d));
    }

    @Override // numeric.NewtonSolver.Function
    public final double evaluate(double d) {
        // capacitanceForVoltage grows with d, since t rises and Peak² − d² shrinks, so between 0
        // and Peak this changes sign at most once, at the Min the entered capacitance supports.
        return capacitanceForVoltage(d) - this.capacitorMax;
    }

    /**
     * Derives both capacitance fields and every current from peakVoltage, minVoltage, frequency
     * and power; Min must stay below Peak so that asin stays defined and Peak² − Min² stays
     * positive, which the clamps in applyInput keep.
     */
    private void updateParameters() {
        double d = 1.0d / (4.0d * this.frequency);
        double asin = Math.asin(this.minVoltage / this.peakVoltage);
        double d2 = this.frequency;
        // d3: time per half-cycle in which the diodes conduct
        double d3 = d - (asin / (d2 * 6.283185307179586d));
        // 1/(2f) − d3 is the same discharge time that capacitanceForVoltage uses, so both
        // capacitance fields equal capacitanceForVoltage(minVoltage).
        double d4 = (2.0d * ((1.0d / (d2 + d2)) - d3)) * this.power;
        double d5 = this.peakVoltage;
        double d6 = this.minVoltage;
        this.capacitorMin = d4 / ((d5 * d5) - (d6 * d6));
        this.capacitorMax = d4 / ((d5 * d5) - (d6 * d6));
        double averageVoltage = averageVoltage();
        // Average load current, power over the mean of Peak and Min; with the defaults 100/99.60 ≈
        // 1.004 A.
        double d7 = this.power / averageVoltage;
        double d8 = this.frequency;
        // With the defaults d3 ≈ 2.828 ms and 3·f·d3 ≈ 0.3987, giving ripple ≈ √(5.016 − 1)·1.004
        // ≈ 2.01 A, diode peak ≈ 7.55 A, diode RMS ≈ 1.59 A, diode average ≈ 0.50 A, input current
        // ≈ 2.25 A and power factor ≈ 0.528.
        this.rippleCurrent = Math.sqrt((2.0d / ((3.0d * d8) * d3)) - 1.0d) * d7;
        this.diodePeakCurrent = d7 / (d8 * d3);
        this.diodeRms = d7 / Math.sqrt((3.0d * d8) * d3);
        this.diodeAverageCurrent = (0.5d * d8) * this.diodePeakCurrent * d3;
        this.inputCurrent = this.diodeRms * Math.sqrt(2.0d);
        this.powerFactor = (Math.sqrt(this.frequency * 3.0d * d3) * averageVoltage) / this.peakVoltage;
    }

    private double averageVoltage() {
        return (this.peakVoltage + this.minVoltage) * 0.5d;
    }

    private double sourceVoltage() {
        // Source peak is the capacitor peak plus two diode drops, as two bridge diodes conduct in
        // series; defaults give 119.21 + 1 = 120.21 V.
        return this.peakVoltage + this.diodeVoltage + this.diodeVoltage;
    }

    private double diodeLoss() {
        // Loss of one diode as average current times forward drop: 0.502 A × 0.5 V ≈ 0.25 W with
        // the defaults.
        return this.diodeAverageCurrent * this.diodeVoltage;
    }

    /**
     * Applies one edited value by name, adjusts the dependent voltage or timing fields, then
     * recomputes through updateParameters; a C edit instead solves for Min and returns early. It
     * throws AnalysisException only for a capacitance below capacitorMin, before any field is
     * touched.
     */
    private void applyInput(String str, double d) throws AnalysisException {
        // Maps the edited item's name to a case code. The same mapping appears in onElementTapped,
        // and both must match the names used in buildSchematicItems and buildResultRows. An
        // unknown name leaves −1 and only recomputes.
        int c = -1;
        switch (str) {
            case "C":
                c = 0;
                break;
            case "F":
                c = 1;
                break;
            case "P":
                c = 2;
                break;
            case "T":
                c = 3;
                break;
            case "t":
                c = 4;
                break;
            case "D1":
                c = 5;
                break;
            case "D2":
                c = 6;
                break;
            case "D3":
                c = 7;
                break;
            case "D4":
                c = 8;
                break;
            case "Min":
                c = 9;
                break;
            case "RMS":
                c = 10;
                break;
            case "Peak":
                c = 11;
                break;
            default:
                break;
        }
        switch (c) {
            case 0:
                // This case never updates capacitorMin, so later C edits are checked against the
                // floor set by the Min in force before the first C edit.
                if (d < this.capacitorMin) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarads(this.capacitorMin)));
                }
                this.capacitorMax = d;
                double d2 = this.peakVoltage;
                // Solves for the Min at which capacitanceForVoltage equals the entered d, passing
                // 0 and Peak, the span in which Min/Peak keeps asin defined; the fourth argument
                // scales with the capacitance. With the defaults, entering 200 µF brings Min back
                // to about 80 V.
                this.minVoltage = NewtonSolver.findRoot(this, 0.0d, d2, d * 1.0E-5d, 200);
                double d3 = 1.0d / (4.0d * this.frequency);
                double asin = Math.asin(this.minVoltage / this.peakVoltage);
                double d4 = this.frequency;
                // Same conduction time as d3 in updateParameters; the current formulas below
                // repeat that method's.
                double d5 = d3 - (asin / (d4 * 6.283185307179586d));
                double averageVoltage = averageVoltage();
                double d6 = this.power / averageVoltage;
                double d7 = this.frequency;
                this.rippleCurrent = Math.sqrt((2.0d / ((3.0d * d7) * d5)) - 1.0d) * d6;
                this.diodePeakCurrent = d6 / (d7 * d5);
                this.diodeRms = d6 / Math.sqrt((3.0d * d7) * d5);
                this.diodeAverageCurrent = (0.5d * d7) * this.diodePeakCurrent * d5;
                this.inputCurrent = this.diodeRms * Math.sqrt(2.0d);
                this.powerFactor = (averageVoltage * Math.sqrt(this.frequency * 3.0d * d5)) / this.peakVoltage;
                // Returning here skips updateParameters, which would overwrite both capacitance
                // fields with values computed from the solved Min instead of keeping the entered
                // one.
                return;
            case 1:
                this.frequency = d;
                // Frequency and period stay in step: F derives the period, while T and t derive
                // the frequency; t = 10 ms gives a 20 ms period and 50 Hz.
                this.period = 1.0d / this.frequency;
                break;
            case 2:
                this.power = d;
                break;
            case 3:
                this.period = d;
                this.frequency = 1.0d / this.period;
                break;
            case 4:
                this.period = d * 2.0d;
                this.frequency = 1.0d / this.period;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // Peak stays fixed and RMS follows it; with Peak 119.21 V and 0.7 V diodes, RMS
                // becomes (119.21 + 1.4)/√2 ≈ 85.28 V.
                this.diodeVoltage = d;
                double d8 = this.peakVoltage;
                double d9 = this.diodeVoltage;
                this.rmsVoltage = (d8 + d9 + d9) / Math.sqrt(2.0d);
                break;
            case 9:
                this.minVoltage = d;
                double d10 = this.minVoltage;
                double d11 = this.peakVoltage;
                // A Min at or above Peak would push asin out of range or make Peak² − Min²
                // non-positive, so Peak is raised to 1.2·Min and RMS recomputed; Min 130 V gives
                // Peak 156 V and RMS (156 + 1)/√2 ≈ 111.0 V.
                if (d10 >= d11) {
                    this.peakVoltage = d10 * 1.2d;
                    double d12 = this.peakVoltage;
                    double d13 = this.diodeVoltage;
                    this.rmsVoltage = (d12 + d13 + d13) / Math.sqrt(2.0d);
                    break;
                }
                break;
            case 10:
                this.rmsVoltage = d;
                double d14 = this.rmsVoltage;
                double sqrt = d14 * Math.sqrt(2.0d);
                double d15 = this.diodeVoltage;
                // Peak is the source crest minus two diode drops: 85 V RMS with 0.5 V diodes gives
                // 120.21 − 1 = 119.21 V.
                this.peakVoltage = sqrt - (d15 + d15);
                double d16 = this.peakVoltage;
                double d17 = this.minVoltage;
                // When Peak falls to Min or below, Min is pulled to 0.8·Peak; RMS 50 V gives Peak
                // 69.71 V and Min 55.77 V.
                if (d16 <= d17) {
                    this.minVoltage = d16 * 0.8d;
                    break;
                }
                break;
            case 11:
                this.peakVoltage = d;
                double d18 = this.peakVoltage;
                double d19 = this.diodeVoltage;
                this.rmsVoltage = (d18 + d19 + d19) / Math.sqrt(2.0d);
                double d20 = this.peakVoltage;
                double d21 = this.minVoltage;
                // Same Min clamp as the RMS case, so Min stays under Peak.
                if (d20 <= d21) {
                    this.minVoltage = d20 * 0.8d;
                    break;
                }
                break;
        }
        // Every edit other than C, including an unknown name, ends with this full recomputation.
        updateParameters();
    }

    /**
     * Opens the property dialog for a tapped labeled element, prefilled with the current value of
     * the matching field; other element types are ignored.
     */
    @Override // ui2.SchematicView.SchematicListener
    public final void onElementTapped(int i, SchematicElement schematicElement) {
        ComponentValue addRow;
        if (schematicElement instanceof Labeled) {
            String label = ((Labeled) schematicElement).getLabel();
            int c = -1;
            switch (label) {
                case "C":
                    c = 0;
                    break;
                case "F":
                    c = 1;
                    break;
                case "P":
                    c = 2;
                    break;
                case "T":
                    c = 3;
                    break;
                case "t":
                    c = 4;
                    break;
                case "D1":
                    c = 5;
                    break;
                case "D2":
                    c = 6;
                    break;
                case "D3":
                    c = 7;
                    break;
                case "D4":
                    c = 8;
                    break;
                case "Min":
                    c = 9;
                    break;
                case "RMS":
                    c = 10;
                    break;
                case "Peak":
                    c = 11;
                    break;
                default:
                    break;
            }
            switch (c) {
                case 0:
                    // The capacitor row carries both capacitance fields, while every other case
                    // passes one value with a display name from labels.
                    addRow = new ComponentValue(null, label, 5, this.capacitorMin, this.capacitorMax);
                    this.selectedRow = addRow;
                    break;
                case 1:
                    addRow = new ComponentValue(null, label, this.labels[5], -18, this.frequency);
                    this.selectedRow = addRow;
                    break;
                case 2:
                    addRow = new ComponentValue(null, label, this.labels[6], -13, this.power);
                    this.selectedRow = addRow;
                    break;
                case 3:
                    addRow = new ComponentValue(null, label, this.labels[4], -24, this.period);
                    this.selectedRow = addRow;
                    break;
                case 4:
                    // The t element edits the half period, so the dialog starts at period/2 and
                    // applyInput doubles the answer.
                    addRow = new ComponentValue(null, label, this.labels[3], -24, this.period / 2.0d);
                    this.selectedRow = addRow;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    // All four diodes open the same diodeVoltage.
                    addRow = new ComponentValue(null, label, -11, this.diodeVoltage, this.diodeVoltage);
                    this.selectedRow = addRow;
                    break;
                case 9:
                    addRow = new ComponentValue(null, label, this.labels[2], -11, this.minVoltage);
                    this.selectedRow = addRow;
                    break;
                case 10:
                    addRow = new ComponentValue(null, label, this.labels[1], -11, this.rmsVoltage);
                    this.selectedRow = addRow;
                    break;
                case 11:
                    addRow = new ComponentValue(null, label, this.labels[0], -11, this.peakVoltage);
                    this.selectedRow = addRow;
                    break;
                default:
                    break;
            }
            // An unmatched label leaves selectedRow as it was, so the dialog opens only while some
            // row is pending.
            ComponentValue componentValue = this.selectedRow;
            if (componentValue != null) {
                PropertyDialog.show(this.activity, this, false, componentValue, null, null, null);
            }
        }
    }

    /**
     * Restores 47 Hz, 80 V Min, 100 W and 0.5 V diodes, lets an 85 V RMS input derive Peak 119.21
     * V and the outputs, then redraws; it uses schematicItems and schematicView, so it must run
     * after onCreateView has assigned them.
     */
    @Override // BaseCircuitFragment
    final void resetState() {
        this.frequency = 47.0d;
        this.period = 1.0d / this.frequency;
        this.minVoltage = 80.0d;
        this.power = 100.0d;
        this.diodeVoltage = 0.5d;
        try {
            applyInput("RMS", 85.0d);
        } catch (AnalysisException unused) {
            // only the "C" input can be rejected
        }
        CircuitComponent.linkValues(this.schematicItems, buildResultRows());
        this.schematicView.invalidate();
    }

    /**
     * Formats the current fields into display rows named after the schematic labels, including
     * text-only elements such as "O", "I", "PF" and "D" that applyInput never edits.
     */
    private ArrayList buildResultRows() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new ComponentValue(null, "Peak", -49, UnitFormatter.formatVolts(this.peakVoltage)));
        arrayList.add(new ComponentValue(null, "RMS", -49, ">" + UnitFormatter.formatVolts(this.rmsVoltage)));
        arrayList.add(new ComponentValue(null, "Min", -49, UnitFormatter.formatVolts(this.minVoltage)));
        arrayList.add(new ComponentValue(null, "t", -49, UnitFormatter.formatSeconds(this.period / 2.0d)));
        arrayList.add(new ComponentValue(null, "T", -49, UnitFormatter.formatSeconds(this.period)));
        arrayList.add(new ComponentValue(null, "F", -49, TheApp.formatString(R.string.BulkCapInFreq1, UnitFormatter.formatHertz(this.frequency))));
        arrayList.add(new ComponentValue(null, "P", -49, TheApp.formatString(R.string.BulkCapInPwr1, UnitFormatter.formatWatts(this.power))));
        double averageVoltage = averageVoltage();
        // Average output voltage and the load current it implies; with the defaults 99.60 V and
        // 1.004 A.
        arrayList.add(new ComponentValue(null, "O", -49, UnitFormatter.formatVolts(averageVoltage) + " / " + UnitFormatter.formatAmps(this.power / averageVoltage)));
        arrayList.add(new ComponentValue(null, "I", -49, UnitFormatter.formatAmps(this.inputCurrent)));
        arrayList.add(new ComponentValue(null, "PF", -49, TheApp.formatString(R.string.BulkCapSchPFC1, UnitFormatter.formatNumber(this.powerFactor))));
        // Fills the capacitor's two extra label rows with the peak voltage it sees and its ripple
        // current.
        arrayList.add(new ComponentValue(null, "C", 5, this.capacitorMin, this.capacitorMax).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.peakVoltage)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.rippleCurrent)));
        // One formatted string serves all four diodes because they share diodeVoltage.
        String formatVolts = UnitFormatter.formatVolts(this.diodeVoltage);
        arrayList.add(new ComponentValue(null, "D1", -49, formatVolts));
        arrayList.add(new ComponentValue(null, "D2", -49, formatVolts));
        arrayList.add(new ComponentValue(null, "D3", -49, formatVolts));
        arrayList.add(new ComponentValue(null, "D4", -49, formatVolts));
        // Lists the source peak, then diode average, RMS and peak current, then the loss of one
        // diode; with the defaults about 120.21 V, 0.50 A, 1.59 A, 7.55 A and 0.25 W.
        arrayList.add(new ComponentValue(null, "D", -49, String.format("D: %s / %s / %s / %s / %s", UnitFormatter.formatVolts(sourceVoltage()), UnitFormatter.formatAmps(this.diodeAverageCurrent), UnitFormatter.formatAmps(this.diodeRms), UnitFormatter.formatAmps(this.diodePeakCurrent), UnitFormatter.formatWatts(diodeLoss()))));
        return arrayList;
    }
}
