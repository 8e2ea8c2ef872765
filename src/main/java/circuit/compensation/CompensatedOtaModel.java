/*
 * Designs and reports a type II compensator built around a transconductance amplifier, with a
 * fixed feedback divider Rfb1/Rfb2 and an R1, C1, C2 network. The constructor registers the
 * inputs, calculate reads and checks them, and computeTable derives the nominal R1, C1 and C2.
 * computeResponse then rounds every part to a standard series and stores the results in the Scaled
 * fields. The transfer function, the node lookups, the report rows and the drawing all read only
 * these Scaled fields. So calculate must run before computeTable, and the reports show stale
 * values until computeResponse has run. restoreState keeps paired or mutually exclusive inputs
 * consistent while the user edits them.
 */
package circuit.compensation;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

final class CompensatedOtaModel extends CircuitComponent implements SimulationResult {
    /**
     * Stored in siemens; calculate converts the user's value from µS, so the default 100 becomes
     * 1e-4 S.
     */
    private double transconductance = 0;
    private double boostFrequency = 0;
    private double gainBoost = 0;
    private double phaseBoost = 0;
    private double zeroFreq1 = 0;
    private double poleFreq1 = 0;
    /**
     * Nominal fields hold exact design values and Scaled fields hold the series-rounded ones; -1
     * marks a part not yet designed by computeTable.
     */
    private double c1Nominal = -1;
    private double c1Scaled = -1;
    private double c2Nominal = -1;
    private double c2Scaled = -1;
    /**
     * The divider is fixed. Rfb2/(Rfb1 + Rfb2) = 25000/4025000 ≈ 0.00621 scales the
     * transconductance in every gain formula.
     */
    private double rfb1Nominal = 4e6;
    private double rfb1Scaled = 4e6;
    private double rfb2Nominal = 25000;
    private double rfb2Scaled = 25000;
    private double r1Nominal = -1;
    private double r1Scaled = -1;

