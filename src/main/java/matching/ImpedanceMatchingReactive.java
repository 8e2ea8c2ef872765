/*
 * Designs a three-element reactive network that matches a complex source impedance to a complex
 * load at one frequency with a chosen Q. The network can be lowpass, highpass, or one of two
 * bandpass forms. The constructor registers the inputs, and calculate copies them into fields.
 * computeTable then derives the ideal component values and calls computeResponse, which stores
 * each value after Solver.roundToSeries. The impedance builders use those stored values to
 * recompute what each end sees, and the report methods show them only when hasSolution finds a
 * positive value. The fields are shared, so calculate must run before computeTable, and
 * computeTable before the display methods.
 */
package matching;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The *Value fields are written by computeTable and read by computeResponse and hasSolution;
 * elements a topology does not use keep −1 after each design run.
 */
final class ImpedanceMatchingReactive extends CircuitComponent {
    /**
     * The source impedance is zSourceResistance + j·zSourceReactance in ohms, read from Z1R and
     * Z1I by calculate.
     */
    private double zSourceResistance;
    private double zSourceReactance;
    /**
     * The load impedance is zLoadResistance + j·zLoadReactance in ohms, read from Z2R and Z2I.
     */
    private double zLoadResistance;
    private double zLoadReactance;
    /**
     * Held in hertz; calculate multiplies the MHz input by 1e6.
     */
    private double frequencyHz;
    /**
     * Sets both the virtual resistance in computeTable and the bandwidth f/Q reported by
     * getSecondaryItems.
     */
    private double qFactor;
    /**
     * Null until calculate runs.
     */
    private Topology topology;
    /**
     * Ideal values in farads or henries from computeTable; −1 marks an unused element or a run
     * that found no design.
     */
    private double c1Value = -1.0;
    private double c2Value = -1.0;
    private double l1Value = -1.0;
    private double l2Value = -1.0;
    /**
     * Hold the *Value fields after Solver.roundToSeries; the builders use them as capacitance and
     * inductance, as in omega·L and −1/(omega·C).
     */
    private double c1Reactance = -1.0;
    private double c2Reactance = -1.0;
    private double l1Reactance = -1.0;
    private double l2Reactance = -1.0;

