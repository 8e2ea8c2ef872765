/*
 * Models a four-resistor op-amp difference amplifier. It sizes R1 to R4 from a target gain and a
 * minimum input resistance, estimates noise and lays out a labelled schematic. calculate reads the
 * inputs. computeTable then picks an R1/R2 pair, and computeResponse rounds it into r1 and r2.
 * After that, getPrimaryItems, getSecondaryItems and getDisplayItems build their text from those
 * shared fields. R3 and R4 always report the R1 and R2 values. Tuning goes through getNodes, solve
 * and analyze, and restoreState keeps the linear and dB gain fields in step.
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
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Difference amplifier
 */
final class DiffAmplifierPart extends CircuitComponent implements Network, Serializable {

    /**
     * The init values are the unrounded pair from the ratio search or from tuning text, and r1/r2
     * are the values every output uses; all four stay -1 until computeTable or solve sets them.
     */
    private double initR1 = -1, initR2 = -1, r1 = -1, r2 = -1;

    /**
     * Target gain read by calculate; it feeds the ratio search, the gain-bandwidth figure and the
     * tuning target text.
     */
    public double gain = 0;
    private double inputResistance = 0;

    /**
     * Set from the Freq input in calculate, which also copies it into fMax.
     */
    private double freq = 0;
    private double inputVoltage = 1;
    /**
     * The noise defaults below are reset to these same constants on every calculate call, so no
     * input changes them.
     */
    private double vnNoise = 5e-9;
    private double inNoise = 1e-12;
    private double fMin = 100;
    private double fMax = 1e5;
    private double flickerVnCorner = 200;
    private double flickerInCorner = 100;
    private double temperature = 25;