    /**
     * Builds the static schematic: amplifier, divider, R1/C1/C2 network, grounds, wires, junctions
     * and the reference and error-voltage labels. getDisplayItems uses it as its base list.
     */
    static ArrayList buildComponents() {
        ArrayList items = new ArrayList();
        SchematicElement[] symbol = SchematicElement.OPAMP;
        String text = TheApp.getStringById(R.string.ICTransconductance);
        Component.ComponentLabel[] labels = new Component.ComponentLabel[]{new Component.ComponentLabel(
                text, 40.0F, -120.0F)};
        items.add(new Component(175.0F, 225.0F, symbol, "U1", 40.0F, -10.0F, 40.0F, -100.0F, labels));
        symbol = SchematicElement.RESISTOR_VERTICAL;
        items.add(new Component(25.0F, 275.0F, symbol, "Rfb1", 20.0F, -20.0F, 20.0F, -40.0F));
        symbol = SchematicElement.RESISTOR_VERTICAL;
        items.add(new Component(25.0F, 175.0F, symbol, "Rfb2", 20.0F, -20.0F, 20.0F, -40.0F));
        symbol = SchematicElement.RESISTOR;
        items.add(new Component(350.0F, 75.0F, symbol, "R1", 0.0F, 40.0F, 0.0F, 20.0F));
        symbol = SchematicElement.CAPACITOR_VERTICAL;
        items.add(new Component(325.0F, 150.0F, symbol, "C1", -35.0F, 0.0F, 10.0F, 0.0F));
        symbol = SchematicElement.CAPACITOR_VERTICAL;
        items.add(new Component(425.0F, 150.0F, symbol, "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        symbol = SchematicElement.TERMINAL;
        SchematicElement[] outputStyle = SchematicElement.LEAD_DOWN;
        items.add(new Component(25.0F, 300.0F, symbol, outputStyle, "Vout", -20.0F, 30.0F, 0.0F, 0.0F));
        symbol = SchematicElement.GROUND;
        items.add(new Component(25.0F, 100.0F, symbol));
        symbol = SchematicElement.GROUND;
        items.add(new Component(425.0F, 75.0F, symbol));
        float[] xs = new float[]{25.0F, 125.0F};
        items.add(new Polyline(xs, new float[]{200.0F, 200.0F}));
        xs = new float[]{75.0F, 125.0F, 125.0F};
        items.add(new Polyline(xs, new float[]{75.0F, 75.0F, 150.0F}));
        xs = new float[]{325.0F, 500.0F};
        items.add(new Polyline(xs, new float[]{175.0F, 175.0F}));
        xs = new float[]{325.0F, 325.0F};
        items.add(new Polyline(xs, new float[]{75.0F, 100.0F}));
        xs = new float[]{425.0F, 425.0F};
        items.add(new Polyline(xs, new float[]{75.0F, 100.0F}));
        items.add(new Junction(25.0F, 200.0F));
        items.add(new Junction(325.0F, 175.0F));
        items.add(new Junction(425.0F, 75.0F));
        items.add(new Junction(425.0F, 175.0F));
        text = TheApp.getStringById(R.string.SchVref);
        items.add(new TextLabel(75.0F, 85.0F, text));
        text = TheApp.getStringById(R.string.CtrCompVerr);
        items.add(new TextLabel(500.0F, 185.0F, text, 1));
        return items;
    }

    /**
     * Each input is a Message with a default and a lower and upper bound. The Gain default 0.05623
     * is 10^(-25/20), matching the GainDb default of -25. Z1 and P1 default to the auto text, so
     * the phase boost drives the design.
     */
    CompensatedOtaModel(int kind) {
        super(CompensatorType.CompensationOTATypeII, kind);
        AbstractMap inputs = this.getContext();
        inputs.put("T", new Message(3, R.string.CtrInTransconductance, "100", 1.0, 1.0E4));
        inputs.put("F", new Message(3, R.string.CtrInFreqBoost, "20", 1.0, 1.0E6));
        inputs.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-25", -60.0, 120.0));
        inputs.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.05623", 0.001, 1.0E6));
        inputs.put("P", new Message(3, R.string.CtrInPhaseBoost, "50", 1.0, 89.0));
        inputs.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1.0E6));
        inputs.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5.0E6));
    }

    /**
     * Frequency where the integrator term gm·Rfb2/((Rfb1 + Rfb2)·2π(C1 + C2)) reaches unity. With
     * 100 µS and C1 + C2 = 242 nF, this gives 6.21e-7 / 1.52e-6 ≈ 0.41 Hz.
     */
    private double boostPoleFreq() {
        return this.transconductance * this.rfb2Scaled
                / ((this.rfb1Scaled + this.rfb2Scaled) * 6.283185307179586 * (this.c1Scaled + this.c2Scaled));
    }

    /**
     * R1 with C1 and C2 in series sets the upper pole. With 104 kΩ, 210 nF and 32 nF, the series
     * value is 27.8 nF and fp1 ≈ 55 Hz.
     */
    private double combinedPoleFreq() {
        return 1.0 / (this.r1Scaled * 6.283185307179586 * (this.c1Scaled * this.c2Scaled / (this.c1Scaled + this.c2Scaled)));
    }

    /**
     * R1 with C1 alone sets the zero. With 104 kΩ and 210 nF, fz1 ≈ 7.3 Hz.
     */
    private double zero1Freq() {
        return 1.0 / (this.r1Scaled * 6.283185307179586 * this.c1Scaled);
    }

    /**
     * The inverting integrator contributes +90°, so taking 90° off the response angle leaves only
     * the boost, atan(f/fz1) − atan(f/fp1).
     */
    private static double phaseDegrees(Complex value) {
        return value.phaseDegrees() - 90.0;
    }

    /**
     * True selects the explicit Z1/P1 frequencies instead of placing them around the boost
     * frequency.
     */
    private boolean hasNoPhaseBoost() {
        boolean noPhase;
        if (this.phaseBoost <= 0.0) {
            noPhase = true;
        } else {
            noPhase = false;
        }

        return noPhase;
    }

    // Transfer function of the type II OTA compensator at each frequency
    @Override
    public final Complex[] fillPoints(int index, double[] frequencies, Complex[] output) {
        // The coefficients factor into −gm·Rfb2/((Rfb1 + Rfb2)(C1 + C2)) · (1 + jωR1C1) / (jω(1 +
        // jωR1·C1C2/(C1 + C2))). That is a pole at the origin, a zero at zero1Freq and a pole at
        // combinedPoleFreq. The index argument is not used, and output must have at least as many
        // slots as frequencies.
        double numerator = -(this.transconductance * this.rfb2Scaled);
        double numeratorSlope = this.c1Scaled * this.r1Scaled * numerator;
        double feedbackSum = this.rfb1Scaled + this.rfb2Scaled;
        double denominatorSlope = feedbackSum * (this.c1Scaled + this.c2Scaled);
        double denominatorSquare = -(this.r1Scaled * this.c1Scaled * this.c2Scaled / (this.c1Scaled + this.c2Scaled)) * denominatorSlope;
        int count = frequencies.length;

        for (int n = 0; n < count; ++n) {
            double omega = frequencies[n] * 6.283185307179586;
            // The two divide arguments are the ω² and ω terms of the denominator, which has no
            // constant term, so a zero frequency divides by zero.
            output[n] = (new Complex(numerator, numeratorSlope * omega)).divide(denominatorSquare * omega * omega, omega * denominatorSlope);
        }

        return output;
    }

    @Override
    public final double[] getValues(int index) {
        double zero = this.zero1Freq();
        double pole = this.combinedPoleFreq();
        return new double[]{zero, pole};
    }

    @Override
    public final ComponentValue findNode(String name, boolean data) {
        // Starts at 3 so that "fz1", which sets no kind in the switch below, falls through to the
        // zero frequency.
        int kind = 3;
        switch (name) {
            case "C1":
                return new ComponentValue(this, name, 4, this.c1Nominal, this.c1Scaled);
            case "C2":
                return new ComponentValue(this, name, 4, this.c2Nominal, this.c2Scaled);
            case "R1":
                return new ComponentValue(this, name, 1, this.r1Nominal, this.r1Scaled);
            case "Rfb1":
                return new ComponentValue(this, name, 1, this.rfb1Nominal, this.rfb1Scaled);
            case "Rfb2":
                return new ComponentValue(this, name, 1, this.rfb2Nominal, this.rfb2Scaled);
            // Names that are not part names resolve only when data is true. U1 gives the
            // transconductance, and fp0, fp1 and fz1 give the computed frequencies. Anything else
            // returns null.
            default:
                if (data) {
                    switch (name) {
                        case "U1":
                            kind = 0;
                            break;
                        case "fp0":
                            kind = 1;
                            break;
                        case "fp1":
                            kind = 2;
                            break;
                        case "fz1":
                            break;
                        default:
                            kind = -1;
                            break;
                    }

                    double value;
                    switch (kind) {
                        case 0:
                            value = this.transconductance;
                            return new ComponentValue(this, name, -14, value, value);
                        case 1:
                            value = this.boostPoleFreq();
                            return new ComponentValue(this, name, -18, value, value);
                        case 2:
                            value = this.combinedPoleFreq();
                            return new ComponentValue(this, name, -18, value, value);
                        case 3:
                            value = this.zero1Freq();
                            return new ComponentValue(this, name, -18, value, value);
                        default:
                            break;
                    }
                }
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean detailed) {
        ArrayList values = new ArrayList();
        values.add(new ComponentValue(this, "Rfb1", 1, this.rfb1Nominal, this.rfb1Scaled));
        values.add(new ComponentValue(this, "Rfb2", 1, this.rfb2Nominal, this.rfb2Scaled));
        values.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1Scaled));
        values.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1Scaled));
        values.add(new ComponentValue(this, "C2", 4, this.c2Nominal, this.c2Scaled));
        String otaLabel = TheApp.getStringById(R.string.LblOTA);
        values.add(new ComponentValue(this, "U1", 47, otaLabel).addRow(
                TheApp.getStringById(R.string.ICTransconductance), UnitFormatter.formatSiemens(this.transconductance)));
        double zero = this.zero1Freq();
        double pole = this.combinedPoleFreq();
        String text = UnitFormatter.formatHertz(zero);
        values.add(new ComponentValue(this, "zf1", -49, text));
        text = UnitFormatter.formatHertz(pole);
        values.add(new ComponentValue(this, "pf1", -49, text));
        // The summary is evaluated at the requested boost frequency. The detailed view uses the
        // geometric mean of the rounded zero and pole instead, which is where the phase bump
        // peaks. Without rounding, fz1·fp1 = F², so both frequencies would agree.
        double frequency = this.boostFrequency;
        if (detailed) {
            frequency = Math.sqrt(zero * pole);
            text = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(frequency));
            values.add(new ComponentValue(this, "cf", -49, text));
            text = UnitFormatter.formatHertz(this.boostPoleFreq());
            values.add(new ComponentValue(this, "pf0", -49, text));
        }

        // Evaluates the transfer function at one frequency to report the gain magnitude, its dB
        // value and the phase boost actually achieved.
        Complex response = this.fillPoints(0, new double[]{frequency}, new Complex[1])[0];
        double magnitude = response.magnitude();
        text = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(magnitude),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(magnitude)));
        values.add(new ComponentValue(this, "A", -49, text));
        text = TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseDegrees(response)));
        values.add(new ComponentValue(this, "P", -49, text));
        return values;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F}, {1.0F}, {1.0F, 1.0F}, {1.0F}, {1.0F}, {1.0F}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean detailed) {
        // Lists the same figures as getPrimaryItems as labelled rows: fp0, fz1, fp1, the optional
        // mean frequency, and then gain and phase at the chosen frequency.
        ArrayList rows = new ArrayList();
        String label = TheApp.getStringById(R.string.CtrCompFp0);
        rows.add(new InfoRow(label, UnitFormatter.formatHertz(this.boostPoleFreq())));
        double zero = this.zero1Freq();
        double pole = this.combinedPoleFreq();
        label = TheApp.getStringById(R.string.CtrCompFz1);
        rows.add(new InfoRow(label, UnitFormatter.formatHertz(zero)));
        label = TheApp.getStringById(R.string.CtrCompFp1);
        rows.add(new InfoRow(label, UnitFormatter.formatHertz(pole)));
        double frequency = this.boostFrequency;
        if (detailed) {
            frequency = Math.sqrt(zero * pole);
            label = TheApp.getStringById(R.string.CtrFboost);
            rows.add(new InfoRow(label, UnitFormatter.formatHertz(frequency)));
        }

        Complex response = this.fillPoints(0, new double[]{frequency}, new Complex[1])[0];
        double magnitude = response.magnitude();
        label = TheApp.getStringById(R.string.CtrGainBoost);
        String gainText = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(magnitude),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(magnitude)));
        rows.add(new InfoRow(label, gainText));
        double phase = phaseDegrees(response);
        label = TheApp.getStringById(R.string.CtrCompPhaseBoost);
        rows.add(new InfoRow(label, UnitFormatter.formatDegrees(phase)));
        return rows;
    }

    @Override
    public final ArrayList getDisplayItems(boolean detailed) {
        // Adds a sketch under the schematic: axes, a magnitude asymptote that falls, flattens
        // between x = 175 and 325, and falls again, and a phase line with a matching bump. Dashed
        // markers at x = 175 and 325 sit under fz1 and fp1.
        ArrayList items = buildComponents();
        items.add(new ArrowLine(SchematicElement.ARROW, new float[]{25.0F, 25.0F, 475.0F},
                new float[]{575.0F, 400.0F, 400.0F}).setArrows(2, 2));
        items.add(new Polyline(SchematicElement.WIRE, new float[]{25.0F, 175.0F, 325.0F, 425.0F},
                new float[]{575.0F, 500.0F, 500.0F, 450.0F}));
        items.add(new Polyline(SchematicElement.WIRE, new float[]{25.0F, 150.0F, 200.0F, 300.0F, 350.0F, 425.0F},
                new float[]{425.0F, 425.0F, 475.0F, 475.0F, 425.0F, 425.0F}));
        if (detailed) {
            items.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[]{175.0F, 375.0F},
                    new float[]{500.0F, 400.0F}));
        }

        items.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[]{175.0F, 175.0F},
                new float[]{400.0F, 500.0F}));
        items.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[]{325.0F, 325.0F},
                new float[]{400.0F, 500.0F}));
        items.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[]{225.0F, 275.0F},
                new float[]{425.0F, 425.0F}));
        items.add(new ArrowLine(SchematicElement.ARROW, 0.1F, new float[]{250.0F, 250.0F},
                new float[]{400.0F, 500.0F}).setArrows(2, 2));
        items.add(new ArrowLine(SchematicElement.ARROW, 0.1F, new float[]{250.0F, 250.0F},
                new float[]{425.0F, 475.0F}).setArrows(2, 2));
        // The detailed view labels the markers with keyed values and adds fp0 and the mean
        // frequency. The summary view labels them with the R1·C1 and R1·C2 products that set them.
        if (detailed) {
            items.add(new TextLabel("fz1", 175.0F, 405.0F, ">fz1", 2));
            items.add(new TextLabel("fp1", 325.0F, 405.0F, ">fp1", 2));
            items.add(new TextLabel("fp0", 375.0F, 405.0F, ">fp0", 2));
            items.add(new TextLabel("pf0", 375.0F, 435.0F, 2));
            items.add(new TextLabel("cf", 200.0F, 510.0F));
        } else {
            items.add(new TextLabel(175.0F, 405.0F, "fz1", 2));
            items.add(new TextLabel(175.0F, 480.0F, "R1 C1", 2));
            items.add(new TextLabel(325.0F, 405.0F, "fp1", 2));
            items.add(new TextLabel(325.0F, 510.0F, "R1 C2", 2));
            items.add(new TextLabel(250.0F, 510.0F, "fboost", 2));
        }

        items.add(new TextLabel("zf1", 175.0F, 375.0F, 2));
        items.add(new TextLabel("pf1", 325.0F, 375.0F, 2));
        items.add(new TextLabel("A", 250.0F, 350.0F, 2));
        items.add(new TextLabel("P", 250.0F, 325.0F, 2));
        items.add(new TextLabel(175.0F, 550.0F, "C1 >> C2"));
        return items;
    }

    @Override
    public final double getScale() {
        // Geometric mean of fz1 and fp1: 7.3 Hz and 55 Hz give about 20 Hz.
        double zero = this.zero1Freq();
        double pole = this.combinedPoleFreq();
        return Math.sqrt(zero * pole);
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public final void computeTable(double[] scale, double[] capacitorScale, double[] temperature) {
        // The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
        // entered. C1 + C2 gives the asked gain at f, fp1/fz1 = (C1 + C2)/C2 and R1 sets fz1. 20
        // Hz, 50° and -25 dB give C1 210 nF, C2 32 nF and R1 104 kΩ. computeResponse then derives
        // every Scaled field from the nominals.
        double k = Math.tan(Math.toRadians(45.0 + this.phaseBoost / 2.0));
        // With a 50° boost, k = tan(70°) ≈ 2.75, so 20 Hz gives fz ≈ 7.3 Hz and fp ≈ 55 Hz. With
        // no boost, k is 1 and the entered frequencies are used.
        double fz = this.hasNoPhaseBoost() ? this.zeroFreq1 : this.boostFrequency / k;
        double fp = this.hasNoPhaseBoost() ? this.poleFreq1 : this.boostFrequency * k;
        // The divider is reset here because computeResponse overwrites the Scaled values with
        // their rounded forms.
        this.rfb1Nominal = 4.0E6;
        this.rfb1Scaled = 4.0E6;
        this.rfb2Nominal = 2.5e4;
        this.rfb2Scaled = 2.5e4;
        // Total capacitance ct makes |H(f)| equal gainBoost, because each hypot term is the
        // magnitude of one factor (1 + jf/fz) or (1 + jf/fp). In the 20 Hz example, 6.21e-7 · 2.92
        // / (2π·20·0.0562·1.06) ≈ 242 nF.
        double ct = this.transconductance * this.rfb2Nominal / (this.rfb1Nominal + this.rfb2Nominal) * Math.hypot(1.0, this.boostFrequency / fz)
                / (6.283185307179586 * this.boostFrequency * this.gainBoost * Math.hypot(1.0, this.boostFrequency / fp));
        // Because fp1/fz1 = (C1 + C2)/C2, C2 = ct·fz/fp = ct/k². It is always smaller than C1 when
        // fz < fp.
        this.c2Nominal = ct * fz / fp;
        this.c1Nominal = ct - this.c2Nominal;
        this.r1Nominal = 1.0 / (6.283185307179586 * fz * this.c1Nominal);
        this.computeResponse(scale, capacitorScale, temperature);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public final void computeResponse(double[] scale, double[] capacitorScale, double[] temperature) {
        // Resistors round against scale and capacitors against capacitorScale. Every formula in
        // this class reads these Scaled values, never the nominals.
        this.rfb1Scaled = Solver.roundToSeries(this.rfb1Nominal, scale);
        this.rfb2Scaled = Solver.roundToSeries(this.rfb2Nominal, scale);
        this.r1Scaled = Solver.roundToSeries(this.r1Nominal, scale);
        this.c1Scaled = Solver.roundToSeries(this.c1Nominal, capacitorScale);
        this.c2Scaled = Solver.roundToSeries(this.c2Nominal, capacitorScale);
    }

    @Override
    public final String[] getLabels(int index) {
        // Same order as the pair returned by getValues.
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // Gain is taken only from GainDb. The linear Gain field is kept in step by restoreState
        // and is not read here.
        this.transconductance = data.getDouble("T") * 1.0E-6;
        this.boostFrequency = data.getDouble("F");
        this.gainBoost = UnitFormatter.dbToRatio(data.getDouble("GainDb"));
        // A missing phase boost, zero or pole defaults to 0, which counts as not given in the
        // checks below.
        this.phaseBoost = data.getDoubleOr("P", 0.0);
        this.zeroFreq1 = data.getDoubleOr("Z1", 0.0);
        this.poleFreq1 = data.getDoubleOr("P1", 0.0);
        // Without a phase boost both frequencies must be given
        if (this.phaseBoost <= 0.0 && (this.zeroFreq1 <= 0.0 || this.poleFreq1 <= 0.0)) {
            String message = TheApp.getStringById(R.string.CtrExNoPhaseNoFr);
            throw new AnalysisException(message);
        }

        // The zero must lie below the pole, or computeTable would produce C2 ≥ ct and a negative
        // C1.
        if (this.hasNoPhaseBoost() && this.zeroFreq1 >= this.poleFreq1) {
            String message = TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1),
                    TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(this.poleFreq1));
            throw new AnalysisException(message);
        }
    }

    @Override
    public final void restoreState(HashMap values, Object key, Object value) {
        // Editing the linear gain rewrites the dB field, so 0.05623 becomes -25. A gain of zero or
        // less, or unparsable text, clears the dB field instead.
        if (key.equals("Gain")) {
            try {
                double gain = UnitFormatter.parseValue(value.toString());
                if (gain > 0.0) {
                    values.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                    return;
                }
            } catch (NumberFormatException e) {
            }

            values.put("GainDb", "");
            return;
        }

        // The reverse conversion: -25 dB becomes 0.05623. Unparsable text clears Gain.
        if (key.equals("GainDb")) {
            try {
                values.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
                return;
            } catch (NumberFormatException e) {
                values.put("Gain", "");
                return;
            }
        }

        // Phase boost and explicit frequencies are mutually exclusive inputs
        if (key.equals("P")) {
            values.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            values.put("P1", TheApp.getStringById(R.string.WzdInAuto));
            return;
        }

        // Keys other than Z1 and P1 change nothing. Editing either frequency switches the phase
        // boost back to auto.
        if (!key.equals("Z1") && !key.equals("P1")) {
            return;
        }

        values.put("P", TheApp.getStringById(R.string.WzdInAuto));
    }

    @Override
    public boolean isSelected(int index) {
        return CircuitSupport.isSelected(this, index);
    }
}
