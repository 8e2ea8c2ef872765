package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.SimulationResult;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.DataMap;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type I compensation with an OTA amplifier and a capacitor.
 *
 * @see CompensatorType
 */
final class CompensationOtaTypeI extends CircuitSupport implements SimulationResult {

    // Input values
    private double freqBoost = 0;
    private double gainBoost = 0;
    private double transconductance = 0;

    // Component values: min and max
    private double rfb1Min = 4e6, rfb1Max = 4e6;    // Rfb1 resistor value, ohms
    private double rfb2Min = 25e3, rfb2Max = 25e3;   // Rfb2 resistor value, ohms
    /**
     * -1 stands until computeTable computes C1.
     */
    private double c1Min = -1, c1Max = -1;         // C1 capacitor value

    /**
     * Creates the circuit with its input fields.
     *
     * @param index  item index
     */
    CompensationOtaTypeI(int index) {
        super(CompensatorType.CompensationOTATypeI, index);

        AbstractMap context = getContext();
        // Each field gets a default text and a lower and upper limit. The Gain default 0.05623 is
        // the linear form of the -25 dB default, since 10^(-25/20) ≈ 0.05623.
        context.put("T", new Message(3, R.string.CtrInTransconductance, "100", 1., 10000.));
        context.put("F", new Message(3, R.string.CtrInFreqBoost, "20", 1., 1e6));
        context.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-25", -60., 120.));
        context.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.05623", 0.001, 1e6));
    }

    @Override
    public final double[] getValues(int index) {
        return new double[]{computePoleFreq()};
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        freqBoost = params.getDouble("F");
        // Only GainDb is read. The linear "Gain" field affects results only through the sync in
        // restoreState.
        gainBoost = UnitFormatter.dbToRatio(params.getDouble("GainDb"));
        // T is entered in microsiemens, so the default 100 becomes 1e-4 S.
        transconductance = params.getDouble("T") *1e-6;  // convert to S
    }

    @Override
    public final void computeResponse(final double[] r, final double[] c, final double[] vrf) {
        // Each Max field becomes what Solver.roundToSeries returns for the exact Min value and a
        // series array: C1 uses c and both resistors use r. vrf is not read.
        c1Max = Solver.roundToSeries(c1Min, c);
        rfb1Max = Solver.roundToSeries(rfb1Min, r);
        rfb2Max = Solver.roundToSeries(rfb2Min, r);
    }

    @Override
    public final void computeTable(final double[] r0, final double[] c0, final double[] meta) {
        // Rfb1 and Rfb2 are chosen, and C1 gives the asked gain at the boost frequency:
        // gm·Rfb2 / ((Rfb1+Rfb2)·2π·f·C1) = gain, about 88 nF for 100 µS, 20 Hz and -25 dB.
        rfb1Min = 4e6;
        rfb2Min = 25e3;
        // With the defaults, 1e-4·25e3/4.025e6 ≈ 6.21e-7, and dividing by 2π·20·0.05623 ≈ 7.07
        // gives about 8.79e-8 F.
        c1Min = transconductance * rfb2Min / ((rfb1Min + rfb2Min) * 2 * Math.PI * freqBoost * gainBoost);
        // This call must follow, since every derived result reads the Max fields it sets.
        computeResponse(r0, c0, meta);
    }

