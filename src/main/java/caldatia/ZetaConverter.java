/*
 * Sizes the parts of a Zeta DC-DC converter built around a regulator from the buck_zeta_sw.txt
 * part list, with either one coupled inductor or two separate ones. calculate checks the form
 * entries and stores them. computeTable then derives the switching frequency from the Rt value, an
 * inductance window, the chosen inductance and the minimum capacitors. computeResponse redoes the
 * sizing after the inductance is snapped to a value series, keeping earlier capacitor choices
 * where they still suffice. Results sit in shared fields where -1 (or 0) marks a value not found,
 * and the getters turn them into component rows, notes and one of two schematics. Several
 * inherited fields carry other quantities: targetVout holds Vinmin, outputCurrent holds Vinmax,
 * tuneVout holds Vout, inductorDcr the switching frequency in Hz and vinOverride the Iout entry.
 */
package caldatia;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The item getters here assign no fields; they format whatever the last computeTable or
 * computeResponse left in the shared fields.
 */
final class ZetaConverter extends ConverterModel {
    /**
     * Set in calculate from the L entry. It picks the schematic, whether a K or an L2 row appears,
     * and the inductance scale factor (2 - k coupled, 2 uncoupled).
     */
    private boolean coupled = true;
    /**
     * Coupling coefficient k of the windings; no method here assigns it, so 0.83 enters every
     * coupled formula and the K label.
     */
    private double couplingCoefficient = 0.83d;
    /**
     * Diode forward drop in volts; used by the duty cycle, the Vout headroom check, the D1 reverse
     * voltage, diodeVoltage and the self-heating estimate.
     */
    private double diodeDrop = 0.5d;
    /**
     * Lower end of the allowed total inductance in henries, after the coupling scale; -1 means no
     * window was found. computeResponse clamps the inductance to it.
     */
    private double iLowLimit = -1.0d;
    /**
     * Upper end of the same window, with the same -1 rule.
     */
    private double iHighLimit = -1.0d;
    /**
     * Minimum Cdc capacitance in farads from computeComponentValues; -1 when no inductance is
     * available.
     */
    private double dcCapCurrentLimit = -1.0d;
    /**
     * Estimated voltage on Cdc (Vout + half its ripple + diode drop); it feeds the Cdc voltage
     * rating, the D1 reverse voltage and the switch caution. It is 0 until updateDiodeVoltage
     * runs.
     */
    private double diodeVoltage = 0.0d;
    /**
     * Chosen total inductance in henries, shown for both L1 and L2; -1 until computeInductorLimits
     * finds a window.
     */
    private double inductorCurrent = -1.0d;
    /**
     * Chosen Cdc capacitance in farads: at least dcCapCurrentLimit and rounded to the capacitor
     * series.
     */
    private double outputCapacitance = -1.0d;

