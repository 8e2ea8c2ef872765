/*
 * Sizes a two-op-amp gyrator circuit that acts as an inductor, then reports the inductance,
 * resonance and Q that the chosen parts give. calculate stores the user inputs. computeTable
 * derives equal base resistor values, a capacitor and an op-amp GBW, and computeResponse rounds
 * them to the series passed in. Every reporting, simulation and tuning method then reads the
 * rounded working values. fillPoints gives two curves, the ideal inductor and the circuit
 * impedance with finite GBW. analyze lists capacitor and resistor pairs for tuning, and solve
 * writes a chosen pair back into both base and working values.
 */
package gyrator;

import schematic.Component;
import schematic.Ellipse;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The working values r1Value to c1Value are state shared by all reporting and simulation methods.
 * They hold whatever the last computeResponse or solve call left, and stay -1 before either has
 * run.
 */
final class GyratorCircuit extends CircuitComponent implements SimulationResult, Network {
    /** Schematic variant of the gyrator. */
    private enum SchematicVariant {
        /** First variant of the Antoniou gyrator circuit. */
        Antoniou1(R.string.ObvevioInAntoniou1),
        /** Second variant of the Antoniou gyrator circuit. */
        Antoniou2(R.string.ObvevioInAntoniou2);

        /** Display label of this variant. */
        private final String label;

        /** Initializes this element. */
        SchematicVariant(int id) {
            // The label is looked up once, when the enum constants are created, so toString hands
            // that fixed text to the "Sch" choice input.
            label = TheApp.getStringById(id);
        }

        /** Returns the display label of this variant. */
        @Override
        public String toString() {
            return label;
        }
    }

    /** Target inductance in H. */
    private double targetInd = 0;
    /** Maximum frequency in Hz. */
    private double resistance = 0;
    /** Schematic type. */
    private SchematicVariant variant;
    /** Base values of resistors and capacitor. */
    private double r1Min = -1, r2Min = -1, r3Min = -1, r4Min = -1, c1Min = -1;
    /** Working values of resistors and capacitor. */
    private double r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1, c1Value = -1;
    /** Minimum gain bandwidth product of op-amp */
    private double gbw = 0;
    /** Inductance of the ideal reference impedance curve. */
    private double targetImpedance = 0;

    /**
     * Registers the three input keys that calculate reads back. "Ind" is in µH, with a default of
     * 10000 (10 mH) and bounds 0.001 to 1e9. "Freq" has a default of 20k and bounds 1 to 1e6.
     * "Sch" offers every variant, starting with Antoniou1.
     */
    public GyratorCircuit(int gyType) {
        super(GyratorType.ObvevioTwoOpAmpL, gyType);
        variant = SchematicVariant.Antoniou1;
        final AbstractMap inputContext = getContext();
        inputContext.put("Ind", new Message(3,R.string.ObvevioInIndUh, "10000", 0.001, 1E09));
        inputContext.put("Freq", new Message(3,R.string.ObvevioInMaxFr, "20k", 1.0, 1E06));
        inputContext.put("Sch", new Message(5,R.string.ObvevioInSch, variant, SchematicVariant.values()));
    }

    /** Returns the resonant angular frequency. */
    private double resonantOmega() {
        // Result is in rad/s. With all resistors at 1 kΩ, C1 at 10 nF and gbw at 4 MHz, this is
        // sqrt(2π·4e6·0.5/1e-5) ≈ 1.12e6 rad/s, about 178 kHz.
        return Math.sqrt(2*Math.PI*gbw*r3Value
                          / (c1Value*r2Value*(r3Value+r4Value)));
    }

