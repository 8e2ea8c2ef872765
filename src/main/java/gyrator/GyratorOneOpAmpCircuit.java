/*
 * Sizes and models a gyrator that uses one op-amp to emulate an inductor. calculate reads the
 * target inductance and highest frequency. computeTable then derives nominal part values, rounds
 * them through computeResponse, and picks the op-amp gain-bandwidth from the rounded parts. The
 * plot methods compare an ideal coil with the emulated input impedance. The item methods report
 * the parts, inductance, resonance and quality factor from the same rounded fields. solve and
 * analyze serve inductance tuning: solve sets parts from a chosen capacitor and resistor, and
 * analyze lists capacitor and resistor pairs with their inductance error.
 */
package gyrator;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.Network;
import calc2.TuneOption;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Ellipse;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.AbstractMap;
import java.util.ArrayList;

final class GyratorOneOpAmpCircuit extends CircuitComponent implements
        SimulationResult, Network {
    /**
     * Target inductance in henries, set by calculate from the microhenry input.
     */
    private double targetInductance;
    /**
     * Highest frequency in hertz; it sizes the parts, places the plot marker and sets the plot
     * scale.
     */
    private double frequency;
    /**
     * The Nominal fields hold computed part values; the Value fields hold the values rounded to a
     * series, or set directly by solve, and every formula reads those.
     */
    private double r1Nominal;
    private double r2Nominal;
    private double r3Nominal;
    private double r4Nominal;
    private double c1Nominal;
    private double r1Value;
    private double r2Value;
    private double r3Value;
    private double r4Value;
    private double c1Value;
    /**
     * Gain-bandwidth in hertz; the impedance and resonance formulas convert it to radians per
     * second.
     */
    private double ampGbw;
    /**
     * Inductance of the ideal reference curve, copied from the target in computeTable.
     */
    private double inductance;

    /**
     * All part values start at -1, and the GBW and inductances at 0, until calculate and
     * computeTable run.
     */
    public GyratorOneOpAmpCircuit(int keyId) {
        super(GyratorType.ObvevioOneOpAmpL, keyId);
        targetInductance = 0.0D;
        frequency = 0.0D;
        r1Nominal = -1.0D;
        r2Nominal = -1.0D;
        r3Nominal = -1.0D;
        r4Nominal = -1.0D;
        c1Nominal = -1.0D;
        r1Value = -1.0D;
        r2Value = -1.0D;
        r3Value = -1.0D;
        r4Value = -1.0D;
        c1Value = -1.0D;
        ampGbw = 0.0D;
        inductance = 0.0D;
        AbstractMap context = getContext();
        // The inductance input defaults to 10000 uH, that is 10 mH, and the frequency input to
        // 20k.
        context.put(
                "Ind",
                new Message(
                        3,
                        R.string.ObvevioInIndUh,
                        "10000",
                        0.001D,
                        1.0E009D));
        context.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1.0D, 1000000D));
    }

    /**
     * Capacitance that resonates with l at angular frequency omega, from omega^2*L*C = 1: omega =
     * 1000 rad/s and l = 1 H give 1 uF.
     */
    private static double resonantCapacitance(double omega, double l) {
        return 1.0D / (omega * omega * l);
    }

    /**
     * Builds a fresh element list on each call. The coil symbol for L is made of two wire segments
     * and two arcs. The text labels F, C and Q sit where getPrimaryItems attaches its resonance,
     * capacitance and quality lines under the same names.
     */
    static ArrayList buildSchematic() {
        ArrayList schematic = new ArrayList();
        SchematicElement r3Pins[] = {
                new Polyline(
                        SchematicElement.WIRE,
                        new float[] {
                                0.0F, 0.0F
                        }, new float[] {
                        25F, 0.0F
                }), new Polyline(
                        SchematicElement.WIRE,
                        new float[] {
                                0.0F, 0.0F
                        }, new float[] {
                        -50F, -75F
                }), new Ellipse(0.0F, -12.5F, 12.5F, 270F, 180F, SchematicElement.WIRE), new Ellipse(
                0.0F,
                -37.5F,
                12.5F,
                270F,
                180F,
                SchematicElement.WIRE)
        };
        Component l = new Component(
                0.0F,
                100F,
                r3Pins,
                "L",
                20F,
                -20F,
                20F,
                -40F);
        schematic.add(l);
        SchematicElement u1Pins[] = SchematicElement.OPAMP;
        String s4 = TheApp.getStringById(R.string.ICMinGBW);
        // U1 carries an extra label with the minimum GBW caption.
        Component target = new Component(250F, 75F, u1Pins, "U1", 40F, -10F, 40F, -110F, new Component.ComponentLabel[] {
                new Component.ComponentLabel(s4, 40F, -150F)
        });
        schematic.add(target);
        Component r1 = new Component(150F, 125F, SchematicElement.RESISTOR_VERTICAL, "R1", 20F, -30F, 20F, -50F);
        schematic.add(r1);
        Component r2 = new Component(150F, 25F, SchematicElement.RESISTOR_VERTICAL, "R2", -45F, -15F, 20F, -15F);
        schematic.add(r2);
        Component r3 = new Component(400F, 125F, SchematicElement.RESISTOR_VERTICAL, "R3", -45F, -30F, -20F, -50F, 1);
        schematic.add(r3);
        Component r4 = new Component(475F, 125F, SchematicElement.RESISTOR_VERTICAL, "R4", 20F, -30F, 20F, -50F);
        schematic.add(r4);
        Component c1 = new Component(200F, -75F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10F, 0.0F, 10F, -40F);
        schematic.add(c1);
        Component c2 = new Component(425F, 25F, SchematicElement.CAPACITOR, "C2", 0.0F, -45F, -10F, -100F);
        schematic.add(c2);
        Component g1 = new Component(50F, 0.0F, SchematicElement.GROUND);
        schematic.add(g1);
        Component g2 = new Component(
                150F,
                -50F,
                SchematicElement.GROUND);
        schematic.add(g2);
        Component g3 = new Component(200F, -125F, SchematicElement.GROUND);
        schematic.add(g3);
        Polyline wireAbove = new Polyline(new float[] {
                0.0F, 475F
        }, new float[] {
                150F, 150F
        });
        schematic.add(wireAbove);
        Polyline tRight = new Polyline(new float[] {
                0.0F, 50F
        }, new float[] {
                0.0F, 0.0F
        });
        schematic.add(tRight);
        Polyline tRight2 = new Polyline(new float[] {
                150F, 200F
        }, new float[] {
                50F, 50F
        });
        schematic.add(tRight2);
        Polyline tRight3 = new Polyline(new float[] {
                200F, 200F, 475F, 475F
        }, new float[] {
                0.0F, -50F, -50F, 50F
        });
        schematic.add(tRight3);
        Polyline conn = new Polyline(new float[] {
                400F, 400F
        }, new float[] {
                25F, 50F
        });
        schematic.add(conn);
        // Junction dots mark where wires meet at shared nodes.
        schematic.add(new Junction(150F, 50F));
        schematic.add(new Junction(150F, 150F));
        schematic.add(new Junction(200F, -50F));
        schematic.add(new Junction(400F, 25F));
        schematic.add(new Junction(400F, 150F));
        schematic.add(new Junction(475F, 25F));
        schematic.add(new TextLabel("F", 50F, -200F));
        schematic.add(new TextLabel("C", 50F, -225F));
        schematic.add(new TextLabel("Q", 50F, -250F));
        return schematic;
    }

    // inductor impedance: Z = j*omega*L
    private Complex[] inductorImpedances(double freqs[], Complex result[]) {
        for (int i = 0, size = freqs.length; i < size; i++) {
            // 6.2831853071795862 is 2*pi, turning hertz into radians per second; 10 mH at 1 kHz
            // gives j62.8 ohm.
            double omega = 6.2831853071795862D * freqs[i];
            result[i] = new Complex(0.0D, omega * inductance);
        }
        return result;
    }

    // emulated inductance:
    // L = C1 * R3 * R4 * (R1 + R2) / R1
    private double computeInductance() {
        // Divides by R1, so R1 must be nonzero. With R1 = R3 = R4 = 340 ohm, R2 = 1020 ohm and C1
        // = 22 nF it gives 340*340*22e-9*1360/340 = 10.17 mH.
        return r3Value * r4Value * c1Value * (r2Value + r1Value) / r1Value;
    }

    // input impedance of the emulated coil
    private Complex[] inputImpedances(double f[], Complex result[]) {
        // Coefficients that don't depend on frequency are computed once before the loop; only the
        // omega terms change per point.
        double gbwRad = 6.2831853071795862D * ampGbw;
        double c1 = c1Value;
        double r1 = r1Value;
        double r2 = r2Value;
        double a = c1 * gbwRad * r1;
        double reCoeff = (a * r1 + r1) * r2 + r1 * r1 * (a + 1.0D);
        double imOmega2Coeff = 2.0D * c1 * r1 * r1 * (r2 + r1);
        double reOmegaConst = (1.0D - a) * r2 + r1 * (3.0D * c1 * gbwRad * r1 + 2.0D);
        double imOmegaConst = -gbwRad * r1;
        double imOmega3Coeff = c1 * r1 * (6.0D * r1 + 4D * r2);
        // result must have at least f.length slots; it is filled in place and returned.
        for (int i = 0, size = f.length; i < size; i++) {
            double omega = 6.2831853071795862D * f[i];
            double omega2 = omega * omega;
            // Each point is the ratio of two polynomials in omega: the numerator is zero at DC and
            // the denominator has a constant imaginary term.
            result[i] = new Complex(omega * reCoeff, imOmega2Coeff * omega2).divide(
                    omega * reOmegaConst,
                    omega2 * imOmega3Coeff + imOmegaConst);
        }
        return result;
    }

    /**
     * Returns angular frequency in rad/s, not hertz. computeTable inverts this formula to choose
     * ampGbw.
     */
    private double calcResonantOmega() {
        double denom = c1Value * (2.0D * r2Value + 3.0D * r1Value);
        return Math.sqrt(Math.PI * ampGbw / denom);
    }

    /**
     * Passes the angular value through unchanged; getPrimaryItems and getSecondaryItems divide it
     * by 2*pi for display.
     */
    private double resonantFrequency() {
        return calcResonantOmega();
    }

    /**
     * Evaluates the emulated impedance at one frequency through a one-element call to
     * inputImpedances; Z = 2 + j100 ohm gives 50.
     */
    private double qualityFactor(double freqHz) {
        Complex c = inputImpedances(new double[] {
                freqHz
        }, new Complex[1])[0];
        double re = c.getReal();
        // Gives the reactance over the resistance. A zero resistance gives positive infinity
        // instead of dividing by zero.
        return re != 0.0D ? c.getImaginary() / re : 1.0D / 0.0;
    }

    @Override
    public final void solve(int operation, String fields[], double series[], double seriesB[], double seriesC[])
            throws AnalysisException {
        // Only the inductance tuning operation is handled; any other operation leaves every field
        // unchanged.
        if (operation == R.string.TuneLblInd) {
            try {
                // fields[0] is the chosen capacitor and fields[1] the common resistor value.
                c1Nominal = UnitFormatter.parseValue(fields[0]);
                c1Value = c1Nominal;
                double seed = UnitFormatter.parseValue(fields[1]);
                // R1, R3 and R4 take the seed unrounded, and only R2 = 3*seed is rounded to the
                // series, so L = C1*R*(R + R2) stays near 4*C1*R^2.
                r1Value = r3Value = r4Value = r1Nominal = r3Nominal = r4Nominal = seed;
                r2Nominal = 3D * seed;
                r2Value = Solver.roundToSeries(r2Nominal, series);
                return;
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final Complex[] fillPoints(int plot, double freqs[], Complex result[]) {
        // Plot 0 is the ideal coil and plot 1 the emulated one, matching getCount and the order of
        // getNames; any other index gives null.
        switch (plot) {
            case 0:
                return inductorImpedances(freqs, result);

            case 1:
                return inputImpedances(freqs, result);
        }
        return null;
    }

    @Override
    public final double[] getValues(int plot) {
        // Only plot 1 gets a marker, at the highest frequency; getLabels labels it the same way.
        if (1 == plot) {
            return (new double[] {
                    frequency
            });
        } else {
            return null;
        }
    }

    @Override
    public final ComponentValue findNode(String schematicId, boolean internal) {
        // C1 and C2 both report C1's nominal and rounded values, and U1 reports ampGbw as both.
        switch (schematicId) {
            case "C1":
            case "C2":
                return new ComponentValue(this, schematicId, 4, c1Nominal, c1Value);

            case "R1":
                return new ComponentValue(this, schematicId, 1, r1Nominal, r1Value);

            case "R2":
                return new ComponentValue(this, schematicId, 1, r2Nominal, r2Value);

            case "R3":
                return new ComponentValue(this, schematicId, 1, r3Nominal, r3Value);

            case "R4":
                return new ComponentValue(this, schematicId, 1, r4Nominal, r4Value);

            case "U1":
                return new ComponentValue(this, schematicId, -18, ampGbw, ampGbw);

            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean blackWhite) {
        ArrayList result = new ArrayList();
        // Each resistor gets the same tolerance row.
        String s1 = TheApp.getStringById(R.string.ICTolerance);
        String s2 = UnitFormatter.formatPercent(1.0D);
        result.add((new ComponentValue(this, "R1", 1, r1Nominal, r1Value)).addRow(s1, s2));
        result.add((new ComponentValue(this, "R2", 1, r2Nominal, r2Value)).addRow(s1, s2));
        result.add((new ComponentValue(this, "R3", 1, r3Nominal, r3Value)).addRow(s1, s2));
        result.add((new ComponentValue(this, "R4", 1, r4Nominal, r4Value)).addRow(s1, s2));
        // C2 repeats C1's values, as in findNode.
        result.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Value));
        result.add(new ComponentValue(this, "C2", 4, c1Nominal, c1Value));
        s1 = TheApp.getStringById(R.string.LblOA);
        s2 = TheApp.getStringById(R.string.ICMinGBW);
        String s3 = UnitFormatter.formatHertz(ampGbw);
        result.add((new ComponentValue(this, "U1", 47, s1)).addRow(s2, s3));
        // The L, F, C and Q entries match component and text names drawn by buildSchematic.
        double ind = computeInductance();
        s1 = UnitFormatter.formatHenrysCompact(ind);
        result.add(new ComponentValue(this, "L", -49, s1));
        double omega = resonantFrequency();
        // Q is taken at the highest frequency, which is also the frequency named in its text.
        double q = qualityFactor(frequency);
        s1 = TheApp.formatString(
                R.string.ObvevioSchF1,
                UnitFormatter.formatHertz(omega / 6.2831853071795862D));
        result.add(new ComponentValue(this, "F", -49, s1));
        double c = resonantCapacitance(omega, ind);
        s1 = TheApp.formatString(R.string.ObvevioSchC1, UnitFormatter.formatFarads(c));
        result.add(new ComponentValue(this, "C", -49, s1));
        s1 = TheApp.formatString(
                R.string.ObvevioSchQ2,
                UnitFormatter.formatNumber(q),
                UnitFormatter.formatHertz(frequency));
        result.add(new ComponentValue(this, "Q", -49, s1));
        return result;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean blackWhite) {
        ArrayList result = new ArrayList();
        // Repeats the inductance, resonance and capacitance derivations of getPrimaryItems as
        // plain rows, and adds the GBW.
        double ind = computeInductance();
        String s1 = TheApp.getStringById(R.string.ObvevioInd);
        String s2 = UnitFormatter.formatHenrys(ind);
        result.add(new InfoRow(s1, s2));
        double omega = resonantFrequency();
        s1 = TheApp.getStringById(R.string.ObvevioResonance);
        s2 = UnitFormatter.formatHertz(omega / 6.2831853071795862D);
        result.add(new InfoRow(s1, s2));
        s1 = TheApp.getStringById(R.string.ObvevioCap);
        s2 = UnitFormatter.formatFarads(resonantCapacitance(omega, ind));
        result.add(new InfoRow(s1, s2));
        s1 = TheApp.getStringById(R.string.AmpGBW);
        s2 = UnitFormatter.formatHertz(ampGbw);
        result.add(new InfoRow(s1, s2));
        return result;
    }

    @Override
    public final ArrayList getDisplayItems(boolean blackWhite) {
        return buildSchematic();
    }

    @Override
    public final double getScale() {
        return frequency;
    }

    @Override
    public final String[] getNames() {
        // The first name, for plot 0, includes the ideal inductance; the second names plot 1.
        return (new String[] {
                TheApp.formatString(R.string.ObvevioImpL1, UnitFormatter.formatHenrys(inductance)),
                TheApp.getStringById(R.string.ObvevioImp)
        });
    }

    @Override
    public final void computeTable(double freqs[], double seriesB[], double seriesC[]) {
        // R1 = R3 = R4 = R and R2 = 3*R make L = 4*C1*R^2. With R*C1 = 0.1471/fmax the error
        // that the finite GBW below adds, (R1 + R2)/(2*pi*GBW), stays at 0.4 % of L: R = L/(4*R*C1)
        // and C1 = R*C1/R give 340 ohm and 21.63 nF (chosen as 22 nF) for the default 10 mH.
        inductance = targetInductance;
        r1Nominal = r3Nominal = r4Nominal = targetInductance * frequency / (4D * 0.1471D);
        r2Nominal = 3D * r1Nominal;
        c1Nominal = 0.1471D / (frequency * r1Nominal);
        // Rounding must happen before ampGbw is set, because the GBW formula reads the rounded
        // c1Value, r1Value and r2Value; otherwise it would use earlier values or the initial -1.
        computeResponse(freqs, seriesB, seriesC);
        // The GBW puts the resonance (calcResonantOmega) at four times the highest frequency:
        // 5.414 MHz for 20 kHz with the chosen parts.
        double omega = 4D * 6.2831853071795862D * frequency;
        // Inverts calcResonantOmega: sqrt(pi*GBW/(C1*(2*R2 + 3*R1))) then returns exactly this
        // omega.
        ampGbw = omega * omega * c1Value * (2.0D * r2Value + 3.0D * r1Value) / Math.PI;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final void computeResponse(double freqs[], double seriesB[], double seriesC[]) {
        // The resistors are rounded with the first array and the capacitor with seriesB. Each
        // nominal rounds on its own, so R2 need not stay exactly 3*R1.
        r1Value = Solver.roundToSeries(r1Nominal, freqs);
        r2Value = Solver.roundToSeries(r2Nominal, freqs);
        r3Value = Solver.roundToSeries(r3Nominal, freqs);
        r4Value = Solver.roundToSeries(r4Nominal, freqs);
        c1Value = Solver.roundToSeries(c1Nominal, seriesB);
    }

    @Override
    public final String[] getLabels(int plot) {
        if (1 == plot) {
            return (new String[] {
                    UnitFormatter.formatHertz(frequency)
            });
        } else {
            return null;
        }
    }

    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // The inductance is entered in uH.
        targetInductance = dataMap.getDouble("Ind") * 1.0E-006D;
        // Must be nonzero, because computeTable divides by it to size C1.
        frequency = dataMap.getDouble("Freq");
    }

    @Override
    public final TuneOption[] getNodes() {
        // Offers one tuning choice. The user picks C1 in capacitance units, and the result columns
        // show R1, R3 and R4, then R2, then the deviation.
        String s = TheApp.getStringById(R.string.TuneLblInd);
        String s3 = TheApp.formatString(R.string.TuneTgtInd1, UnitFormatter.formatHenrys(targetInductance));
        String s1 = UnitFormatter.formatFarads(c1Value);
        String s2[] = {
                "C1", "R1,R3,R4", "R2", TheApp.getStringById(R.string.TuneHdrDev)
        };
        return (new TuneOption[] {
                new TuneOption(R.string.TuneLblInd, s, s3, "C1", s1, CapacitanceUnit.values(), s2)
        });
    }

    @Override
    public final boolean isSelected(int action) {
        // No tuning action is ever shown as selected.
        return false;
    }

    @Override
    public final void analyze(
            int action,
            double seedValue,
            double dispSeriesA[],
            double seriesA[],
            double seriesB[],
            Network.Listener listener) {
        if (action == R.string.TuneLblInd) {
            // Candidate values run from seedValue up to ten times it, stepping through seriesA.
            double freqMax = 10D * seedValue;
            int count;
            double candidatesB[] = new double[] {
                0.0D, 0.0D
            };
            Solver.FreqIterator freqs = Solver.iterate(seedValue, seriesA);
            double freq;
            // Iteration continues only while listener.isDone() returns true.
            while ((freq = freqs.next()) <= freqMax && listener.isDone()) {
                // From L = 4*C*R^2, the resistor for each value freq is sqrt(L/(4*freq)); 10 mH
                // and 22 nF give 337.1 ohm.
                double r = Math.sqrt(targetInductance / (4D * freq));
                // findBracket stores series values around r in candidatesB and returns how many it
                // stored; the inner loop reports them from last to first.
                count = Solver.findBracket(r, dispSeriesA, candidatesB);
                do {
                    r = candidatesB[--count];
                    double r2 = Solver.roundToSeries(3D * r, dispSeriesA);
                    // L = C*R*(R + R2) with R1 = R3 = R4 = r. If the bracket gives 330 ohm and R2
                    // rounds to 1 kohm, 22 nF yields 9.656 mH, an error of -3.44 %.
                    double lAchieved = r * (r + r2) * freq;
                    double err = 100D * (lAchieved / targetInductance - 1.0D);
                    // Each row's four columns match the headers set in getNodes.
                    listener.onResult(new String[] {
                            UnitFormatter.formatFarads(freq), UnitFormatter.formatResistance(r),
                            UnitFormatter.formatResistance(r2), UnitFormatter.formatSignedPercent(err)
                    });
                } while (count > 0);
            }
        }
    }
}
