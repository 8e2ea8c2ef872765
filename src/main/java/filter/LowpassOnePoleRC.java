/*
 * Sizes and analyses a one-pole RC low-pass whose output is loaded by an entered resistance Rin.
 * The constructor registers the Freq and Rin inputs and calculate reads them back. computeTable
 * derives nominal R1 and C1 and their series values, and computeResponse re-snaps the nominals to
 * another series. Every gain, frequency and sampled response is computed from the snapped fields
 * r1Alt and c1Alt together with rin. So calculate must run before computeTable, and the values
 * must be sized before any query.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * A single pole low pass RC filter: R1 in series, C1 to ground, loaded by Rin. The lowpass twin of
 * HighpassOnePoleRC.
 */
final class LowpassOnePoleRC extends FilterBase implements Serializable {

    /**
     * Set by calculate; computeTable takes 1/(2π times this) as its time constant, so calculate
     * has to run first.
     */
    private double cutoffFreq = 0;
    /**
     * The load; an input, never sized or snapped.
     */
    private double rin = -1;

    /**
     * Ideal values from computeTable; computeResponse snaps from these, never from the Alt fields.
     */
    private double r1Value = -1;     // Nominal R1 value.
    private double c1Value = -1;     // Nominal C1 value.

    /**
     * Snapped values; every gain, frequency and response method reads these rather than the
     * nominals.
     */
    private double r1Alt = -1;       // Standard series R1 value.
    private double c1Alt = -1;       // Standard series C1 value.

    LowpassOnePoleRC(int id) {
        super(LowpassTopology.LowpassOnePoleRC, id);
        AbstractMap<String, Message> msgBuf = getContext();
        // The keys "Freq" and "Rin" are the ones calculate reads back from the DataMap.
        msgBuf.put("Freq", new Message(3, R.string.FltInCornerFreq, "1K", 1, 1E9));
        msgBuf.put("Rin", new Message(3, R.string.FltInRin, "100K", 1, 1E12));
    }

    /**
     * R1 in parallel with Rin; with R1 = 10 k and Rin = 100 k about 9.09 k.
     */
    private double parallelR() {
        return r1Alt * rin / (r1Alt + rin);
    }

    /**
     * Returns the time constant C1 (R1 || Rin).
     */
    private double rc() {
        return c1Alt * parallelR();
    }

    /**
     * Returns the divider gain Rin / (R1 + Rin).
     */
    @Override
    final double getNaturalFrequency() {
        // At DC C1 is open, so R1 and Rin form a plain divider: R1 = 10 k and Rin = 100 k give
        // 100/110 ≈ 0.909.
        return rin / (r1Alt + rin);
    }

    /**
     * Returns the corner frequency 1 / (2&pi;<i>rc</i>).
     */
    @Override
    final double getQFactor() {
        // With the fallback design R1 = 10 k, Rin = 100 k and C1 ≈ 17.5 nF, rc is about 17.5 nF ×
        // 9.09 k ≈ 159 µs, which gives back about 1 kHz.
        return 1. / (rc() * 6.283185307179586);
    }