    /**
     * Each input field gets a label resource and default text; the GainDb default "0" matches the
     * Gain default "1" because 20·log10(1) = 0.
     */
    DiffAmplifierPart(final int typeId) {
        super(AmplifierType.DiffAmplifier, typeId);

        final var ctx = getContext();
        ctx.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3, 1e6));
        ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        ctx.put("Rin", new Message(3, R.string.AmpInRinMin, "10k", 1, 1e6));
        ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    /**
     * Uses the rounded values, so the displayed gain can differ slightly from the target; 22k over
     * 10k gives 2.2.
     */
    private final double closedLoopGain() {

        return r2 / r1;
    }

    /**
     * Builds the fixed drawing shared by getDisplayItems, which appends value labels to the
     * returned list; R1/R2 sit on one side at y=150 and R3/R4 on the other at y=-150, with R3/R4
     * going to the ground and Vref label.
     */
    static ArrayList createParts() {
        final var list = new ArrayList<>();

        list.add(new Component(250, 50, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        list.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        list.add(new Component(225, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        list.add(new Component(125, -150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        list.add(new Component(225, -150, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
        list.add(new Component(400, -150, SchematicElement.GROUND));

        list.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{0, 100}, new float[]{-150, -150}));
        list.add(new Polyline(new float[]{200, 200}, new float[]{25, 150}));
        list.add(new Polyline(new float[]{200, 200}, new float[]{-25, -150}));
        list.add(new Polyline(new float[]{300, 500}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{300, 400}, new float[]{-150, -150}));
        list.add(new Polyline(new float[]{400, 400}, new float[]{0, 150}));

        list.add(new Junction(200, 150));
        list.add(new Junction(200, -150));
        list.add(new Junction(400, 150));

        list.add(new TextLabel(300, -140, TheApp.getStringById(R.string.SchVref)));

        return list;
    }

    private final double gainBandwidth() {

        return product(gain, freq, 100);
    }

    private final String gainText() {

        final var gain = closedLoopGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    }

    /**
     * With r1 = r2 = 10k: r = 20k and r12 = 10k·20k/30k ≈ 6.67k, and both figures go into one
     * formatted string.
     */
    private final String rinText() {

        final var r = r1 + r2;
        final var r12 = r1 * r / (r2 + r);
        return TheApp.formatString(R.string.AmpSchRin2, UnitFormatter.formatOhms(r12), UnitFormatter.formatOhms(r));
    }

    /**
     * With the defaults, 5e-9 / 1e-12 = 5 kΩ; a zero current noise yields 0 rather than dividing.
     */
    private final double optimalSourceResistance() {

        return (inNoise != 0) ? (vnNoise / inNoise) : 0;
    }

    /** Output noise voltage over fMin..fMax, including the flicker noise of the op-amp. */
    private final double outputNoiseVoltage() {

        // Noise gain of the stage, 1 + R2/R1; with R1 = R2 it is 2.
        final var g = (r1 + r2) / r1;

        final var cM2 = 2 * UnitFormatter.boltzmannProduct(r2, temperature) * g;

        // Current noise flowing through R2, counted twice for the two matched halves.
        final var rM2 = 2 * inNoise * inNoise * r2 * r2;

        final var eM2 = vnNoise * vnNoise * g * g;

        final var band = fMax - fMin;
        // White noise is integrated over the band times π/2; with the defaults 100 Hz to 100 kHz
        // this is 99,900 · 1.571 ≈ 156,923.
        final var white = band * (Math.PI / 2);

        // The 1/f part integrates to the corner frequency times ln(fMax/fMin); ln(1000) ≈ 6.91, so
        // the voltage noise corner of 200 Hz adds about 1,382 to its bandwidth.
        final var flicker = Math.log(fMax / fMin);

        // Each squared density is multiplied by its own effective bandwidth, and the thermal term
        // gets no flicker part; the root of the sum is the total RMS output noise.
        final var vN2 = cM2 * white + rM2 * (white + flicker * flickerInCorner) + eM2 * (white + flicker * flickerVnCorner);

        return Math.sqrt(vN2);
    }

    /** Output noise spectral density. */
    private final double outputDiffNoise() {

        // Uses the same three squared terms as outputNoiseVoltage without any bandwidth, so the
        // root is a density; with g = 2, the voltage noise term alone is 25e-18 · 4 = 1e-16.
        final var g = (r1 + r2) / r1;

        return Math.sqrt(2 * UnitFormatter.boltzmannProduct(r2, temperature) * g + 2 * inNoise * inNoise * r2 * r2 + vnNoise * vnNoise * g * g);
    }

    @Override
    public final void solve(final int head, final String[] args, final double[] freq, final double[] result, final double[] unusedValues) throws AnalysisException {

        // Only the gain tuning row is handled, and other heads leave the state unchanged.
        if (head == R.string.TuneLblGain) {
            try {
                // Writes both the initial and current values, so the typed pair replaces the
                // ratio-search result until the next computeTable or computeResponse.
                r1 = initR1 = UnitFormatter.parseValue(args[0]);
                r2 = initR2 = UnitFormatter.parseValue(args[1]);
            }
            catch (NumberFormatException ex) {
                // Parse failures are rethrown as AnalysisException with the parser's message.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(final String key, final boolean isRu) {

        // R3 mirrors R1 and R4 mirrors R2, matching getPrimaryItems; unknown keys fall through to
        // null.
        switch (key) {
            case "R1":
            case "R3":
                return new ComponentValue(this, key, 1, initR1, r1);

            case "R2":
            case "R4":
                return new ComponentValue(this, key, 1, initR2, r2);

            case "Vi":
                return new ComponentValue(this, key, -11, inputVoltage, inputVoltage);

            case "Vo":
                // The output is the input times minus the gain; a gain of 10 with 1 V in gives -10
                // V.
                return new ComponentValue(this, key, -11, -closedLoopGain() * inputVoltage, -closedLoopGain() * inputVoltage);

            case "U1":
                final var cv2 = new ComponentValue(this, key, 47, TheApp.getStringById(R.string.LblOA));
                // The gain-bandwidth row is left out when isRu is set, as in getPrimaryItems and
                // getSecondaryItems.
                if (!isRu) {
                    cv2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                }
                return cv2;

            case "Vn":
                return new ComponentValue(this, key, -21, vnNoise, vnNoise);

            case "In":
                return new ComponentValue(this, key, -22, inNoise, inNoise);

            case "VnF":
                return new ComponentValue(this, key, -18, flickerVnCorner, flickerVnCorner);

            case "InF":
                return new ComponentValue(this, key, -18, flickerInCorner, flickerInCorner);

            case "Fmin":
                return new ComponentValue(this, key, -18, fMin, fMin);

            case "Fmax":
                return new ComponentValue(this, key, -18, fMax, fMax);

            case "T":
                return new ComponentValue(this, key, -15, temperature, temperature);

        }

        return null;
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(final boolean isRu) {

        // Each key here matches a TextLabel key placed by getDisplayItems, which is how the text
        // reaches its spot on the schematic.
        final var list = new ArrayList<ComponentValue>();

        list.add(new ComponentValue(this, "R1", 1, initR1, r1));
        list.add(new ComponentValue(this, "R2", 1, initR2, r2));
        list.add(new ComponentValue(this, "R3", 1, initR1, r1));
        list.add(new ComponentValue(this, "R4", 1, initR2, r2));

        final var cv1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!isRu) {
            cv1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        list.add(cv1);

        // Since R3 = R1 and R4 = R2, one parallel value serves both labels; 10k || 10k = 5k.
        final var r = r1 * r2 / (r1 + r2);
        final var rp = UnitFormatter.formatResistanceCompact(r);
        list.add(new ComponentValue(this, "R1R2", -49, "R1 || R2 = " + rp));
        list.add(new ComponentValue(this, "R3R4", -49, "R3 || R4 = " + rp));
        list.add(new ComponentValue(this, "G", -49, gainText()));
        list.add(new ComponentValue(this, "Rin", -49, rinText()));
        list.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(inputVoltage)));
        list.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(-closedLoopGain() * inputVoltage)));
        list.add(new ComponentValue(this, "Vn", -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltsPerHertz(vnNoise))));
        list.add(new ComponentValue(this, "In", -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpsPerHertz(inNoise))));
        list.add(new ComponentValue(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(optimalSourceResistance()))));
        list.add(new ComponentValue(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(flickerVnCorner))));
        list.add(new ComponentValue(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(flickerInCorner))));
        list.add(new ComponentValue(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin))));
        list.add(new ComponentValue(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax))));
        list.add(new ComponentValue(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatCelsius(temperature))));
        list.add(new ComponentValue(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltsPerHertz(outputDiffNoise()))));
        // Computed once and formatted both in volts and through voltsToDbRef.
        final var vn = outputNoiseVoltage();
        list.add(new ComponentValue(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolts(vn), UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(vn)))));

        return list;
    }

    @Override
    public float[][] getCurve() {

        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public ArrayList<InfoRow> getSecondaryItems(boolean isRu) {

        // Repeats the gain and input-resistance figures of gainText and rinText, but uses row
        // headings and its own formatting.
        final var list = new ArrayList<InfoRow>();

        final var gain = closedLoopGain();
        list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));

        final var r = r1 + r2;
        // Same derivation as rinText: r = r1 + r2 and r12 = r1·r/(r2 + r).
        final var r12 = r1 * r / (r2 + r);
        list.add(new InfoRow(TheApp.getStringById(R.string.AmpRinDiff), UnitFormatter.formatOhms(r12) + " / " + UnitFormatter.formatOhms(r)));

        if (!isRu) {
            list.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        }

        return list;
    }

    @Override
    public final ArrayList getDisplayItems(final boolean isRu) {

        // Starts from the shared drawing, and the key-only labels are later filled from
        // getPrimaryItems under matching keys.
        final var list = createParts();

        list.add(new TextLabel("R1R2", 210, 75));
        list.add(new TextLabel("R3R4", 210, -90));
        list.add(new TextLabel("G", 100, -225));
        list.add(new TextLabel("Rin", 100, -250));
        list.add(new TextLabel("Vi", 0, 0, 8));
        list.add(new TextLabel("Vo", 500, 160, 1));

        // The frame spans x 10 to 490 and y 190 to 450, enclosing the noise labels below, which
        // sit at x=20 in steps of 25 from y=200 to 425.
        list.add(new Polyline(SchematicElement.FRAME, 0.1f,
                new float[]{10, 10, 490, 490, 10},
                new float[]{190, 450, 450, 190, 190}));

        list.add(new TextLabel("Vno", 20, 200));
        list.add(new TextLabel("Fmax", 20, 225));
        list.add(new TextLabel("Fmin", 20, 250));
        list.add(new TextLabel("Vndo", 20, 275));
        list.add(new TextLabel("T", 20, 300));

        list.add(new TextLabel("NR", 20, 325));
        list.add(new TextLabel("InF", 20, 350));
        list.add(new TextLabel("In", 20, 375));
        list.add(new TextLabel("VnF", 20, 400));
        list.add(new TextLabel("Vn", 20, 425));

        return list;
    }

    @Override
    public void computeTable(final double[] freq, final double[] otherValues, final double[] extraValues) {

        // R3 = R1 and R4 = R2 = gain * R1: the pair closest to the gain with R1 from the minimum
        // input resistance up. Gain 1 with Rin 10k gives 10k for both.
        final var s = (SchematicPart) findRatioCandidates(gain, inputResistance, freq).get(0);
        // Only the first candidate is used, with its base value as R1 and its exact value as R2.
        initR1 = s.baseValue;
        initR2 = s.exactValue;

        // Rounding runs right away, so r1 and r2 are always the rounded form of the new pair.
        computeResponse(freq, otherValues, extraValues);
    }

    @Override
    public void computeResponse(final double[] freq, final double[] otherValues, final double[] extraValues) {

        // Each initial value is rounded with Solver.roundToSeries using the array passed in, and
        // any tuned r1/r2 are overwritten.
        r1 = Solver.roundToSeries(initR1, freq);
        r2 = Solver.roundToSeries(initR2, freq);
    }

    @Override
    public void calculate(final DataMap map) throws AnalysisException {

        // Gain is read with no fallback, unlike Rin and Freq.
        gain = map.getDouble("Gain");

        // This defaults to 10k when the field is absent.
        inputResistance = map.getDoubleOr("Rin", 1e4);

        // The analysis band ends at the given frequency and starts three decades lower: 100 kHz
        // gives 100 Hz to 100 kHz.
        freq = fMax = map.getDoubleOr("Freq", 1e5);
        fMin = freq / 1e3;

        vnNoise = 5e-9;
        inNoise = 1e-12;
        flickerVnCorner = 200;
        flickerInCorner = 100;
        temperature = 25;
    }

    @Override
    public void restoreState(final HashMap state, final Object port, final Object value) {

        // Editing either gain field rewrites the other one; other ports change nothing.
        if (port.equals("Gain")) {
            try {
                final var g = UnitFormatter.parseValue(value.toString());
                // The dB form needs a positive ratio, so zero, negative or unparsable gains clear
                // GainDb; a gain of 10 writes "20".
                if (g > 0) {
                    state.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
                }
                else {
                    state.put("GainDb", "");
                }
            }
            catch (NumberFormatException ex) {
                state.put("GainDb", "");
            }
        }
        else if (port.equals("GainDb")) {
            try {
                final var db = UnitFormatter.parseValue(value.toString());
                // A GainDb of 20 writes a Gain of 10, and text that fails to parse clears Gain.
                state.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
            }
            catch (NumberFormatException ex) {
                state.put("Gain", "");
            }
        }
    }

    @Override
    public final TuneOption[] getNodes() {

        // One option is offered, and its id is the head that solve and analyze check; it shows the
        // target gain in linear and dB form and the current R1, under R1, R2 and deviation
        // columns.
        return new TuneOption[]{
                new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
                        TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
                        "R1", UnitFormatter.formatResistance(r1), ResistanceUnit.values(), new String[]{"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)})
        };
    }

    @Override
    public final void analyze(final int head, final double result, final double[] seriesValues, final double[] otherValues, final double[] extraValues, final Listener maker) {

        if (head == R.string.TuneLblGain) {

            // Passes the target gain, the entered value and ten times that value, along with the
            // series values, to the inherited ratio-row builder.
            addRatioRows(maker, gain, result, 10 * result, UnitFormatter::formatResistance, seriesValues);
        }
    }

}
