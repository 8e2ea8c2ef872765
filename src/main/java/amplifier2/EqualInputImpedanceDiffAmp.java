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

/**
 * Differential amplifier with equal input (source) impedance.
 */
final class EqualInputImpedanceDiffAmp extends CircuitComponent implements Serializable,
    Network {
    /**
     * Resistor values stay at -1 until computeTable or solve assigns them.
     */
    private double r1Base = -1;         // R1 base value
    private double r2Base = -1;         // R2 base value
    private double r3Base = -1;         // R3 base value
    private double r4Base = -1;         // R4 base value
    private double r1 = -1;             // R1 value in ohms
    private double r2 = -1;             // R2 value in ohms
    private double r3 = -1;             // R3 value in ohms
    private double r4 = -1;             // R4 value in ohms
    public double gain = 0;             // amplification
    private double rin = 0;             // input impedance
    private double freq = 0;            // frequency
    private double vi = 1;              // input voltage
    private double vn = 5e-9;           // voltage noise
    private double inputCurrentNoise = 1e-12;    // Equivalent input (source) current noise
    private double fmin = 100;          // Minimum analysis frequency
    private double fmax = 100e3;        // Maximum analysis frequency
    private double vnF = 200;           // Voltage 1/f noise frequency
    private double inF = 100;           // Current 1/f noise frequency
    private double temperature = 25;    // Temperature in celsius

    /**
     * Constructs a new component.
     *
     * @param id component ID
     */
    EqualInputImpedanceDiffAmp(final int id) {
        super(AmplifierType.EqualInputImpedanceDiffAmplifier, id);
        // Put default values for this component
        final AbstractMap parms = getContext();
        // The default Gain and GainDb strings describe the same gain: 20 * log10(2.748) is about
        // 8.78.
        parms.put("Gain", new Message(3, R.string.AmpInGain, "2.748", 1e-3, 1e6));
        parms.put("GainDb", new Message(3, R.string.AmpInGainDb, "8.78", -60., 120.));
        parms.put("Rin", new Message(3, R.string.AmpInRin, "120", 1., 1e6));
        parms.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1., 1e12));
    }

    /**
     * Searches the series for R1..R4 sets: each series value, scaled toward targetSum, serves as
     * R3, R4 is sought near gain * R3, R1 near (2 * gain + 1) * R3 and R2 near gain * R1. For gain
     * 2 and R3 = 10, R4 is sought near 20, R1 near 50 and R2 near 100, giving (100 / 50 + 1) * (20
     * / 30) = 2.0, a deviation of 0%.
     */
    private void searchStandardValues(final Listener listener, final double targetSum,
                                      final double[] series) {
        // With gain 2, coeff is 5, so R1 candidates are sought near 5 * R3.
        final double coeff = gain * 2. + 1;
        final double[] choices0 = new double[2];
        final double[] choices1 = new double[2];
        final double[] choices2 = new double[2];
        // Scale of the series for the target sum
        final double fact = targetSum <= 0 ? 1 : Solver.decadeFactor(targetSum,
                                                                 series);
        // Find proper values
        for (final double centralValue0 : series) {
            // The whole search body runs only while isDone() reports true; when it is false, the
            // remaining series values are passed over without leaving the loop.
            if (listener.isDone()) {   // scale normalized series
                final double centralValue1 = centralValue0 * fact;
                // A scaled value at or above targetSum drops one decade so that R3 leaves room for
                // R4 in the sum; with targetSum 120, a scaled value of 150 becomes 15.
                final double centralValue1a = targetSum > 0 && centralValue1 >= targetSum ?
                    centralValue1 * .1 : centralValue1;
                // R4 candidates near gain * R3
                final int count0 = Solver
                    .findBracket(gain * centralValue1a, series, choices0);
                // The do-while runs its body at least once and walks candidates from last to
                // first, so it relies on findCandidates returning a count of at least 1; a count
                // of 0 would index -1.
                int i = count0;
                do {
                    --i;
                    final double s = choices0[i];
                    // A targetSum of zero or less turns off the 20% sum filter, and the
                    // short-circuit keeps the division by targetSum to positive values only.
                    if (targetSum <= 0 ||
                        Math.abs((s + centralValue1a - targetSum) / targetSum) <= .2)
                        if (Math.abs((s / centralValue1a - gain) / gain) <= .1) {
                            // R1 candidates
                            final int count1 = Solver
                                .findBracket(coeff * centralValue1a, series, choices1);
                            int j = count1;
                            do {
                                --j;
                                final double s1 = choices1[j];
                                // R2 candidates near gain * R1
                                final int count2 = Solver
                                    .findBracket(gain * s1, series, choices2);
                                int k = count2;
                                do {
                                    --k;
                                    final double s2 = choices2[k];
                                    // The reported deviation compares the gain the chosen set
                                    // actually gives, using the same formula as computeGain, with
                                    // the requested gain.
                                    if (Math.abs((s2 / s1 - gain) / gain) <= .1)
                                        // R1, R2, R3, R4, gain deviation
                                        listener.onResult(new String[]{
                                            UnitFormatter.formatResistance(s1),
                                            UnitFormatter.formatResistance(s2),
                                            UnitFormatter.formatResistance(centralValue1a),
                                            UnitFormatter.formatResistance(s),
                                            UnitFormatter.formatSignedPercent(
                                                ((s2 / s1 + 1) *
                                                    (s / (centralValue1a + s)) / gain - 1) * 100),
                                        });
                                } while (k > 0);
                            } while (j > 0);
                        }
                } while (i > 0);
            }
        }
    }

    /**
     * Calculates gain.
     *
     * @return gain
     */
    private double computeGain() {
        // Non-inverting gain (1 + R2 / R1) times the R4 / (R3 + R4) divider. With the default base
        // values, (578.4 / 210.5 + 1) * (89.04 / 121.44) is about 2.748.
        return (r2 / r1 + 1) * (r4 / (r3 + r4));
    }

    /**
     * Constructs list of schematic items necessary to draw circuit.
     *
     * @return list of items
     */
    static ArrayList createSchematicItems() {
        final ArrayList res = new ArrayList();
        res.add(new Component(250, 50, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        res.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        res.add(new Component(225, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        res.add(new Component(125, -150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        res.add(new Component(225, -150, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
        res.add(new Component(400, -150, SchematicElement.GROUND));
        res.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));
        res.add(new Polyline(new float[]{0, 100}, new float[]{-150, -150}));
        res.add(new Polyline(new float[]{200, 200}, new float[]{25, 150}));
        res.add(new Polyline(new float[]{200, 200}, new float[]{-25, -150}));
        res.add(new Polyline(new float[]{300, 500}, new float[]{150, 150}));
        res.add(new Polyline(new float[]{300, 400}, new float[]{-150, -150}));
        res.add(new Polyline(new float[]{400, 400}, new float[]{0, 150}));
        res.add(new Junction(200, 150));
        res.add(new Junction(200, -150));
        res.add(new Junction(400, 150));
        res.add(new TextLabel(300, -140, TheApp.getStringById(R.string.SchVref)));
        return res;
    }

    /**
     * Product of gain and bandwidth.
     *
     * @return gain/bandwidth product
     */
    private double gainBandwidth() {
        return CircuitComponent.product(gain, freq, 100.);
    }

    /**
     * Returns gain string.
     *
     * @return gain string
     */
    private String gainText() {
        final double coeff = computeGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(coeff),
                                   UnitFormatter.formatDb(UnitFormatter.ratioToDb20(
                              coeff)));
    }

    /**
     * Returns input impedance string.
     *
     * @return input impedance string
     */
    private String rinText() {
        // With the default base values, R3 + R4 = 121.44, and 210.5 * 121.44 / (89.04 + 121.44) is
        // also about 121.4, so the two impedances shown agree.
        final double rin34 = r3 + r4;
        return TheApp.formatString(R.string.AmpSchRin2, UnitFormatter.formatOhms(
                               r1 * rin34 / (r4 + rin34)), UnitFormatter.formatOhms(rin34));
    }

    /**
     * Calculates optimal source resistance.
     *
     * @return optimal source resistance
     */
    private double optimalSourceResistance() {
        // The defaults give 5e-9 / 1e-12 = 5000 ohms; zero current noise returns 0 instead of
        // dividing.
        return inputCurrentNoise != 0 ? vn / inputCurrentNoise : 0;
    }

    /**
     * Calculates output noise.
     *
     * @return output noise
     */
    private double outputNoise() {
        // m0 is pi / 2 times the band width and m1 = ln(fmax / fmin) weights the 1/f corners, so
        // fmin must be above zero and below fmax, or the log yields NaN or a negative value. For
        // fmin 100 and fmax 100k, m0 is about 156923 and m1 about 6.91.
        final double noiseGain = (r1 + r2) / r1;
        final double rN0 = UnitFormatter.boltzmannProduct(r2, temperature);
        final double rN2 = UnitFormatter.boltzmannProduct(r4, temperature);
        final double m0 = .5 * Math.PI * (fmax - fmin);
        final double m1 = Math.log(fmax / fmin);
        return Math.sqrt(m0 * noiseGain * (rN0 + rN2) +
                             inputCurrentNoise * inputCurrentNoise *
                                 (r2 * r2 + r4 * r4) * (m0 + inF * m1) +
                             vn * vn * noiseGain * noiseGain * (m0 + vnF * m1));
    }

    /**
     * Calculates input noise voltage.
     *
     * @return input noise voltage
     */
    private double inputNoiseVoltage() {
        // Same terms as outputNoise without the band factors, so the result is a density per root
        // hertz rather than a total voltage.
        final double noiseGain = (r1 + r2) / r1;
        final double rN0 = UnitFormatter.boltzmannProduct(r2, temperature);
        final double rN2 = UnitFormatter.boltzmannProduct(r4, temperature);
        return Math.sqrt(noiseGain * (rN0 + rN2) +
                             inputCurrentNoise * inputCurrentNoise * (r2 * r2 + r4 * r4) +
                             vn * vn * noiseGain * noiseGain);
    }

    /**
     * Sets resistor values from a selected tuning result.
     *
     * @param type    option type
     * @param options resistor values as text
     * @param data    not used
     * @param v       not used
     * @param e       not used
     * @throws AnalysisException if a value cannot be parsed
     */
    @Override
    public final void solve(final int type, final String[] options,
                            final double[] data, final double[] v,
                            final double[] e) throws AnalysisException {
        // Option types other than the gain tuning leave the resistor values unchanged.
        if (type == R.string.TuneLblGain) {
            try {
                // Set resistor values to tune
                r1Base = r1 = UnitFormatter.parseValue(options[0]);
                r2Base = r2 = UnitFormatter.parseValue(options[1]);
                r3Base = r3 = UnitFormatter.parseValue(options[2]);
                r4Base = r4 = UnitFormatter.parseValue(options[3]);
            } catch (final NumberFormatException ex) {
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    /**
     * Returns value data of the named item.
     *
     * @param name component name
     * @param briefMode true if short summary mode is required
     * @return value data
     */
    @Override
    public final ComponentValue findNode(final String name, final boolean briefMode) {
        switch (name) {
        case "Fmin": // Feed Fmin value
            return new ComponentValue(this, name, -18, fmin, fmin);
        case "Fmax": // Feed Fmax value
            return new ComponentValue(this, name, -18, fmax, fmax);
        case "VnF": // Feed VnF value
            return new ComponentValue(this, name, -18, vnF, vnF);
        case "InF": // Feed InF value
            return new ComponentValue(this, name, -18, inF, inF);
        case "Vn": // Feed Vn value
            return new ComponentValue(this, name, -21, vn, vn);
        case "In": // Feed In value
            return new ComponentValue(this, name, -22, inputCurrentNoise, inputCurrentNoise);
        case "T": // Feed Temperature value
            return new ComponentValue(this, name, -15, temperature, temperature);
        case "Vo": // Feed output voltage value
            final double v = -vi * computeGain();
            return new ComponentValue(this, name, -11, v, v);
        case "Vi": // Feed input voltage value
            return new ComponentValue(this, name, -11, vi, vi);
        case "U1": {
            // Feed Operational amplifier parameters
            final ComponentValue res = new ComponentValue(this, name, 47,
                                                          TheApp.getStringById(R.string.LblOA));
            if (!briefMode)
                res.addRow(TheApp.getStringById(R.string.ICMinGBW),
                           UnitFormatter.formatHertz(gainBandwidth()));
            return res;
        }
        case "R1": // Feed R1 value
            return new ComponentValue(this, name, 1, r1Base, r1);
        case "R2": // Feed R2 value
            return new ComponentValue(this, name, 1, r2Base, r2);
        case "R3": // Feed R3 value
            return new ComponentValue(this, name, 1, r3Base, r3);
        case "R4": // Feed R4 value
            return new ComponentValue(this, name, 1, r4Base, r4);
        }
        // Names without an entry return null.
        return null;
    }

    /**
     * Returns list of analog values for this component.
     *
     * @param briefMode true if short summary is requested
     * @return list of analog values
     */
    @Override
    public final ArrayList getPrimaryItems(final boolean briefMode) {
        final ArrayList v = new ArrayList();
        v.add(new ComponentValue(this, "R1", 1, r1Base, r1));
        v.add(new ComponentValue(this, "R2", 1, r2Base, r2));
        v.add(new ComponentValue(this, "R3", 1, r3Base, r3));
        v.add(new ComponentValue(this, "R4", 1, r4Base, r4));
        final ComponentValue opAmp = new ComponentValue(this, "U1", 47,
                                                        TheApp.getStringById(R.string.LblOA));
        if (!briefMode)
            opAmp.addRow(TheApp.getStringById(R.string.ICMinGBW),
                         UnitFormatter.formatHertz(gainBandwidth()));
        v.add(opAmp);
        v.add(new ComponentValue(this, "R1R2", -49, "R1 || R2 = " +
            UnitFormatter.formatResistanceCompact(r1 * r2 / (r1 + r2))));
        v.add(new ComponentValue(this, "R3R4", -49, "R3 || R4 = " +
            UnitFormatter.formatResistanceCompact(r3 * r4 / (r3 + r4))));
        v.add(new ComponentValue(this, "G", -49, gainText()));
        v.add(new ComponentValue(this, "Rin", -49, rinText()));
        v.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(vi)));
        v.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(-computeGain() * vi)));
        v.add(new ComponentValue(this, "Vn", -49,
                                 TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltsPerHertz(vn))));
        v.add(new ComponentValue(this, "In", -49,
                                 TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpsPerHertz(inputCurrentNoise))));
        v.add(new ComponentValue(this, "NR", -49,
                                 TheApp.formatString(R.string.AmpSchNR1,
                            UnitFormatter.formatResistance(optimalSourceResistance()))));
        v.add(new ComponentValue(this, "VnF", -49,
                                 TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnF))));
        v.add(new ComponentValue(this, "InF", -49,
                                 TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inF))));
        v.add(new ComponentValue(this, "Fmin", -49,
                                 TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fmin))));
        v.add(new ComponentValue(this, "Fmax", -49,
                                 TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fmax))));
        v.add(new ComponentValue(this, "T", -49,
                                 TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatCelsius(temperature))));
        v.add(new ComponentValue(this, "Vndo", -49,
                                 TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltsPerHertz(
                                     inputNoiseVoltage()))));
        final double outputNoise = outputNoise();
        v.add(new ComponentValue(this, "Vno", -49,
                                 TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolts(
                                     outputNoise), UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(
                                     outputNoise)))));
        return v;
    }

    /**
     * Returns fixed curve data.
     *
     * @return raw array of curve data
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{
            {1, 1},
            {1},
            {1},
        };
    }

    /**
     * Supplies secondary visible items.
     *
     * @param briefMode true if short summary is requested
     * @return list of InfoRows
     */
    @Override
    public final ArrayList getSecondaryItems(final boolean briefMode) {
        final ArrayList res = new ArrayList();
        // Gain
        final double coeff = computeGain();
        res.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                            TheApp.formatString(R.string.SchGain2,
                                         UnitFormatter.formatNumber(coeff), UnitFormatter.formatDb(
                           UnitFormatter.ratioToDb20(coeff)))));
        // Rin
        final double rin34 = r3 + r4;
        res.add(new InfoRow(
            TheApp.getStringById(R.string.AmpRinDiff),
            UnitFormatter.formatResistance(r1 * rin34 / (r4 + rin34)) + " / " +
                UnitFormatter.formatResistance(rin34)));
        // GBW
        if (!briefMode)
            res.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
                                UnitFormatter.formatHertz(gainBandwidth())));
        return res;
    }

    /**
     * Builds list of items to display schematic.
     *
     * @param briefMode true if short summary is requested
     * @return list of schematic items
     */
    @Override
    public final ArrayList getDisplayItems(final boolean briefMode) {
        // Each label name here refers to a row key built in getValueRows, so the two lists must
        // use the same names.
        final ArrayList res = createSchematicItems();
        res.add(new TextLabel("R1R2", 210, 75));
        res.add(new TextLabel("R3R4", 210, -90));
        res.add(new TextLabel("G", 100, -225));
        res.add(new TextLabel("Rin", 100, -250));
        res.add(new TextLabel("Vi", 0, 0, 8));
        res.add(new TextLabel("Vo", 500, 160, 1));
        res.add(new Polyline(SchematicElement.FRAME, .1f,
                             new float[]{10, 10, 490, 490, 10},
                             new float[]{190, 450, 450, 190, 190}));
        res.add(new TextLabel("Vno", 20, 200));
        res.add(new TextLabel("Fmax", 20, 225));
        res.add(new TextLabel("Fmin", 20, 250));
        res.add(new TextLabel("Vndo", 20, 275));
        res.add(new TextLabel("T", 20, 300));
        res.add(new TextLabel("NR", 20, 325));
        res.add(new TextLabel("InF", 20, 350));
        res.add(new TextLabel("In", 20, 375));
        res.add(new TextLabel("VnF", 20, 400));
        res.add(new TextLabel("Vn", 20, 425));
        return res;
    }

    /**
     * Computes the base resistor values from gain and Rin and fits them to the series.
     *
     * @param omega series of standard values
     * @param v     passed on unchanged
     * @param idx   passed on unchanged
     */
    @Override
    public final void computeTable(final double[] omega, final double[] v, final double[] idx) {
        // R3 + R4 = Rin with R4 = gain * R3, R3 taken from the series; R1 = (2 * gain + 1) * R3
        // and R2 = gain * R1 give (R2 / R1 + 1) * R4 / (R3 + R4) = gain, as searchStandardValues
        // does. Gain 2.748 and Rin 120 give R3 = 32.4, R4 = 89.04, R1 = 210.5 and R2 = 578.4.
        r3Base = Solver.roundToSeries(rin / (gain + 1), omega);
        r4Base = gain * r3Base;
        r1Base = (gain * 2. + 1) * r3Base;
        r2Base = gain * r1Base;
        computeResponse(omega, v, idx); // Fit values to the series
    }

    /**
     * Fits base resistor values to the series.
     *
     * @param omega series of standard values
     * @param v     not used
     * @param idx   not used
     */
    @Override
    public final void computeResponse(final double[] omega, final double[] v, final double[] idx) {
        // The results are taken from the base values, which stay unchanged, so repeated calls with
        // different series do not compound.
        r1 = Solver.roundToSeries(r1Base, omega);
        r2 = Solver.roundToSeries(r2Base, omega);
        r3 = Solver.roundToSeries(r3Base, omega);
        r4 = Solver.roundToSeries(r4Base, omega);
    }

    /**
     * Reads input parameters and resets noise analysis defaults.
     *
     * @param parms parameters
     * @throws AnalysisException in case of error
     */
    @Override
    public final void calculate(final DataMap parms) throws AnalysisException {
        gain = parms.getDouble("Gain");
        rin = parms.getDouble("Rin");
        // The frequency falls back to 100 kHz when no value is given.
        freq = parms.getDoubleOr("Freq", 100e3);
        // The noise band spans three decades below the entered frequency, for example 100 Hz to
        // 100 kHz for the 100k default.
        fmin = freq / 1000.;
        fmax = freq;
        // Noise parameters return to their defaults on every calculate, so no earlier values carry
        // over.
        vn = 5e-9;
        inputCurrentNoise = 1e-12;
        vnF = 200;
        inF = 100;
        temperature = 25;
    }

    /**
     * Updates the linked gain field when Gain or GainDb is modified.
     *
     * @param state    input values
     * @param keyName  modified parameter
     * @param keyValue value of modified parameter
     */
    @Override
    public final void restoreState(final HashMap state, final Object keyName,
                                   final Object keyValue) {
        // keyName must not be null, because equals is called on it.
        if (keyName.equals("Gain"))
            try {
                // Gain 2.748 gives 20 * log10(2.748), about 8.78 dB, the pair used as defaults in
                // the constructor.
                double x = UnitFormatter.parseValue(keyValue.toString());
                // If value can be parsed
                if (x > 0)
                    state.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(x)));
                else
                    state.put("GainDb", "");
            } catch (final NumberFormatException ex) {
                state.put("GainDb", "");
            }
        else if (keyName.equals("GainDb"))
            try {
                // Any dB value maps to a positive ratio, so only parse failures blank the Gain
                // field.
                state.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(
                    UnitFormatter.parseValue(keyValue.toString()))));
            } catch (final NumberFormatException ex) {
                state.put("Gain", "");
            }
    }

    /**
     * Supplies tuning options.
     *
     * @return array of tuning options
     */
    @Override
    public final TuneOption[] getNodes() {
        // The column headers follow the order of the strings that searchStandardValues passes to
        // onResult: R1, R2, R3, R4, then the deviation.
        return new TuneOption[]{
            new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
                           TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(
                               gain),
                                               UnitFormatter.formatDb(UnitFormatter.ratioToDb20(
                                                   gain))),
                           TheApp.getStringById(R.string.AmpRin), UnitFormatter.formatResistance(
                                                                      rin),
                           ResistanceUnit.values(),
                           new String[]{"R1", "R2", "R3", "R4",
                                        TheApp.getStringById(R.string.TuneHdrDev)}),
        };
    }

    /**
     * Tunes component according to target value and selected set of discrete values.
     *
     * @param type     option type
     * @param target   target value
     * @param series   discrete values
     * @param rin      not used
     * @param temp     not used
     * @param listener results listener
     */
    @Override
    public final void analyze(final int type, final double target,
                              final double[] series, final double[] rin,
                              final double[] temp, final Listener listener) {
        // Option types other than the gain tuning produce no results.
        if (type == R.string.TuneLblGain)
            searchStandardValues(listener, target, series);
    }
}
