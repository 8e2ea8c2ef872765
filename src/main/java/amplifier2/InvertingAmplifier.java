/*
 * Designs the resistor values for an inverting op-amp stage from a target gain, an optional
 * input-resistance target and a frequency, and reports gain, input resistance, gain-bandwidth and
 * noise for the result. calculate must run first, because it loads gain, the Rin target and the
 * frequency band and resets the noise parameters. computeTable, solve and computeResponse then
 * fill the shared R1, R2, R3 and Rt fields. Each resistor has a Min field holding the exact
 * computed value and a Max field holding the value actually used, often rounded to the series
 * passed in w. The display and reporting methods read only those Max values, along with gain and
 * the noise fields, so they reflect whichever of those methods ran last.
 */
package amplifier2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

import static calc2.UnitFormatter.*;

final class InvertingAmplifier extends CircuitComponent implements Network, Serializable {
    /**
     * gain is the target ratio R2/R1 entered by the user. inputResistanceSetting is the Rin
     * target, where zero or less means no Rt is fitted and R1 alone sets the input resistance.
     */
    private double temperature = 25.0, inputVoltage = 1.0, frequency = 100000.0, gain = 0.0, inputResistanceSetting = 0.0;
    /**
     * Input voltage and current noise densities with their 1/f corner frequencies; calculate
     * resets them to these same defaults on every call.
     */
    private double noiseVoltage = 5e-09, noiseCurrent = 1e-12, noiseVoltageF = 200.0, noiseCurrentF = 100.0;
    /**
     * Noise integration band; calculate sets it to three decades ending at the entered frequency.
     */
    private double minFrequency = 100.0, maxFrequency = 100000.0;
    /**
     * Exact computed resistances; -1 marks a part that is absent, which for Rt means no shunt is
     * fitted.
     */
    private double r1Min = -1, r2Min = -1, r3Min = -1, rtMin = -1;
    /**
     * Resistances used by every gain, input-resistance and noise formula; Rt counts only when
     * rtMax > 0.
     */
    private double r1Max = -1, r2Max = -1, r3Max = -1, rtMax = -1;