    /**
     * Computes the impedances at the specified frequencies.
     *
     * @param freqs frequencies to evaluate (Hz)
     * @param z array for simulation results
     *
     * @return electrical impedance of the circuit
     */
    private Complex[] computeImpedances(double[] freqs, Complex[] z) {
        // omega0 here is the op-amp GBW in rad/s, not the resonance. The b, c, d and f terms are
        // polynomial coefficients in ω, computed once outside the loop because they do not depend
        // on frequency.
        final double omega0 = 2*Math.PI*gbw;
        final double factor = omega0*c1Value*r2Value;
        final double factorSum = 1+factor;
        final double rSum = r3Value+r4Value;
        final double b0 = omega0*r1Value*(factor*r4Value+rSum);
        final double c0 = -r1Value*rSum*factorSum;
        final double d0 = r1Value*(c1Value*r2Value)*rSum;
        final double b1 = omega0*omega0*r3Value;
        final double c1 = omega0*rSum;
        final double d1 = factorSum*rSum;
        final double f1 = (c1Value*r2Value)*rSum;
        // Writes into the caller's array and returns it, so z must hold at least freqs.length
        // entries.
        for(int i = 0; i < freqs.length; i++) {
            final double omega = 2*Math.PI*freqs[i];
            final double omega2 = omega*omega;
            final double omega3 = omega*omega2;
            // The numerator has real part c0·ω² and imaginary part b0·ω − d0·ω³. The divide call
            // takes the denominator's real part b1 − d1·ω² and imaginary part c1·ω − f1·ω³. Near ω
            // = 0 the ratio tends to j·ω·b0/b1, and b0/b1 equals inductance() plus
            // r1(r3+r4)/(2π·gbw·r3). That extra term is about 80 µH for 1 kΩ resistors and a 4 MHz
            // GBW.
            final Complex num = new Complex(c0*omega2, b0*omega-d0*omega3);
            z[i] = num.divide(b1-d1*omega2, c1*omega-f1*omega3);
        }
        return z;
    }

    /**
     * Computes the impedance of an ideal inductor at the specified frequencies.
     *
     * @param freqs frequencies to evaluate (Hz)
     * @param current array for simulation results
     * @return impedances of the ideal inductor
     */
    private Complex[] computeResistiveImpedances(double[] freqs, Complex[] current) {
        // Ideal reference curve jωL, using the target inductance in H that computeTable copied.
        // For example, 1 kHz and 10 mH give j62.8 Ω.
        for (int i = 0; i < freqs.length; ++i) {
            double omega = 2 * Math.PI * freqs[i];
            current[i] = new Complex(0, omega * targetImpedance);
        }
        return current;
    }

    /** Returns the capacitance that resonates with the given inductance at the given angular frequency. */
    private static double resonantCapacitance(double omega, double ind) {
        // Comes from ω² = 1/(LC). With ω = 1.12e6 rad/s and L = 10 mH, the result is
        // 1/(1.2566e12·0.01) ≈ 80 pF.
        return 1.0 / (omega * omega * ind);
    }

    /**
     * Calculates the inductance for the current values of the resistors and capacitor.
     * @return inductance of the gyrator
     */
    private double inductance() {
        // Gyrator inductance C1*R1*R2*R4/R3; all resistors at 1 kOhm and C1 at 10 nF give 10 mH,
        // the default target.
        return c1Value*r1Value*r2Value*r4Value/r3Value;
    }

    /**
     * Returns rad/s, so callers divide by 2π before formatting the value as Hz.
     */
    private double omega0() {
        return resonantOmega();
    }

