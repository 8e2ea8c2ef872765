/*
 * Designs and reports a non-inverting first-order high-pass stage whose corner comes from R1·C1
 * and whose gain is 1 + R3/R2. calculate stores the Gain and Freq targets, computeTable then picks
 * nominal and standard-series values, and computeResponse or solve may later replace them. Every
 * reporting method reads the standard ("Alt") fields, so calculate and a value pass must come
 * first. getNodes offers tune options whose ids 1 to 3 are the cookies that analyze lists
 * candidates for and solve applies. A negative R2 marks a unity-gain design with no gain network.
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
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/** A non-inverting active first order high pass filter. */
final class HighpassOnePoleNonInv extends FilterBase implements TransferFunction, Network, Serializable {

    /**
     * Design targets, read by calculate from the Gain and Freq inputs.
     */
    private double cutoffFreq = 0;
    private double gain = 0;

    /**
     * Each value field starts at -1 until computeTable, computeResponse or solve sets it; the
     * nominal fields keep the exact computed value, while the standard fields are the ones every
     * gain, frequency and response calculation reads.
     */
    private double c1Value = -1;     // Nominal C1 value.
    private double r1Value = -1;     // Nominal R1 value.
    private double r2Value = -1;     // Nominal R2 value.
    private double r3Value = -1;     // Nominal R3 value.

    private double c1Alt = -1;       // Standard series C1 value.
    private double r1Alt = -1;       // Standard series R1 value.
    private double r2Alt = -1;       // Standard series R2 value.
    private double r3Alt = -1;       // Standard series R3 value.

