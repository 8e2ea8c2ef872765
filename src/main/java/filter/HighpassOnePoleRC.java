/*
 * Designs and reports a passive RC high-pass filter in which R1 and C1 feed a load resistance Rin,
 * either once (single-ended) or on both lines (differential), with the load drawn across the pair.
 * calculate stores the topology, corner frequency and Rin; computeTable then picks R1 and C1, and
 * computeResponse may re-round them to other series. Each topology-dependent method switches on
 * the stored topology and sends every non-differential case to the single-ended helper, so
 * calculate must run first: switching on the initial null topology throws NullPointerException.
 * Rin is a given input and is never rounded.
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

/** A single Pole High Pass RC Filter. */
final class HighpassOnePoleRC extends FilterBase implements Serializable {

    /**
     * Specifies the high pass filter topology.
     */
    private enum Topology {
        /**
         * Each label is looked up once when the enum initializes, and toString returns it, so the
         * topology choice shows the resource text.
         */
        SingleEnded(R.string.FltTpgHPSingleEndedRC), Differential(R.string.FltTpgHPDiffRC);

        private final String label;

        private Topology(int stringID) {
            label = TheApp.getStringById(stringID);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * cutoffFreq, topology and rin come from calculate; the R1 and C1 fields stay at -1 until
     * computeTable or computeResponse sets them.
     */
    private double cutoffFreq = 0;
    private Topology topology = null;
    private double rin = -1;    // Rin value.

    private double r1Value = -1;     // Nominal R1 value.
    private double c1Value = -1;     // Nominal C1 value.

    private double r1Alt = -1;       // Standard series R1 value.
    private double c1Alt = -1;       // Standard series C1 value.

    HighpassOnePoleRC(int id) {
        super(FilterTopology.HighpassOnePoleRC, id);
        AbstractMap<String, Message> msgBuf = getContext();
        // The topology input offers every Topology constant with SingleEnded as the default;
        // calculate reads all three keys back.
        msgBuf.put("T", new Message(5, R.string.FltTopology, Topology.SingleEnded, Topology.values()));
        msgBuf.put("Freq", new Message(3, R.string.FltInCornerFreq, "15", 1, 1E9));
        msgBuf.put("Rin", new Message(3, R.string.FltInRin, "13K", 1, 1E12));
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        // Any topology other than Differential falls to the single-ended response.
        double[] magnitude = null;
        switch (topology) {
        case Differential:
            magnitude = getDifferentialFrequencyResponse(frequencies);
            break;
        default:
            magnitude = getSingleEndedFrequencyResponse(frequencies);
            break;
        }
        return magnitude;
    }

    @Override
    public final ComponentValue findNode(String refdes, boolean isE24) {
        // In the differential layout both drawn copies of R1 and of C1 share a refdes, so each
        // lookup returns the same value for both.
        ComponentValue node = null;
        switch (refdes) {
        case "R1": {
            node = new ComponentValue(this, refdes, 1, r1Value, r1Alt);
        } break;
        case "C1": {
            node = new ComponentValue(this, refdes, 4, c1Value, c1Alt);
        } break;
        case "Rin": {
            // Rin has a node only when isE24 is true; otherwise, as for an unknown refdes, the
            // result is null.
            if (isE24) {
                node = new ComponentValue(this, refdes, 1, rin, rin);
            }
        } break;
        default:
            node = null;
            break;
        }
        return node;
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean isE24) {
        ArrayList<ComponentValue> attrs = new ArrayList<>();
        // Rin is reported with the same nominal and standard value because it is never rounded; G
        // and F carry the gain and corner texts for the layout labels.
        attrs.add(new ComponentValue(this, "R1", 1, r1Value, r1Alt));
        attrs.add(new ComponentValue(this, "Rin", 1, rin, rin));
        attrs.add(new ComponentValue(this, "C1", 4, c1Value, c1Alt));
        String text = formatGainInfo(getNaturalFrequency());
        attrs.add(new ComponentValue(this, "G", -49, text));
        text = formatCutoffFreq(getQFactor());
        attrs.add(new ComponentValue(this, "F", -49, text));
        return attrs;
    }

    @Override
    public final ArrayList<InfoRow> getSecondaryItems(boolean isE24) {
        ArrayList<InfoRow> xref = new ArrayList<>();
        // gainFactor is the divider ratio, below 1 for any positive R1 and Rin.
        double gainFactor = getNaturalFrequency();
        xref.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainFactor),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainFactor)))));

        double q = getQFactor();
        xref.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(q)));
        return xref;
    }

    /**
     * Returns the divider gain Rin / (R1 + Rin), with R1 counted twice in the differential topology.
     */
    @Override
    final double getNaturalFrequency() {
        // In the differential case both R1 copies count in series with Rin. Example: R1 = 1.3 kΩ
        // and Rin = 13 kΩ give 13/14.3 ≈ 0.909 single-ended and 13/15.6 ≈ 0.833 differential.
        double r1 = r1Alt;
        switch (topology) {
        case Differential:
            r1 += r1;
            break;
        default:
            break;
        }
        return rin / (r1 + rin);
    }

    @Override
    public final ArrayList getDisplayItems(boolean isE24) {
        ArrayList lines = null;
        switch (topology) {
        case Differential:
            lines = createDifferentialLayout();
            break;
        default:
            lines = createSingleEndedLayout();
            break;
        }
        return lines;
    }

    /**
     * Returns the corner frequency 1 / (2&pi;<i>rc</i>).
     */
    @Override
    final double getQFactor() {
        // Example: C1 = 740 nF with R1 + Rin = 14.3 kΩ gives RC ≈ 10.6 ms and a corner of about 15
        // Hz.
        double rc = 0.;
        switch (topology) {
        case Differential:
            rc = getDifferentialRc();
            break;
        default:
            rc = getSingleEndedRc();
            break;
        }
        return 1. / (rc * 6.283185307179586);
    }

    /**
     * Returns the time constant C1 (R1 + Rin / 2).
     */
    private double getDifferentialRc() {
        // Each half sees one R1 plus half of Rin, since the load is shared by the two lines.
        double c = c1Alt;
        double r = r1Alt + .5 * rin;
        return c * r;
    }

    /**
     * Returns the time constant C1 (R1 + Rin).
     */
    private double getSingleEndedRc() {
        double c = c1Alt;
        double r = r1Alt + rin;
        return c * r;
    }

    @Override
    public final void computeTable(double[] resistors, double[] capacitors, double[] omega) {
        // Both solvers set all four R1 and C1 fields.
        switch (topology) {
        case Differential:
            solveDifferential(resistors, capacitors);
            break;
        default:
            solveSingleEnded(resistors, capacitors);
            break;
        }
    }

    /**
     * Snaps the nominal values to the given series.
     */
    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] omega) {
        // Rin is left as entered; only R1 and C1 are rounded.
        c1Alt = Solver.roundToSeries(c1Value, capacitors);
        r1Alt = Solver.roundToSeries(r1Value, resistors);
    }

    @Override
    public final void calculate(DataMap spec) throws AnalysisException {
        // The T input holds a Topology constant, the kind the constructor registered, so the cast
        // matches it.
        topology = (Topology) spec.getObject("T");
        cutoffFreq = spec.getDouble("Freq");
        rin = spec.getDouble("Rin");
    }

    @Override
    public final Complex[] getTransfer(int key, double[] omega) {
        Complex[] values = null;
        // Differential uses the C1(R1 + Rin/2) time constant; every other topology uses C1(R1 +
        // Rin).
        switch (topology) {
        case Differential:
            values = getDifferentialResponse(omega);
            break;
        default:
            values = getSingleEndedResponse(omega);
            break;
        }
        return values;
    }

    @Override
    public final ScalableValue[] getNoise(int key, double minHz, double maxHz, int n) {
        ScalableValue[] values = null;
        // Both noise curves pass the divider gain and the topology's RC to expDecaySamples.
        switch (topology) {
        case Differential:
            values = getDifferentialCurve(minHz, maxHz, n);
            break;
        default:
            values = getSingleEndedCurve(minHz, maxHz, n);
            break;
        }
        return values;
    }

    @Override
    public final double[] getMagnitude(int key, double[] omega) {
        double[] magnitude = null;
        // The topology's magnitude helpers pass only the RC to firstOrderSamples.
        switch (topology) {
        case Differential:
            magnitude = getDifferentialPhase(omega);
            break;
        default:
            magnitude = getSingleEndedPhase(omega);
            break;
        }
        return magnitude;
    }

    /**
     * Gets the noise samples for the differential topology.
     */
    private ScalableValue[] getDifferentialCurve(double minHz, double maxHz, int numPoints) {
        double rc = getDifferentialRc();
        double f0 = getNaturalFrequency();
        return expDecaySamples(minHz, maxHz, numPoints, f0, rc);
    }

    /**
     * Gets the noise samples for the single ended topology.
     */
    private ScalableValue[] getSingleEndedCurve(double minHz, double maxHz, int numPoints) {
        double rc = getSingleEndedRc();
        double f0 = getNaturalFrequency();
        return expDecaySamples(minHz, maxHz, numPoints, f0, rc);
    }

    /**
     * Gets the frequency response for a high pass differential filter topology.
     */
    private double[] getDifferentialFrequencyResponse(double[] omega) {
        // Inputs are in hertz despite the parameter name and become ω = 2πf; the numerator uses
        // the differential RC, while the divisor uses half of C1.
        double rc = getDifferentialRc();
        double c = c1Alt * .5;
        double[] magnitude = new double[omega.length];
        for (int i = 0, iMax = magnitude.length; i < iMax; i++) {
            double f = omega[i];
            double w = f * 6.283185307179586;
            magnitude[i] = new Complex(1., rc * w).divide(0., w * c).magnitude();
        }
        return magnitude;
    }

    /**
     * Gets the frequency response for a high pass single ended filter topology.
     */
    private double[] getSingleEndedFrequencyResponse(double[] omega) {
        // Same form as the differential case, with the single-ended RC and the full C1 in the
        // divisor.
        double rc = getSingleEndedRc();
        double[] magnitude = new double[omega.length];
        for (int i = 0, iMax = magnitude.length; i < iMax; i++) {
            double w = omega[i] * 6.283185307179586;
            magnitude[i] = new Complex(1., rc * w).divide(0., w * c1Alt).magnitude();
        }
        return magnitude;
    }

    /**
     * Get the transfer samples for a high pass differential filter topology.
     */
    private Complex[] getDifferentialResponse(double[] source) {
        return integratorComplexSamples(source, getNaturalFrequency(), getDifferentialRc());
    }

    /**
     * Gets the transfer samples for a high pass single ended topology.
     */
    private Complex[] getSingleEndedResponse(double[] source) {
        double rc = getSingleEndedRc();
        return integratorComplexSamples(source, getNaturalFrequency(), rc);
    }

    private void solveDifferential(double[] resistors, double[] capacitors) {
        // τ = 1/(2πf); at f = 15 Hz that is about 10.6 ms.
        double tau = 1. / (cutoffFreq * 6.283185307179586);
        double rin = this.rin;
        if (resistors == null) {
            // Without a resistor series, R1 defaults to Rin / 10.
            double r1Tune = .1 * rin;
            r1Alt = r1Value = r1Tune;
            // C1 = τ/(Rin/2 + R1); with Rin = 13 kΩ, R1 = 1.3 kΩ and τ = 10.6 ms this is about
            // 1.36 µF.
            c1Value = tau / (rin * .5 + r1Tune);
            c1Alt = Solver.roundToSeries(c1Value, capacitors);
        } else {
            // R1 walks the resistor series from Rin/100; each R1 gets the exact C1 it needs, and
            // the pair whose C1 rounds closest in absolute farads is kept, with an earlier R1
            // winning ties.
            Solver.FreqIterator tries = Solver.iterate(rin / 100, resistors);
            double accuracy = Double.MAX_VALUE;
            do {
                double r1Tune = tries.next();
                double c1Tune = tau / (this.rin * .5 + r1Tune);
                // This local c1Alt shadows the field, which is written only through this.c1Alt
                // when a better pair is found.
                double c1Alt = Solver.roundToSeries(c1Tune, capacitors);
                double error = Math.abs(c1Alt - c1Tune);
                if (error < accuracy) {
                    accuracy = error;
                    r1Value = r1Tune;
                    r1Alt = r1Tune;
                    c1Value = c1Tune;
                    this.c1Alt = c1Alt;
                }
            } while (tries.hasNext());
        }
    }

    private void solveSingleEnded(double[] resistors, double[] capacitors) {
        double tau = 1. / (cutoffFreq * 6.283185307179586);
        double rin = this.rin;
        if (resistors == null) {
            // Without a resistor series, R1 defaults to Rin / 10.
            double r = .1 * rin;
            r1Alt = r1Value = r;
            // C1 = τ/(R1 + Rin); with Rin = 13 kΩ, R1 = 1.3 kΩ and τ = 10.6 ms this is about 742
            // nF.
            c1Value = tau / (r + rin);
            c1Alt = Solver.roundToSeries(c1Value, capacitors);
        } else {
            // Same search as solveDifferential, but with the full Rin in series with R1.
            Solver.FreqIterator tries = Solver.iterate(rin / 100, resistors);
            double accuracy = Double.MAX_VALUE;
            do {
                double r1Tune = tries.next();
                double c1Tune = tau / (r1Tune + this.rin);
                double c1Alt = Solver.roundToSeries(c1Tune, capacitors);
                double error = Math.abs(c1Alt - c1Tune);
                if (error < accuracy) {
                    accuracy = error;
                    r1Value = r1Tune;
                    r1Alt = r1Tune;
                    c1Value = c1Tune;
                    this.c1Alt = c1Alt;
                }
            } while (tries.hasNext());
        }
    }

    /**
     * Gets the magnitude samples for a differential filter topology.
     */
    private double[] getDifferentialPhase(double[] omega) {
        double rc = getDifferentialRc();
        return firstOrderSamples(omega, rc);
    }

    /**
     * Gets the magnitude samples for a single ended filter topology.
     */
    private double[] getSingleEndedPhase(double[] omega) {
        double rc = getSingleEndedRc();
        return firstOrderSamples(omega, rc);
    }

    //
    // Schematic graphics.
    //

    /**
     * Creates the geometric outline for the single ended topology.
     */
    static ArrayList createSingleEndedLayout() {
        // R1 and C1 run in series along the signal line at y = 150, with Rin dropping from the C1
        // output node to ground; the junction marks that node.
        ArrayList prList = new ArrayList<>();
        prList.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        prList.add(new Component(175f, 150f, SchematicElement.CAPACITOR, "C1", 0f, 25f, -10f, -40f));
        prList.add(new Component(275f, 75f, SchematicElement.RESISTOR_VERTICAL, "Rin", 20f, -20f, 20f, -40f));
        prList.add(new Component(275f, 0f, SchematicElement.GROUND));
        prList.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{225, 375}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{275, 275}, new float[]{100, 150}));
        prList.add(new Junction(275f, 150f));
        // Annotations.
        prList.add(new TextLabel("G", 50f, -75f));
        prList.add(new TextLabel("F", 50f, -100f));
        return prList;
    }

    /**
     * Creates the geometric outline for the differential topology.
     */
    private static ArrayList createDifferentialLayout() {
        // Each line gets its own R1 and C1, mirrored about y = 0, and Rin is drawn between the two
        // outputs with no ground; the G and F labels sit lower to clear the lower line.
        ArrayList prList = new ArrayList<>();
        prList.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        prList.add(new Component(75f, -150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        prList.add(new Component(175f, 150f, SchematicElement.CAPACITOR, "C1", 0f, 25f, -10f, -40f));
        prList.add(new Component(175f, -150f, SchematicElement.CAPACITOR, "C1", 0f, 25f, -10f, -40f));
        prList.add(new Component(275f, 25f, SchematicElement.RESISTOR_VERTICAL, "Rin", 20f, -20f, 20f, -40f));
        prList.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
        prList.add(new Polyline(new float[]{225, 375}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{225, 375}, new float[]{-150, -150}));
        prList.add(new Polyline(new float[]{275, 275}, new float[]{50, 150}));
        prList.add(new Polyline(new float[]{275, 275}, new float[]{-50, -150}));
        prList.add(new Junction(275f, 150f));
        prList.add(new Junction(275f, -150f));
        // Annotations.
        prList.add(new TextLabel("G", 50f, -225f));
        prList.add(new TextLabel("F", 50f, -250f));
        return prList;
    }
}
