/*
 * Sizes the resistors of a two-op-amp differential driver from an entered gain, output resistance,
 * feedback resistor and frequency, and shows the results on a drawn schematic. calculate() reads
 * and checks the inputs into fields, computeTable() derives the nominal values in a fixed order,
 * and computeResponse() rounds every nominal into the effective values. The gain,
 * output-resistance and parallel-resistance helpers read those effective values. findNode(),
 * getPrimaryItems() and getSecondaryItems() turn them into display rows keyed by the schematic's
 * component and label names, while restoreState() keeps the linear and dB gain fields in step
 * during editing.
 */
package app.circuit.amp;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Differential-input, balanced-output driver with an active termination.
 */
final class DiffInBalOutDriver extends CircuitComponent implements Serializable {

    // Nominal resistor values and their effective values for the given tolerances
    private double nominalR1 = -1d, nominalR2 = -1d;
    private double nominalR3 = -1d, nominalR4 = -1d, nominalR5 = -1d;
    private double nominalRo = -1d;
    /**
     * -1 marks a value not computed yet. effR4 keeps it until computeResponse() runs, because
     * computeTable() sets only nominalR4.
     */
    private double effR1 = -1d, effR2 = -1d;
    private double effR3 = -1d, effR4 = -1d, effR5 = -1d;
    private double effRo = -1d;
    private double gain = 0d;
    /**
     * These defaults match the constructor's Rout default and the Freq fallback in calculate(), so
     * the helpers have inputs before the first calculate().
     */
    private double rout = 50d;
    /**
     * Zero selects Auto, under which computeTable() uses Rout/5 for Ro.
     */
    private double roSetting = 0d;
    private double rfb = 0d;
    private double freq = 100e3d;    // Hz