    @Override
    public final String[] getLabels(final int index) {
        return new String[] {"Fp"};
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public boolean isSelected(final int index) {
        return CircuitSupport.isSelected(this, index);
    }

    /**
     * Compute real pole frequency, hertz
     * @return real pole frequency, hertz
     */
    private double computePoleFreq() {
        // loopgain0 is the reciprocal of gm·Rfb2/(2π·C1·(Rfb1+Rfb2)), the frequency at which fp/f,
        // the gain computeBoostFreq evaluates, equals one. With the defaults and unrounded parts
        // it equals gain·fboost = 0.05623·20 ≈ 1.12 Hz.
        double loopgain0 = 2 * Math.PI * c1Max * (rfb1Max + rfb2Max) / (rfb2Max * transconductance);
        return (1. / loopgain0);
    }

    /**
     * Compute the gain at the boost frequency
     * @return gain at the boost frequency
     */
    private double computeBoostFreq() {
        // This is the expression from computePoleFreq with freqBoost added, so the result is
        // fp/fboost. With 1.12 Hz and 20 Hz that is 0.0562, the -25 dB asked for, before series
        // rounding changes C1 and the resistors.
        double loopgain0 = 2 * Math.PI * freqBoost * c1Max * (rfb1Max + rfb2Max) / (rfb2Max * transconductance);
        return (1. / loopgain0);
    }

    @Override
    public final Complex[] fillPoints(final int index, final double[] frequency, final Complex[] result) {
        // factor equals 1/fp, so each frequency enters divide as the ratio f/fp: 1 at the pole
        // frequency and 10 a decade above it. The result array is filled in place and must be at
        // least as long as frequency.
        double factor = 2 * Math.PI * c1Max * (rfb1Max + rfb2Max) / (rfb2Max * transconductance);
        for (int i = 0, n = frequency.length; i < n; i++) {
            Complex loopGain = new Complex(-1., 0.).divide(0, frequency[i] * factor);
            result[i] = loopGain;
        }
        return result;
    }

    @Override
    public final double getScale() {
        return computePoleFreq();
    }

    @Override
    public final ComponentValue findNode(final String nodeName, boolean includeRef) {
        // Component names are always answered. The U1, fc, fp and A reference entries are answered
        // only with includeRef; any other name, or a reference name without includeRef, yields
        // null.
        switch (nodeName) {
            case "Rfb1": return new ComponentValue(this, nodeName, 1, rfb1Min, rfb1Max);
            case "Rfb2": return new ComponentValue(this, nodeName, 1, rfb2Min, rfb2Max);
            case "C1": return new ComponentValue(this, nodeName, 4, c1Min, c1Max);
            default:
                if (includeRef) {
                    switch (nodeName) {
                        case "U1": return new ComponentValue(this, nodeName, -14, transconductance, transconductance);
                        case "fc": return new ComponentValue(this, nodeName, -18, freqBoost, freqBoost);
                        case "fp": return new ComponentValue(this, nodeName, -18, computePoleFreq(), computePoleFreq());
                        case "A": return new ComponentValue(this, nodeName, -26, computeBoostFreq(), computeBoostFreq());
                    }
                }
                break;
        }
        return null;
    }

    private String buildFormulaLabel() {
        double value = computeBoostFreq();
        // The gain appears twice, as a ratio and in dB through ratioToDb20, for example 0.05623
        // and -25 dB.
        return TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(value), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(value)));
    }

    @Override
    public final ArrayList getPrimaryItems(boolean emphasized) {
        ArrayList<ComponentValue> list = new ArrayList<>();
        list.add(new ComponentValue(this, "Rfb1", 1, rfb1Min, rfb1Max));
        list.add(new ComponentValue(this, "Rfb2", 1, rfb2Min, rfb2Max));
        list.add(new ComponentValue(this, "C1", 4, c1Min, c1Max));
        list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOTA))
                .addRow(TheApp.getStringById(R.string.ICTransconductance), UnitFormatter.formatSiemens(transconductance)));
        list.add(new ComponentValue(this, "cf", -49, UnitFormatter.formatHertz(freqBoost)));
        list.add(new ComponentValue(this, "pf", -49, UnitFormatter.formatHertz(computePoleFreq())));
        // Calculate boost
        String s = buildFormulaLabel();
        // When emphasized, a leading '>' is put before the gain text, the same marker
        // getDisplayItems puts before its fp and fboost labels when showAngle is set.
        if (emphasized) s = ">" + s;
        list.add(new ComponentValue(this, "A", -49, s));
        return list;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1}, {1}, {1, 1,}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean brief) {
        ArrayList<InfoRow> info = new ArrayList<>();
        info.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(computePoleFreq())));
        // A brief listing stops at the pole frequency; the full one adds the boost gain in the
        // same ratio-and-dB form as buildFormulaLabel.
        if (!brief) {
            double value = computeBoostFreq();
            info.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(value), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(value)))));
        }
        return info;
    }

    @Override
    public final void restoreState(HashMap map, Object key, Object value) {
        // Keeps the linear and dB gain fields in step whenever one of them is restored. Other keys
        // leave the map unchanged.
        if (key.equals("Gain")) {
            try {
                double gain = UnitFormatter.parseValue(value.toString());
                // Only a positive ratio has a logarithm, so a zero, negative or unparsable Gain
                // falls through and blanks GainDb. A Gain of 0.05623 becomes -25.
                if (gain > 0.0) {
                    map.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                    return;
                }
            } catch (NumberFormatException e) {
                // invalid gain clears the dB field below
            }
            map.put("GainDb", "");
            return;
        }
        if (key.equals("GainDb")) {
            try {
                // A dB value of -25 becomes 0.05623. Only text that fails to parse blanks Gain.
                map.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException e) {
                map.put("Gain", "");
            }
        }
    }

    @Override
    public final ArrayList getDisplayItems(final boolean showAngle) {
        // Prepare basic schematics
        ArrayList items = buildSchematic();

        // Add specifics ------------------------------------------------------------------
        // axes and response curve
        items.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));
        // The curve runs flat at y 550, then falls half a unit per unit of x from (75, 550). It
        // therefore meets the axis line y 400 at x 375, where the fp label sits.
        items.add(new Polyline(SchematicElement.CURVE, new float[]{25, 75, 425}, new float[]{550, 550, 375}));
        // arrows
        items.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{250, 250}, new float[]{400, 462}).setArrows(2, 2));
        if (showAngle) {
            // With showAngle, the fp and fc labels carry keys, the same names findNode answers for
            // when includeRef is set; without it they are plain text.
            items.add(new TextLabel("fp", 375, 410, ">fp", 2));
            items.add(new TextLabel("fc", 250, 485, ">fboost", 2));
        }
        else {
            items.add(new TextLabel(375, 410, "fp", 2));
            items.add(new TextLabel(250, 485, "fboost", 2));
        }
        // These keys must match the names added in getPrimaryItems ("cf", "pf", "A"), or the labels
        // stay unbound.
        items.add(new TextLabel("cf", 250, 375, 2));
        items.add(new TextLabel("pf", 375, 375, 2));
        items.add(new TextLabel("A", 250, 350, 2));

        return items;
    }

    /**
     * Build the basic schematic of the OTA circuit
     *
     * @return ArrayList of schematic elements
     */
    static ArrayList buildSchematic() {
        // Static, so the base drawing can be built without an instance; getDisplayItems adds the
        // axes, curve and labels on top of it.
        ArrayList items = new ArrayList<>();
        // Main amplifier
        items.add(
                new Component(200, 225, SchematicElement.OTA, "U1", 40, -10, 40, -100, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICTransconductance), 40, -120)}));

        // Feedback
        items.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        items.add(new Component(50, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -20, 20, -40));
        items.add(new Component(350, 150, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
        items.add(new Component(50, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));

        // Nodes
        items.add(new Component(50, 100, SchematicElement.GROUND));
        items.add(new Component(350, 100, SchematicElement.GROUND));

        items.add(new Polyline(new float[]{100, 150, 150}, new float[]{75, 75, 150}));
        // This wire joins the junction at (50, 200) on the resistor column. The next wire leaves
        // the junction at (350, 175) on C1 and runs to x 450, where the Verr label is placed.
        items.add(new Polyline(new float[]{50, 175}, new float[]{200, 200}));
        items.add(new Polyline(new float[]{350, 450}, new float[]{175, 175}));

        items.add(new Junction(50, 200));
        items.add(new Junction(350, 175));

        // Text labels
        items.add(new TextLabel(100, 85, TheApp.getStringById(R.string.SchVref)));
        items.add(new TextLabel(450, 185, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return items;
    }
}