    /**
     * Registers the form entries under the exact keys calculate reads back, so a renamed key must
     * change in both places.
     */
    ZetaConverter(int i) {
        super(ConverterTopology.ZetaConv, i);
        AbstractMap<String, Message> fieldMap = getContext();
        // The IC entry offers this filtered list and defaults to its first entry.
        String[] filteredParts = RegulatorSpec.filterParts("buck_zeta_sw.txt", true, true, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
        fieldMap.put("IC", new Message(5, R.string.PwrInIC, filteredParts[0], filteredParts));
        fieldMap.put("L", new Message(5, R.string.PwrConvInCaldatiaL, Coupling.Coupled, Coupling.values()));
        fieldMap.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4", Double.valueOf(0.1d), Double.valueOf(10000.0d)));
        fieldMap.put("Vinmax", new Message(3, R.string.PwrInVinMax, "25", Double.valueOf(0.1d), Double.valueOf(10000.0d)));
        fieldMap.put("Vout", new Message(3, R.string.PwrInVout, "5", Double.valueOf(0.1d), Double.valueOf(10000.0d)));
        // Iout defaults to a text, not a number. calculate reads it through getDoubleOr with
        // fallback -1, and a negative value leaves the Iout cap out of computeInductorLimits.
        fieldMap.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), Double.valueOf(0.001d), Double.valueOf(100.0d)));
        // Entered in kHz; calculate multiplies by 1000, and a result that is not positive selects
        // the automatic frequency.
        fieldMap.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), Double.valueOf(10.0d), Double.valueOf(10000.0d)));
        // Ripple entries are percent of the current basis; calculate divides them by 100 into
        // rippleLimit and efficiencyGuess and requires dImin below dImax.
        fieldMap.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", Double.valueOf(1.0d), Double.valueOf(100.0d)));
        fieldMap.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", Double.valueOf(1.0d), Double.valueOf(100.0d)));
    }

    /**
     * Finds the inductance window allowed by the ripple limits at both Vinmin and Vinmax. It then
     * picks a series value inside it. Example with switchLoss 0, Vout 5, f 500 kHz, a 2 A basis
     * and ripple limits of 33% and 6%: the lower bound is 13.7 µH (set at Vinmax) and the upper
     * bound is 38.6 µH (set at Vinmin). Coupled, both are scaled by 1.17 to 16.0…45.2 µH.
     */
    private void computeInductorLimits(double[] dArr) {
        double d = params.efficiency;
        if (!(d > 0.0d)) {
            // An efficiency that is missing, zero or NaN falls back to 0.87; the same fallback
            // appears in every method that reads params.efficiency.
            d = 0.87d;
        }
        double d2 = params.iSwitch;
        double d3 = targetVout;
        double dutyCycle = dutyCycle(d3);
        // vinOverride holds the Iout entry.
        double limit = this.vinOverride;
        if (limit > 0.0d) {
            // With an Iout entry, the current basis drops to the switch current that Iout needs at
            // Vinmin. Ripple is then sized against the real load, never above the switch limit.
            d2 = Math.min(d2, limit / (d * (1.0d - dutyCycle)));
        }
        // Lower bound at Vinmin: L = (Vin·D)/(f·dImax·I). The second term in the max only exceeds
        // the first above 50% duty, since (2D - 1) turns negative below it.
        double d5 = d3 - params.switchLoss;
        double d6 = d5 * dutyCycle;
        double d7 = inductorDcr;
        double d8 = d6 / (efficiencyGuess * d7 * d2);
        double max = Math.max(d8, d5 * (dutyCycle * 2.0d - 1.0d) / (d7 * 0.56d * d2 * (1.0d - dutyCycle)));
        // Upper bound from the smallest allowed ripple fraction dImin: L = (Vin·D)/(f·dImin·I).
        double min = d6 / (inductorDcr * rippleLimit * d2);
        double d9 = this.outputCurrent;
        double dutyCycle2 = dutyCycle(d9);
        double d10 = d9 - params.switchLoss;
        double d11 = d10 * dutyCycle2;
        // The same bounds at Vinmax. The window keeps the larger lower bound and the smaller upper
        // bound, so it meets both input extremes.
        double max2 = Math.max(Math.max(max, d11 / (inductorDcr * efficiencyGuess * d2)),
                d10 * (dutyCycle2 * 2.0d - 1.0d) / (inductorDcr * 0.56d * d2 * (1.0d - dutyCycle2)));
        double min2 = Math.min(min, d11 / (inductorDcr * rippleLimit * d2));
        // An empty window resets the inductance and its limits to -1. computeComponentValues then
        // takes its reset branch.
        if (max2 > min2) {
            inductorCurrent = -1.0d;
            iLowLimit = -1.0d;
            iHighLimit = -1.0d;
            return;
        }
        // Converts the per-winding value into the total shown for L: multiply by 2 - k for a
        // coupled pair (1.17 at k = 0.83) or by 2 for two separate inductors.
        // computeComponentValues divides by the same factor.
        double d12 = coupled ? 2.0d - this.couplingCoefficient : 2.0d;
        double d13 = max2 * d12;
        double d14 = min2 * d12;
        this.iLowLimit = d13;
        this.iHighLimit = d14;
        // Takes the midpoint, rounds it to the inductor series dArr and clamps it back inside the
        // window. With 16.0…45.2 µH the midpoint is 30.6 µH.
        double min3 = Math.min(Solver.roundToSeries((d13 + d14) * 0.5d, dArr), d14);
        this.inductorCurrent = min3;
        this.inductorCurrent = Math.max(min3, d13);
    }

    /**
     * Upper frequency for the Zc and Vu rows: the smaller of f/12 and one sixth of the lower of d
     * and the Cdc resonance. With f 500 kHz, d 30 kHz and a higher resonance, 41.7 kHz and 5 kHz
     * give 5 kHz.
     */
    private double capacitorLimit(double d) {
        return Math.min(this.inductorDcr / 12.0d, Math.min(d, resonanceFrequency()) / 6.0d);
    }

    /**
     * Cdc ripple-current rating: the current feedbackSlope, found at Vinmax, scaled by the square
     * root of (Vout plus dampingFactor()) over Vinmin, with a 1.3 factor.
     */
    private double dcCapRippleCurrent() {
        return UnitFormatter.ceilSignificant(feedbackSlope * 1.3d * Math.sqrt((tuneVout + dampingFactor()) / targetVout), 2);
    }

    /**
     * Cdc voltage rating with a 20% margin over diodeVoltage.
     */
    private double dcCapVoltage() {
        return UnitFormatter.ceilSignificant(diodeVoltage * 1.2d, 2);
    }

    /**
     * Cin ripple-current rating: the larger of the Vinmin and Vinmax estimates, each current
     * scaled by the square root of Vout over that input voltage, with a 1.3 factor.
     */
    private double inputCapRippleCurrent() {
        return UnitFormatter.ceilSignificant(Math.max(vinNominal * Math.sqrt(tuneVout / targetVout), feedbackSlope * Math.sqrt(tuneVout / outputCurrent)) * 1.3d, 2);
    }

    /**
     * Reactance 1/(2πfC) of the rounded Cin at the switching frequency, shown as the Cin ESR row.
     * For example, 10 µF at 500 kHz gives about 0.032 Ω.
     */
    private double inputCapImpedance() {
        return 1.0d / (inductorDcr * 6.283185307179586d * rFromTuning);
    }

    /**
     * Builds a new list each call for the coupled layout: one TRANSFORMER L1 with a framed K
     * label. The labels Vi, Vo, Io, Ien, Ifb, Ven, Fsw, L, Ip, Ir, Zc and Vu use the same names
     * getPrimaryItems gives its rows.
     */
    private static ArrayList buildCoupledSchematic() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f, -100.0f));
        arrayList.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        arrayList.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        arrayList.add(new Component(550.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f, -50.0f));
        arrayList.add(new Component(550.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f, -50.0f));
        arrayList.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f, -50.0f));
        SchematicElement[] schematicElement = SchematicElement.POLARIZED_CAPACITOR;
        String stringById = TheApp.getStringById(R.string.ICVoltRating);
        String stringById2 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(50.0f, 275.0f, schematicElement, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById, 10.0f, -40.0f), new Component.ComponentLabel(stringById2, 10.0f, -60.0f)}));
        SchematicElement[] schematicElement2 = SchematicElement.CAPACITOR;
        String stringById3 = TheApp.getStringById(R.string.ICVoltRating);
        String stringById4 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(400.0f, 250.0f, schematicElement2, "Cdc", -5.0f, 30.0f, -10.0f, -40.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById3, 10.0f, -60.0f), new Component.ComponentLabel(stringById4, 10.0f, -80.0f)}));
        SchematicElement[] schematicElement3 = SchematicElement.POLARIZED_CAPACITOR;
        String stringById5 = TheApp.getStringById(R.string.ICVoltRating);
        String stringById6 = TheApp.getStringById(R.string.ICEsr);
        String stringById7 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(600.0f, 375.0f, schematicElement3, "Cout", 10.0f, 0.0f, 10.0f, -40.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById5, 25.0f, -20.0f), new Component.ComponentLabel(stringById6, 10.0f, -60.0f), new Component.ComponentLabel(stringById7, 10.0f, -100.0f)}));
        arrayList.add(new Component(400.0f, 400.0f, SchematicElement.TRANSFORMER, "L1", -10.0f, 10.0f, 20.0f, 10.0f));
        String stringById8 = TheApp.getStringById(R.string.ICVfrw);
        arrayList.add(new Component(500.0f, 225.0f, SchematicElement.DIODE_VERTICAL, "D1", 10.0f, 10.0f, 60.0f, 10.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById8, 60.0f, -10.0f)}));
        arrayList.add(new Component(50.0f, 225.0f, SchematicElement.GROUND));
        arrayList.add(new Component(300.0f, 0.0f, SchematicElement.GROUND));
        arrayList.add(new Component(350.0f, 400.0f, SchematicElement.GROUND));
        arrayList.add(new Component(500.0f, 175.0f, SchematicElement.GROUND));
        arrayList.add(new Component(600.0f, 325.0f, SchematicElement.GROUND));
        arrayList.add(new Polyline(new float[]{0.0f, 225.0f, 225.0f}, new float[]{300.0f, 300.0f, 250.0f}));
        arrayList.add(new Polyline(new float[]{475.0f, 700.0f}, new float[]{400.0f, 400.0f}));
        arrayList.add(new Polyline(new float[]{550.0f, 550.0f}, new float[]{200.0f, 400.0f}));
        arrayList.add(new Polyline(new float[]{450.0f, 500.0f, 500.0f, 475.0f}, new float[]{250.0f, 250.0f, 300.0f, 300.0f}));
        arrayList.add(new Polyline(new float[]{150.0f, 150.0f}, new float[]{200.0f, 300.0f}));
        arrayList.add(new Polyline(new float[]{375.0f, 375.0f}, new float[]{300.0f, 250.0f}));
        arrayList.add(new Polyline(new float[]{450.0f, 475.0f, 475.0f, 550.0f}, new float[]{150.0f, 150.0f, 100.0f, 100.0f}));
        arrayList.add(new Polyline(new float[]{350.0f, 375.0f}, new float[]{400.0f, 400.0f}));
        arrayList.add(new Polyline(new float[]{150.0f, 550.0f}, new float[]{0.0f, 0.0f}));
        arrayList.add(new Junction(50.0f, 300.0f));
        arrayList.add(new Junction(150.0f, 300.0f));
        arrayList.add(new Junction(150.0f, 100.0f));
        arrayList.add(new Junction(375.0f, 250.0f));
        arrayList.add(new Junction(500.0f, 250.0f));
        arrayList.add(new Junction(550.0f, 400.0f));
        arrayList.add(new Junction(600.0f, 400.0f));
        arrayList.add(new Junction(550.0f, 100.0f));
        arrayList.add(new Junction(300.0f, 0.0f));
        arrayList.add(new Junction(450.0f, 0.0f));
        // frame around the coupling coefficient label
        arrayList.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{190.0f, 190.0f, 320.0f, 320.0f, 190.0f}, new float[]{340.0f, 380.0f, 380.0f, 340.0f, 340.0f}));
        // K marks where the coupling row from getPrimaryItems is placed; it appears only in this
        // layout.
        arrayList.add(new TextLabel("K", 200.0f, 350.0f));
        arrayList.add(new TextLabel("Vi", 10.0f, 310.0f));
        arrayList.add(new TextLabel("Vo", 600.0f, 430.0f));
        arrayList.add(new TextLabel("Io", 600.0f, 410.0f));
        arrayList.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
        arrayList.add(new TextLabel("Ifb", 570.0f, 100.0f, 8));
        arrayList.add(new TextLabel("Ven", 100.0f, -75.0f));
        arrayList.add(new TextLabel("Fsw", 350.0f, -75.0f));
        arrayList.add(new TextLabel("L", 100.0f, -100.0f));
        arrayList.add(new TextLabel("Ip", 100.0f, -125.0f));
        arrayList.add(new TextLabel("Ir", 350.0f, -125.0f));
        // Zc and Vu sit at x 700 here and at 875 in the wider uncoupled drawing.
        arrayList.add(new TextLabel("Zc", 700.0f, -75.0f, 1));
        arrayList.add(new TextLabel("Vu", 700.0f, -100.0f, 1));
        return arrayList;
    }

    /**
     * Builds a new list each call for the uncoupled layout: separate inductors L1 and L2 and no K
     * label. The feedback divider and output parts shift right to make room.
     */
    static ArrayList buildUncoupledSchematic() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f, -100.0f));
        arrayList.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        arrayList.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        arrayList.add(new Component(725.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f, -50.0f));
        arrayList.add(new Component(725.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f, -50.0f));
        arrayList.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f, -50.0f));
        SchematicElement[] schematicElement = SchematicElement.POLARIZED_CAPACITOR;
        String stringById = TheApp.getStringById(R.string.ICVoltRating);
        String stringById2 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(50.0f, 275.0f, schematicElement, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById, 10.0f, -40.0f), new Component.ComponentLabel(stringById2, 10.0f, -60.0f)}));
        SchematicElement[] schematicElement2 = SchematicElement.CAPACITOR;
        String stringById3 = TheApp.getStringById(R.string.ICVoltRating);
        String stringById4 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(525.0f, 300.0f, schematicElement2, "Cdc", -30.0f, 70.0f, 10.0f, 70.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById3, -20.0f, 50.0f), new Component.ComponentLabel(stringById4, -20.0f, 30.0f)}));
        SchematicElement[] schematicElement3 = SchematicElement.POLARIZED_CAPACITOR;
        String stringById5 = TheApp.getStringById(R.string.ICVoltRating);
        String stringById6 = TheApp.getStringById(R.string.ICEsr);
        String stringById7 = TheApp.getStringById(R.string.ICRippleCurrent);
        arrayList.add(new Component(775.0f, 275.0f, schematicElement3, "Cout", 10.0f, 0.0f, 10.0f, -40.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById5, 25.0f, -20.0f), new Component.ComponentLabel(stringById6, 10.0f, -60.0f), new Component.ComponentLabel(stringById7, 10.0f, -95.0f)}));
        arrayList.add(new Component(500.0f, 275.0f, SchematicElement.INDUCTOR_VERTICAL, "L1", 20.0f, -120.0f, 50.0f, -120.0f));
        arrayList.add(new Component(600.0f, 300.0f, SchematicElement.INDUCTOR, "L2", 0.0f, 30.0f, 30.0f, 30.0f));
        String stringById8 = TheApp.getStringById(R.string.ICVfrw);
        arrayList.add(new Component(575.0f, 275.0f, SchematicElement.DIODE_VERTICAL, "D1", 20.0f, -30.0f, 10.0f, -50.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(stringById8, 50.0f, -30.0f)}));
        arrayList.add(new Component(50.0f, 225.0f, SchematicElement.GROUND));
        arrayList.add(new Component(300.0f, 0.0f, SchematicElement.GROUND));
        arrayList.add(new Component(500.0f, 150.0f, SchematicElement.GROUND));
        arrayList.add(new Component(575.0f, 225.0f, SchematicElement.GROUND));
        arrayList.add(new Component(775.0f, 225.0f, SchematicElement.GROUND));
        arrayList.add(new Polyline(new float[]{0.0f, 225.0f, 225.0f}, new float[]{300.0f, 300.0f, 250.0f}));
        arrayList.add(new Polyline(new float[]{725.0f, 725.0f, 875.0f}, new float[]{200.0f, 300.0f, 300.0f}));
        arrayList.add(new Polyline(new float[]{150.0f, 150.0f}, new float[]{200.0f, 300.0f}));
        arrayList.add(new Polyline(new float[]{375.0f, 375.0f, 500.0f}, new float[]{250.0f, 300.0f, 300.0f}));
        arrayList.add(new Polyline(new float[]{450.0f, 475.0f, 475.0f, 725.0f}, new float[]{150.0f, 150.0f, 100.0f, 100.0f}));
        arrayList.add(new Polyline(new float[]{150.0f, 725.0f}, new float[]{0.0f, 0.0f}));
        arrayList.add(new Junction(50.0f, 300.0f));
        arrayList.add(new Junction(150.0f, 300.0f));
        arrayList.add(new Junction(150.0f, 100.0f));
        arrayList.add(new Junction(500.0f, 300.0f));
        arrayList.add(new Junction(575.0f, 300.0f));
        arrayList.add(new Junction(725.0f, 300.0f));
        arrayList.add(new Junction(775.0f, 300.0f));
        arrayList.add(new Junction(725.0f, 100.0f));
        arrayList.add(new Junction(300.0f, 0.0f));
        arrayList.add(new Junction(450.0f, 0.0f));
        arrayList.add(new TextLabel("Vi", 10.0f, 310.0f));
        arrayList.add(new TextLabel("Vo", 775.0f, 330.0f));
        arrayList.add(new TextLabel("Io", 775.0f, 310.0f));
        arrayList.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
        arrayList.add(new TextLabel("Ifb", 745.0f, 100.0f, 8));
        arrayList.add(new TextLabel("Ven", 100.0f, -75.0f));
        arrayList.add(new TextLabel("Fsw", 350.0f, -75.0f));
        arrayList.add(new TextLabel("L", 100.0f, -100.0f));
        arrayList.add(new TextLabel("Ip", 100.0f, -125.0f));
        arrayList.add(new TextLabel("Ir", 350.0f, -125.0f));
        arrayList.add(new TextLabel("Zc", 875.0f, -75.0f, 1));
        arrayList.add(new TextLabel("Vu", 875.0f, -100.0f, 1));
        return arrayList;
    }

    private double coutRippleCurrent() {
        // Cout ripple-current rating: capEsr, the inductor ripple at Vinmax, times 1.3 over √3. A
        // 0.5 A ripple gives about 0.375 A before ceilSignificant.
        return UnitFormatter.ceilSignificant(capEsr * 1.3d / Math.sqrt(3.0d), 2);
    }

    private double coutEsr() {
        // Reactance of the rounded Cout at the switching frequency, used as the Cout ESR row and
        // as the ESR in the Zc and Vu figures.
        return 1.0d / (inductorDcr * 6.283185307179586d * tuneVoutHigh);
    }

    private double diodeCurrentRating() {
        // Diode average-current rating: 1.3 times the Vinmax output current estimate
        // feedbackSlope.
        return UnitFormatter.ceilSignificant(feedbackSlope * 1.3d, 2);
    }

    private double diodePeakCurrent() {
        // Diode peak rating: 1.3 times the switch current limit.
        return params.iSwitch * 1.3d;
    }

    private double reverseVoltage() {
        // Diode reverse voltage: Cdc voltage plus Vinmax plus the forward drop.
        return UnitFormatter.ceilSignificant(diodeVoltage + outputCurrent + diodeDrop, 2);
    }

    // Duty cycle at the given input voltage, including the diode and switch drops.
    private double dutyCycle(double d) {
        // D = (Vout + Vd)/(Vin - switchLoss + Vout + Vd). With Vout 5, Vd 0.5 and switchLoss 0,
        // Vin 4 gives 5.5/9.5 ≈ 0.579 and Vin 25 gives 5.5/30.5 ≈ 0.180.
        double d2 = diodeDrop + tuneVout;
        return d2 / (d - params.switchLoss + d2);
    }

    // Resonance of the coupling capacitor with the (leakage) inductance.
    private double resonanceFrequency() {
        // For a coupled pair, 2L - 2kL leaves 2L(1 - k). With L 30 µH and k 0.83 this is 10.2 µH,
        // which with Cdc 1 µF resonates near 49.8 kHz.
        double d = inductorCurrent + inductorCurrent;
        if (coupled) {
            d -= this.couplingCoefficient * 2.0d * Math.sqrt(inductorCurrent * inductorCurrent);
        }
        // A non-positive inductance, such as the -1 sentinel, returns Double.MAX_VALUE, so the min
        // in capacitorLimit ignores the resonance.
        return d > 0.0d ? 1.0d / (Math.sqrt(outputCapacitance * d) * 6.283185307179586d) : Double.MAX_VALUE;
    }

    // Lowest right-half-plane zero frequency.
    private double rhpZeroFrequency() {
        // Evaluated only at Vinmin, where the duty cycle is largest. The mutual term k·L is added
        // for a coupled pair and is zero otherwise.
        double d = targetVout;
        double dutyCycle = dutyCycle(d);
        double sqrt = coupled ? this.couplingCoefficient * Math.sqrt(inductorCurrent * inductorCurrent) : 0.0d;
        double d2 = dutyCycle - 1.0d;
        return d2 * d * d / (effectiveVin() * 6.283185307179586d * (sqrt * d2 - dutyCycle * inductorCurrent) * (d - d2 * dampingFactor()));
    }

    private double switchNodeVoltage() {
        // Negative switch-node swing: Cdc voltage plus dampingFactor(), with the sign flipped;
        // getSecondaryItems compares it with the part's negative switch rating.
        return -(diodeVoltage + dampingFactor());
    }

    /**
     * Sets the Cdc voltage to Vout + Vd + half the ripple ΔV = I·D/(C·f), using the larger I·D of
     * the two input extremes. With I·D 0.58 A, C 1 µF and f 500 kHz, half the ripple is 0.58 V,
     * giving 6.08 V for Vout 5.
     */
    private void updateDiodeVoltage(double d) {
        double d2 = Math.max(vinNominal * dutyCycle(targetVout), feedbackSlope * dutyCycle(outputCurrent)) * 0.5d / (d * inductorDcr);
        this.diodeVoltage = tuneVout + d2 + diodeDrop;
    }

    /**
     * Derives ripple, output current capability, minimum Cin, Cout and Cdc, the minimum load and
     * the peak inductor current from the total inductance d. Each minimum is written to two
     * fields, and the callers round or keep the second field.
     */
    private void computeComponentValues(double d) {
        // Without a positive inductance, every derived value returns to its sentinel so no stale
        // sizing survives.
        if (d <= 0.0d) {
            capEsr = 0.0d;
            vinNominal = 0.0d;
            feedbackSlope = 0.0d;
            rEsrCap = -1.0d;
            gainScale = -1.0d;
            dcCapCurrentLimit = -1.0d;
            feedbackOffset = 0.0d;
            diodeVoltage = 0.0d;
            outputCapacitance = -1.0d;
            rFromTuning = -1.0d;
            tuneVoutHigh = -1.0d;
            return;
        }
        // Per-winding inductance, inverting the scale used in computeInductorLimits. For example,
        // 30.6 µH coupled gives 26.2 µH.
        double d2 = coupled ? d / (2.0d - this.couplingCoefficient) : d * 0.5d;
        double d3 = targetVout;
        double d4 = d3 - params.switchLoss;
        double d5 = this.outputCurrent - params.switchLoss;
        double dutyCycle = dutyCycle(d3);
        double dutyCycle2 = dutyCycle(this.outputCurrent);
        double d7 = this.inductorDcr;
        // Peak-to-peak ripple at Vinmax, where it is largest; kept in capEsr for the Ir and ripple
        // rows and the Cout rating.
        double d8 = d5 * dutyCycle2 / (d7 * d2);
        this.capEsr = d8;
        // Output current capability is the switch limit minus half the ripple, times (1 - D), at
        // Vinmax here and at Vinmin on the next line. Efficiency then scales both into vinNominal
        // and feedbackSlope.
        double d9 = (params.iSwitch - d8 / 2.0d) * (1.0d - dutyCycle2);
        double d10 = (params.iSwitch - d4 * dutyCycle / (d7 * d2) / 2.0d) * (1.0d - dutyCycle);
        double d11 = params.efficiency;
        if (!(d11 > 0.0d)) {
            d11 = 0.87d;
        }
        this.vinNominal = d11 * d10;
        this.feedbackSlope = d11 * d9;
        double d12 = this.tuneVout;
        // Minimum Cout for 1% output ripple: ripple/(8·f·0.01·Vout). A 0.34 A ripple at 500 kHz
        // and 5 V gives 1.7 µF.
        double d13 = d8 / (d7 * 8.0d * 0.01d * d12);
        this.rEsrCap = d13;
        this.tuneVoutHigh = d13;
        double d16 = (d12 + dampingFactor()) * this.vinNominal;
        double vin = this.targetVout;
        // Minimum Cin for 1% input ripple: the input current estimate (Vout plus dampingFactor(),
        // times current, over Vinmin) times D, over (Vinmin·0.01·f).
        double d17 = d16 / vin * dutyCycle / (vin * 0.01d * this.inductorDcr);
        this.gainScale = d17;
        this.rFromTuning = d17;
        double d14 = this.diodeDrop;
        double d18 = 2.0d * d2;
        double vinMax = this.outputCurrent;
        // Minimum load resistance reported by getSecondaryItems; it is computed at Vinmax from f,
        // twice the per-winding inductance and the voltage ratios.
        this.slopeNegative = this.inductorDcr * d18 * d12 * (vinMax + d12 + d14) * (vinMax + d12 + d14) / ((d14 + d12) * vinMax * vinMax);
        // Minimum Cdc from the Vinmin output current capability and voltage: 2·Lw·I²/V².
        double d15 = d18 * d10 * d10 / (d4 * d4);
        this.dcCapCurrentLimit = d15;
        this.outputCapacitance = d15;
        if (this.coupled) {
            // For a coupled pair, Cdc is also raised until its reactance at f is at most a tenth
            // of the magnitude combining the 1% voltage-per-current term and the leakage reactance
            // 2πf(1 - k)Lw.
            double d19 = d12 * 0.01d / d10;
            double d20 = this.inductorDcr * 6.283185307179586d * (1.0d - this.couplingCoefficient) * d2;
            double sqrt = Math.sqrt(d19 * d19 + d20 * d20);
            if (sqrt > 0.0d) {
                this.outputCapacitance = Math.max(this.dcCapCurrentLimit, 10.0d / (this.inductorDcr * 6.283185307179586d * sqrt));
            }
        }
        // The current limit plus the rise during params.offTime at the Vinmax entry.
        this.feedbackOffset = params.iSwitch + this.outputCurrent * params.offTime / d2;
    }

    @Override
    public final ComponentValue findNode(String str, boolean z) {
        switch (str) {
            case "K":
                return new ComponentValue(this, str, -39, this.couplingCoefficient, this.couplingCoefficient);
            case "D1":
                return new ComponentValue(this, str, -11, this.diodeDrop, this.diodeDrop);
            case "L1":
            case "L2":
                return new ComponentValue(this, str, 7, this.inductorCurrent, this.inductorCurrent);
            case "Rt":
                return new ComponentValue(this, str, 1, this.rOut, this.rSpan);
            case "U1":
                return new ComponentValue(this, str, 47, params.partNumber, this.icNotes);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, str, TheApp.getStringById(R.string.PwrLblFc), -18, this.loadResistance, this.loadResistance);
            case "Cdc":
                return new ComponentValue(this, str, 4, this.dcCapCurrentLimit, this.outputCapacitance);
            case "Cin":
                return new ComponentValue(this, str, 4, this.gainScale, this.rFromTuning);
            case "Cout":
                return new ComponentValue(this, str, 4, this.rEsrCap, this.tuneVoutHigh);
            case "Ren1":
                return new ComponentValue(this, str, 1, this.rOffset, this.dutyCurrent);
            case "Ren2":
                return new ComponentValue(this, str, 1, this.rLoadSetting, this.loadRes);
            case "Rfb1":
                return new ComponentValue(this, str, 1, this.rsMax, this.tuneVoutLow);
            case "Rfb2":
                return new ComponentValue(this, str, 1, this.exponentV, this.tuneVoutTarget);
            default:
                // Names with no entry, such as the text-only labels, give null.
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean z) {
        ArrayList arrayList = new ArrayList();
        // Cin is rated at 1.2 times Vinmax, because outputCurrent holds Vinmax.
        arrayList.add(new ComponentValue(this, "Cin", 5, this.gainScale, this.rFromTuning).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(outputCurrent * 1.2d, 2))).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(inputCapRippleCurrent())).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(inputCapImpedance())));
        // Cout is rated at 1.2 times Vout.
        arrayList.add(new ComponentValue(this, "Cout", 5, this.rEsrCap, this.tuneVoutHigh).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(tuneVout * 1.2d, 2))).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRippleCurrent())).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr())));
        arrayList.add(new ComponentValue(this, "Cdc", 5, this.dcCapCurrentLimit, this.outputCapacitance).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(dcCapVoltage())).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(dcCapRippleCurrent())));
        arrayList.add(new ComponentValue(this, "L1", 7, this.inductorCurrent, this.inductorCurrent).addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        if (!coupled) {
            arrayList.add(new ComponentValue(this, "L2", 7, this.inductorCurrent, this.inductorCurrent).addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        }
        if (coupled) {
            arrayList.add(new ComponentValue(this, "K", -49, TheApp.formatString(R.string.PwrConvSchInCoupling1, new Object[]{UnitFormatter.formatNumber(couplingCoefficient)})));
        }
        arrayList.add(new ComponentValue(this, "Ren1", 1, this.rOffset, this.dutyCurrent));
        arrayList.add(new ComponentValue(this, "Ren2", 1, this.rLoadSetting, this.loadRes));
        arrayList.add(new ComponentValue(this, "Rfb1", 1, this.rsMax, this.tuneVoutLow));
        arrayList.add(new ComponentValue(this, "Rfb2", 1, this.exponentV, this.tuneVoutTarget));
        arrayList.add(new ComponentValue(this, "Rt", 1, this.rOut, this.rSpan));
        String formatVolts = UnitFormatter.formatVolts(reverseVoltage());
        String formatAmps = UnitFormatter.formatAmps(diodeCurrentRating());
        // The D1 summary reads reverse voltage/average current, and the detail rows repeat those
        // two figures next to the forward drop and peak current.
        ComponentValue diode = new ComponentValue(this, "D1", 43, formatVolts + "/" + formatAmps).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), formatVolts).addRow(TheApp.getStringById(R.string.ICIavg), formatAmps).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(diodePeakCurrent()));
        arrayList.add(diode);
        arrayList.add(new ComponentValue(this, "U1", 47, params.partNumber, this.icNotes));
        // Shows the input range as Vinmin…Vinmax.
        arrayList.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(targetVout) + "…" + UnitFormatter.formatVolts(outputCurrent)));
        arrayList.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(vinAtLoad())));
        arrayList.add(new ComponentValue(this, "Ien", -49, UnitFormatter.formatAmps(inputCurrentRatio())));
        arrayList.add(new ComponentValue(this, "Ifb", -49, UnitFormatter.formatAmps(tolerance())));
        arrayList.add(new ComponentValue(this, "Ven", -49, TheApp.formatString(R.string.PwrConvSchVen2, new Object[]{UnitFormatter.formatVolts(scaledRatioB()), UnitFormatter.formatVolts(scaledSpanRatio())})));
        arrayList.add(new ComponentValue(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, new Object[]{UnitFormatter.formatHertz(inductorDcr)})));
        // Shows the allowed inductance window, not the chosen value, which is shown in the L1 row.
        arrayList.add(new ComponentValue(this, "L", -49, TheApp.formatString(R.string.PwrConvSchL2, new Object[]{UnitFormatter.formatHenrys(iLowLimit), UnitFormatter.formatHenrys(iHighLimit)})));
        double loadCurrent = effectiveVin();
        String formatAmps2 = UnitFormatter.formatAmps(loadCurrent);
        arrayList.add(new ComponentValue(this, "Io", -49, formatAmps2));
        arrayList.add(new ComponentValue(this, "Ip", -49, TheApp.formatString(R.string.PwrConvSchLcurr1, new Object[]{UnitFormatter.formatAmps(feedbackOffset)})));
        arrayList.add(new ComponentValue(this, "Ir", -49, TheApp.formatString(R.string.PwrConvSchIripple1, new Object[]{UnitFormatter.formatAmps(capEsr)})));
        double d = this.loadResistance;
        String formatHertz = UnitFormatter.formatHertz(d);
        double esr = coutEsr();
        // Zc is the Cout impedance at the frequency in loadResistance, using the rounded Cout and
        // its reactance-based ESR. Vu reuses the same frequency and the load current.
        arrayList.add(new ComponentValue(this, "Zc", -49, String.format("%s @ %s", new Object[]{UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(d, this.tuneVoutHigh, esr)), formatHertz})));
        arrayList.add(new ComponentValue(this, "Vu", -49, TheApp.formatString(R.string.PwrConvSchVu3, new Object[]{UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(d, loadCurrent, this.tuneVoutHigh, esr)), formatAmps2, formatHertz})));
        return arrayList;
    }

    @Override
    public final float[][] getCurve() {
        // Returns a new constant array of six rows, every entry 1.0f.
        return new float[][]{new float[]{1.0f}, new float[]{1.0f}, new float[]{1.0f, 1.0f}, new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f, 1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean z) {
        ArrayList arrayList = new ArrayList();
        double switchNodeVoltage = switchNodeVoltage();
        // The caution appears when vSwitchNeg is not below 1.2 times the switch-node voltage, that
        // is, with under 20% margin; it reports the shortfall.
        if (params.vSwitchNeg >= switchNodeVoltage * 1.2d) {
            arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvCaution), TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3, new Object[]{UnitFormatter.formatVolts(params.vSwitchNeg), UnitFormatter.formatVolts(diodeVoltage), UnitFormatter.formatVolts(switchNodeVoltage - params.vSwitchNeg)})));
        }
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        double d = params.efficiency;
        if (!(d > 0.0d)) {
            d = 0.87d;
        }
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvEfficiency), UnitFormatter.formatPercent(d * 100.0d)));
        if (coupled) {
            arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvLcoupl), UnitFormatter.formatNumber(couplingCoefficient)));
        }
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvFsw), UnitFormatter.formatHertz(inductorDcr)));
        // The duty range is shown as D at Vinmax (smallest) and D at Vinmin (largest).
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, new Object[]{UnitFormatter.formatNumber(dutyCycle(this.outputCurrent)), UnitFormatter.formatNumber(dutyCycle(targetVout))})));
        double voltage = vinAtLoad();
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), TheApp.formatString(R.string.SchVal2, new Object[]{UnitFormatter.formatVolts(voltage), UnitFormatter.formatPercent((voltage - this.tuneVout) / this.tuneVout * 100.0d)})));
        double loadCurrent = effectiveVin();
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrIout), UnitFormatter.formatAmps(loadCurrent)));
        // The minimum-load row is skipped while slopeNegative is still 0 from a reset.
        if (slopeNegative > 0.0d) {
            arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(slopeNegative) + " / " + UnitFormatter.formatAmps(this.tuneVout / slopeNegative)));
        }
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILpeak), UnitFormatter.formatAmps(feedbackOffset)));
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), UnitFormatter.formatAmps(feedbackOffset * 1.3d)));
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvIripple), UnitFormatter.formatAmps(capEsr)));
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpZeroFrequency())));
        double d2 = params.thermalR;
        if (d2 > 0.0d) {
            // Total loss Vout·I·(1 - η)/η, less the diode loss and 4%, times the thermal
            // resistance, with a 5 °C floor. For 5 V, 1 A, η 0.87 and 40 °C/W: 0.747 - 0.5 - 0.030
            // = 0.217 W, giving 8.7 °C.
            double d3 = this.tuneVout * loadCurrent * (1.0d - d) / d;
            arrayList.add(new InfoRow(TheApp.getStringById(R.string.PwrConvSelfHeating), UnitFormatter.formatCelsius(Math.max(5.0d, d2 * (d3 - this.diodeDrop * loadCurrent - 0.04d * d3)))));
        }
        return arrayList;
    }

    @Override
    public final ArrayList getDisplayItems(boolean z) {
        // The layout follows the coupled flag set in calculate.
        return coupled ? buildCoupledSchematic() : buildUncoupledSchematic();
    }

    @Override
    public final void computeTable(double[] dArr, double[] dArr2, double[] dArr3) {
        // Resetting first means an early return below leaves only sentinels, never figures from an
        // earlier run.
        this.vinNominal = 0.0d;
        this.feedbackSlope = 0.0d;
        this.feedbackOffset = 0.0d;
        this.rEsrCap = -1.0d;
        this.gainScale = -1.0d;
        this.dcCapCurrentLimit = -1.0d;
        this.tuneVoutHigh = -1.0d;
        this.rFromTuning = -1.0d;
        this.outputCapacitance = -1.0d;
        this.inductorCurrent = -1.0d;
        this.diodeVoltage = 0.0d;
        this.iLowLimit = -1.0d;
        this.iHighLimit = -1.0d;
        this.capEsr = 0.0d;
        this.slopeNegative = 0.0d;
        solveStage(dArr);
        solveTuningResistors(dArr);
        updateOutputRes(dArr);
        // The frequency now comes from the Rt value, not from the entry, so the duty limits are
        // checked again against it.
        this.inductorDcr = solveRtop(this.rSpan);
        // Unlike calculate, a duty violation here returns quietly, leaving the values at their
        // reset sentinels.
        if (dutyCycle(outputCurrent) < params.minOnDuty(this.inductorDcr)) {
            return;
        }
        if (dutyCycle(targetVout) > params.maxDuty(this.inductorDcr)) {
            return;
        }
        computeInductorLimits(dArr3);
        double d = this.inductorCurrent;
        // With no inductance window this runs the reset branch of computeComponentValues.
        computeComponentValues(d);
        double d2 = this.gainScale;
        this.rFromTuning = Solver.roundToSeries(d2, dArr2);
        this.tuneVoutHigh = Solver.roundToSeries(this.rEsrCap, dArr2);
        // Cdc keeps the coupled-pair raise from computeComponentValues and never falls below the
        // plain minimum before rounding.
        this.outputCapacitance = Math.max(this.outputCapacitance, this.dcCapCurrentLimit);
        double capacitance = Solver.roundToSeries(this.outputCapacitance, dArr2);
        this.outputCapacitance = capacitance;
        // The Cdc voltage estimate must use the rounded capacitance, so it follows the rounding.
        updateDiodeVoltage(capacitance);
        // Runs last because the RHP zero and the resonance need the final inductance and Cdc.
        this.loadResistance = capacitorLimit(rhpZeroFrequency());
    }

    @Override
    public final void computeResponse(double[] dArr, double[] dArr2, double[] dArr3) {
        solveStage(dArr);
        solveTuningResistors(dArr);
        double d = this.inductorCurrent;
        // Snaps the inductance to the series, then clamps it to the window. The lower limit is
        // applied last, so it wins if the limits cross.
        double nearest = Solver.roundToSeries(d, dArr3);
        this.inductorCurrent = nearest;
        this.inductorCurrent = Math.min(nearest, this.iHighLimit);
        this.inductorCurrent = Math.max(this.inductorCurrent, this.iLowLimit);
        // Saves the current Cin, Cout and Cdc, because computeComponentValues overwrites these
        // fields with fresh minimums.
        double cin = this.rFromTuning;
        double cout = this.tuneVoutHigh;
        double cdc = this.outputCapacitance;
        computeComponentValues(this.inductorCurrent);
        // With a valid inductance the saved choices come back, and the max steps below raise each
        // only if its new minimum is larger.
        if (this.inductorCurrent > 0.0d) {
            this.rFromTuning = cin;
            this.tuneVoutHigh = cout;
            this.outputCapacitance = cdc;
        }
        // Each capacitor becomes the larger of its kept value and its minimum, then is rounded to
        // the capacitor series.
        this.rFromTuning = Math.max(this.rFromTuning, this.gainScale);
        this.rFromTuning = Solver.roundToSeries(this.rFromTuning, dArr2);
        this.tuneVoutHigh = Math.max(this.tuneVoutHigh, this.rEsrCap);
        this.tuneVoutHigh = Solver.roundToSeries(this.tuneVoutHigh, dArr2);
        this.outputCapacitance = Math.max(this.outputCapacitance, this.dcCapCurrentLimit);
        double capacitance = Solver.roundToSeries(this.outputCapacitance, dArr2);
        this.outputCapacitance = capacitance;
        updateDiodeVoltage(capacitance);
    }

    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        String str = (String) dataMap.getObject("IC");
        // The part is looked up by the first word of the IC entry; a failed lookup gives the
        // unknown-IC error at the end.
        RegulatorSpec findPart = RegulatorSpec.findPart("buck_zeta_sw.txt", RegulatorSpec.firstWord(str));
        params = findPart;
        if (findPart != null) {
            this.targetVout = dataMap.getDouble("Vinmin");
            double d = dataMap.getDouble("Vinmax");
            outputCurrent = d;
            double d2 = this.targetVout;
            // Vinmin must not exceed Vinmax, and both must lie within the part's input range.
            if (d2 > d || d2 < params.vinMin || d > params.vinMax) {
                throw new AnalysisException(TheApp.formatString(R.string.PwrExVin2, new Object[]{UnitFormatter.formatVolts(params.vinMin), UnitFormatter.formatVolts(params.vinMax)}));
            }
            double d3 = dataMap.getDouble("Vout");
            this.tuneVout = d3;
            if (params.vfb <= 0.0d) {
                throw new AnalysisException(TheApp.formatString(R.string.PwrExVref1, new Object[]{UnitFormatter.formatVolts(params.vfb)}));
            } else if (d3 < params.vfb) {
                throw new AnalysisException(TheApp.formatString(R.string.PwrExVoutTooLow1, new Object[]{UnitFormatter.formatVolts(params.vfb)}));
            } else if ((d3 + diodeDrop) * 1.2d >= (-params.vSwitchNeg) || ((d3 + diodeDrop) * 1.2d) + outputCurrent >= params.vSwitch - params.vSwitchNeg) {
                double d4 = diodeDrop;
                RegulatorSpec regulatorSpec = params;
                // The reported maximum Vout comes from the first condition only: -20 V / -1.2 -
                // 0.5 gives 16.17 V.
                throw new AnalysisException(TheApp.formatString(R.string.PwrExVoutTooHigh1, new Object[]{UnitFormatter.formatVolts((regulatorSpec.vSwitchNeg / (-1.2d)) - d4)}));
            } else {
                rippleLimit = dataMap.getDouble("dImin") / 100.0d;
                double d5 = dataMap.getDouble("dImax") / 100.0d;
                this.efficiencyGuess = d5;
                if (rippleLimit >= d5) {
                    throw new AnalysisException(TheApp.getStringById(R.string.PwrExDI));
                }
                this.diodeVoltage = 0.0d;
                // Fsw is kept in Hz from here on.
                double doubleOr = dataMap.getDoubleOr("Fsw", -1.0d);
                double d6 = doubleOr * 1000.0d;
                if (d6 > 0.0d) {
                    RegulatorSpec regulatorSpec2 = params;
                    if (d6 < regulatorSpec2.foscMin || d6 > regulatorSpec2.foscMax) {
                        throw new AnalysisException(TheApp.formatString(R.string.PwrExFsw3, new Object[]{UnitFormatter.formatHertz(doubleOr * 1000.0d), UnitFormatter.formatHertz(params.foscMin), UnitFormatter.formatHertz(params.foscMax)}));
                    }
                } else {
                    RegulatorSpec regulatorSpec3 = params;
                    double min = regulatorSpec3.foscMax;
                    // When foscMin equals foscMax the part has one frequency, and foscMax is used
                    // as it stands.
                    if (regulatorSpec3.foscMin != min) {
                        // highest frequency allowed by the minimum on and off times, halved
                        min = Math.min(dutyCycle(outputCurrent) / params.onTime, (1.0d - dutyCycle(this.targetVout)) / params.offTime) / 2.0d;
                        RegulatorSpec regulatorSpec4 = params;
                        double d7 = regulatorSpec4.foscMax;
                        // If that exceeds foscMax, half of foscMax is used instead, for example
                        // 400 kHz for an 800 kHz maximum.
                        if (min > d7) {
                            min = d7 / 2.0d;
                        }
                        if (min < regulatorSpec4.foscMin || min > d7) {
                            throw new AnalysisException(TheApp.formatString(R.string.PwrExFsw3, new Object[]{UnitFormatter.formatHertz(min), UnitFormatter.formatHertz(params.foscMin), UnitFormatter.formatHertz(params.foscMax)}));
                        }
                    }
                    d6 = min;
                }
                // The switching frequency in Hz is written to both inputVoltage and inductorDcr.
                // The ripple, impedance and Fsw rows read inductorDcr as that frequency, and
                // updateOutputRes reads inputVoltage for Rt.
                this.inputVoltage = d6;
                this.inductorDcr = d6;
                // The duty limits depend on the chosen frequency, so they are checked only after
                // it is known.
                double minOnDuty = params.minOnDuty(d6);
                double maxDuty = params.maxDuty(d6);
                double dutyCycle = dutyCycle(outputCurrent);
                if (dutyCycle < minOnDuty) {
                    throw new AnalysisException(TheApp.formatString(R.string.PwrExMinDuty3, new Object[]{UnitFormatter.formatPercent(dutyCycle * 100.0d), UnitFormatter.formatPercent(minOnDuty * 100.0d), UnitFormatter.formatPercent(maxDuty * 100.0d)}));
                }
                double dutyCycle2 = dutyCycle(this.targetVout);
                if (dutyCycle2 > maxDuty) {
                    throw new AnalysisException(TheApp.formatString(R.string.PwrExMaxDuty3, new Object[]{UnitFormatter.formatPercent(dutyCycle2 * 100.0d), UnitFormatter.formatPercent(minOnDuty * 100.0d), UnitFormatter.formatPercent(maxDuty * 100.0d)}));
                }
                double doubleOr2 = dataMap.getDoubleOr("Iout", -1.0d);
                RegulatorSpec regulatorSpec5 = params;
                double efficiency = regulatorSpec5.efficiency;
                // Largest Iout the switch can deliver at Vinmin: η·Iswitch·(1 - D). With 0.87, 2 A
                // and D 0.579 this is 0.733 A.
                double d8 = (!(efficiency > 0.0d) ? 0.87d : efficiency) * regulatorSpec5.iSwitch * (1.0d - dutyCycle2);
                if (doubleOr2 > d8) {
                    throw new AnalysisException(TheApp.formatString(R.string.PwrExIoutTooHigh1, new Object[]{UnitFormatter.formatAmps(d8)}));
                }
                this.vinOverride = doubleOr2;
                // Identity comparison with the enum constant chosen in the L entry.
                this.coupled = Coupling.Coupled == dataMap.getObject("L");
                parseIcNotes(params.specString);
            }
        } else {
            throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, new Object[]{str}));
        }
    }

    /**
     * Choices for the L entry; the constructor offers them and calculate compares against Coupled.
     */
    private enum Coupling {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupledEq);

        private final String label;

        private Coupling(int i) {
            // Each label is resolved from a string resource when the enum is first used, and
            // toString returns it as the text shown in the selection list.
            this.label = TheApp.getStringById(i);
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