    /**
     * Registers each input under the key that calculate reads back, with a label, default text and
     * range; the Type entry offers every Topology.
     */
    ImpedanceMatchingReactive(int index) {
        super(LumpedNetworkType.ImpMatchingReactiveT, index);
        AbstractMap map = getContext();
        // Resistances have a floor of 0.001, so they stay positive; reactances may be negative.
        map.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "600", 0.001, 10000.0));
        map.put("Z1I", new Message(3, R.string.ImpMatchInZsrcIm, "0", -10000.0, 10000.0));
        map.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 10000.0));
        map.put("Z2I", new Message(3, R.string.ImpMatchInZloadIm, "0", -10000.0, 10000.0));
        // Entered in MHz, so the default is 100 MHz and the range runs from 1 Hz to 1 THz.
        map.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "100", 1.0E-6, 1000000.0));
        // With the default 600 Ω to 50 Ω, a design needs Q of at least sqrt(11) ≈ 3.32, so the
        // default 4 is solvable.
        map.put("Q", new Message(3, R.string.ImpMatchInQ, "4", 1.0, 10000.0));
        map.put("Type", new Message(5, R.string.ImpMatchInType, Topology.Lowpass, Topology.values()));
    }

    /**
     * Lowpass drawing: series L1 on the source side, shunt C1 at x = 200, series L2 on the load
     * side. A line along y = 0 spans the width, with junctions where the shunt branch meets the
     * lines. The Z1 labels sit at the left end and the Z2 labels at the right.
     */
    static ArrayList layoutLowpass()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.INDUCTOR
                , "L1", 0.0F, 45.0F, -40.0F, 20.0F));
        list.add(new Component(225.0F, 150.0F, SchematicElement.INDUCTOR
                , "L2", 0.0F, 45.0F, 0.0F, 20.0F));
        list.add(new Component(200.0F, 50.0F, SchematicElement.CAPACITOR_VERTICAL
                , "C1", 10.0F, 0.0F, 10.0F, -40.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{200.0F, 200.0F}, new float[]{150.0F, 75.0F}));

        list.add(new Polyline(new float[]{350.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(200.0F, 0.0F));
        list.add(new Junction(200.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        return list;
    }

    /**
     * Highpass drawing: series C1 and C2 with shunt L1 at x = 175, drawn 450 wide where the other
     * layouts are 425.
     */
    private static ArrayList layoutHighpass()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.CAPACITOR
                , "C1", 0.0F, 55.0F, -40.0F, 30.0F));
        list.add(new Component(250.0F, 150.0F, SchematicElement.CAPACITOR
                , "C2", 0.0F, 55.0F, -25.0F, 30.0F));
        list.add(new Component(175.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL
                , "L1", 20.0F, -75.0F, 20.0F, -100.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{125.0F, 225.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{300.0F, 450.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 450.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(175.0F, 0.0F));
        list.add(new Junction(175.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 440.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 440.0F, 50.0F, 1));
        return list;
    }

    /**
     * Chosen when the source resistance is larger: series C1 on the source side, shunt C2, series
     * L1 on the load side. This is the placement computeTable uses when loadHigher is false.
     */
    private static ArrayList layoutBandpassLccWide()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.CAPACITOR
                , "C1", 0.0F, 55.0F, -40.0F, 30.0F));
        list.add(new Component(200.0F, 50.0F, SchematicElement.CAPACITOR_VERTICAL
                , "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        list.add(new Component(225.0F, 150.0F, SchematicElement.INDUCTOR
                , "L1", 0.0F, 45.0F, 0.0F, 20.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{350.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{125.0F, 200.0F, 200.0F}, new float[]{150.0F, 150.0F, 75.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(200.0F, 0.0F));
        list.add(new Junction(200.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        return list;
    }

    /**
     * Chosen when the source resistance is not larger: series L1 on the source side, shunt C2,
     * series C1 on the load side.
     */
    private static ArrayList layoutBandpassLccNarrow()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.INDUCTOR
                , "L1", 0.0F, 45.0F, -40.0F, 20.0F));
        list.add(new Component(275.0F, 150.0F, SchematicElement.CAPACITOR
                , "C1", 0.0F, 55.0F, -40.0F, 30.0F));
        list.add(new Component(200.0F, 50.0F, SchematicElement.CAPACITOR_VERTICAL
                , "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{325.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{200.0F, 200.0F, 250.0F}, new float[]{75.0F, 150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(200.0F, 0.0F));
        list.add(new Junction(200.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        return list;
    }

    /**
     * Chosen when the source resistance is larger: series L1 on the source side, shunt L2, series
     * C1 on the load side.
     */
    private static ArrayList layoutBandpassCllWide()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.INDUCTOR
                , "L1", 0.0F, 45.0F, -40.0F, 20.0F));
        list.add(new Component(200.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL
                , "L2", 20.0F, -75.0F, 20.0F, -100.0F));
        list.add(new Component(275.0F, 150.0F, SchematicElement.CAPACITOR
                , "C1", 0.0F, 55.0F, -40.0F, 30.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));

        list.add(new Polyline(new float[]{200.0F, 250.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{325.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(200.0F, 0.0F));
        list.add(new Junction(200.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        return list;
    }

    /**
     * Chosen when the source resistance is not larger: series C1 on the source side, shunt L2,
     * series L1 on the load side.
     */
    private static ArrayList layoutBandpassCllNarrow()
    {
        ArrayList list = new ArrayList<>();
        list.add(new Component(75.0F, 150.0F, SchematicElement.CAPACITOR
                , "C1", 0.0F, 55.0F, -40.0F, 30.0F));
        list.add(new Component(200.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL
                , "L2", 20.0F, -75.0F, 20.0F, -100.0F));
        list.add(new Component(250.0F, 150.0F, SchematicElement.INDUCTOR
                , "L1", 0.0F, 45.0F, -40.0F, 20.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{125.0F, 225.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{375.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(200.0F, 0.0F));
        list.add(new Junction(200.0F, 150.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        return list;
    }

    private double getFrequency() {
        return frequencyHz;
    }

    private double getQFactor() {
        return qFactor;
    }

    // Impedance seen at the input, starting from the load; a shunt element is
    // added as an admittance between two reciprocal() calls.
    private Complex buildInputImpedance() {
        // omega is in rad/s; a series inductor adds +j·omega·L and a series capacitor
        // −j/(omega·C).
        double omega = 2.0 * Math.PI * getFrequency();
        // Each case walks from the load toward the source, so elements come in the reverse of
        // buildOutputImpedance's order. With ideal values the result is the conjugate of the
        // source impedance. Default lowpass example: 50 Ω becomes 50 + j200 after L2, then 600 −
        // j387.3 after C1, and L1's +j387.3 leaves 600 Ω.
        switch (topology) {
            case Highpass -> {
                Complex z = new Complex(zLoadResistance, zLoadReactance);
                z.add(0.0, -1.0 / (omega * c2Reactance));
                // A shunt inductor adds admittance −j/(omega·L); the step runs only for a positive
                // stored value.
                if (l1Reactance > 0.0) {
                    z.reciprocal().add(0.0, -1.0 / (omega * l1Reactance)).reciprocal();
                }
                return z.add(0.0, -1.0 / (omega * c1Reactance));
            }
            case BandpassLCC -> {
                // Mirrors loadHigher in computeTable: with the higher load, C1 sits on the load
                // side and L1 on the source side, so C1 is added first here.
                if (zLoadResistance > zSourceResistance) {
                    Complex z = new Complex(zLoadResistance, zLoadReactance);
                    if (c1Reactance < Double.POSITIVE_INFINITY) {
                        z.add(0.0, -1.0 / (omega * c1Reactance));
                    }
                    if (c2Reactance > 0.0) {
                        z.reciprocal().add(0.0, omega * c2Reactance).reciprocal();
                    }
                    return z.add(0.0, omega * l1Reactance);
                }
                Complex z = new Complex(zLoadResistance, zLoadReactance);
                z.add(0.0, omega * l1Reactance);
                if (c2Reactance > 0.0) {
                    z.reciprocal().add(0.0, omega * c2Reactance).reciprocal();
                }
                if (c1Reactance < Double.POSITIVE_INFINITY) {
                    z.add(0.0, -1.0 / (omega * c1Reactance));
                }
                return z;
            }
            case BandpassCLL -> {
                // With the higher load, L1 is on the load side and C1 on the source side, so L1
                // comes first and C1 last.
                if (zLoadResistance > zSourceResistance) {
                    Complex z = new Complex(zLoadResistance, zLoadReactance);
                    z.add(0.0, omega * l1Reactance);
                    if (l2Reactance > 0.0) {
                        z.reciprocal().add(0.0, -1.0 / (omega * l2Reactance)).reciprocal();
                    }
                    if (c1Reactance < Double.POSITIVE_INFINITY) {
                        z.add(0.0, -1.0 / (omega * c1Reactance));
                    }
                    return z;
                }
                Complex z = new Complex(zLoadResistance, zLoadReactance);
                if (c1Reactance < Double.POSITIVE_INFINITY) {
                    z.add(0.0, -1.0 / (omega * c1Reactance));
                }
                if (l2Reactance > 0.0) {
                    z.reciprocal().add(0.0, -1.0 / (omega * l2Reactance)).reciprocal();
                }
                return z.add(0.0, omega * l1Reactance);
            }
        }
        // Lowpass is reached when no case returns: load plus series L2, then shunt C1, then series
        // L1.
        Complex z = new Complex(zLoadResistance, zLoadReactance);
        z.add(0.0, omega * l2Reactance);
        if (c1Reactance > 0.0) {
            z.reciprocal().add(0.0, omega * c1Reactance).reciprocal();
        }
        return z.add(0.0, omega * l1Reactance);
    }

    // Impedance seen at the output, starting from the source.
    private Complex buildOutputImpedance() {
        // Starts at the source and adds the same elements in the opposite order to
        // buildInputImpedance. With ideal values it yields the conjugate of the load impedance.
        double omega = 2.0 * Math.PI * getFrequency();
        switch (topology) {
            case Highpass -> {
                Complex z = new Complex(zSourceResistance, zSourceReactance);
                z.add(0.0, -1.0 / (omega * c1Reactance));
                if (l1Reactance > 0.0) {
                    z.reciprocal().add(0.0, -1.0 / (omega * l1Reactance)).reciprocal();
                }
                return z.add(0.0, -1.0 / (omega * c2Reactance));
            }
            case BandpassLCC -> {
                // Same loadHigher test as computeTable: with the higher load, L1 is on the source
                // side and is added first.
                if (zLoadResistance > zSourceResistance) {
                    Complex z = new Complex(zSourceResistance, zSourceReactance);
                    z.add(0.0, omega * l1Reactance);
                    if (c2Reactance > 0.0) {
                        z.reciprocal().add(0.0, omega * c2Reactance).reciprocal();
                    }
                    if (c1Reactance < Double.POSITIVE_INFINITY) {
                        z.add(0.0, -1.0 / (omega * c1Reactance));
                    }
                    return z;
                }
                Complex z = new Complex(zSourceResistance, zSourceReactance);
                if (c1Reactance < Double.POSITIVE_INFINITY) {
                    z.add(0.0, -1.0 / (omega * c1Reactance));
                }
                if (c2Reactance > 0.0) {
                    z.reciprocal().add(0.0, omega * c2Reactance).reciprocal();
                }
                return z.add(0.0, omega * l1Reactance);
            }
            case BandpassCLL -> {
                if (zLoadResistance > zSourceResistance) {
                    Complex z = new Complex(zSourceResistance, zSourceReactance);
                    if (c1Reactance < Double.POSITIVE_INFINITY) {
                        z.add(0.0, -1.0 / (omega * c1Reactance));
                    }
                    if (l2Reactance > 0.0) {
                        z.reciprocal().add(0.0, -1.0 / (omega * l2Reactance)).reciprocal();
                    }
                    return z.add(0.0, omega * l1Reactance);
                }
                Complex z = new Complex(zSourceResistance, zSourceReactance);
                z.add(0.0, omega * l1Reactance);
                if (l2Reactance > 0.0) {
                    z.reciprocal().add(0.0, -1.0 / (omega * l2Reactance)).reciprocal();
                }
                if (c1Reactance < Double.POSITIVE_INFINITY) {
                    z.add(0.0, -1.0 / (omega * c1Reactance));
                }
                return z;
            }
        }
        Complex z = new Complex(zSourceResistance, zSourceReactance);
        z.add(0.0, omega * l1Reactance);
        if (c1Reactance > 0.0) {
            z.reciprocal().add(0.0, omega * c1Reactance).reciprocal();
        }
        return z.add(0.0, omega * l2Reactance);
    }

    /**
     * computeTable resets all four values to −1 and assigns them only when a design exists, so a
     * positive value means the last run succeeded. Before the first run the field initializers
     * also give false.
     */
    private boolean hasSolution() {
        return c1Value > 0.0 || c2Value > 0.0 || l1Value > 0.0 || l2Value > 0.0;
    }

    /**
     * Looks up one element by its schematic label whatever the topology; any other name, the Z1/Z2
     * keys included, gives null.
     */
    @Override
    public final ComponentValue findNode(String name, boolean showDebug) {
        switch (name) {
            case "C1" -> {
                return new ComponentValue(this, name, 4, c1Value, c1Reactance);
            }
            case "C2" -> {
                return new ComponentValue(this, name, 4, c2Value, c2Reactance);
            }
            case "L1" -> {
                return new ComponentValue(this, name, 7, l1Value, l1Reactance);
            }
            case "L2" -> {
                return new ComponentValue(this, name, 7, l2Value, l2Reactance);
            }
            default -> {
                return null;
            }
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean showReactance) {
        ArrayList<ComponentValue> result = new ArrayList<>();
        switch (topology) {
            // Highpass and BandpassLCC use C1, C2 and L1; Lowpass and BandpassCLL go to default
            // with C1, L1 and L2.
            case Highpass, BandpassLCC -> {
                result.add(new ComponentValue(this, "C1", 6, c1Value, c1Reactance));
                result.add(new ComponentValue(this, "C2", 6, c2Value, c2Reactance));
                result.add(new ComponentValue(this, "L1", 10, l1Value, l1Reactance));
            }
            default -> {
                result.add(new ComponentValue(this, "C1", 6, c1Value, c1Reactance));
                result.add(new ComponentValue(this, "L1", 10, l1Value, l1Reactance));
                result.add(new ComponentValue(this, "L2", 10, l2Value, l2Reactance));
            }
        }
        if (hasSolution()) {
            Complex zin = buildInputImpedance();
            result.add(new ComponentValue(this, "Z1R", -49, UnitFormatter.formatNumber(zin.getReal())));
            result.add(new ComponentValue(this, "Z1I", -49, UnitFormatter.formatNumber(zin.getImaginary()) + " j"));
            Complex zout = buildOutputImpedance();
            result.add(new ComponentValue(this, "Z2R", -49, UnitFormatter.formatNumber(zout.getReal())));
            result.add(new ComponentValue(this, "Z2I", -49, UnitFormatter.formatNumber(zout.getImaginary()) + " j"));
        } else {
            result.add(new ComponentValue(this, "Z1R", -49, ""));
            result.add(new ComponentValue(this, "Z1I", -49, ""));
            result.add(new ComponentValue(this, "Z2R", -49, ""));
            result.add(new ComponentValue(this, "Z2I", -49, ""));
        }
        return result;
    }

    @Override
    public final float[][] getCurve() {
        // A fixed array that does not depend on the inputs.
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {2.0f, 1.0f}, {1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean showReactance) {
        ArrayList<InfoRow> result = new ArrayList<>();
        if (hasSolution()) {
            Complex zin = buildInputImpedance();
            result.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZin), zin.toDisplayString()));
            Complex zout = buildOutputImpedance();
            result.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZout), zout.toDisplayString()));
            double freq = getFrequency();
            double q = getQFactor();
            result.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchBand), UnitFormatter.formatHertz(freq / q)));
        } else {
            result.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution)));
        }
        return result;
    }

    @Override
    public final ArrayList getDisplayItems(boolean showReactance) {
        switch (topology) {
            case Highpass -> {
                return layoutHighpass();
            }
            case BandpassLCC -> {
                if (zSourceResistance > zLoadResistance) {
                    return layoutBandpassLccWide();
                }
                return layoutBandpassLccNarrow();
            }
            case BandpassCLL -> {
                if (zSourceResistance > zLoadResistance) {
                    return layoutBandpassCllWide();
                }
                return layoutBandpassCllNarrow();
            }
        }
        return layoutLowpass();
    }

    @Override
    public final void computeTable(double[] freqOrZl, double[] capArray, double[] indArray) {
        // computeResponse reads these fields, so they must be set before it runs. The Q sets the
        // virtual resistance Rv = min(R1, R2)(Q² + 1) at the shunt node; each side then needs a
        // total series reactance of ±Qi·Ri with Qi = sqrt(Rv/Ri − 1), less the end's own
        // reactance, and the shunt element supplies (±Q1 ± Q2)/Rv. The defaults (600 Ω to 50 Ω,
        // Q 4, 100 MHz) give L1 = 616.4 nH, C1 = 8.698 pF and L2 = 318.3 nH for the lowpass.
        c1Value = c2Value = l1Value = l2Value = -1.0;
        // omega turns reactances into component values: L = X/omega and C = −1/(omega·X).
        double omega = 2.0 * Math.PI * frequencyHz;
        double rv = Math.min(zSourceResistance, zLoadResistance) * (qFactor * qFactor + 1.0);
        // A design exists only if rv reaches the larger resistance. For 600 Ω to 50 Ω that needs
        // 50(Q² + 1) ≥ 600, so Q = 3 leaves every value at −1.
        if (rv >= Math.max(zSourceResistance, zLoadResistance)) {
            double q1 = Math.sqrt(rv / zSourceResistance - 1.0);
            double q2 = Math.sqrt(rv / zLoadResistance - 1.0);
            // Sign of each series reactance: +1 for an inductor, -1 for a capacitor. The bandpass
            // types put the inductor (LCC) or the capacitor (CLL) on the side of the smaller
            // resistance, as the impedance builders do.
            boolean loadHigher = zLoadResistance > zSourceResistance;
            double s1 = topology == Topology.Highpass ? -1 : topology == Topology.BandpassLCC ? (loadHigher ? 1 : -1)
                    : topology == Topology.BandpassCLL ? (loadHigher ? -1 : 1) : 1;
            // Lowpass and highpass use the same kind of element on both sides, and bandpass uses
            // opposite kinds. In bandpass, the side with the smaller resistance has the larger Qi,
            // so b comes out positive for LCC (shunt capacitor) and negative for CLL (shunt
            // inductor).
            double s2 = topology == Topology.Lowpass ? 1 : topology == Topology.Highpass ? -1 : -s1;
            // Default lowpass example: q1 = sqrt(850/600 − 1) ≈ 0.6455 and q2 = 4, so x1 ≈ 387.3
            // Ω, x2 = 200 Ω and b ≈ 0.005465 S.
            double x1 = s1 * q1 * zSourceResistance - zSourceReactance;
            double x2 = s2 * q2 * zLoadResistance - zLoadReactance;
            double b = (s1 * q1 + s2 * q2) / rv;
            // An end whose own reactance exceeds what its series element has to supply leaves no
            // solution.
            if (x1 * s1 >= 0 && x2 * s2 >= 0) {
                switch (topology) {
                    // With the defaults, C1 ≈ 4.109 pF, C2 ≈ 7.958 pF and L1 ≈ 291.2 nH. Here x1,
                    // x2 and b are negative, which makes each result positive.
                    case Highpass -> {
                        c1Value = -1.0 / (omega * x1);
                        c2Value = -1.0 / (omega * x2);
                        l1Value = -1.0 / (omega * b);
                    }
                    // Defaults, with the load lower: x1 ≈ −387.3 gives C1 ≈ 4.109 pF on the source
                    // side, and x2 = 200 gives L1 ≈ 318.3 nH. b ≈ 0.003946 S gives shunt C2 ≈
                    // 6.281 pF.
                    case BandpassLCC -> {
                        l1Value = (loadHigher ? x1 : x2) / omega;
                        c1Value = -1.0 / (omega * (loadHigher ? x2 : x1));
                        c2Value = b / omega;
                    }
                    // Defaults, with the load lower: x1 ≈ 387.3 gives L1 ≈ 616.4 nH, and x2 = −200
                    // gives C1 ≈ 7.958 pF. b ≈ −0.003946 S gives shunt L2 ≈ 403.3 nH.
                    case BandpassCLL -> {
                        c1Value = -1.0 / (omega * (loadHigher ? x1 : x2));
                        l1Value = (loadHigher ? x2 : x1) / omega;
                        l2Value = -1.0 / (omega * b);
                    }
                    default -> {
                        l1Value = x1 / omega;
                        c1Value = b / omega;
                        l2Value = x2 / omega;
                    }
                }
            }
        }
        // Runs even when no design was found, so the stored fields are refreshed from the −1
        // values as well.
        computeResponse(freqOrZl, capArray, indArray);
    }

    @Override
    public final void computeResponse(double[] freqOrZl, double[] capArray, double[] indArray) {
        c1Reactance = Solver.roundToSeries(c1Value, capArray);
        c2Reactance = Solver.roundToSeries(c2Value, capArray);
        l1Reactance = Solver.roundToSeries(l1Value, indArray);
        l2Reactance = Solver.roundToSeries(l2Value, indArray);
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        zSourceResistance = params.getDouble("Z1R");
        zSourceReactance = params.getDouble("Z1I");
        zLoadResistance = params.getDouble("Z2R");
        zLoadReactance = params.getDouble("Z2I");
        // The frequency is entered in MHz and held in hertz.
        frequencyHz = params.getDouble("Freq") * 1.0e6;
        qFactor = params.getDouble("Q");
        topology = (Topology) params.getObject("Type");
    }

    /**
     * Choices for the Type input. Each label is fetched once when the enum initializes, and
     * toString returns that text instead of the constant name.
     */
    private enum Topology {
        Lowpass(R.string.ImpMatchInLP),
        Highpass(R.string.ImpMatchInHP),
        BandpassLCC(R.string.ImpMatchInBPLCC),
        BandpassCLL(R.string.ImpMatchInBPCLL);

        private final String label;

        Topology(int stringId) {
            this.label = TheApp.getStringById(stringId);
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
