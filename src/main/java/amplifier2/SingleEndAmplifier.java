/*
 * Models a fully differential amplifier driven from a single-ended source. calculate reads the
 * target gain, the source resistance and the frequency from the input map. computeTable then picks
 * R1 = R2 and R3 from a standard series and, when needed, a termination Rt, and computeResponse
 * rounds the ideal values into the fields that the reports read. getPrimaryItems,
 * getSecondaryItems and findNode derive gain, input resistance and noise from those shared fields,
 * while buildSchematic and getDisplayItems lay out a drawing whose text labels use the same keys
 * as the primary items. The tuning path (getNodes, analyze, solve) writes R1, R2 and R3 directly.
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
import calc2.SchematicPart;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import schematic.SchematicElement;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class SingleEndAmplifier extends CircuitComponent implements Network, Serializable {
    /**
     * Rounded resistor values that every gain, resistance and noise formula reads; they start at
     * -1 until computeResponse or solve sets them.
     */
    private double rt = -1, r1 = -1, r2 = -1, r3 = -1;
    /**
     * Ideal (unrounded) values chosen by computeTable or solve; computeResponse rounds each one
     * into the matching field above, and rtMin stays -1 when no termination is needed.
     */
    private double rtMin = -1, r1Min = -1, r2Min = -1, r3Min = -1;
    /**
     * Target gain from the input map; gainBandwidth, computeTable and the tuning label use it,
     * while the reports show closedLoopGain from the rounded resistors.
     */
    private double gain = 0.0;
    /**
     * Source resistance from the "Rin" input; 0 means no source, which disables Rt and keeps the
     * tuning option available.
     */
    private double inputImpedance = 0.0;
    private double inputAmplitude = 1.0;
    private double voltageNoise = 5e-9;
    private double currentNoise = 1e-12;
    private double temperature = 25.0;
    private double frequency = 1e5;
    private double fMax = 1e5, fMin = 100.0;
    private double flickerVoltageNoise = 200.0, flickerCurrentNoise = 100.0;

    /**
     * Registers the four editable inputs with their default text and allowed range; "Rin" starts
     * empty, so calculate falls back to 0 for it.
     */
    SingleEndAmplifier(final int componentId) {
        super(AmplifierType.SingleEndInFullyDiffAmplifier, componentId);
        final AbstractMap map = getContext();
        map.put("Gain", new Message(3, R.string.AmpInGain, "1",
                0.001, 1e6));
        map.put("GainDb", new Message(3, R.string.AmpInGainDb, "0",
                -60, 120));
        map.put("Rin", new Message(3, R.string.AmpInRin, "",
                1.0, 1e4));
        map.put("Freq", new Message(3, R.string.AmpInFreq, "100k",
                1.0, 1e12));
    }

    /**
     * Gain set by the resistor ratios. With R1 = R2 = R the formula reduces to R3/R, e.g. R1 = R2
     * = 1k, R3 = 10k gives 2*10k*11k / (2k*10k + 2*1k*1k) = 220M/22M = 10.
     */
    private double closedLoopGain() {
        final double v = 2 * r3 * (r3 + r2) / ((r1 + r2) * r3 + 2 * r1 * r2);
        return v;
    }

    /**
     * Builds the static part of the drawing: the amplifier at the centre, the input network on the
     * left and the feedback resistors on the right, mirrored above and below y = 0 for the two
     * halves; wires and junction dots join the pins.
     */
    static ArrayList buildSchematic() {
        ArrayList elements = new ArrayList();
        elements.add(new schematic.Component(250, 50, schematic.SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105));
        elements.add(new schematic.Component(125, 150, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        elements.add(new schematic.Component(125, -150, schematic.SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        elements.add(new schematic.Component(300, 150, schematic.SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        elements.add(new schematic.Component(300, -150, schematic.SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        elements.add(new schematic.Component(100, 25, schematic.SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -40));
        elements.add(new schematic.Component(100, -150, schematic.SchematicElement.GROUND));
        elements.add(new schematic.Polyline(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        elements.add(new schematic.Polyline(new float[]{100, 100}, new float[]{-50, -150}));
        elements.add(new schematic.Polyline(new float[]{200, 200, 275}, new float[]{25, 150, 150}));
        elements.add(new schematic.Polyline(new float[]{200, 200, 275}, new float[]{-25, -150, -150}));
        elements.add(new schematic.Polyline(new float[]{350, 375, 375, 475}, new float[]{25, 25, 150, 150}));
        elements.add(new schematic.Polyline(new float[]{350, 375, 375, 475}, new float[]{-25, -25, -150, -150}));
        elements.add(new schematic.Junction(100, 150));
        elements.add(new schematic.Junction(100, -150));
        elements.add(new schematic.Junction(200, 150));
        elements.add(new schematic.Junction(200, -150));
        elements.add(new schematic.Junction(375, 150));
        elements.add(new schematic.Junction(375, -150));
        return elements;
    }

    private double gainBandwidth() {
        return product(gain, frequency, 100.0);
    }

    private String gainText() {
        double gain = closedLoopGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    }

    /**
     * Ratio of voltage to current noise density; the defaults give 5e-9 / 1e-12 = 5000 ohms, and
     * zero current noise yields 0 instead of dividing by zero.
     */
    private double noiseResistance() {
        return (currentNoise != 0.0) ? (voltageNoise / currentNoise) : 0.0;
    }

    /**
     * Same noise sum as outputNoiseDensity, but the op-amp densities are raised by their flicker
     * corners averaged over fMin..fMax, and the result is scaled by the square root of the
     * bandwidth times pi/2. With fMax = 100k and fMin = 100, nf = ln(1000)/99900 ≈ 6.9e-5, the
     * voltage density grows by sqrt(1 + 200*nf) ≈ 1.007, and the bandwidth factor is
     * sqrt(99900*pi/2) ≈ 396.
     */
    private double integratedOutputNoise() {
        double vr1 = UnitFormatter.boltzmannProduct(r1, temperature);
        double vr1x = UnitFormatter.boltzmannProduct(r1, temperature);
        double vr3 = UnitFormatter.boltzmannProduct(r3, temperature);
        double vrt = rt > 0.0 ? UnitFormatter.boltzmannProduct(rt, temperature) : 0.0;
        double div1 = r1 / (r1 + r3);
        double div2 = r2 / (r2 + r3);
        double k1 = r1 * r3 / (r1 + r3);
        double k2 = r2 * r3 / (r2 + r3);
        double ac = closedLoopGain();
        double sumRatio = div2 + div1;
        double sa = 1.0 - div1;
        double sb = 1.0 - div2;
        // The division needs fMax > fMin; calculate keeps this by setting fMin to fMax/1000.
        double nf = Math.log(fMax / fMin) / (fMax - fMin);
        double envVoltage = voltageNoise * Math.sqrt(flickerVoltageNoise * nf + 1);
        double envCurrent = currentNoise * Math.sqrt(flickerCurrentNoise * nf + 1);
        double vEnv2 = envCurrent * envCurrent;
        double v = 4 / (sumRatio * sumRatio) * (envVoltage * envVoltage + vEnv2 * k1 * k1 + vEnv2 * k2 * k2 + vr1 * sa * sa + vr1x * sb * sb)
                + vr3 + vr3 + vrt * ac * ac;
        return Math.sqrt(v) * Math.sqrt((fMax - fMin) * (Math.PI / 2));
    }

    /**
     * Output noise density from the op-amp voltage noise, the current noise flowing through each R
     * || R3, and the resistor thermal terms, all scaled by 4/(div1+div2)^2, plus both R3 terms and
     * Rt scaled by the squared gain. With R1 = R2 = 1k and R3 = 10k, div = 1/11, so the scale
     * factor is 121, the square of the noise gain 11.
     */
    private double outputNoiseDensity() {
        double vr1 = UnitFormatter.boltzmannProduct(r1, temperature);
        double vr1x = UnitFormatter.boltzmannProduct(r1, temperature);
        double vr3 = UnitFormatter.boltzmannProduct(r3, temperature);
        // Rt contributes only when a termination was chosen; otherwise rt is -1 and its term drops
        // out.
        double vrt = rt > 0.0 ? UnitFormatter.boltzmannProduct(rt, temperature) : 0.0;
        double div1 = r1 / (r1 + r3);
        double div2 = r2 / (r2 + r3);
        double k1 = r1 * r3 / (r1 + r3);
        double k2 = r2 * r3 / (r2 + r3);
        double ac = closedLoopGain();
        double sumRatio = div2 + div1;
        double sa = 1.0 - div1;
        double sb = 1.0 - div2;
        double v = 4 / (sumRatio * sumRatio) * (voltageNoise * voltageNoise + currentNoise * currentNoise * k1 * k1 + currentNoise * currentNoise * k2 * k2 + vr1 * sa * sa + vr1x * sb * sb)
                + vr3 + vr3 + vrt * ac * ac;
        return Math.sqrt(v);
    }

    /**
     * Resistance seen at the inverting side: R1 plus the source, which is itself in parallel with
     * Rt when Rt is present, all in parallel with R3. With a 50 ohm source, Rt ≈ 51.4, R1 = 1k and
     * R3 = 10k: ri ≈ 25.3, rx ≈ 1025.3, and the result is ≈ 930 ohms.
     */
    private double parallelR1R3() {
        double rx = r1;
        if (inputImpedance > 0.0) {
            if (rt > 0.0) {
                double ri = inputImpedance * rt / (inputImpedance + rt);
                rx += ri;
            } else {
                rx += inputImpedance;
            }
        }
        return rx * r3 / (rx + r3);
    }

    /**
     * Amplifier input resistance from the divider ratios, optionally in parallel with Rt. With R1
     * = R2 = 1k and R3 = 10k, both ratios are 1/11 and x = 1000*(2/11)/((1/11)*(12/11)) ≈ 1833
     * ohms.
     */
    private double inputResistance() {
        double div1 = r1 / (r1 + r3);
        double div2 = r2 / (r3 + r2);
        double x = r1 * (div1 + div2) / (div1 * (div2 + 1.0));
        if (rt > 0.0) {
            return rt * x / (rt + x);
        }
        return x;
    }

    @Override
    public final void solve(final int resourceId, final String[] dropdown, final double[] firstSettings, final double[] secondSettings, final double[] start) throws AnalysisException {
        // Only the gain tuning target is handled; other ids leave the values unchanged. The first
        // dropdown entry is R1 and the second is R3, and R2 copies R1 so the gain stays R3/R1.
        // Ideal and rounded values are set together, so a later computeResponse keeps the same
        // resistors.
        if (resourceId == R.string.TuneLblGain) {
            try {
                r1 = r1Min = UnitFormatter.parseValue(dropdown[0]);
                r3 = r3Min = UnitFormatter.parseValue(dropdown[1]);
                r2 = r2Min = r1Min;
            } catch (NumberFormatException e) {
                // Unparsable resistor text is reported as an AnalysisException carrying the parse
                // message.
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(final String key, final boolean fullMissing) {
        // Looks up a single display value by the same keys that getPrimaryItems and the schematic
        // labels use; an unknown key returns null.
        switch (key) {
            case "U1":
                ComponentValue value = new ComponentValue(this, key, 47, TheApp.getStringById(R.string.LblFDA));
                // The minimum gain-bandwidth row is added only when fullMissing is false, matching
                // getPrimaryItems.
                if (!fullMissing) {
                    value.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                }
                return value;
            case "R1":
                return new ComponentValue(this, key, 1, r1Min, r1);
            case "R2":
                return new ComponentValue(this, key, 1, r2Min, r2);
            case "R3":
                return new ComponentValue(this, key, 1, r3Min, r3);
            case "Rt":
                return new ComponentValue(this, key, 1, rtMin, rt);
            case "Vi":
                return new ComponentValue(this, key, -11, inputAmplitude, inputAmplitude);
            case "Vo":
                // The output is shown inverted, as the input amplitude times the closed-loop gain
                // with a negative sign.
                return new ComponentValue(this, key, -11, -inputAmplitude * closedLoopGain(), -inputAmplitude * closedLoopGain());
            case "Vn":
                return new ComponentValue(this, key, -21, voltageNoise, voltageNoise);
            case "In":
                return new ComponentValue(this, key, -22, currentNoise, currentNoise);
            case "VnF":
                return new ComponentValue(this, key, -18, flickerVoltageNoise, flickerVoltageNoise);
            case "InF":
                return new ComponentValue(this, key, -18, flickerCurrentNoise, flickerCurrentNoise);
            case "Fmax":
                return new ComponentValue(this, key, -18, fMax, fMax);
            case "Fmin":
                return new ComponentValue(this, key, -18, fMin, fMin);
            case "T":
                return new ComponentValue(this, key, -15, temperature, temperature);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(final boolean fullSymbol) {
        ArrayList<ComponentValue> resources = new ArrayList<>();
        resources.add(new ComponentValue(this, "Rt", 1, rtMin, rt));
        resources.add(new ComponentValue(this, "R1", 1, r1Min, r1));
        resources.add(new ComponentValue(this, "R2", 1, r2Min, r2));
        resources.add(new ComponentValue(this, "R3", 1, r3Min, r3));
        ComponentValue value2 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA));
        resources.add(value2);
        if (!fullSymbol) {
            value2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        String r1r3Text = "R1 || R3 = " + UnitFormatter.formatResistanceCompact(parallelR1R3());
        resources.add(new ComponentValue(this, "R1R3", -49, r1r3Text));
        // R2 || R3 has no source term, unlike parallelR1R3, because only the R1 side is driven by
        // the source.
        double rr = r2 * r3 / (r2 + r3);
        String r2r3Text = "R2 || R3 = " + UnitFormatter.formatResistanceCompact(rr);
        resources.add(new ComponentValue(this, "R2R3", -49, r2r3Text));
        String gainLabel = gainText();
        resources.add(new ComponentValue(this, "G", -49, gainLabel));
        String rinText = TheApp.formatString(R.string.AmpSchRin1, UnitFormatter.formatResistance(inputResistance()));
        resources.add(new ComponentValue(this, "Rin", -49, rinText));
        String amplitude = UnitFormatter.formatVolts(inputAmplitude);
        resources.add(new ComponentValue(this, "Vi", -49, amplitude));
        String outputText = UnitFormatter.formatVolts(-closedLoopGain() * inputAmplitude);
        resources.add(new ComponentValue(this, "Vo", -49, outputText));
        String vndText = TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltsPerHertz(voltageNoise));
        resources.add(new ComponentValue(this, "Vn", -49, vndText));
        String indText = TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpsPerHertz(currentNoise));
        resources.add(new ComponentValue(this, "In", -49, indText));
        String noiseResistanceText = TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseResistance()));
        resources.add(new ComponentValue(this, "NR", -49, noiseResistanceText));
        String empty = TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(flickerVoltageNoise));
        resources.add(new ComponentValue(this, "VnF", -49, empty));
        String infText = TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(flickerCurrentNoise));
        resources.add(new ComponentValue(this, "InF", -49, infText));
        String fMinText = TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin));
        resources.add(new ComponentValue(this, "Fmin", -49, fMinText));
        String fMaxText = TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax));
        resources.add(new ComponentValue(this, "Fmax", -49, fMaxText));
        String temperatureText = TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatCelsius(temperature));
        resources.add(new ComponentValue(this, "T", -49, temperatureText));
        String vndoText = TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltsPerHertz(outputNoiseDensity()));
        resources.add(new ComponentValue(this, "Vndo", -49, vndoText));
        // The integrated noise is shown both in volts and converted to a dB value by the
        // formatter.
        double sl = integratedOutputNoise();
        String vnoText = TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolts(sl), UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(sl)));
        resources.add(new ComponentValue(this, "Vno", -49, vnoText));
        return resources;
    }

    @Override
    public final float[][] getCurve() {
        float[] first = {1.0f, 1.0f};
        float[] second = {1.0f};
        float[] third = {1.0f};
        return new float[][]{first, second, third};
    }

    @Override
    public final ArrayList getSecondaryItems(final boolean fullSymbol) {
        ArrayList items = new ArrayList();
        double gain = closedLoopGain();
        String gainTitle = TheApp.getStringById(R.string.SchGain);
        String formatStringValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        items.add(new InfoRow(gainTitle, formatStringValue));
        String valueKey = UnitFormatter.formatResistance(inputResistance());
        String keyString = TheApp.getStringById(R.string.AmpRin);
        items.add(new InfoRow(keyString, valueKey));
        if (!fullSymbol) {
            String currentValue = UnitFormatter.formatHertz(gainBandwidth());
            String resultValue = TheApp.getStringById(R.string.AmpGBW);
            items.add(new InfoRow(resultValue, currentValue));
        }
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(final boolean step) {
        ArrayList allElements = buildSchematic();
        allElements.add(new schematic.TextLabel("R1R3", 210, 75));
        allElements.add(new schematic.TextLabel("R2R3", 210, -90));
        allElements.add(new schematic.TextLabel("G", 125, -225));
        allElements.add(new schematic.TextLabel("Rin", 125, -250));
        allElements.add(new schematic.TextLabel("Vi", 0, 0, 8));
        allElements.add(new schematic.TextLabel("Vo", 475, 0, 9));
        float y = 190;
        float[] xs = {10, 10, 470, 470, 10};
        float[] ys = {y, 450, 450, y, y};
        allElements.add(new schematic.Polyline(schematic.SchematicElement.FRAME, 0.1f, xs, ys));
        allElements.add(new schematic.TextLabel("Vno", 20, y + 10));
        allElements.add(new schematic.TextLabel("Fmax", 20, y + 35));
        allElements.add(new schematic.TextLabel("Fmin", 20, y + 60));
        allElements.add(new schematic.TextLabel("Vndo", 20, y + 85));
        allElements.add(new schematic.TextLabel("T", 20, y + 110));
        allElements.add(new schematic.TextLabel("NR", 20, y + 135));
        allElements.add(new schematic.TextLabel("InF", 20, y + 160));
        allElements.add(new schematic.TextLabel("In", 20, y + 185));
        allElements.add(new schematic.TextLabel("VnF", 20, y + 210));
        allElements.add(new schematic.TextLabel("Vn", 20, y + 235));
        return allElements;
    }

    @Override
    public final void computeTable(final double[] scale, final double[] firstSettings, final double[] secondSettings) {
        // R2 = R1 and R3 = gain * R1 give the gain R3/R1; the pair is the one closest to the gain
        // with R1 from 1k up. With a source resistance, Rt makes Rt || Rin(amplifier) equal it,
        // and is left out (-1) when the amplifier's own input resistance is already lower.
        SchematicPart s = (SchematicPart) findRatioCandidates(gain, 1e3, scale).get(0);
        // Reset first so that a previous Rt does not remain when the new source resistance no
        // longer needs one.
        rtMin = -1.0;
        r1Min = r2Min = s.baseValue;
        r3Min = s.exactValue;
        // Rounding must happen before inputResistance is called, because that method reads the
        // rounded r1, r2 and r3. At this point rt still comes from rtMin = -1, so inputResistance
        // returns the value without Rt.
        computeResponse(scale, firstSettings, secondSettings);
        double x = inputResistance();
        if (inputImpedance > 0.0 && x > inputImpedance) {
            // Solves Rt || x = source for Rt. With a 50 ohm source and x ≈ 1833: Rt = 50*1833/1783
            // ≈ 51.4, and 51.4 || 1833 ≈ 50.
            rtMin = inputImpedance * x / (x - inputImpedance);
            // Set again here because the computeResponse call above rounded rt from the earlier
            // rtMin.
            rt = Solver.roundToSeries(rtMin, scale);
        }
    }

    @Override
    public final void computeResponse(final double[] scale, final double[] firstSettings, final double[] secondSettings) {
        // Each rounded value comes only from its ideal counterpart, so this can be rerun for
        // another series without changing the ideal values.
        rt = Solver.roundToSeries(rtMin, scale);
        r1 = Solver.roundToSeries(r1Min, scale);
        r2 = Solver.roundToSeries(r2Min, scale);
        r3 = Solver.roundToSeries(r3Min, scale);
    }

    @Override
    public final void calculate(final DataMap map) throws AnalysisException {
        // The noise figures, temperature and band limits are reset on every call. The band is tied
        // to the entered frequency: 100k gives fMax = 100k and fMin = 100.
        gain = map.getDouble("Gain");
        inputImpedance = map.getDoubleOr("Rin", 0.0);
        frequency = map.getDoubleOr("Freq", 1e5);
        fMax = frequency;
        fMin = frequency / 1e3;
        voltageNoise = 5e-9;
        currentNoise = 1e-12;
        flickerVoltageNoise = 2e2;
        flickerCurrentNoise = 1e2;
        temperature = 25.0;
    }

    @Override
    public final void restoreState(final HashMap current, final Object key, final Object next) {
        // Keeps "Gain" and "GainDb" in step as the user edits either one. A non-positive or
        // unparsable gain blanks the dB field, since no dB value exists for it, and keys other
        // than these two are ignored.
        if (key.equals("Gain")) {
            try {
                final double gain = UnitFormatter.parseValue(next.toString());
                if (gain > 0.0) {
                    current.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                    return;
                }
            } catch (NumberFormatException e) {
                // ignored
            }
            current.put("GainDb", "");
            return;
        }

        if (key.equals("GainDb")) {
            try {
                double db = UnitFormatter.parseValue(next.toString());
                current.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
            } catch (NumberFormatException e) {
                // Unparsable dB text blanks the linear gain, so no stale value stays visible.
                current.put("Gain", "");
            }
        }
    }

    @Override
    public final TuneOption[] getNodes() {
        // No tuning is offered when a source resistance is set, because solve would change R1
        // without recomputing Rt.
        if (inputImpedance > 0.0) {
            return null;
        }
        final String name = TheApp.getStringById(R.string.TuneLblGain);
        final String label = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        final String initial = UnitFormatter.formatResistance(r1);
        final ResistanceUnit[] resources = ResistanceUnit.values();
        final String[] devices = new String[]{"R1", "R3", TheApp.getStringById(R.string.TuneHdrDev)};
        return new TuneOption[]{new TuneOption(R.string.TuneLblGain, name, label, "R1", initial, resources, devices)};
    }

    @Override
    public final void analyze(final int tuneAnalysisId, final double aR1, final double[] firstSettings, final double[] secondSettings, final double[] bR1, final Network.Listener listener) {
        if (tuneAnalysisId == R.string.TuneLblGain) {
            // Candidate rows cover R1 from the starting value up to ten times that value for the
            // target gain, formatted as resistances.
            addRatioRows(listener, gain, aR1, aR1 * 10, UnitFormatter::formatResistance, firstSettings);
        }
    }
}