    /**
     * Input impedance: R1 plus Rin parallel to C1.
     */
    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        double[] magnitude = new double[frequencies.length];
        for (int i = 0; i < magnitude.length; i++) {
            double w = frequencies[i] * 6.283185307179586;
            // Rin is divided by (1, ω Rin C1) to form the Rin–C1 shunt, and R1 is added in series;
            // at 0 Hz the result is R1 + Rin.
            magnitude[i] = new Complex(rin, 0.).divide(1., w * rin * c1Alt).add(r1Alt, 0.).magnitude();
        }
        return magnitude;
    }

    @Override
    public final ComponentValue findNode(String refdes, boolean longFormat) {
        switch (refdes) {
        case "R1":
            return new ComponentValue(this, refdes, 1, r1Value, r1Alt);
        case "C1":
            return new ComponentValue(this, refdes, 4, c1Value, c1Alt);
        case "Rin":
            // Rin is an input rather than a designed part, so it is reported only in the long
            // format.
            return longFormat ? new ComponentValue(this, refdes, 1, rin, rin) : null;
        default:
            return null;
        }
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean longFormat) {
        ArrayList<ComponentValue> attrs = new ArrayList<>();
        attrs.add(new ComponentValue(this, "R1", 1, r1Value, r1Alt));
        attrs.add(new ComponentValue(this, "Rin", 1, rin, rin));
        attrs.add(new ComponentValue(this, "C1", 4, c1Value, c1Alt));
        // The "G" and "F" keys match the TextLabels placed by buildComponents.
        attrs.add(new ComponentValue(this, "G", -49, formatGainInfo(getNaturalFrequency())));
        attrs.add(new ComponentValue(this, "F", -49, formatCutoffFreq(getQFactor())));
        return attrs;
    }

    @Override
    public final ArrayList<InfoRow> getSecondaryItems(boolean longFormat) {
        ArrayList<InfoRow> rows = new ArrayList<>();
        double gain = getNaturalFrequency();
        // The same gain is printed as a ratio and in dB; 0.909 shows as about −0.83 dB.
        rows.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        rows.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(getQFactor())));
        return rows;
    }

    @Override
    public final ArrayList getDisplayItems(boolean longFormat) {
        // A new schematic list is built on every call.
        return buildComponents();
    }

    /**
     * Picks R1 from the decade of the resistor series above Rin / 100, so that the ideal C1 lies
     * nearest a series capacitor. Without a resistor series R1 is Rin / 10.
     */
    @Override
    public final void computeTable(double[] resistors, double[] capacitors, double[] inductors) {
        // tau = 1 / (2π f): 1 kHz gives about 159 µs.
        double tau = 1. / (cutoffFreq * 6.283185307179586);
        // Without a resistor series, R1 is fixed and only C1 is snapped: Rin = 100 k and 1 kHz
        // give R1 = 10 k and C1 = 159 µs / 9.09 k ≈ 17.5 nF.
        if (resistors == null) {
            double r = .1 * rin;
            r1Alt = r1Value = r;
            // The corner is set by C1 against R1 || Rin, so C1 = tau / (R1 || Rin) = tau (R1 +
            // Rin) / (R1 Rin).
            c1Value = tau * (r + rin) / (r * rin);
            c1Alt = Solver.roundToSeries(c1Value, capacitors);
        } else {
            Solver.FreqIterator tries = Solver.iterate(rin / 100, resistors);
            // Starting at the largest double lets the first candidate with a finite miss be kept.
            double accuracy = Double.MAX_VALUE;
            do {
                double r1Tune = tries.next();
                double c1Tune = tau * (r1Tune + rin) / (r1Tune * rin);
                double c1Std = Solver.roundToSeries(c1Tune, capacitors);
                // The miss is measured relative to C1.
                double error = Math.abs(c1Std / c1Tune - 1.);
                // The strict comparison keeps the earliest candidate when two misses tie.
                if (error < accuracy) {
                    accuracy = error;
                    r1Value = r1Alt = r1Tune;
                    c1Value = c1Tune;
                    c1Alt = c1Std;
                }
            } while (tries.hasNext());
        }
    }

    /**
     * Snaps the nominal values to the given series; Rin stays as entered.
     */
    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] inductors) {
        // Rin is not snapped; only the designed parts move to the new series.
        c1Alt = Solver.roundToSeries(c1Value, capacitors);
        r1Alt = Solver.roundToSeries(r1Value, resistors);
    }

    @Override
    public final void calculate(DataMap spec) throws AnalysisException {
        cutoffFreq = spec.getDouble("Freq");
        rin = spec.getDouble("Rin");
    }

    @Override
    public final Complex[] getTransfer(int key, double[] frequencies) {
        // The key is ignored because this filter has a single output.
        return lowpassFirstOrderComplexSamples(frequencies, getNaturalFrequency(), rc());
    }

    @Override
    public final ScalableValue[] getNoise(int key, double minTime, double maxTime, int n) {
        return oneMinusExpSamples(minTime, maxTime, n, getNaturalFrequency(), rc());
    }

    @Override
    public final double[] getMagnitude(int key, double[] frequencies) {
        // Only the time constant is passed, so this curve does not include the divider gain.
        return firstOrderSamples(frequencies, rc());
    }

    /**
     * Creates the schematic.
     */
    static ArrayList buildComponents() {
        ArrayList prList = new ArrayList<>();
        // R1 sits on the signal line at y = 150, while C1 at x = 175 and Rin at x = 275 hang from
        // it to the two grounds.
        prList.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        prList.add(new Component(175f, 50f, SchematicElement.CAPACITOR_VERTICAL, "C1", 20f, -20f, 20f, -40f));
        prList.add(new Component(275f, 75f, SchematicElement.RESISTOR_VERTICAL, "Rin", 20f, -20f, 20f, -40f));
        prList.add(new Component(175f, 0f, SchematicElement.GROUND));
        prList.add(new Component(275f, 0f, SchematicElement.GROUND));
        // Wires run from the input to R1, then from R1 along y = 150 to the output at x = 375, and
        // up from each shunt part to that line.
        prList.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{100, 375}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{175, 175}, new float[]{75, 150}));
        prList.add(new Polyline(new float[]{275, 275}, new float[]{100, 150}));
        // Junction dots mark where C1 and Rin tap the signal line.
        prList.add(new Junction(175f, 150f));
        prList.add(new Junction(275f, 150f));
        prList.add(new TextLabel("G", 50f, -75f));
        prList.add(new TextLabel("F", 50f, -100f));
        return prList;
    }
}