    HighpassOnePoleNonInv(int id) {
        super(FilterTopology.HighpassOnePoleNonInv, id);
        // Registers the inputs in the FilterBase context map; calculate reads the Gain and Freq
        // keys back by name.
        AbstractMap<String, Message> msgBuf = getContext();
        // Gain is accepted from 1 to 1000, or from 0 to 60 dB; corner frequency from 1 Hz to 1
        // GHz.
        msgBuf.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1E3));
        msgBuf.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0, 60));
        msgBuf.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1E9));
    }

    /**
     * Creates the schematic outline.
     */
    static ArrayList createLayout() {
        // The "G" and "F" labels carry the same refdes that getPrimaryItems uses for the gain and
        // corner-frequency texts.
        ArrayList prList = new ArrayList<>();
        prList.add(new Component(275f, 175f, SchematicElement.OPAMP, "U1", 40f, -10f, 40f, -100f));
        prList.add(new Component(75f, 150f, SchematicElement.CAPACITOR, "C1", 0f, 25f, -10f, -40f));
        prList.add(new Component(150f, 25f, SchematicElement.RESISTOR_VERTICAL, "R1", 20f, -50f, 5f, -70f));
        prList.add(new Component(225f, 25f, SchematicElement.RESISTOR_VERTICAL, "R2", 20f, -50f, 20f, -70f));
        prList.add(new Component(350f, 50f, SchematicElement.RESISTOR, "R3", 0f, -35f, 0f, -55f));
        prList.add(new Component(150f, -50f, SchematicElement.GROUND));
        prList.add(new Component(225f, -50f, SchematicElement.GROUND));
        prList.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{125, 225}, new float[]{150, 150}));
        prList.add(new Polyline(new float[]{150, 150}, new float[]{50, 150}));
        prList.add(new Polyline(new float[]{225, 225, 325}, new float[]{100, 50, 50}));
        prList.add(new Polyline(new float[]{425, 425, 475}, new float[]{50, 150, 150}));
        // Junction dots mark the R1 tap on the signal line, the R2/R3 node and the output tap.
        prList.add(new Junction(150f, 150f));
        prList.add(new Junction(225f, 50f));
        prList.add(new Junction(425f, 125f));
        // Annotations.
        prList.add(new TextLabel("G", 100f, -125f));
        prList.add(new TextLabel("F", 100f, -150f));
        return prList;
    }

    /**
     * Applies the values picked for the tune option {@code cookie}.
     */
    @Override
    public final void solve(int cookie, String[] values, double[] omega, double[] impedance, double[] current) throws AnalysisException {
        // Each cookie matches the id of a TuneOption from getNodes, and values arrive in that
        // option's column order: 1 is R2 then R3, 2 is R1 then C1, 3 is C1 then R1. The picked
        // values become both nominal and standard, so later reports use them as they are.
        switch (cookie) {
        case 1:
            try {
                r2Value = r2Alt = UnitFormatter.parseValue(values[0]);
                r3Value = r3Alt = UnitFormatter.parseValue(values[1]);
            } catch (NumberFormatException e) {
                // A parse failure is rethrown as AnalysisException with the parser's message; if
                // only the second field fails, the first one has already been updated.
                throw new AnalysisException(e.getMessage());
            }
            break;
        case 2:
            try {
                r1Value = r1Alt = UnitFormatter.parseValue(values[0]);
                c1Value = c1Alt = UnitFormatter.parseValue(values[1]);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
            break;
        case 3:
            try {
                c1Value = c1Alt = UnitFormatter.parseValue(values[0]);
                r1Value = r1Alt = UnitFormatter.parseValue(values[1]);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
            break;
        // Unknown cookies leave all values unchanged.
        default:
            break;
        }
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        // Inputs are in hertz and become ω = 2πf; each point builds 1 + jωR1C1, divides it by the
        // pair (0, ωC1) and keeps the magnitude. For R1 = 1.6 kΩ, C1 = 100 nF and f = 995 Hz,
        // ωR1C1 ≈ 1.
        double rc = getRcProduct();
        double c = c1Alt;
        double[] magnitude = new double[frequencies.length];
        for (int i = 0, iMax = frequencies.length; i < iMax; i++) {
            double f = frequencies[i];
            double omega = f * 6.283185307179586;
            magnitude[i] = new Complex(1., rc * omega).divide(0., omega * c).magnitude();
        }
        return magnitude;
    }

    @Override
    public final ComponentValue findNode(String refdes, boolean isE24) {
        // Returns null for any refdes not in the list below, including the G and F labels; the
        // codes 1, 4 and 47 are the same ones getPrimaryItems passes for the resistors, C1 and U1.
        ComponentValue xref = null;
        switch (refdes) {
        case "U1": {
            // U1 reports the minimum gain-bandwidth from getGainBandwidth, the same figure
            // getPrimaryItems computes inline.
            xref = new ComponentValue(this, refdes, 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
        } break;
        case "R1": {
            xref = new ComponentValue(this, refdes, 1, r1Value, r1Alt);
        } break;
        case "R2": {
            xref = new ComponentValue(this, refdes, 1, r2Value, r2Alt);
        } break;
        case "R3": {
            xref = new ComponentValue(this, refdes, 1, r3Value, r3Alt);
        } break;
        case "C1": {
            xref = new ComponentValue(this, refdes, 4, c1Value, c1Alt);
        } break;
        default: {
        } break;
        }
        return xref;
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean isE24) {
        // Lists parts in C1, R1, R2, R3, U1 order, then the G and F annotation texts with code
        // -49; f0 here holds the stage gain and q the corner frequency, as returned by the two
        // overridden getters.
        ArrayList<ComponentValue> attrs = new ArrayList<>();
        attrs.add(new ComponentValue(this, "C1", 4, c1Value, c1Alt));
        attrs.add(new ComponentValue(this, "R1", 1, r1Value, r1Alt));
        attrs.add(new ComponentValue(this, "R2", 1, r2Value, r2Alt));
        attrs.add(new ComponentValue(this, "R3", 1, r3Value, r3Alt));
        double f0 = getNaturalFrequency();
        double q = getQFactor();
        attrs.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
            .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(scaledGain(f0, q, .5))));
        attrs.add(new ComponentValue(this, "G", -49, formatGainInfo(f0)));
        attrs.add(new ComponentValue(this, "F", -49, formatCutoffFreq(q)));
        return attrs;
    }

    @Override
    public final float[][] getCurve() {
        // Returns fixed rows that do not depend on any component value.
        float[][] curve = new float[2][];
        curve[0] = new float[]{1, 1};
        curve[1] = new float[]{1};
        return curve;
    }

    @Override
    public final ArrayList<InfoRow> getSecondaryItems(boolean isE24) {
        ArrayList<InfoRow> xref = new ArrayList<>();
        // The stage gain is shown both as a ratio and in decibels through ratioToDb20.
        double f0 = getNaturalFrequency();
        double gainFactor = f0;
        xref.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainFactor),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainFactor)))));

        // q holds the corner frequency in hertz.
        double q = getQFactor();
        xref.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(q)));
        // This gain-bandwidth row uses the same arguments as getGainBandwidth.
        xref.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(scaledGain(f0, q, .5))));
        return xref;
    }

    /**
     * Returns the stage gain 1 + R3 / R2, or unity when R2 is not used.
     */
    @Override
    final double getNaturalFrequency() {
        // A negative R2 is the unity-gain marker set by computeTable, so R3 is then ignored.
        // Example: R2 = 1 kΩ and R3 = 9 kΩ give 9 + 1 = 10.
        double r2 = r2Alt;
        double gain = (r2 < 0.) ? 1. : r3Alt / r2 + 1.;
        return gain;
    }

    @Override
    public final ArrayList getDisplayItems(boolean isE24) {
        // Builds a fresh list on each call.
        return createLayout();
    }

    /**
     * Returns the corner frequency 1 / (2&pi;<i>rc</i>).
     */
    @Override
    final double getQFactor() {
        // Example: R1 = 1.6 kΩ and C1 = 100 nF give RC = 160 µs and a corner of about 995 Hz.
        return 1. / (getRcProduct() * 6.283185307179586);
    }

    /**
     * Returns the time constant R1 C1.
     */
    private double getRcProduct() {
        // Uses the standard-series values, so the reported corner is that of the parts as listed,
        // not the ideal one.
        return c1Alt * r1Alt;
    }

    private double getGainBandwidth() {
        // Passes the stage gain, the corner frequency and 0.5 to scaledGain.
        double f0 = getNaturalFrequency();
        double q = getQFactor();
        return scaledGain(f0, q, .5);
    }

    @Override
    public final void computeTable(double[] resistors, double[] capacitors, double[] omega) {
        // A null resistor series means no resistor rounding: C1 comes from defaultStep for the
        // corner frequency and is rounded to the capacitor series, and R1 is solved exactly from
        // it.
        if (resistors == null) {
            // Without a resistor series, start from a default C1.
            double w0 = cutoffFreq * 6.283185307179586;
            c1Value = CircuitComponent.defaultStep(cutoffFreq);
            c1Alt = Solver.roundToSeries(c1Value, capacitors);
            // R1 = 1 / (2πf·C1); for f = 1 kHz and C1 = 100 nF that is about 1.59 kΩ.
            double rc = 1. / (w0 * c1Alt);
            r1Value = rc;
            // A gain at or below 1 keeps the unity-gain marker R2 = -1 and R3 = 0.
            r2Value = -1.;
            r3Value = 0.;
            if (1 < gain) {
                // R2 is fixed at 1 kΩ and R3 = R2(gain - 1), so a gain of 10 gives R3 = 9 kΩ.
                double r1 = 1E3;
                r2Value = r1;
                r3Value = r1 * (gain - 1);
            }
            // Here every standard value equals its nominal one except C1.
            r1Alt = rc;
            r2Alt = r2Value;
            r3Alt = r3Value;
        } else {
            // Start from the unity-gain marker and replace it only when the gain exceeds 1.
            r2Alt = r2Value = -1.;
            r3Alt = r3Value = 0.;
            if (1 < gain) {
                // Compute R2, R3.
                SchematicPart part = (SchematicPart) CircuitComponent.findTransferCandidates(this, 1E3, resistors).get(0);
                // The first candidate returned for this object, searched from 1 kΩ, supplies R2 as
                // its base value and R3 as its exact and series values.
                r2Alt = r2Value = part.baseValue;
                r3Value = part.exactValue;
                r3Alt = part.seriesValue;
            }
            // Pick the R1, C1 pair whose product is closest to 1 / (2 pi f).
            double tau = 1. / (cutoffFreq * 6.283185307179586);
            // neighbors receives the capacitor-series values around each ideal C1, at most two;
            // findBracket returns how many it filled.
            double[] neighbors = new double[2];
            // R1 walks the resistor series starting near 1 kΩ; accuracy holds the smallest |R1·C1
            // - τ| found so far, and because the test is strict an earlier pair wins a tie.
            Solver.FreqIterator tries = Solver.iterate(1E3, resistors);
            double accuracy = Double.MAX_VALUE;
            do {
                double r1Tune = tries.next();
                double c1Tune = tau / r1Tune;
                int count = Solver.findBracket(c1Tune, capacitors, neighbors);
                // The inner loop tries the bracketing capacitors from index count - 1 down to 0.
                do {
                    count--;
                    double c1Std = neighbors[count];
                    double error = Math.abs(r1Tune * c1Std - tau);
                    if (error < accuracy) {
                        this.r1Alt = r1Tune;
                        this.r1Value = r1Tune;
                        // The nominal C1 keeps the ideal τ/R1 while the standard C1 is the chosen
                        // series value; R1 needs no rounding since it already comes from the
                        // series.
                        this.c1Value = c1Tune;
                        this.c1Alt = c1Std;
                        accuracy = error;
                    }
                } while (count > 0);
            } while (tries.hasNext());
        }
    }

    /**
     * Snaps the nominal values to the given series.
     */
    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] omega) {
        // Overwrites all four standard values from the nominal ones, so a C1 chosen by the search
        // in computeTable is replaced by the rounding of its ideal nominal value.
        c1Alt = Solver.roundToSeries(c1Value, capacitors);
        r1Alt = Solver.roundToSeries(r1Value, resistors);
        r2Alt = Solver.roundToSeries(r2Value, resistors);
        r3Alt = Solver.roundToSeries(r3Value, resistors);
    }

    @Override
    public final void calculate(DataMap inputs) throws AnalysisException {
        // Only stores the targets; no component value changes until computeTable runs.
        gain = inputs.getDouble("Gain");
        cutoffFreq = inputs.getDouble("Freq");
    }

    /**
     * <i>f(x) = (gain - 1) x</i>
     */
    @Override
    public final double evaluate(double x) {
        // With R2 as x this is the R3 that reaches the target gain: a gain of 10 and x = 1 kΩ give
        // 9 kΩ.
        return (gain - 1.) * x;
    }

    @Override
    public final double getDeviation(double actual, double expected) {
        // Relative gain error of a pair, since actual / expected + 1 is the gain reached: with a
        // gain of 10, a ratio of 9 gives 0 and a ratio of 10 gives 0.1.
        return ((actual / expected) + 1 - gain) / gain;
    }

    @Override
    public final TuneOption[] getNodes() {
        // Option ids are the cookies later passed to analyze and solve; each option names its lead
        // part and current value and gives the column headers of the result rows.
        TuneOption opt0 = new TuneOption(2, //
            TheApp.getStringById(R.string.TuneLblFreq3db),
            TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(cutoffFreq)), "R1", UnitFormatter.formatResistance(r1Alt),
            ResistanceUnit.values(), new String[]{"R1", "C1", TheApp.getStringById(R.string.TuneHdrF3db)});
        TuneOption opt1 = new TuneOption(3, //
            TheApp.getStringById(R.string.TuneLblFreq3db),
            TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(cutoffFreq)), "C1", UnitFormatter.formatFarads(c1Alt),
            CapacitanceUnit.values(), new String[]{"C1", "R1", TheApp.getStringById(R.string.TuneHdrF3db)});
        // Without a gain network the R2/R3 option is left out, leaving ids 2 and 3.
        if (gain <= 1.) {
            TuneOption[] opt = {opt0, opt1};
            return opt;
        }
        TuneOption opt2 = new TuneOption(1, //
            TheApp.getStringById(R.string.TuneLblGain),
            TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
            "R2", UnitFormatter.formatResistance(r2Alt),
            ResistanceUnit.values(), new String[]{"R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)});
        // The gain option comes first when present.
        TuneOption[] opt = {opt2, opt0, opt1};
        return opt;
    }

    /**
     * Lists the candidate values of the tune option {@code cookie}.
     *
     * @see Solver#solveForValue(double, double[])
     */
    @Override
    public final void analyze(int cookie, double startValue, double[] resistors, double[] capacitors, double[] omega, Listener output) {
        // Fills output with rows whose columns follow the headers of the TuneOption with the same
        // id; startValue is where the series walk begins.
        switch (cookie) {
        case 1: {
            // Case 1 lists R2 candidates through addTransferRows over a range from startValue to
            // ten times it.
            addTransferRows(output, this, startValue, startValue * 10., UnitFormatter::formatResistance, resistors);
        } break;
        case 2: {
            // Case 2 walks R1 through the resistor series, rounds the matching C1 = τ/R1 to the
            // capacitor series, and reports the corner 1/(2πR1C1) that the rounded pair actually
            // gives.
            double tau = 1. / (cutoffFreq * 6.283185307179586);
            Solver.FreqIterator tries = Solver.iterate(startValue, resistors);
            do {
                double r1Tune = tries.next();
                double c1Tune = Solver.roundToSeries(tau / r1Tune, capacitors);
                String[] fields = {UnitFormatter.formatResistance(r1Tune), UnitFormatter.formatFarads(c1Tune),
                UnitFormatter.formatHertz(1. / (r1Tune * 6.283185307179586 * c1Tune))};
                output.onResult(fields);
            } while (tries.hasNext() && output.isDone());
        } break;
        case 3: {
            // Case 3 mirrors case 2, with C1 taken from the capacitor series and R1 rounded to the
            // resistor series.
            double tau = 1. / (cutoffFreq * 6.283185307179586);
            Solver.FreqIterator tries = Solver.iterate(startValue, capacitors);
            do {
                double c1Target = tries.next();
                double r1Tune = Solver.roundToSeries(tau / c1Target, resistors);
                String[] fields = {UnitFormatter.formatFarads(c1Target), UnitFormatter.formatResistance(r1Tune),
                UnitFormatter.formatHertz(1. / (r1Tune * 6.283185307179586 * c1Target))};
                output.onResult(fields);
            } while (tries.hasNext() && output.isDone());
        } break;
        // Other cookies add no rows.
        default: {
        }
        }
    }

    @Override
    public final Complex[] getTransfer(int key, double[] omega) {
        // The complex samples depend only on the stage gain and R1·C1, passed to
        // integratorComplexSamples.
        double rc = getRcProduct();
        double f0 = getNaturalFrequency();
        return integratorComplexSamples(omega, f0, rc);
    }

    @Override
    public final ScalableValue[] getNoise(int key, double minHz, double maxHz, int n) {
        // Noise samples use the same gain and RC as the transfer samples.
        double rc = getRcProduct();
        double f0 = getNaturalFrequency();
        return expDecaySamples(minHz, maxHz, n, f0, rc);
    }

    @Override
    public final double[] getMagnitude(int key, double[] omega) {
        // The magnitude samples need only RC, since firstOrderSamples takes no gain.
        double rc = getRcProduct();
        return firstOrderSamples(omega, rc);
    }
}