    DiffInBalOutDriver(int typeId) {
        super(DriverType.DiffInBalOutActTermDriver, typeId);
        AbstractMap ctx = getContext();
        // Each entry registers an input field with its default text and allowed range. The Gain
        // and GainDb defaults are the same value, since 20·log10(0.5) ≈ -6.021.
        ctx.put("Gain", new Message(3, R.string.AmpInGain, "0.5", .001, 1e6));
        ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -60, 120));
        ctx.put("Rout", new Message(3, R.string.DrvInRout, "50", .001, 1000));
        // The default is the Auto text rather than a number. calculate() reads Ro with a 0
        // fallback, and 0 means Auto.
        ctx.put("Ro", new Message(3, R.string.DrvInRo, TheApp.getStringById(R.string.WzdInAuto), 0d, 1000d));
        ctx.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1d, 100e3));
        ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1d, 10e6));
    }

    // Gain with the output loaded by Rout
    private double fullGain() {
        // Dividing numerator and denominator by the unloaded denominator gives fullGain =
        // simplifiedGain · Rout / (Rout + routOut()). When the design output resistance equals the
        // entered Rout of 50, the loaded gain is half the unloaded one, which is 0.5 for the
        // default gain.
        double r4p3 = effR4 + effR3;
        double r3m4 = effR3 * effR4;
        double rin = r4p3 * effR5 + r3m4;
        return (rin * effR2 * rout) /
                (((effR5 + effR4 + 4.0 * effR3) * effR1 * effRo
                        + (effR1 * effR4 - effR2 * effR3) * effR5 + (effR2 + effR1 + effR1) * effR3 * effR4) * rout
                        + rin * 2.0 * effR1 * effRo);
    }

    // Unloaded gain
    private double simplifiedGain() {
        // This has the same network numerator and denominator as fullGain() but no load term.
        // computeTable() solves R4 so that this equals twice the entered gain.
        return (((effR4 + effR3) * effR5 + effR3 * effR4) * effR2 /
                ((effR5 + effR4 + 4.0 * effR3) * effR1 * effRo +
                        (effR1 * effR4 - effR2 * effR3) * effR5 + (effR2 + effR1 + effR1) * effR3 * effR4));
    }

    /**
     * The circuit is drawn as two halves mirrored about y = 0, so each resistor name appears
     * twice. Component names and the four text label keys must match the names used in findNode()
     * and getPrimaryItems().
     */
    static ArrayList<Object> buildSchematicItems() {
        ArrayList<Object> d = new ArrayList<>();
        d.add(new Component(200f, 175f, SchematicElement.OPAMP, "U1", 80f, -30f, 70f, -90f));
        d.add(new Component(200f, -75f, SchematicElement.OPAMP_MIRRORED, "U2", 80f, -30f, 70f, -90f));
        d.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R1", 0f, 40f, 0f, 20f));
        d.add(new Component(75f, -150f, SchematicElement.RESISTOR, "R1", 0f, -35f, 0f, -55f));
        d.add(new Component(275f, 200f, SchematicElement.RESISTOR, "R2", -10f, 20f, 20f, 20f));
        d.add(new Component(275f, -200f, SchematicElement.RESISTOR, "R2", -10f, -35f, 20f, -35f));
        d.add(new Component(75f, 100f, SchematicElement.RESISTOR, "R3", 0f, -35f, 0f, -55f));
        d.add(new Component(75f, -100f, SchematicElement.RESISTOR, "R3", 0f, 40f, 0f, 20f));
        d.add(new Component(175f, 50f, SchematicElement.RESISTOR, "R4", 60f, 5f, 90f, 5f));
        d.add(new Component(175f, -50f, SchematicElement.RESISTOR, "R4", 60f, -25f, 90f, -25f));
        d.add(new Component(325f, 25f, SchematicElement.RESISTOR, "R5", 20f, 30f, 50f, 30f));
        d.add(new Component(325f, -25f, SchematicElement.RESISTOR, "R5", 20f, -50f, 50f, -50f));
        d.add(new Component(375f, 150f, SchematicElement.RESISTOR, "Ro", 0f, 20f, 0f, -35f));
        d.add(new Component(375f, -150f, SchematicElement.RESISTOR, "Ro", 0f, 20f, 0f, -35f));
        d.add(new Component(50f, 100f, SchematicElement.GROUND));
        d.add(new Component(50f, -100f, SchematicElement.GROUND));
        d.add(new Polyline(new float[]{0f, 50f}, new float[]{150f, 150f}));
        d.add(new Polyline(new float[]{0f, 50f}, new float[]{-150f, -150f}));
        d.add(new Polyline(new float[]{150f, 150f, 300f}, new float[]{100f, 25f, 25f}));
        d.add(new Polyline(new float[]{150f, 150f, 300f}, new float[]{-100f, -25f, -25f}));
        d.add(new Polyline(new float[]{150f, 150f, 250f}, new float[]{150f, 200f, 200f}));
        d.add(new Polyline(new float[]{150f, 150f, 250f}, new float[]{-150f, -200f, -200f}));
        d.add(new Polyline(new float[]{350f, 350f}, new float[]{125f, 200f}));
        d.add(new Polyline(new float[]{350f, 350f}, new float[]{-125f, -200f}));
        // The two R5 output wires cross: the lower R5 runs up to the upper output net at (425,
        // 50), and the upper R5 runs down to the lower output net at (450, -50). This is why these
        // two junctions are not mirror images.
        d.add(new Polyline(new float[]{400f, 425f, 425f}, new float[]{-25f, -25f, 50f}));
        d.add(new Polyline(new float[]{400f, 450f, 450f}, new float[]{25f, 25f, -50f}));
        d.add(new Polyline(new float[]{250f, 450f, 450f, 500f}, new float[]{50f, 50f, 150f, 150f}));
        d.add(new Polyline(new float[]{250f, 450f, 450f, 500f}, new float[]{-50f, -50f, -150f, -150f}));
        d.add(new Junction(150f, 150f));
        d.add(new Junction(150f, -150f));
        d.add(new Junction(150f, 100f));
        d.add(new Junction(150f, -100f));
        d.add(new Junction(150f, 50f));
        d.add(new Junction(150f, -50f));
        d.add(new Junction(350f, 150f));
        d.add(new Junction(350f, -150f));
        d.add(new Junction(450f, 150f));
        d.add(new Junction(450f, -150f));
        d.add(new Junction(425f, 50f));
        d.add(new Junction(450f, -50f));
        // These four keys must match the -49 label rows built in getPrimaryItems().
        d.add(new TextLabel("G", 75f, -275f));
        d.add(new TextLabel("Rout", 75f, -300f));
        d.add(new TextLabel("R1R2", 0f, 5f));
        d.add(new TextLabel("R3R4R5", 0f, -20f));
        return d;
    }

    // Minimum op-amp gain-bandwidth for the entered gain and frequency
    private double minGbw() {
        // Combines the entered gain and frequency with the constant 400. The same figure appears
        // on the U1 and U2 rows and in the full secondary list.
        return product(gain, freq, 400d);
    }

    // Parallel resistor value = R1 || R2
    private double parallelR1R2() {
        // With R1 16210 and R2 6810: 16210 * 6810 / 23020 ≈ 4795 Ω.
        return effR1 * effR2 / (effR1 + effR2);
    }

    // Returns a formatted string describing the gain
    private String gainText(boolean simplified) {
        // The simplified view halves the unloaded gain, so with R4 solved for twice the entered
        // gain it shows the entered gain again. The full view uses the loaded gain, which already
        // includes that halving through the Rout divider.
        double g = simplified ? simplifiedGain() * .5d : fullGain();
        // A negative gain means the rounded values give no usable design, so a no-solution text is
        // shown instead of a number.
        if (g < 0d) return TheApp.getStringById(R.string.SchNoSolution);
        return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(g),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
    }

    // Returns a formatted string describing the output impedance
    private String routText() {
        return TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(routOut()));
    }

    // Returns value of R3 || R4 || R5
    private double parallelR3R4R5() {
        // With R3 24280, R4 12930 and R5 48600: 1 / (1/24280 + 1/12930 + 1/48600) ≈ 7189 Ω.
        return 1d / (1d / effR3 + 1d / effR4 + 1d / effR5);
    }

    // Returns minimum input resistance to drive this circuit.
    private double rinMin() {
        // With R1 16210, R2 6810, R3 24280, Ro 10.5 and R4 12930 this is 16210 - 6810 * 24280 /
        // (10.5 + 12930) ≈ 3433 Ω. Callers report twice this, about 6865 Ω.
        return effR1 - effR2 * effR3 / (effRo + effR4);
    }

    // Returns the effective output impedance.
    private double routOut() {
        double m3p4 = effR4 + effR3;
        // This rin is the same numerator term used by both gain formulas.
        double rin = m3p4 * effR5 + effR3 * effR4;
        double divisor = (effR5 + effR4 + 4 * effR3) * effR1 * effRo
                + (effR1 * effR4 - effR2 * effR3) * effR5 + (effR2 + effR1 + effR1) * effR3 * effR4;
        // A zero or negative shared denominator gives no meaningful network value, so the bare Ro
        // is reported instead.
        if (divisor <= 0d) return effRo;
        else return rin * effR1 * (effRo + effRo) / divisor;
    }

    @Override
    public final ComponentValue findNode(String node, boolean simplified) {
        // The names match the schematic components. Any other name, including the four label keys,
        // falls through to null.
        switch (node) {
            case "R1":
                return new ComponentValue(this, node, 1, nominalR1, effR1);
            case "R2":
                return new ComponentValue(this, node, 1, nominalR2, effR2);
            case "R3":
                return new ComponentValue(this, node, 1, nominalR3, effR3);
            case "R4":
                return new ComponentValue(this, node, 1, nominalR4, effR4);
            case "R5":
                return new ComponentValue(this, node, 1, nominalR5, effR5);
            case "Ro":
                return new ComponentValue(this, node, 1, nominalRo, effRo);
            case "U1":
            case "U2": {
                // Both op-amps get the same row. The GBW row is added only in the full view.
                ComponentValue d = new ComponentValue(this, node, 47, TheApp.getStringById(R.string.LblOA));
                if (!simplified) {
                    d.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
                }
                return d;
            }
        }
        return null;
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean simplified) {
        ArrayList<ComponentValue> results = new ArrayList<>();
        String tl = TheApp.getStringById(R.string.ICTolerance);
        // Every resistor row gets this same tolerance text.
        String tolValue = UnitFormatter.formatPercent(0.1);
        ComponentValue d = new ComponentValue(this, "R1", 1, nominalR1, effR1);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "R2", 1, nominalR2, effR2);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "R3", 1, nominalR3, effR3);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "R4", 1, nominalR4, effR4);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "R5", 1, nominalR5, effR5);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "Ro", 1, nominalRo, effRo);
        d.addRow(tl, tolValue);
        results.add(d);
        d = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!simplified) {
            d.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
        }
        results.add(d);
        d = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!simplified) {
            d.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
        }
        results.add(d);
        // Text rows with type -49 are keyed to the TextLabel entries placed by
        // buildSchematicItems().
        d = new ComponentValue(this, "G", -49, gainText(simplified));
        results.add(d);
        d = new ComponentValue(this, "Rout", -49, routText());
        results.add(d);
        d = new ComponentValue(this, "R1R2", -49, "R1 || R2 = " + UnitFormatter.formatResistance(parallelR1R2()));
        results.add(d);
        d = new ComponentValue(this, "R3R4R5", -49, "R3 || R4 || R5 = " + UnitFormatter.formatResistance(parallelR3R4R5()));
        results.add(d);
        return results;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1f, 1f}, {1f, 1f}, {1f}, {1f}};
    }

    @Override
    public final ArrayList<InfoRow> getSecondaryItems(boolean simplified) {
        ArrayList<InfoRow> results = new ArrayList<>(4);
        InfoRow d;
        // Only the simplified path returns an empty list for a negative gain. The full path lists
        // its rows whatever the sign.
        if (simplified) {
            double sg = simplifiedGain() * .5d;
            if (sg < 0d) return results;
            String gl = TheApp.getStringById(R.string.SchGain);
            String gv = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(sg),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(sg)));
            d = new InfoRow(gl, gv);
            results.add(d);
            gl = TheApp.getStringById(R.string.DrvRout);
            gv = UnitFormatter.formatResistance(routOut());
            d = new InfoRow(gl, gv);
            results.add(d);
            gl = TheApp.getStringById(R.string.DrvRinMin);
            // The input-resistance row shows twice rinMin(), as the example in rinMin() traces.
            gv = UnitFormatter.formatOhms(rinMin() * 2d);
            d = new InfoRow(gl, gv);
            results.add(d);
        } else {
            double fg = fullGain();
            String l = TheApp.getStringById(R.string.SchGain);
            String v = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(fg),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(fg)));
            d = new InfoRow(l, v);
            results.add(d);
            l = TheApp.getStringById(R.string.DrvRout);
            v = UnitFormatter.formatResistance(routOut());
            d = new InfoRow(l, v);
            results.add(d);
            l = TheApp.getStringById(R.string.DrvRinMin);
            v = UnitFormatter.formatOhms(rinMin() * 2);
            d = new InfoRow(l, v);
            results.add(d);
            l = TheApp.getStringById(R.string.AmpGBW);
            v = UnitFormatter.formatHertz(minGbw());
            d = new InfoRow(l, v);
            results.add(d);
        }
        return results;
    }

    @Override
    public final ArrayList getDisplayItems(boolean simplified) {
        // A fresh list is built on every call, so callers may change it freely.
        return buildSchematicItems();
    }

    @Override
    public final void computeTable(double[] limits, double[] skews, double[] skewChk) {
        // routOut() / simplifiedGain() = 2·R1·Ro/R2, so Rout and an unloaded gain of 2·gain give
        // R1 = Rout·R2/(4·gain·Ro). R2 is Rfb, R3 = 1.5·R1 and R5 = 2·R3; R4 then solves
        // simplifiedGain() = 2·gain. Ro is the entered one, or Rout/5 on Auto. Each is taken from
        // the rounded values before it.
        nominalRo = roSetting > 0d ? roSetting : rout * .2d;
        effRo = Solver.roundToSeries(nominalRo, limits);
        nominalR2 = rfb;
        effR2 = Solver.roundToSeries(nominalR2, limits);
        nominalR1 = rout * effR2 / (4d * gain * effRo);
        effR1 = Solver.roundToSeries(nominalR1, limits);
        nominalR3 = 1.5d * effR1;
        effR3 = Solver.roundToSeries(nominalR3, limits);
        nominalR5 = 2d * effR3;
        effR5 = Solver.roundToSeries(nominalR5, limits);
        double g2 = gain + gain;
        // This closed form comes from setting simplifiedGain() equal to g2 and collecting the R4
        // terms. It is not rounded here, and a zero denominator or a negative result is left as it
        // is.
        nominalR4 = (effR2 * effR3 * effR5 - g2 * (effR1 * effRo * (effR5 + 4d * effR3) - effR2 * effR3 * effR5))
                / (g2 * (effR1 * effRo + effR1 * effR5 + (effR2 + effR1 + effR1) * effR3) - effR2 * (effR5 + effR3));
        // This call is the only place effR4 gets set from nominalR4. Without it, the gain and Rout
        // helpers would use a stale or -1 R4. It also re-rounds the other five values with the
        // same limits.
        computeResponse(limits, skews, skewChk);
    }

    @Override
    public final void computeResponse(double[] setResp, double[] setSkew, double[] usePi) {
        // All six effective values are re-derived from the stored nominals, so a different
        // rounding series can be applied without recomputing the design.
        effR1 = Solver.roundToSeries(nominalR1, setResp);
        effR2 = Solver.roundToSeries(nominalR2, setResp);
        effR3 = Solver.roundToSeries(nominalR3, setResp);
        effR4 = Solver.roundToSeries(nominalR4, setResp);
        effR5 = Solver.roundToSeries(nominalR5, setResp);
        effRo = Solver.roundToSeries(nominalRo, setResp);
    }

    @Override
    public final void calculate(DataMap d) throws AnalysisException {
        gain = d.getDouble("Gain");
        rout = d.getDouble("Rout");
        roSetting = d.getDoubleOr("Ro", 0d);
        // Ro must be below Rout, and Auto (0) always passes. Because the check throws before Rfb
        // and Freq are read, a rejected input leaves those two fields unchanged.
        if (roSetting >= rout) {
            throw new AnalysisException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
                    UnitFormatter.formatResistance(rout)));
        }
        rfb = d.getDouble("Rfb");
        freq = d.getDoubleOr("Freq", 100e3d);
    }

    @Override
    public final void restoreState(HashMap ctx, Object label, Object value) {
        // Editing either gain field rewrites the other in the context map, so linear and dB gain
        // stay consistent.
        if (label.equals("Gain")) {
            try {
                double v = UnitFormatter.parseValue(value.toString());
                // The dB value is written only for a positive ratio. Zero, a negative value or
                // unparsable text clears GainDb instead.
                if (v > 0d) {
                    ctx.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(v)));
                } else {
                    ctx.put("GainDb", "");
                }
            } catch (NumberFormatException ignored) {
                ctx.put("GainDb", "");
            }
        } else if (label.equals("GainDb")) {
            try {
                // The reverse conversion: for example, -6.021 dB gives about 0.5. Unparsable text
                // clears Gain.
                ctx.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException ignored) {
                ctx.put("Gain", "");
            }
        }
    }

}