    /**
     * Q is the imaginary part over the real part of the simulated circuit impedance at one
     * frequency. A real part of exactly zero returns positive infinity instead of dividing.
     */
    private double qFactor(double freq) {
        Complex value = computeImpedances(new double[] { freq }, new Complex[1])[0];
        double real = value.getReal();
        if (real != 0) {
            return value.getImaginary() / real;
        }
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public void solve(int id, String[] input, double[] min, double[] max,
                      double[] result) throws AnalysisException {
		// Only the inductance tuning id is handled, and other ids return without change. input[0]
		// is the capacitor text, and input[1] is the single resistor value applied to all four
		// resistors.
		if (id == R.string.TuneLblInd) {
            try {
                // Both base and working values are overwritten, so the tuned parts replace the
                // computed design until computeTable runs again. A parse failure is rethrown as
                // AnalysisException with the same message.
                c1Min = c1Value = UnitFormatter.parseValue(input[0]);
                r1Min = r1Value = r2Min = r2Value = r3Min = r3Value = r4Min = r4Value = UnitFormatter.parseValue(input[1]);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public Complex[] fillPoints(int id, double[] freqs, Complex[] points) {
        switch(id) {
            case 0:
                return computeResistiveImpedances(freqs, points);
            case 1:
                return computeImpedances(freqs, points);
            default:
                return null;
        }
    }

    @Override
    public void analyze(int id, double gmin, double[] max, double[] min,
    		double[] result, Listener listener) {
        if (id == R.string.TuneLblInd) {
            // Capacitances are scanned from gmin up to one decade above it, and the loop also
            // stops once listener.isDone() returns false. Each capacitance may yield up to two
            // rows, one per bracketing resistor.
            double fmax = 10*gmin;
            double[] impedances = new double[2];
            double cap;
            for (Solver.FreqIterator iter = Solver.iterate(gmin, min);
                 (cap = iter.next()) <= fmax && listener.isDone(); ) {
                // All four resistors are equal, so L = C·R² and the ideal resistance is sqrt(L/C).
                // For example, 10 mH and 10 nF give 1000 Ω.
                double z0 = Math.sqrt(targetInd / cap);
                int count = Solver.findBracket(z0, max, impedances);
                do {
                    double z = impedances[--count];
                    // Percent deviation of the inductance C·R² from the target. For example, 10 nF
                    // with 1.1 kΩ against 10 mH gives 0.0121/0.01 − 1, which is +21 %.
                    double error = (cap * z * z / targetInd - 1.0) * 100.0;
                    listener.onResult(new String[] {UnitFormatter.formatFarads(cap), UnitFormatter.formatResistance(z), UnitFormatter.formatSignedPercent(error)});
                } while(count > 0);
            }
        }
    }

    @Override
    public double[] getValues(int id) {
        // For id 1 this returns the maximum frequency stored in the resistance field. Other ids
        // return null.
        if (1 == id) return new double[] {resistance};
        return null;
    }

    @Override
    public ComponentValue findNode(String node, boolean verbose) {
        // The names match the component keys in the schematic lists. Each op amp reports gbw as
        // both its base and working value.
        switch(node) {
            case "R1":
                return new ComponentValue(this, node, 1, r1Min, r1Value);
            case "R2":
                return new ComponentValue(this, node, 1, r2Min, r2Value);
            case "R3":
                return new ComponentValue(this, node, 1, r3Min, r3Value);
            case "R4":
                return new ComponentValue(this, node, 1, r4Min, r4Value);
            case "C1":
                return new ComponentValue(this, node, 4, c1Min, c1Value);
            case "U1":
            case "U2":
                return new ComponentValue(this,node,-18,gbw,gbw);
            default:
                return null;
        }
    }

    @Override
    public ArrayList getPrimaryItems(boolean verbose) {
        ArrayList comp = new ArrayList();
        // Every resistor gets a 1 % tolerance row, while the capacitor gets none.
        final String header = TheApp.getStringById(R.string.ICTolerance);
        final String tolerance = UnitFormatter.formatPercent(1.0);
        comp.add(new ComponentValue(this, "R1", 1, r1Min, r1Value).addRow( header, tolerance));
        comp.add(new ComponentValue(this, "R2", 1, r2Min, r2Value).addRow( header, tolerance));
        comp.add(new ComponentValue(this, "R3", 1, r3Min, r3Value).addRow( header, tolerance));
        comp.add(new ComponentValue(this, "R4", 1, r4Min, r4Value).addRow( header, tolerance));
        comp.add(new ComponentValue(this, "C1", 4, c1Min, c1Value));
        comp.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        comp.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        // The "L", "F", "C" and "Q" entries fill the inductor symbol and the text labels placed in
        // both schematic layouts.
        double ind = inductance();
        final String indText = UnitFormatter.formatHenrysCompact(ind);
        comp.add(new ComponentValue(this, "L", -49, indText));
        final double omega0 = omega0();
        // Q is evaluated at the maximum frequency, which is held in the resistance field, and that
        // same frequency is printed beside it.
        final double qFactor = qFactor(resistance);
        final String f1Text = TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(omega0 / (2 * Math.PI)));
        comp.add(new ComponentValue(this, "F", -49, f1Text));
        // This is the capacitance that would resonate with the computed inductance at the
        // circuit's own resonance.
        final String c1Text = TheApp.formatString(R.string.ObvevioSchC1, UnitFormatter.formatFarads(resonantCapacitance(omega0, ind)));
        comp.add(new ComponentValue(this, "C", -49, c1Text));
        final String qText = TheApp.formatString(R.string.ObvevioSchQ2, UnitFormatter.formatNumber(qFactor), UnitFormatter.formatHertz(resistance));
        comp.add(new ComponentValue(this, "Q", -49, qText));
        return comp;
    }

    @Override
    public ArrayList getSecondaryItems(boolean verbose) {
        // Repeats the inductance, resonance and resonant capacitance as info rows, and adds the
        // op-amp GBW.
        ArrayList info = new ArrayList();
        double ind = inductance();
        info.add(new InfoRow(TheApp.getStringById(R.string.ObvevioInd), UnitFormatter.formatHenrys(ind)));
        final double omega0 = omega0();
        info.add(new InfoRow(TheApp.getStringById(R.string.ObvevioResonance), UnitFormatter.formatHertz(omega0 / (2 * Math.PI))));
        info.add(new InfoRow(TheApp.getStringById(R.string.ObvevioCap), UnitFormatter.formatFarads(resonantCapacitance(omega0, ind))));
        info.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));
        return info;
    }

    /**
     * Schematic diagram of the first variant of the Antoniou gyrator circuit.
     * 
     * @return list of schematic symbols for this circuit 
     */
    static ArrayList schematicAntoniou1() {
        final ArrayList schem = new ArrayList();
        // The inductor symbol is built from two lead wires and two half-circle arcs, drawn
        // relative to the component origin.
        SchematicElement[] inductor = new SchematicElement[] {
            new Polyline(SchematicElement.WIRE, new float[] {0,0},new float[] {25,0}),
            new Polyline(SchematicElement.WIRE, new float[] {0,0},new float[] {-50,-75}),
            new Ellipse(0,-12.5f,12.5f,90*3,90*2, SchematicElement.WIRE),
            new Ellipse(0,-37.5f,12.5f,90*3,90*2, SchematicElement.WIRE),
        };
        Component indComp = new Component(0, 100, inductor, "L", 20, -20, 20, -40);
        schem.add(indComp);
        Component opAmp1 = new Component(150, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100,
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICMinGBW), 40, -125));
        schem.add(opAmp1);
        // U1 and U2 each carry the minimum-GBW caption, which getPrimaryItems fills with the gbw
        // value.
        Component opAmp2 = new Component(450, 50, SchematicElement.OPAMP, "U2", 40, -10, 40, -100,
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICMinGBW), 40, -125));
        schem.add(opAmp2);
        schem.add(new Component(225, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        schem.add(new Component(425, 75, SchematicElement.RESISTOR, "R2", -20, 20, 15, 20));
        // In this layout R3 and R4 are vertical, and C1 sits horizontally between the two op amps.
        schem.add(new Component(400, -50, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -30, 20, -50));
        schem.add(new Component(300, 50, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -30, 20, -50));
        schem.add(new Component(325, 75, SchematicElement.CAPACITOR, "C1", 0, 45, 12, 25, 2));
        schem.add(new Component(50,0,SchematicElement.GROUND));
        // output
        schem.add(new Component(500, 75, SchematicElement.TERMINAL));
        // leads
        schem.add(new Polyline(new float[] {0,200}, new float[] {150,150}));
        schem.add(new Polyline(new float[] {0,50}, new float[] {0,0}));
        schem.add(new Polyline(new float[] {100,100}, new float[] {100,150}));
        schem.add(new Polyline(new float[] {375,400,400}, new float[] {75,75,25}));
        schem.add(new Polyline(new float[] {100,100,400}, new float[] {50,-25,-25}));
        schem.add(new Polyline(new float[] {300,600,600,400}, new float[] {150,150,-125,-125}));
        // junctions
        schem.add(new Junction(100, 150));
        schem.add(new Junction(300, -25));
        schem.add(new Junction(300, 75));
        schem.add(new Junction(400, -25));
        schem.add(new Junction(400, 75));
        schem.add(new Junction(600, 0));
        // labels
        schem.add(new TextLabel("F", 50, -100));
        schem.add(new TextLabel("C", 50, -125));
        schem.add(new TextLabel("Q",50,-150));
        return schem;
    }

    /**
     * Schematic diagram of the second variant of the Antoniou gyrator circuit.
     * 
     * @return list of schematic symbols for this circuit 
     */
    private static ArrayList schematicAntoniou2() {
        final ArrayList schem = new ArrayList();
        SchematicElement[] inductor = new SchematicElement[] {
            new Polyline(SchematicElement.WIRE, new float[] {0,0},new float[] {25,0}),
            new Polyline(SchematicElement.WIRE, new float[] {0,0},new float[] {-50,-75}),
            new Ellipse(0,-12.5f,12.5f,90*3,90*2, SchematicElement.WIRE),
            new Ellipse(0,-37.5f,12.5f,90*3,90*2, SchematicElement.WIRE),
        };
        Component indComp = new Component(0, 100, inductor, "L", 20, -20, 20, -40);
        schem.add(indComp);
        Component opAmp1 = new Component(150, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100,
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICMinGBW), 40, -125));
        schem.add(opAmp1);
        Component opAmp2 = new Component(450, 50, SchematicElement.OPAMP, "U2", 40, -10, 40, -100,
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICMinGBW), 40, -125));
        schem.add(opAmp2);
        schem.add(new Component(225, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        // This layout differs from the first: R2 is vertical, R3 is horizontal, and C1 is a
        // vertical capacitor.
        schem.add(new Component(300, 50, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -40, 20, -60));
        schem.add(new Component(325, 75, SchematicElement.RESISTOR,"R3", 0, 20, 0, -35));
        schem.add(new Component(425, 75, SchematicElement.RESISTOR, "R4", -20, 20, 15, 20));
        schem.add(new Component(400, -50, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
        schem.add(new Component(50,0,SchematicElement.GROUND));
        // output
        schem.add(new Component(500, 75, SchematicElement.TERMINAL));
        // leads
        schem.add(new Polyline(new float[] {0,200}, new float[] {150,150}));
        schem.add(new Polyline(new float[] {0,50}, new float[] {0,0}));
        schem.add(new Polyline(new float[] {100,100}, new float[] {100,150}));
        schem.add(new Polyline(new float[] {400,400}, new float[] {25,75}));
        schem.add(new Polyline(new float[] {100,100,400}, new float[] {50,-25,-25}));
        schem.add(new Polyline(new float[] {300,600,600,400}, new float[] {150,150,-100,-100}));

        // junctions
        schem.add(new Junction(100, 150));
        schem.add(new Junction(300, -25));
        schem.add(new Junction(300, 75));
        schem.add(new Junction(400, -25));
        schem.add(new Junction(400, 75));
        schem.add(new Junction(600, 0));
        // labels
        schem.add(new TextLabel("F", 50, -100));
        schem.add(new TextLabel("C", 50, -125));
        schem.add(new TextLabel("Q",50,-150));
        return schem;
    }
    @Override
    public ArrayList getDisplayItems(boolean verbose) {
        // Variant Antoniou1 and any other case both draw the first layout.
        switch(variant) {
            case Antoniou2:
                return schematicAntoniou2();
            case Antoniou1:
            default:
                return schematicAntoniou1();
        }
    }

    @Override
    public double getScale() {
        // The scale is the maximum frequency stored in the resistance field.
        return resistance;
    }

    @Override
    public String[] getNames() {
        // The order must match fillPoints: index 0 is the ideal inductor curve and index 1 is the
        // circuit.
        final String[] names = new String[2];
        names[0] = TheApp.formatString(R.string.ObvevioImpL1, UnitFormatter.formatHenrys(targetImpedance));
        names[1] = TheApp.getStringById(R.string.ObvevioImp);
        return names;
    }

    @Override
    public void computeTable(double[] r, double[] c, double[] gain) {
        // Copies the target inductance, so the reference curve in fillPoints uses the value from
        // this design pass.
        targetImpedance = targetInd;
        // All four resistors share one value; analyze relies on this to reduce the inductance to
        // C*R*R. With R*C = 1/(0.8*2*pi*fmax) and a GBW of 200*fmax the resonance stays near nine
        // times the highest frequency, and the inductance error that the finite GBW adds,
        // 2/(2*pi*gbw*R*C), stays at 0.8 %. The defaults give 1 kOhm and 10 nF.
        final double tau = 1 / (0.8 * 2 * Math.PI * resistance);
        r1Min = r2Min = r3Min = r4Min = targetInd / tau;
        c1Min = tau / r1Min;
        computeResponse(r, c, gain);
        // gbw is set after the rounding, which does not read it. resonantOmega and
        // computeImpedances read it later.
        gbw = 200 * resistance;
    }

    @Override
    public int getCount() {
        // Two curves, matching the two ids that fillPoints handles.
        return 2;
    }

    @Override
    public void computeResponse(double[] r, double[] c, double[] gain) {
        // Each base value is rounded independently to the given series. Because the four resistor
        // bases are equal, they round to the same value.
        r1Value = Solver.roundToSeries(r1Min,r);
        r2Value = Solver.roundToSeries(r2Min,r);
        r3Value = Solver.roundToSeries(r3Min,r);
        r4Value = Solver.roundToSeries(r4Min,r);
        c1Value = Solver.roundToSeries(c1Min,c);
    }

    @Override
    public String[] getLabels(int id) {
        switch (id) {
        case 1:
            // Id 1 labels the maximum frequency in Hz, and other ids return null.
            return new String[]{UnitFormatter.formatHertz(resistance)};
        default:
            return null;
        }
    }

    @Override
    public void calculate(DataMap results) throws AnalysisException {
        // The inductance is entered in uH.
        targetInd = results.getDouble("Ind") * 1e-6;
        // The "Freq" input lands in the resistance field, which the rest of the class treats as
        // the maximum frequency in Hz.
        resistance = results.getDouble("Freq");
        // The cast assumes the "Sch" entry holds one of the variant constants registered in the
        // constructor.
        variant = (SchematicVariant) results.getObject("Sch");
    }

    @Override
    public TuneOption[] getNodes() {
        final String title = TheApp.getStringById(R.string.TuneLblInd);
        // The target text shows the inductance in H after the µH conversion in calculate.
        final String target = TheApp.formatString(R.string.TuneTgtInd1, UnitFormatter.formatHenrys(targetInd));
        final String dialog = UnitFormatter.formatFarads(c1Value);
        CapacitanceUnit[] dunits = CapacitanceUnit.values();
        // These three columns match the three strings per row that analyze sends: capacitance,
        // shared resistance and deviation.
        String[] cols = new String[] {"C1", "R1,R2,R3,R4", TheApp.getStringById(R.string.TuneHdrDev)};
        return new TuneOption[] {new TuneOption(R.string.TuneLblInd, title, target, "C1", dialog, dunits, cols)};
    }

    @Override
    public boolean isSelected(int node) {
        // No node is ever reported as selected.
        return false;
    }
}
