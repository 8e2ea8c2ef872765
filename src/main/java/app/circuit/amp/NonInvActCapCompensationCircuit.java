/*
 * Sizes and reports a non-inverting op-amp stage that drives a load capacitor CL, with an optional
 * load resistor RL, so that its peaking and -3 dB bandwidth meet the entered targets. calculate
 * reads the inputs, finds ratioA by Newton iteration over evaluate, and then derives gainConstant.
 * setComponentValue takes R3 and derives R2, C1 and R1 in that order from those fields, so
 * calculate must run first. The rounded part values feed the model helpers, which fillPoints,
 * getPrimaryItems and getSecondaryItems use to give the transfer function, gain, peaking and
 * bandwidth. solve and analyze serve the one peak/bandwidth tuning option that getNodes offers.
 */
package app.circuit.amp;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.DataMap;
import calc2.ResistanceUnit;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;
import numeric.NewtonSolver;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Non-inverting op-amp driver with compensation for a capacitive load.
 */
final class NonInvActCapCompensationCircuit extends CircuitComponent implements NewtonSolver.Function, SimulationResult, Network, Serializable {
    /**
     * Target gain from the "Gain" input; it sets R1 and is the reference that evaluate scales the
     * allowed peaking by.
     */
    private double gain = 0;
    /**
     * Load capacitance CL in farads.
     */
    private double capTime = 0;
    /**
     * Load resistance RL in ohms, or -1 when the "Z" input was left empty.
     */
    private double feedbackRes = 0;
    /**
     * Target -3 dB bandwidth in Hz from "Freq"; getScale also returns it.
     */
    private double gainBandwidth = 0;
    /**
     * Allowed peaking as a linear ratio, not in dB.
     */
    private double offset = 0;
    /**
     * Resonance in rad/s: the C1 = 1/(gainConstant²·R2·R3·CL) chosen by setComponentValue makes
     * C1·R2·R3·CL equal 1/gainConstant².
     */
    private double gainConstant = 0;
    private double ratioA = 0;

    /**
     * Nominal values written by setComponentValue; they are -1 until the first call, and R1 stays
     * -1 whenever gain is 1 or less.
     */
    private double r1Nominal = -1;
    private double r2Nominal = -1;
    private double r3Nominal = -1;
    private double c1Nominal = -1;

    /**
     * Values rounded by Solver.roundToSeries; all the model and report code reads these rather
     * than the nominal ones.
     */
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;
    private double c1 = -1;