    /**
     * Registers the four user inputs with default text and allowed range. The dB limits of -60 and
     * 120 are 20·log10 of the gain limits 0.001 and 1e6.
     */
    InvertingAmplifier(int type) {
        super(AmplifierType.InvAmplifier, type);
        AbstractMap context = getContext();
        context.put("Gain", new Message(3, R.string.AmpInGain, "1", 0.001, 1000000));
        context.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        context.put("Rin", new Message(3, R.string.AmpInRin, "", 1, 10000));
        context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    /**
     * Realised gain magnitude from the chosen parts. For example, R1 = 1000 and R2 = 9100 give 9.1
     * rather than a target of 10.
     */
    private double getClosedLoopGain() {
        return r2Max / r1Max;
    }

    private double getGainBandwidth() {
        return product(gain, frequency, 100.0);
    }

    private String describeGain() {
        double g = getClosedLoopGain();
        return TheApp.formatString(R.string.AmpSchGain2, formatNumber(g), formatDb(ratioToDb20(g)));
    }

    /**
     * Noise resistance Vn/In, with zero noise current giving 0 instead of a division by zero. The
     * defaults give 5e-9 / 1e-12 = 5000 ohms.
     */
    private double getNoiseResistance() {
        return (noiseCurrent != 0) ? (noiseVoltage / noiseCurrent) : 0;
    }

    /**
     * Total RMS output noise over minFrequency..maxFrequency. f1 is the noise gain 1 + R2/R1. t0
     * is the white-noise bandwidth, π/2 times the band width. l is ln(fmax/fmin), which scales
     * each corner frequency to give the 1/f contribution. With the defaults after calculate (100
     * Hz to 100 kHz), t0 ≈ 156,923 and l = ln(1000) ≈ 6.91. The Rt thermal term is multiplied by
     * the signal gain, while the R2 and R3 terms are multiplied by f1.
     */
    private double getOutputNoise() {
        double f1 = (r1Max + r2Max) / r1Max;
        double tn1 = (rtMax > 0) ? UnitFormatter.boltzmannProduct(rtMax, temperature) : 0;
        double tn2 = UnitFormatter.boltzmannProduct(r2Max, temperature);
        double tn3 = UnitFormatter.boltzmannProduct(r3Max, temperature);
        double t0 = Math.PI / 2 * (maxFrequency - minFrequency);
        double l = Math.log(maxFrequency / minFrequency);
        double e = (tn1 * getClosedLoopGain() + (tn2 + tn3 * f1) * f1) * t0;
        e += noiseCurrent * noiseCurrent * (r2Max * r2Max + r3Max * r3Max * f1 * f1) * (noiseCurrentF * l + t0);
        e += noiseVoltage * noiseVoltage * f1 * f1 * (noiseVoltageF * l + t0);
        return Math.sqrt(e);
    }

    /**
     * Same terms as getOutputNoise but with no bandwidth factor, so the result is a spectral
     * density rather than a band-integrated voltage.
     */
    private double getDirectNoise() {
        double f1 = (r1Max + r2Max) / r1Max;
        double tn1 = (rtMax > 0) ? UnitFormatter.boltzmannProduct(rtMax, temperature) : 0;
        double tn2 = UnitFormatter.boltzmannProduct(r2Max, temperature);
        double tn3 = UnitFormatter.boltzmannProduct(r3Max, temperature);
        double t0 = (tn1 * getClosedLoopGain() + (tn2 + tn3 * f1) * f1);
        double vdn = t0 + noiseCurrent * noiseCurrent * (r2Max * r2Max + r3Max * r3Max * f1 * f1)
                + noiseVoltage * noiseVoltage * f1 * f1;
        return Math.sqrt(vdn);
    }

    /**
     * R1 in parallel with Rt when Rt is fitted. For example, R1 = 2000 and Rt = 2000 give 1000.
     */
    private double getInputResistance() {
        return (rtMax > 0) ? (r1Max * rtMax / (r1Max + rtMax)) : r1Max;
    }

    /**
     * Static drawing of the circuit: the op-amp, R1 and R2 in the signal path, R3 and Rt each to
     * ground, plus wires and junction dots. The part names match the keys findNode answers to.
     */
    static ArrayList buildSchematic() {
        ArrayList v = new ArrayList();
        v.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        v.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        v.add(new Component(325, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        v.add(new Component(200, 25, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        v.add(new Component(100, 25, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -40));
        v.add(new Component(100, -50, SchematicElement.GROUND));
        v.add(new Component(200, -50, SchematicElement.GROUND));
        v.add(new Polyline(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        v.add(new Polyline(new float[]{200, 200, 300}, new float[]{100, 150, 150}));
        v.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
        v.add(new Junction(100, 150));
        v.add(new Junction(200, 150));
        v.add(new Junction(400, 150));
        return v;
    }

    @Override
    public final void calculate(DataMap dm) throws AnalysisException {
        // Gain has no fallback here, unlike Rin and Freq.
        gain = dm.getDouble("Gain");
        inputResistanceSetting = dm.getDoubleOr("Rin", 0.0);
        frequency = dm.getDoubleOr("Freq", 100000.0);
        maxFrequency = frequency;
        // Integration band spans three decades, so 100 kHz gives 100 Hz to 100 kHz.
        minFrequency = frequency / 1000;
        // Noise figures and temperature are fixed values rewritten here each time, so only Gain,
        // Rin and Freq come from the inputs.
        noiseVoltage = 5e-09;
        noiseCurrent = 1e-12;
        noiseVoltageF = 200.0;
        noiseCurrentF = 100.0;
        temperature = 25.0;
    }

    @Override
    public final TuneOption[] getNodes() {
        String s = TheApp.getStringById(R.string.TuneLblGain);
        String t = TheApp.formatString(R.string.TuneTgtGain2, formatNumber(gain), formatDb(ratioToDb20(gain)));
        String val = formatResistance(r1Max);
        ResistanceUnit[] units = ResistanceUnit.values();
        String[] names = {"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)};
        return new TuneOption[] {new TuneOption(R.string.TuneLblGain, s, t, "R1", val, units, names)};
    }

    @Override
    public final void solve(int opt, String[] err, double[] w, double[] ir, double[] vr) throws AnalysisException {
        if (opt == R.string.TuneLblGain) {
            try {
                double r1 = parseValue(err[0]);
                double err1 = parseValue(err[1]);
                double r1p = inputResistanceSetting;
                if (r1p > 0) {
                    // A parallel shunt can only lower R1, so an R1 below the Rin target cannot
                    // meet it.
                    if (r1 < r1p) {
                        throw new AnalysisException(TheApp.formatString(R.string.SchExValTooLow2, "R1", formatResistance(r1)));
                    } else if (r1 > r1p) {
                        // Rt is the resistance that, in parallel with R1, gives Rin exactly. For
                        // example, R1 = 2000 and Rin = 1000 give 2000·1000/1000 = 2000, which is
                        // then rounded to the series.
                        rtMax = Solver.roundToSeries(rtMin = r1 * r1p / (r1 - r1p), w);
                    } else {
                        // R1 equal to the target already gives Rin, so no Rt is fitted.
                        rtMax = rtMin = -1;
                    }
                }
                r1Min = r1Max = r1;
                r2Min = r2Max = err1;
                if (r1p > 0) {
                    // The resistance added to R1 is Rt in parallel with Rin, or Rin alone when
                    // there is no Rt. The same sum is used in computeTable.
                    r1 += (rtMax > 0) ? (rtMax * r1p / (rtMax + r1p)) : r1p;
                }
                // R3 is that total in parallel with R2. For example, R1 = 2000, Rt = 2000, Rin =
                // 1000 and R2 = 10000 give 2666.7 ∥ 10000 ≈ 2105.3.
                r3Min = r1 * err1 / (r1 + err1);
                r3Max = Solver.roundToSeries(r3Min, w);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final void restoreState(HashMap hm, Object key, Object param) {
        if (key.equals("Gain")) {
            try {
                double d = parseValue(param.toString());
                // Only a positive gain is converted; zero, negative or unparsable text blanks the
                // dB field.
                if (d > 0) {
                    hm.put("GainDb", formatNumber(ratioToDb20(d)));
                    return;
                }
            } catch (NumberFormatException ignored) { }
            hm.put("GainDb", "");
            return;
        }
        if (key.equals("GainDb")) {
            try {
                hm.put("Gain", formatNumber(dbToRatio(parseValue(param.toString()))));
            } catch (NumberFormatException e) {
                // Unparsable dB text blanks the gain field.
                hm.put("Gain", "");
            }
        }
    }

    @Override
    public final ArrayList getDisplayItems(boolean cap) {
        ArrayList v = buildSchematic();
        v.add(new TextLabel("G", 100, -125));
        v.add(new TextLabel("Rin", 100, -150));
        v.add(new TextLabel("Vi", 0, 160));
        v.add(new TextLabel("Vo", 475, 160, 1));
        v.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{10, 10, 470, 470, 10}, new float[]{190, 450, 450, 190, 190}));
        v.add(new TextLabel("Vno", 20, 200));
        v.add(new TextLabel("Fmax", 20, 225));
        v.add(new TextLabel("Fmin", 20, 250));
        v.add(new TextLabel("Vndo", 20, 275));
        v.add(new TextLabel("T", 20, 300));
        v.add(new TextLabel("NR", 20, 325));
        v.add(new TextLabel("InF", 20, 350));
        v.add(new TextLabel("In", 20, 375));
        v.add(new TextLabel("VnF", 20, 400));
        v.add(new TextLabel("Vn", 20, 425));
        return v;
    }

    @Override
    public final ComponentValue findNode(String name, boolean asPeak) {
        switch (name) {
            case "U1": {
                String label = TheApp.getStringById(R.string.LblOA);
                ComponentValue c = new ComponentValue(this, name, 47, label);
                if (!asPeak) {
                    c.addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(getGainBandwidth()));
                }
                return c;
            }
            case "R1":
                return new ComponentValue(this, name, 1, r1Min, r1Max);
            case "R2":
                return new ComponentValue(this, name, 1, r2Min, r2Max);
            case "R3":
                return new ComponentValue(this, name, 1, r3Min, r3Max);
            case "Rt":
                return new ComponentValue(this, name, 1, rtMin, rtMax);
            case "Vi":
                return new ComponentValue(this, name, -11, inputVoltage, inputVoltage);
            case "Vo": {
                // Inverting output, for example Vi = 1 with R2/R1 = 10 gives -10.
                double vo = -inputVoltage * getClosedLoopGain();
                return new ComponentValue(this, name, -11, vo, vo);
            }
            case "Vn":
                return new ComponentValue(this, name, -21, noiseVoltage, noiseVoltage);
            case "In":
                return new ComponentValue(this, name, -22, noiseCurrent, noiseCurrent);
            case "VnF":
                return new ComponentValue(this, name, -18, noiseVoltageF, noiseVoltageF);
            case "InF":
                return new ComponentValue(this, name, -18, noiseCurrentF, noiseCurrentF);
            case "T":
                return new ComponentValue(this, name, -15, temperature, temperature);
            case "Fmin":
                return new ComponentValue(this, name, -18, minFrequency, minFrequency);
            case "Fmax":
                return new ComponentValue(this, name, -18, maxFrequency, maxFrequency);
            default: return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean asPeak) {
        ComponentValue c;
        ArrayList<ComponentValue> res = new ArrayList<>();
        res.add(new ComponentValue(this, "R1", 1, r1Min, r1Max));
        res.add(new ComponentValue(this, "R2", 1, r2Min, r2Max));
        res.add(new ComponentValue(this, "R3", 1, r3Min, r3Max));
        res.add(new ComponentValue(this, "Rt", 1, rtMin, rtMax));
        String val = TheApp.getStringById(R.string.LblOA);
        c = new ComponentValue(this, "U1", 47, val);
        if (!asPeak) {
            c.addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(getGainBandwidth()));
        }
        res.add(c);
        val = describeGain();
        res.add(new ComponentValue(this, "G", -49, val));
        val = TheApp.formatString(R.string.AmpSchRin1, formatResistance(getInputResistance()));
        res.add(new ComponentValue(this, "Rin", -49, val));
        val = formatVolts(inputVoltage);
        res.add(new ComponentValue(this, "Vi", -49, val));
        val = formatVolts(-inputVoltage * getClosedLoopGain());
        res.add(new ComponentValue(this, "Vo", -49, val));
        val = TheApp.formatString(R.string.AmpSchInVdn1, formatVoltsPerHertz(noiseVoltage));
        res.add(new ComponentValue(this, "Vn", -49, val));
        val = TheApp.formatString(R.string.AmpSchInIdn1, formatAmpsPerHertz(noiseCurrent));
        res.add(new ComponentValue(this, "In", -49, val));
        val = TheApp.formatString(R.string.AmpSchNR1, formatResistance(getNoiseResistance()));
        res.add(new ComponentValue(this, "NR", -49, val));
        val = TheApp.formatString(R.string.AmpSchInVnF1, formatHertz(noiseVoltageF));
        res.add(new ComponentValue(this, "VnF", -49, val));
        val = TheApp.formatString(R.string.AmpSchInInF1, formatHertz(noiseCurrentF));
        res.add(new ComponentValue(this, "InF", -49, val));
        val = TheApp.formatString(R.string.AmpSchFmin1, formatHertz(minFrequency));
        res.add(new ComponentValue(this, "Fmin", -49, val));
        val = TheApp.formatString(R.string.AmpSchFmax1, formatHertz(maxFrequency));
        res.add(new ComponentValue(this, "Fmax", -49, val));
        val = TheApp.formatString(R.string.AmpSchT1, formatCelsius(temperature));
        res.add(new ComponentValue(this, "T", -49, val));
        val = TheApp.formatString(R.string.AmpSchVdn1, formatVoltsPerHertz(getDirectNoise()));
        res.add(new ComponentValue(this, "Vndo", -49, val));
        double vno = getOutputNoise();
        val = TheApp.formatString(R.string.AmpSchVn2, formatVolts(vno), formatDbu(voltsToDbRef(vno)));
        res.add(new ComponentValue(this, "Vno", -49, val));
        return res;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean cap) {
        ArrayList<InfoRow> res = new ArrayList<>();
        double g = getClosedLoopGain();
        String key = TheApp.getStringById(R.string.SchGain);
        String val = TheApp.formatString(R.string.SchGain2, formatNumber(g), formatDb(ratioToDb20(g)));
        res.add(new InfoRow(key, val));
        key = TheApp.getStringById(R.string.AmpRin);
        val = formatResistance(getInputResistance());
        res.add(new InfoRow(key, val));
        if (!cap) {
            key = TheApp.getStringById(R.string.AmpGBW);
            val = formatHertz(getGainBandwidth());
            res.add(new InfoRow(key, val));
        }
        return res;
    }

    @Override
    public final void computeTable(double[] w, double[] vs, double[] irange) {
        double r3 = rtMax = rtMin = -1;
        if (w == null) {
            r1Max = r1Min = 1000;
            if (inputResistanceSetting > 0) {
                // Rt = 1.2·Rin, and R1 is chosen so that R1 ∥ Rt = Rin. For example, Rin = 1000
                // gives Rt = 1200 and R1 = 1.2e6/200 = 6000.
                rtMax = rtMin = inputResistanceSetting * 1.2;
                r1Max = r1Min = rtMin * inputResistanceSetting / (rtMin - inputResistanceSetting);
            }
            r2Max = r2Min = gain * r1Max;
            double r1t = r1Max;
            if (inputResistanceSetting > 0) {
                r1t += inputResistanceSetting * rtMin / (inputResistanceSetting + rtMin);
            }
            // Continuing that example with gain 10: R2 = 60000, R1 plus (Rin ∥ Rt) = 6545.45, so
            // R3 ≈ 5901.6.
            r3 = r1t * r2Min / (r1t + r2Min);
            r3Min = r3;
        } else {
            if (inputResistanceSetting > 0) {
                // walk the standard Rt values up to twice Rin and keep the R1/R2 pair closest to the gain
                Solver.FreqIterator rt_it = Solver.iterate(inputResistanceSetting, w);
                double[] r1r = new double[2], r2r = new double[2];
                double rt, r1, r2, r1s, r1t, err;
                int n1, n2;
                double minErr = Double.MAX_VALUE;
                double rtLimit = 2 * inputResistanceSetting;
                do {
                    rt = rt_it.next();
                    // Exact R1 that gives Rin in parallel with this Rt.
                    r1 = inputResistanceSetting * rt / (rt - inputResistanceSetting);
                    r2 = gain * r1;
                    // findBracket fills the array with the series values around the exact one and
                    // returns how many it stored. The loops below rely on that count being at
                    // least one.
                    n1 = Solver.findBracket(r1, w, r1r);
                    n2 = Solver.findBracket(r2, w, r2r);
                    do {
                        r1s = r1r[--n1];
                        int i = n2;
                        do {
                            i--;
                            // Relative gain error of this pair, for example R2 = 9100 against gain
                            // 10 with R1 = 1000 gives 0.09. Strict < keeps the first pair found on
                            // a tie.
                            err = Math.abs(r2r[i] / (gain * r1s) - 1.0);
                            if (err < minErr) {
                                rtMax = rtMin = rt;
                                r1Min = r1;
                                r1Max = r1s;
                                r2Min = r2;
                                r2Max = r2r[i];
                                minErr = err;
                            }
                        } while (i > 0);
                    } while (n1 > 0);
                } while (rt < rtLimit);
                // R3 is computed from the chosen rounded R1 and R2 rather than the exact ones.
                r1t = r1Max + inputResistanceSetting * rtMin / (inputResistanceSetting + rtMin);
                r3Min = r1t * r2Max / (r1t + r2Max);
                r3 = Solver.roundToSeries(r3Min, w);
            } else {
                // Takes the first ratio candidate built around a base of 1000. Its base is R1, its
                // exact value is the ideal R2 and its series value is the R2 used.
                SchematicPart s = (SchematicPart) findRatioCandidates(gain, 1000, w).get(0);
                r1Max = r1Min = s.baseValue;
                r2Min = s.exactValue;
                r2Max = s.seriesValue;
                r3Min = s.seriesValue * s.baseValue / (s.seriesValue + s.baseValue);
                r3 = Solver.roundToSeries(r3Min, w);
            }
        }
        // Exact when w is null, otherwise rounded to the series.
        r3Max = r3;
    }

    @Override
    public final void computeResponse(double[] w, double[] vs, double[] irange) {
        r1Max = Solver.roundToSeries(r1Min, w);
        r2Max = Solver.roundToSeries(r2Min, w);
        r3Max = Solver.roundToSeries(r3Min, w);
        rtMax = Solver.roundToSeries(rtMin, w);
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public final void analyze(int opt, double f0, double[] w, double[] knownR, double[] knownV, Listener v) {
        if (opt == R.string.TuneLblGain) {
            addRatioRows(v, gain, f0, 10 * f0, UnitFormatter::formatResistance, w);
        }
    }
}
