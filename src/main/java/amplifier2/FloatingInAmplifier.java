/*
 * Models a non-inverting op-amp gain stage whose gain is 1 + R2/R1, with R3 from the non-inverting
 * input to ground. calculate reads the requested gain and frequency, computeTable or solve pick
 * the resistors, and computeResponse rounds them; the listing methods then report the chosen
 * parts. Each r*Value field holds a computed value and each g*Resistance field the value actually
 * used. Because gain starts at 0, calculate must run before the sizing methods, or gain is treated
 * as 1 or less.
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
import calc2.TransferFunction;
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

final class FloatingInAmplifier extends CircuitComponent implements TransferFunction, Network, Serializable {
    FloatingInAmplifier(int id) {
        super(AmplifierType.FloatingInAmplifier, id);

        // Each entry registers one input field, keyed by the name the DataMap is later read with
        // in calculate.
        AbstractMap m = getContext();
        // Limits: gain 1 to 1e6, gain in dB 0 to 120, and frequency 1 Hz to 1e12 Hz.
        m.put("Gain", new Message(
            3, R.string.AmpInGain, "1", 1.0, 1_000_000.0));
        m.put("GainDb", new Message(
            3, R.string.AmpInGainDb, "0", 0.0, 120.0));
        m.put("Freq", new Message(
            3, R.string.AmpInFreq, "100k", 1.0, 1_000_000_000_000.0));
    }

    /**
     * R1 to R3 as computed; -1 marks R1 and R2 as not yet chosen.
     */
    private double r1Value    = -1.0;
    private double r2Value    = -1.0;
    private double r3Value    = -1.0;
    /**
     * R1 and R2 as actually used after rounding or tuning; these drive getFeedbackGain and the Vo
     * readings.
     */
    private double g1Resistance = -1.0;
    private double g2Resistance = -1.0;
    private double gain          = 0.0;
    private double frequency     = 0.0;
    private double inputVoltage  = 1.0;

    // Gain 1 + R2/R1; without a valid R1 the stage is a follower
    private double getFeedbackGain() {
        // Example: R1 = 1k and R2 = 9k give 9000/1000 + 1 = 10.
        double r1 = g1Resistance;
        if (r1 <= 0.0) {
            return 1.0;
        } else {
            return g2Resistance / r1 + 1.0;
        }
    }

    /**
     * Builds a fresh schematic list on each call, so callers may keep or change it; the Junction
     * points mark where wires meet.
     */
    static ArrayList getShapes() {
        ArrayList<Object> l = new ArrayList<>();
        l.add(new Component(200.0f, 100.0f, SchematicElement.OPAMP, "U1",
                                           65.0f, -25.0f, TheApp.getStringById(R.string.LblOA), 65.0f, -90.0f));
        l.add(new Component( 50.0f,   0.0f, SchematicElement.RESISTOR_VERTICAL, "R1",
                                           20.0f, -30.0f, 20.0f, -50.0f));
        l.add(new Component(275.0f, 150.0f, SchematicElement.RESISTOR, "R2",
                                            0.0f,  20.0f,  0.0f, -35.0f));
        l.add(new Component(150.0f,   0.0f, SchematicElement.RESISTOR_VERTICAL, "R3",
                                           20.0f, -30.0f, 20.0f, -50.0f));
        l.add(new Component( 50.0f, -75.0f, SchematicElement.GROUND));
        l.add(new Component(150.0f, -75.0f, SchematicElement.GROUND));

        l.add(new Polyline(new float[] {  0.0f, 250.0f }, new float[] { 150.0f, 150.0f } ));
        l.add(new Polyline(new float[] {  0.0f, 150.0f }, new float[] {  75.0f,  75.0f } ));
        l.add(new Polyline(new float[] { 50.0f,  50.0f }, new float[] {  25.0f, 150.0f } ));
        l.add(new Polyline(new float[] {350.0f, 350.0f, 400.0f }, new float[] {
                                                             50.0f, 150.0f, 150.0f } ));

        l.add(new Junction( 50.0f, 150.0f ));
        l.add(new Junction(350.0f, 150.0f ));

        l.add(new TextLabel("G",   50.0f, -150.0f));
        l.add(new TextLabel("Vi",   0.0f,  160.0f));
        l.add(new TextLabel("Vo", 400.0f,  160.0f, 1));
        return l;
    }

    /**
     * The minimum op-amp gain-bandwidth reported for the requested gain and frequency.
     */
    private double getGbw() {
        return product(gain, frequency, 100.0);
    }

    /**
     * Formats the gain of the resistors actually used, both as a ratio and in decibels.
     */
    private String getGainLabel() {
        double feedback = getFeedbackGain();
        return TheApp.formatString(
            R.string.AmpSchGain2,
            UnitFormatter.formatNumber(feedback),
            UnitFormatter.formatDb(
                UnitFormatter.ratioToDb20(feedback)));
    }

    @Override
    public final void solve(int index,  String[] expr, double[] state,
                            double[] values, double[] minimums)
                            throws AnalysisException {
        // Only the gain tuning option from getNodes is handled; any other index leaves the values
        // unchanged.
        if (index == R.string.TuneLblGain) {
            try {
                // expr[0] is R1 and expr[1] is R2, each stored as both computed and used value.
                double ra = r1Value = g1Resistance = UnitFormatter.parseValue(expr[0]);
                double rb = UnitFormatter.parseValue(expr[1]);
                r2Value = g2Resistance = rb;
                // Above unity gain, R3 is R1 parallel R2. Example: 1k and 9k give 9,000,000/10,000
                // = 900. Otherwise R3 equals R2.
                if (gain > 1.0) {
                    rb = ra * rb / (ra + rb);
                }
                r3Value = rb;
            } catch (NumberFormatException e) {
                // Parse errors are reported as analysis errors, so the caller handles a single
                // exception type.
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(String name, boolean full) {
        // Names follow the labels drawn by getShapes; a name not listed here yields null.
        switch (name) {
        case "R1":
            return new ComponentValue(this, name, 1,
                                      r1Value, g1Resistance);
        case "R2":
            return new ComponentValue(this, name, 1,
                                      r2Value, g2Resistance);
        case "R3":
            return new ComponentValue(this, name, 1,
                                      r3Value, r3Value);
        case "U1":
            String model = TheApp.getStringById(R.string.LblOA);
            ComponentValue v = new ComponentValue(this, name, 47,
                                                  model);
            // The gain-bandwidth row is added only when full is false.
            if (! full)
                v.addRow(TheApp.getStringById(R.string.ICMinGBW),
                         UnitFormatter.formatHertz(getGbw()));
            return v;
        case "Vi":
            return new ComponentValue(this, name, -11,
                                      inputVoltage, inputVoltage);
        case "Vo":
            // Output voltage is the input voltage times the gain of the resistors in use.
            double vo = inputVoltage * getFeedbackGain();
            return new ComponentValue(this, name, -11,
                                      vo, vo);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean full) {
        ArrayList<ComponentValue> nl = new ArrayList<>();

        // Repeats the resistor and op-amp values that findNode returns, then adds text rows for
        // the gain, Vi and Vo labels.
        nl.add(new ComponentValue(this, "R1", 1,
                                  r1Value, g1Resistance));
        nl.add(new ComponentValue(this, "R2", 1,
                                  r2Value, g2Resistance));
        nl.add(new ComponentValue(this, "R3", 1,
                                  r3Value, r3Value));

        String model = TheApp.getStringById(R.string.LblOA);
        ComponentValue v = new ComponentValue(this, "U1", 47,
                                              model);
        if (! full)
            v.addRow(TheApp.getStringById(R.string.ICMinGBW),
                     UnitFormatter.formatHertz(getGbw()));
        nl.add(v);

        String gain = getGainLabel();
        nl.add(new ComponentValue(this, "G", -49, gain));

        String vip = UnitFormatter.formatVolts(inputVoltage);
        nl.add(new ComponentValue(this, "Vi", -49, vip));

        String vo = UnitFormatter.formatVolts(inputVoltage * getFeedbackGain());
        nl.add(new ComponentValue(this, "Vo", -49, vo));

        return nl;
    }

    @Override
    public final float[][] getCurve() {
        // A fixed curve that does not depend on the chosen parts.
        return new float[][/* 2 */] {
                            { 1.0f, 1.0f }, { 1.0f }
        };
    }

    @Override
    public final ArrayList getSecondaryItems(boolean full) {
        ArrayList<InfoRow> il = new ArrayList<>();
        double od = getFeedbackGain();
        il.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                           TheApp.formatString(R.string.SchGain2,
                                               UnitFormatter.formatNumber(od),
                                               UnitFormatter.formatDb(
                                                   UnitFormatter.ratioToDb20(od)))));
        // As in findNode, the gain-bandwidth row appears only when full is false.
        if (! full) {
            il.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
                UnitFormatter.formatHertz(getGbw())));
        }
        return il;
    }

    @Override
    public final ArrayList getDisplayItems(boolean full) {
        return getShapes();
    }

    @Override
    public final void computeTable(double[] dpFixed, double[] fixed, double[] globals) {
        // Without fixed values, start from R1 = 1k and derive R2 from the gain
        if (dpFixed == null) {
            double r1 = 1000.0;
            double r2 = (gain - 1.0) * r1;
            r1Value = r1;
            r2Value = r2;
            r3Value = r1 * r2 / (r1 + r2);
            g1Resistance = r1;
            g2Resistance = r2;
            return;
        }
        // Resets to the no-divider state, which stays in force when gain is 1 or less.
        r1Value = -1.0;
        g1Resistance = -1.0;
        r2Value = 0.0;
        g2Resistance = 0.0;
        if (gain > 1.0) {
            // Takes the first candidate near a 1k base; its base value becomes R1, and its exact
            // and series values become the computed and used R2.
            SchematicPart c = (SchematicPart) CircuitComponent.findTransferCandidates(this, 1000.0, dpFixed).get(0);
            g1Resistance = r1Value = c.baseValue;
            r2Value = c.exactValue;
            g2Resistance = c.seriesValue;
        }
        if (gain <= 1.0) {
            // With no divider, R3 takes g2Resistance, which is 0 here.
            r3Value = g2Resistance;
            return;
        }
        double r1 = g1Resistance;
        double r2 = g2Resistance;
        // R3 matches the parallel resistance of the rounded R1 and R2.
        r3Value = r1 * r2 / (r1 + r2);
    }

    @Override
    public final void computeResponse(double[] dp, double[] fixed, double[] globals) {
        // Only R1 and R2 are rounded; R3 keeps the value computed for it.
        g1Resistance = Solver.roundToSeries(r1Value, dp);
        g2Resistance = Solver.roundToSeries(r2Value, dp);
    }

    @Override
    public final void calculate(DataMap dm) throws AnalysisException {
        gain = dm.getDouble("Gain");
        // A missing frequency falls back to 100 kHz.
        frequency = dm.getDoubleOr("Freq", 1.0E5);
    }

    // Keeps the linear and the dB gain fields in step
    @Override
    public final void restoreState(HashMap s, Object key, Object value) {
        if (key.equals("Gain")) {
            try {
                double g = UnitFormatter.parseValue(value.toString());
                // Zero, negative or unparsable gains clear GainDb, since they have no decibel
                // value. Example: 100 gives 40 dB.
                if (g > 0.0) {
                    s.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
                    return;
                }
            } catch (NumberFormatException e) {
            }
            s.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            try {
                // Example: 40 dB gives a gain of 100; unparsable text clears Gain instead. Keys
                // other than the two gain fields are ignored.
                double g = UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()));
                s.put("Gain", UnitFormatter.formatNumber(g));
                return;
            } catch (NumberFormatException e) {
            }
            s.put("Gain", "");
        }
    }

    @Override
    public final double evaluate(double x) {
        // Inverts 1 + R2/R1: for R1 = x this returns the R2 that reaches the gain. Example: gain
        // 10 and x = 1000 give 9000.
        return (gain - 1.0) * x;
    }

    @Override
    public final double getDeviation(double target, double actual) {
        // Treats target/actual as R2/R1 and returns the relative error of the resulting gain.
        // Example: 9100 over 1000 at gain 10 gives 10.1/10 - 1 = 0.01, or 1% high.
        return (target/actual + 1.0) / gain - 1.0;
    }

    @Override
    public final TuneOption[] getNodes() {
        // Tuning is offered only when there is a divider to tune; at gain 1 or less there are no
        // options and null is returned.
        if (gain > 1.0) {
            String desc = TheApp.getStringById(R.string.TuneLblGain);
            String target = TheApp.formatString(R.string.TuneTgtGain2,
                UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(
                    UnitFormatter.ratioToDb20(gain)));
            // The starting R1 is the value currently in use.
            String initial = UnitFormatter.formatResistance(g1Resistance);
            return new TuneOption[] {
                new TuneOption(R.string.TuneLblGain, desc, target, "R1", initial,
                                      ResistanceUnit.values(),
                                      new String[] {
                                          "R1",
                                          "R2",
                                          TheApp.getStringById(R.string.TuneHdrDev), }
                                     ),
                };
        }
        return null;
    }

    @Override
    public final void analyze(int index, double frequency, double[] values,
                        double[] globals,
                        double[] dp, Network.Listener listener) {
        if (index == R.string.TuneLblGain) {
            // Rows cover the span from the given value to ten times it and are formatted as
            // resistances; any other index adds nothing.
            addTransferRows(listener, this, frequency, frequency * 10.0,
                            (v) -> UnitFormatter.formatResistance(v),
                            values);
        }
    }
}