    NonInvActCapCompensationCircuit(int params) {
        super(DriverType.NonInvActCapCompensationDriver, params);
        // Registers the inputs under the keys that calculate reads back and that restoreState
        // keeps in step ("Gain" with "GainDb"); "Z" starts empty, which means no RL.
        AbstractMap map = getContext();
        map.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0, 10.0));
        map.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0.0, 20.0));
        map.put("C", new Message(3, R.string.DrvInCap, "10", 1.0e-3, 1.0e7));
        map.put("Z", new Message(3, R.string.DrvInLoad, "", 1.0, 1.0e6));
        map.put("Freq", new Message(3, R.string.DrvInBandwidth, "100k", 1.0, 1.0e7));
        map.put("B", new Message(3, R.string.DrvInBeta, "0.5", 0.01, 10.0));
    }

    private double feedbackFactor() {
        // Equals b/a from fillPoints, the ratio of the numerator's to the denominator's
        // first-order coefficient; e.g. R2 = R3 = 1 kΩ and RL = 1 kΩ give 2000/3000 = 0.667, and
        // with no RL it is 1.
        return feedbackRes > 0 ? (r2 + r3) / (r2 + r3 + (r2 * r3) / feedbackRes) : 1.0;
    }

    /** Schematic symbols, wires, junctions and labels of the circuit. */
    static ArrayList buildSchematicItems() {
        ArrayList displayComps = new ArrayList();
        displayComps.add(new Component(200, 225, SchematicElement.OPAMP, "U1", 50, -100, 50, -120));
        displayComps.add(new Component(75, 250, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        displayComps.add(new Component(375, 250, SchematicElement.RESISTOR, "R2", -10, 20, 25, 20));
        displayComps.add(new Component(375, 175, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        displayComps.add(new Component(500, 125, SchematicElement.RESISTOR_VERTICAL, "RL", 20, -20, 20, -40));
        displayComps.add(new Component(350, 225, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, 0, -30, -20, 1));
        displayComps.add(new Component(450, 100, SchematicElement.CAPACITOR_VERTICAL, "CL", -60, -20, -50, -40, 2));
        displayComps.add(new Component(50, 250, SchematicElement.GROUND_LEFT));
        displayComps.add(new Component(450, 50, SchematicElement.GROUND_UP));
        displayComps.add(new Component(500, 50, SchematicElement.GROUND_UP));
        displayComps.add(new Polyline(new float[]{0, 150}, new float[]{150, 150}));
        displayComps.add(new Polyline(new float[]{150, 150, 350}, new float[]{200, 250, 250}));
        displayComps.add(new Polyline(new float[]{450, 450}, new float[]{125, 250}));
        displayComps.add(new Polyline(new float[]{450, 500}, new float[]{150, 150}));
        displayComps.add(new Junction(150, 250));
        displayComps.add(new Junction(350, 175));
        displayComps.add(new Junction(350, 250));
        displayComps.add(new Junction(450, 150));
        displayComps.add(new Junction(450, 175));
        // These label names are the keys used by getPrimaryItems for gain, peaking and bandwidth.
        displayComps.add(new TextLabel("A", 100, 25));
        displayComps.add(new TextLabel("B", 100, 0));
        displayComps.add(new TextLabel("F3dB", 100, -25));
        return displayComps;
    }

    private double resonantFrequency() {
        // Resonance in Hz, 1/(2π·√(C1·R2·R3·CL)); for a C1 derived by setComponentValue this is
        // gainConstant/2π before rounding.
        return 1.0 / (Math.sqrt(c1 * r2 * capTime * r3) * 2 * Math.PI);
    }

    /** -3 dB bandwidth relative to the resonant frequency. */
    private static double bandwidthFactor(double gain, double feedbackFactor, double ratio) {
        double ratio2 = ratio * ratio;
        double term1 = 2.0 * ratio2;
        double G2 = gain * gain;
        double b2 = feedbackFactor * feedbackFactor;
        // Callers multiply the result by a resonance in Hz to get the bandwidth in Hz; calculate
        // inverts this with a feedback factor of 1 to find gainConstant.
        return Math.sqrt((Math.sqrt(((ratio2 * G2 * (term1 - 1.0) + b2 * term1 - b2) * G2 + b2 * b2) * 4.0 + G2 * G2)
                + term1 * G2 - G2 + b2 + b2) / 2.0) / (gain * ratio);
    }

    private double amplifierBandwidth() {
        return CircuitComponent.product(1, gainBandwidth, 100);
    }

    private double noninvertingGain() {
        // An R1 of zero or less (the -1 set for unity gain) gives a gain of 1; otherwise 1 +
        // R2/R1, so R1 = R2 gives 2.
        return r1 > 0 ? (1.0 + r2 / r1) : 1.0;
    }

    /** Peak magnitude of the closed-loop response. */
    private static double peakResponse(double gain, double feedbackFactor, double ratio) {
        double ratio2 = ratio * ratio;
        double g2 = gain * gain;
        double b2 = feedbackFactor * feedbackFactor;
        double c = g2 * ratio2;
        double d = c + b2;
        double sqr = (d - gain * feedbackFactor) * (gain * feedbackFactor + d);
        // When c² = (g²ζ² + β²)² falls below (gβ)², the root below would be NaN, and when its
        // root is at most g²ζ² the response has no peak (peakFrequency has no real value). The
        // larger of gain and feedback factor is returned instead.
        if (sqr < 0.0 || Math.sqrt(sqr) <= c) {
            return Math.max(gain, feedbackFactor);
        }
        sqr = Math.sqrt(sqr);
        double twoRatio2 = ratio2 + ratio2;
        // The result is an absolute magnitude; callers divide it by gain to get the peaking
        // relative to the DC gain.
        return b2 * Math.sqrt(sqr / (((c * ratio2 + b2 * twoRatio2) * g2 + (b2 - g2) * b2) * twoRatio2 + (b2 - twoRatio2 * d) * sqr));
    }

    /** Frequency at which the response peaks. */
    private static double peakFrequency(double gain, double feedbackFactor, double omega0, double ratio) {
        double ratio2 = ratio * ratio;
        double g2 = gain * gain;
        double b2 = feedbackFactor * feedbackFactor;
        double c = b2 + g2 * ratio2;
        double x = (c - gain * feedbackFactor) * (gain * feedbackFactor + c);
        // The result has the same unit as omega0 (Hz from resonantFrequency); the inner root is
        // negative, giving NaN, when there is no peak, so getSecondaryItems calls this only when
        // rawPeak exceeds gain.
        return omega0 * Math.sqrt(Math.sqrt(x) - g2 * ratio2) / feedbackFactor;
    }

    private double dampingRatio() {
        double denom = r2 + r3;
        if (feedbackRes > 0) {
            denom += r2 * r3 / feedbackRes;
        }
        // This is √c/a with c and a as in fillPoints, i.e. 1/ω0 over C1·(R2+R3+R2·R3/RL); with no
        // RL and a derived C1 it reduces to gainConstant·CL·R2·R3/(R2+R3), which setComponentValue
        // solves to equal ratioA.
        return Math.sqrt(c1 * r2 * capTime * r3) / (c1 * denom);
    }

    private boolean allComponentsSet() {
        // R1 is not checked because -1 is a valid value that stands for unity gain.
        return r2 > 0 && r3 > 0 && c1 > 0;
    }

    @Override
    public final void solve(int tag, String[] ids, double[] s, double[] reM, double[] imM) throws AnalysisException {
        // Only the peak/bandwidth tag is handled, and other tags do nothing; ids[0] is the chosen
        // R3 as text, e.g. "220", and setComponentValue re-derives R2, C1 and R1 from it, using s
        // for the resistors and reM for C1.
        if (tag == R.string.TuneLblPeakBand) {
            try {
                setComponentValue("R3", UnitFormatter.parseValue(ids[0]), s, reM, imM);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    /** Closed-loop transfer function at each frequency. */
    @Override
    public final Complex[] fillPoints(int count, double[] omega, Complex[] result) {
        // Evaluates H = (G + jωb)/(1 − ω²c + jωa) with ω = 2π·f for each f in omega; at f = 0 it
        // gives G. The loop runs over omega.length, not count, so result must be at least that
        // long.
        double gain = noninvertingGain();
        double b = c1 * (r2 + r3);
        double a;
        if (feedbackRes > 0) {
            a = c1 * (r2 + r3 + r2 * r3 / feedbackRes);
        } else {
            a = b;
        }

        double c = c1 * r2 * capTime * r3;
        int i = 0;

        for (int length = omega.length; i < length; ++i) {
            double wrk = omega[i] * 2 * Math.PI;
            result[i] = new Complex(gain, wrk * b).divide(1 - wrk * wrk * c, wrk * a);
        }

        return result;
    }

    @Override
    public double[] getValues(int element) {
        return CircuitSupport.getValues(this, element);
    }

    @Override
    public final ComponentValue findNode(String key, boolean geo) {
        // RL and CL are returned only when geo is true: RL with geo false falls through into
        // default, and CL with geo false leaves the switch; both cases, like unknown keys, return
        // null.
        switch (key) {
            case "U1":
                return (new ComponentValue(this, key, 47, TheApp.getStringById(R.string.LblOA))).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(amplifierBandwidth()));
            case "R1":
                return new ComponentValue(this, key, 1, r1Nominal, r1);
            case "R2":
                return new ComponentValue(this, key, 1, r2Nominal, r2);
            case "R3":
                return new ComponentValue(this, key, 1, r3Nominal, r3);
            case "C1":
                return new ComponentValue(this, key, 4, c1Nominal, c1);
            case "RL":
                if (geo) {
                    return new ComponentValue(this, key, 1, feedbackRes, feedbackRes);
                }
            default:
                return null;
            case "CL":
                if (geo) {
                    return new ComponentValue(this, key, 4, capTime, capTime);
                }
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean detailed) {
        ArrayList list = new ArrayList();
        // Part rows first, then the A, B and F3dB rows keyed to the text labels from
        // buildSchematicItems; the computed values need allComponentsSet, and "-" is shown
        // otherwise.
        list.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
        list.add(new ComponentValue(this, "CL", 4, capTime, capTime));
        list.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        list.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
        list.add(new ComponentValue(this, "R3", 1, r3Nominal, r3));
        list.add(new ComponentValue(this, "RL", 1, feedbackRes, feedbackRes));
        ComponentValue uRow = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        // The U1 row gets the amplifier bandwidth line only in the non-detailed list.
        if (!detailed) {
            uRow.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(amplifierBandwidth()));
        }
        list.add(uRow);
        if (allComponentsSet()) {
            double gain = noninvertingGain();
            list.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
            double omega0 = resonantFrequency();
            double ratio = dampingRatio();
            double feedback = feedbackFactor();
            double rawPeak = peakResponse(gain, feedback, ratio);
            // With positive parts, gain is at least 1 and the feedback factor at most 1, so a
            // response with no peak gives peakResponse = gain and a ratio of 1, shown as 0 dB.
            double peakRatio = rawPeak / gain;
            list.add(new ComponentValue(this, "B", -49, TheApp.formatString(R.string.DrvSchPeak1, UnitFormatter.formatDb(UnitFormatter.ratioToDb20(peakRatio)))));
            // Bandwidth in Hz is the resonance in Hz times bandwidthFactor, the same product
            // getSecondaryItems reports.
            list.add(new ComponentValue(this, "F3dB", -49, TheApp.formatString(R.string.DrvSchBandwidth1, UnitFormatter.formatHertz(omega0 * bandwidthFactor(gain, feedback, ratio)))));
        } else {
            list.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.AmpSchGain2, "-", "-")));
            list.add(new ComponentValue(this, "B", -49, TheApp.formatString(R.string.DrvSchPeak1, "-")));
            list.add(new ComponentValue(this, "F3dB", -49, TheApp.formatString(R.string.DrvSchBandwidth1, "-")));
        }
        return list;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F}, {1.0F}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean detailed) {
        ArrayList list = new ArrayList(4);
        // Without R2, R3 and C1 set, the list is returned empty.
        if (allComponentsSet()) {
            double gain = noninvertingGain();
            list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
            double omega0 = resonantFrequency();
            double feedback = feedbackFactor();
            double ratio = dampingRatio();
            list.add(new InfoRow(TheApp.getStringById(R.string.DrvBandwidth), UnitFormatter.formatHertz(bandwidthFactor(gain, feedback, ratio) * omega0)));
            double rawPeak = peakResponse(gain, feedback, ratio);
            // Peaking is shown both as a percent above gain and in dB; a ratio of 1.059 is 5.9%
            // and about 0.5 dB.
            list.add(new InfoRow(TheApp.getStringById(R.string.DrvPeak), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatPercent(100.0 * (rawPeak / gain - 1.0)), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(rawPeak / gain)))));
            // The peak frequency row appears only when the response truly peaks, since
            // peakFrequency has no real value otherwise.
            if (rawPeak > gain) {
                list.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(peakFrequency(gain, feedback, omega0, ratio))));
            }

            if (!detailed) {
                list.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(amplifierBandwidth())));
            }
        }
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean detailed) {
        return buildSchematicItems();
    }

    @Override
    public final double getScale() {
        return gainBandwidth;
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public final void computeTable(double[] omega, double[] magnitude, double[] phase) {
        // R3 is taken 10/9 of its lowest value ratioA/(gainConstant·CL), which makes R2 = 9·R3:
        // the defaults give R3 = 191, R2 = 1729 and C1 = 11 nF. R1 is -1 (unity gain) at gain 1.
        setComponentValue("R3", 10.0 / 9.0 * ratioA / (gainConstant * capTime), omega, magnitude, phase);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public final double evaluate(double gain) {
        // The argument is the trial ratio from the Newton search, not a gain; the result is zero
        // where the peak with a feedback factor of 1 equals gain·offset, so RL plays no part in
        // choosing ratioA.
        return peakResponse(this.gain, 1.0, gain) - this.gain * this.offset;
    }

    @Override
    public final void computeResponse(double[] omega, double[] magnitude, double[] phase) {
        // Resistors are rounded with the first array and C1 with the second, as in
        // setComponentValue; phase is not used.
        r1 = Solver.roundToSeries(r1Nominal, omega);
        c1 = Solver.roundToSeries(c1Nominal, magnitude);
        r2 = Solver.roundToSeries(r2Nominal, omega);
        r3 = Solver.roundToSeries(r3Nominal, omega);
    }

    @Override
    public String[] getLabels(int element) {
        return CircuitSupport.getLabels(this, element);
    }

    @Override
    public final void calculate(DataMap paramSet) throws AnalysisException {
        gain = paramSet.getDouble("Gain");
        // The load capacitance is entered in nF: 10 gives 1e-8 F.
        capTime = paramSet.getDouble("C") * 1.0e-9;
        // An empty load gives -1, which disables the RL terms in feedbackFactor, dampingRatio,
        // fillPoints and analyze.
        feedbackRes = paramSet.getDoubleOr("Z", -1.0);
        gainBandwidth = paramSet.getDouble("Freq");
        // The allowed peaking in dB: 0.5 dB gives 1.059.
        offset = UnitFormatter.dbToRatio(paramSet.getDouble("B"));
        // ratioA is the damping ratio whose peak is offset times the gain (evaluate = 0), e.g.
        // 0.2848 for 0.5 dB at gain 1, and gainConstant the resonance in rad/s that puts the
        // -3 dB bandwidth at Freq: 165606 for 100 kHz.
        ratioA = NewtonSolver.findRoot(this, 1.0e-3, 100.0, 1.0e-9, 200);
        // Since bandwidth in Hz = (ω0/2π)·bandwidthFactor, solving for a bandwidth of Freq gives
        // ω0 = 2π·Freq/bandwidthFactor in rad/s.
        gainConstant = 2 * Math.PI * gainBandwidth / bandwidthFactor(gain, 1.0, ratioA);
    }

    @Override
    public final void restoreState(HashMap map, Object key, Object value) {
        // Keeps "Gain" and "GainDb" consistent: a Gain of 2 sets GainDb to about 6.02, and a
        // GainDb of 20 sets Gain to 10. A Gain of zero or less, or one that cannot be parsed,
        // clears GainDb; an unparsable GainDb clears Gain. Other keys are left alone.
        if (key.equals("Gain")) {
            try {
                double gain = UnitFormatter.parseValue(value.toString());
                if (gain > 0) {
                    map.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                    return;
                }
            } catch (NumberFormatException ignored) {
            }

            map.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            try {
                double gain = UnitFormatter.parseValue(value.toString());
                map.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(gain)));
            } catch (NumberFormatException ignored) {
                map.put("Gain", "");
            }
        }
    }

    @Override
    public final TuneOption[] getNodes() {
        // The one tuning option shows the target peaking in dB and the bandwidth, plus the current
        // R3; its three column headers match the three strings each row from analyze holds. It is
        // null until the parts are set.
        if (allComponentsSet()) {
            return new TuneOption[]{new TuneOption(
                    R.string.TuneLblPeakBand,
                    TheApp.getStringById(R.string.TuneLblPeakBand),
                    TheApp.formatString(R.string.TuneTgtPeakBand2,
                            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(offset)),
                            UnitFormatter.formatHertz(gainBandwidth)),
                    "R3",
                    UnitFormatter.formatResistance(r3),
                    ResistanceUnit.values(),
                    new String[]{"R3", TheApp.getStringById(R.string.TuneHdrPeak), TheApp.getStringById(R.string.TuneHdrBand)})};
        }
        return null;
    }

    @Override
    public boolean isSelected(int element) {
        return CircuitSupport.isSelected(this, element);
    }

    @Override
    public final void analyze(int tag, double sourceResistance, double[] omega, double[] magnitude, double[] phase, Network.Listener listener) {
        if (tag == R.string.TuneLblPeakBand) {
            double gain = noninvertingGain();

            // Each step takes a candidate resistance, derives the other resistor and C1 with the
            // same formulas setComponentValue uses, then reports peaking and bandwidth including
            // RL.
            Solver.FreqIterator it = Solver.iterate(sourceResistance, omega);
            do {
                double resistance = it.current();
                // R3 is solved from the candidate resistance and is positive only when
                // gainConstant·capTime·resistance exceeds ratioA. With the default inputs,
                // 165606 × 1e-8 = 1.656e-3, so candidates below about 172 Ω yield no row values.
                double ratio = resistance * ratioA / (gainConstant * capTime * resistance - ratioA);
                if (ratio > 0) {
                    double r3 = Solver.roundToSeries(ratio, omega);
                    // Choosing C1 from gainConstant² makes the resonance equal gainConstant before
                    // rounding, as in setComponentValue.
                    double c1 = Solver.roundToSeries(1.0 / (gainConstant * gainConstant * r3 * resistance * capTime), magnitude);
                    double r2c1 = r3 * c1;
                    double omega0 = 1.0 / (Math.sqrt(capTime * r2c1 * resistance) * 2 * Math.PI);
                    double denom = r3 + resistance;
                    double feedback;
                    if (feedbackRes > 0) {
                        double parallel = resistance * r3;
                        // C1 cancels, so this is (R3+R)/(R3+R+R·R3/RL), the same factor
                        // feedbackFactor gives; denom then becomes the full a/C1 term.
                        feedback = c1 * denom / ((denom + parallel / feedbackRes) * c1);
                        denom += parallel / feedbackRes;
                    } else {
                        feedback = 1.0;
                    }

                    // Same ratio as dampingRatio, computed from the rounded candidate values.
                    double bandRatio = Math.sqrt(r2c1 * capTime * resistance) / (c1 * denom);
                    double peak = peakResponse(gain, feedback, bandRatio);

                    double bandwidth = omega0 * bandwidthFactor(gain, feedback, bandRatio);
                    // Peaking is reported in dB relative to gain, so a candidate that lands on the
                    // target shows the entered "B" value.
                    listener.onResult(new String[]{UnitFormatter.formatResistance(resistance), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(peak / gain)), UnitFormatter.formatHertz(bandwidth)});
                } else {
                    listener.onResult(new String[]{UnitFormatter.formatResistance(resistance), "-", "-"});
                }
            } while (it.advance() && listener.isDone());
        }
    }

    public final void setComponentValue(String key, double value, double[] omega, double[] magnitude, double[] phase) {
        // Only "R3" is handled, and other keys are ignored; each later value is derived from the
        // rounded values before it, so rounding errors do not build up across steps.
        if (key.equals("R3")) {
            // As in analyze: R2 from R3 for the damping ratio ratioA, C1 for the resonance
            // gainConstant, and R1 for the gain, each from the rounded values before it.
            r3Nominal = value;
            r3 = Solver.roundToSeries(r3Nominal, omega);
            // R2 is positive only when gainConstant·CL·R3 exceeds ratioA; a smaller R3 gives a
            // negative R2, and an R3 exactly at that limit divides by zero.
            r2Nominal = r3 * ratioA / (gainConstant * capTime * r3 - ratioA);
            r2 = Solver.roundToSeries(r2Nominal, omega);
            c1Nominal = 1.0 / (gainConstant * gainConstant * r2 * r3 * capTime);
            c1 = Solver.roundToSeries(c1Nominal, magnitude);
            // R1 = R2/(gain − 1) makes 1 + R2/R1 equal gain, e.g. a gain of 2 gives R1 = R2; a
            // gain of 1 or less stores -1, which noninvertingGain reads as unity gain.
            r1Nominal = gain > 1.0 ? r2 / (gain - 1.0) : -1.0;
            r1 = Solver.roundToSeries(r1Nominal, omega);
        }
    }
}
