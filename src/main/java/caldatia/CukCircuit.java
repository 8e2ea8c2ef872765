/*
 * Sizes the parts of an inverting Cuk converter built around a switching regulator picked from a
 * part list, and supplies both its schematic drawing and the value rows shown for it. The
 * constructor puts the input entries into the context map. calculate looks up the chosen part,
 * reads the inputs and records whether the two windings are coupled. computeTable then derives the
 * frequency, duties, inductance window, ripple, current limits and minimum capacitances, and calls
 * computeResponse to snap resistors, inductance and capacitors to series values before the
 * crossover frequency is taken from those snapped values. findNode, getPrimaryItems and
 * getSecondaryItems only read fields those steps set, and getDisplayItems picks the coupled or
 * uncoupled drawing from the same flag.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Cuk converter model
 */
final class CukCircuit extends ConverterModel {
    /**
     * Decides which drawing is shown, whether the L2 and K rows appear, and whether the mutual
     * term k·L enters the ripple share, cutoffFrequency and minRhpzFrequency; calculate overwrites
     * this default from the L entry.
     */
    private boolean coupled = true;
    /**
     * Only its declaration assigns this private field, so every coupled result uses k = 0.99; the
     * ripple share 2 − k is then 1.01, so the ripple inductance is about L / 1.01 rather than L /
     * 2 when uncoupled.
     */
    private double couplingCoeff = 0.99;
    /**
     * Only shown, as the D1 forward voltage in findNode and getPrimaryItems; no formula in this
     * class reads it.
     */
    private double diodeVf = 0.5;
    /**
     * Lower end of the inductance window set by computeTable; -1 until then, and
     * secondaryInductance is never below it once set.
     */
    private double primaryInductance = -1;
    private double secondaryInductance = -1;
    /**
     * Holds the minimum Cdc capacitance from computeTable, which computeResponse rounds up into
     * cdcCapacitance and findNode shows as the computed Cdc value.
     */
    private double cdcEsr = -1;
    /**
     * Off-state switch voltage at the highest input, set in computeTable; cdcVoltageRating, and
     * through it the D1 reverse rating, and the switch-voltage caution all read it.
     */
    private double switchVoltage = 0;
    /**
     * Inductance of each winding; after computeResponse it is a table3 value clamped into
     * [primaryInductance, secondaryInductance].
     */
    private double inductance = -1;
    /**
     * Starts at -1 so that the first Math.max in computeResponse takes cdcEsr outright;
     * cutoffFrequency reads the result.
     */
    private double cdcCapacitance = -1;

    /**
     * Registers the inputs under the keys that calculate and readIcInputs read back; each numeric
     * entry carries its default text and a lower and upper limit.
     */
    CukCircuit(int n) {
        super(ConverterTopology.CukConv, n);
        AbstractMap map = getContext();
        // The first listed part is the default choice, so an empty list from filterParts makes
        // icNames[0] throw ArrayIndexOutOfBoundsException.
        String[] icNames = RegulatorSpec.filterParts("boost_caldatia_sw.txt", true, true, 0, 0, 0, 0, 0);
        map.put("IC", new Message(5, R.string.PwrInIC, icNames[0], icNames));

        // The choice holds CouplingMode constants, whose toString gives the shown label; calculate
        // compares the selection with CouplingMode.Coupled by reference.
        map.put("L", new Message(5, R.string.PwrConvInCaldatiaL,
                CouplingMode.Coupled, CouplingMode.values()));

        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "5", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5", 0.1, 10000.0));
        // Only negative outputs from -10000 V to -0.1 V are accepted; the formulas negate tuneVout
        // wherever they need the magnitude.
        map.put("Vout", new Message(3, R.string.PwrInVout, "-12", -10000.0, -0.1));
        // Iout and Fsw default to a text entry instead of a number.
        map.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 0.001, 100.0));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), 10.0, 10000.0));
        map.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        map.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    /**
     * Derives every design value in a fixed order, because each step reads fields the previous one
     * wrote. table1 serves the resistors, table2 the capacitors and table3 the inductance, as
     * computeResponse uses them.
     */
    @Override
    public final void computeTable(double[] table1, double[] table2, final double[] table3) {
        // cutoffFrequency and minRhpzFrequency both branch on coupled, which calculate sets before
        // any value is derived here.
        solveStage(table1);
        solveTuningResistors(table1);
        updateOutputRes(table1);
        // The frequency follows the snapped Rt.
        inductorDcr = solveRtop(rSpan);
        // Worked example used below: f = 2 MHz, both input ends 5 V, Vout -12 V, dampingFactor()
        // 0.5 and switchLoss 0, so vo = 12 and dMax = dMin ≈ 0.714.
        final double f = inductorDcr;
        // Positive magnitude of the output, for example 12 when tuneVout is -12.
        final double vo = -tuneVout;
        // dutyCycleAt falls as its voltage rises, so the duty from targetVout is the larger one
        // whenever targetVout ≤ outputCurrent.
        final double dMax = dutyCycleAt(targetVout);
        final double dMin = dutyCycleAt(outputCurrent);
        // A part without a positive efficiency falls back to 0.87; getSecondaryItems applies the
        // same fallback for its efficiency row and heat estimate.
        final double eff = params.efficiency > 0 ? params.efficiency : 0.87;
        // The switch blocks Vin + |Vo| + Vd at the highest input.
        switchVoltage = outputCurrent + vo + dampingFactor();
        // The ripple reference is the switch limit, or the switch current the Iout entry needs at
        // the lowest input when that is lower.
        final double iRef = vinOverride > 0 ? Math.min(params.iSwitch, vinOverride / (eff * (1 - dMax))) : params.iSwitch;
        // Each winding sees Vin − loss during the on time. The switch ripple is vs / Lr with
        // Lr = L/(2 − k) coupled or L/2 uncoupled.
        final double vsLow = (targetVout - params.switchLoss) * dMax / f;
        // With equal input ends the two products match; in the example both are 5 · 0.714 / 2e6 ≈
        // 1.79 µV·s.
        final double vsHigh = (outputCurrent - params.switchLoss) * dMin / f;
        // Coupled with k = 0.99 this is 1.01, uncoupled 2, so a 10 µH winding gives a ripple
        // inductance of 9.90 µH or 5 µH.
        final double share = coupled ? 2 - couplingCoeff : 2;
        // At L = primaryInductance the ripple from the larger volt-second product equals
        // efficiencyGuess · iRef exactly; multiplying by share turns the ripple inductance into
        // the per-winding value.
        primaryInductance = Math.max(vsLow, vsHigh) / (efficiencyGuess * iRef) * share;
        // At L = secondaryInductance the smaller product gives a ripple of rippleLimit · iRef; the
        // outer Math.max keeps the window non-empty when that bound falls below primaryInductance.
        secondaryInductance = Math.max(primaryInductance, Math.min(vsLow, vsHigh) / (rippleLimit * iRef) * share);
        // The midpoint of the window is rounded with table3 and clamped back into the window; with
        // bounds 6 µH and 15 µH a 10 µH series value stays, while a rounded 22 µH would be cut to
        // 15 µH, which need not be a series value.
        inductance = Math.max(Math.min(Solver.roundToSeries((primaryInductance + secondaryInductance) / 2, table3), secondaryInductance), primaryInductance);
        // Ripple inductance of the chosen winding, for example 10 µH / 1.01 ≈ 9.90 µH when
        // coupled.
        final double lr = inductance / share;
        // capEsr holds the worst-case ripple current, since it uses the larger volt-seconds;
        // getPrimaryItems and getSecondaryItems show it as the ripple. Example: 1.79e-6 / 9.90e-6
        // ≈ 0.18 A.
        capEsr = Math.max(vsLow, vsHigh) / lr;
        // Output current left under the switch limit: eff·(Isw − ripple/2)·(1 − D) at each end.
        vinNominal = eff * (params.iSwitch - vsLow / lr / 2) * (1 - dMax);
        // Same at the highest input with dMin; cdcRippleCurrent and diodeAverageCurrent build on
        // this value. Example: 0.87 · (1.5 − 0.09) · 0.286 ≈ 0.35 A for a 1.5 A switch limit.
        feedbackSlope = eff * (params.iSwitch - vsHigh / lr / 2) * (1 - dMin);
        // The current limit plus the rise during the off-time delay at the highest input.
        feedbackOffset = params.iSwitch + outputCurrent * params.offTime / lr;
        // Critical load, as for the zeta converter, at the highest input.
        slopeNegative = f * 2 * lr * vo * (outputCurrent + vo + dampingFactor()) * (outputCurrent + vo + dampingFactor())
                / ((dampingFactor() + vo) * outputCurrent * outputCurrent);
        // Cin and Cout take the winding ripple with 1 % ripple; Cdc carries the load through the
        // on time with 5 % of the lowest input.
        gainScale = capEsr / (8 * f * 0.01 * targetVout);
        // Cout minimum, taken against the output magnitude vo: 0.18 / (8 · 2e6 · 0.01 · 12) ≈ 94
        // nF, while the Cin value above gives 0.18 / (8 · 2e6 · 0.01 · 5) ≈ 225 nF.
        rEsrCap = capEsr / (8 * f * 0.01 * vo);
        // Cdc minimum from the output current over the on time at the lowest input; with
        // effectiveVin() 1 A it is 0.714 / (2e6 · 0.05 · 5) ≈ 1.43 µF.
        cdcEsr = effectiveVin() * dMax / (f * 0.05 * targetVout);

        // Everything above reads the unrounded capacitor minimums; the snapped values exist only
        // after this call, which is why the crossover step comes last.
        computeResponse(table1, table2, table3);

        // This must run after computeResponse, because cutoffFrequency and minRhpzFrequency read
        // the rounded inductance and cdcCapacitance. loadResistance holds a frequency here:
        // findNode and getPrimaryItems show and use it as Hz.
        this.loadResistance = clampRippleLimit(minRhpzFrequency());
    }

    /**
     * Turns the ideal values into stocked ones: each resistor is rounded with table1 into the
     * field findNode pairs with it, the inductance with table3, and each capacitor is rounded up
     * with table2.
     */
    @Override
    public final void computeResponse(double[] table1, double[] table2, double[] table3) {
        // rSpan is the snapped Rt; solveRtop in computeTable turns it into the switching frequency
        // held in inductorDcr.
        rSpan = Solver.roundToSeries(rOut, table1);
        dutyCurrent = Solver.roundToSeries(rOffset, table1);
        loadRes = Solver.roundToSeries(rLoadSetting, table1);
        tuneVoutLow = Solver.roundToSeries(rsMax, table1);
        tuneVoutTarget = Solver.roundToSeries(exponentV, table1);
        // Rounding may leave the window set by computeTable, so the value is clamped again below.
        inductance = Solver.roundToSeries(inductance, table3);
        // Limit this value by primary and secondary values of L
        final double minInd = Math.min(inductance, secondaryInductance);
        // The min is taken before the max, so primaryInductance wins when it exceeds
        // secondaryInductance. Otherwise the result lies in [primaryInductance,
        // secondaryInductance].
        inductance = Math.max(minInd, primaryInductance);
        // Capacitors use roundUpToSeries on table2, while the resistors and L above use
        // roundToSeries on table1 and table3. A larger value already held in the field is kept.
        rFromTuning = Solver.roundUpToSeries(Math.max(rFromTuning, gainScale), table2);
        // Cout takes the larger of its held value and the minimum rEsrCap before rounding up.
        tuneVoutHigh = Solver.roundUpToSeries(Math.max(tuneVoutHigh, rEsrCap), table2);
        // On the first call cdcCapacitance is -1, so the minimum cdcEsr alone decides.
        cdcCapacitance = Solver.roundUpToSeries(Math.max(cdcCapacitance, cdcEsr), table2);
    }

    /**
     * Must run before computeTable: it sets params and the coupled flag, which nearly every
     * formula there reads.
     */
    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        final String icName = (String) map.getObject("IC");
        // The lookup key is RegulatorSpec.firstWord of the chosen name, looked up in the same part
        // file the constructor listed from.
        params = RegulatorSpec.findPart("boost_caldatia_sw.txt", RegulatorSpec.firstWord(icName));
        // A name missing from boost_caldatia_sw.txt stops the calculation before any field below is
        // set.
        if (params == null) {
            throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, icName));
        }

        // readIcInputs gets dutyCycleAt as a callback; dutyCycleAt reads params.switchLoss, so it
        // depends on the null check above having passed.
        readIcInputs(map, this::dutyCycleAt);
        // Any selection other than the Coupled constant, null included, gives the uncoupled
        // design.
        coupled = map.getObject("L") == CouplingMode.Coupled;

        parseIcNotes(params.specString);
    }

    /**
     * In computeTable the ceiling is minRhpzFrequency(). With an RHP zero near 22.2 kHz and an LC
     * corner near 356 kHz the result is min(166.7 kHz, 3.7 kHz) = 3.7 kHz.
     */
    private double clampRippleLimit(double ceiling) {
        // The result is the smaller of inductorDcr / 12 and one sixth of the lower of ceiling and
        // cutoffFrequency(). With inductorDcr at 2e6, the first term is about 166.7 kHz.
        return Math.min(inductorDcr / 12, Math.min(ceiling, cutoffFrequency()) / 6);
    }

    /**
     * 1.3 · feedbackSlope scaled by √((Vd + |Vo|) / targetVout); in the example 1.3 · 0.35 ·
     * √(12.5 / 5) ≈ 0.72 A before ceilSignificant.
     */
    private double cdcRippleCurrent() {
        return UnitFormatter.ceilSignificant(1.3 * feedbackSlope * Math.sqrt((dampingFactor() - tuneVout) / targetVout), 2);
    }

    private double cdcVoltageRating() {
        // This is 1.2 × switchVoltage; 17.5 V at the default inputs gives 21 V.
        // diodeReverseVoltage reuses it, so changing it changes both Cdc and D1.
        return UnitFormatter.ceilSignificant(1.2 * switchVoltage, 2);
    }

    private double cinRippleCurrent() {
        // Example: 1.3 · 0.194 / √12 ≈ 0.073 A before ceilSignificant.
        return UnitFormatter.ceilSignificant(1.3 * capEsr / Math.sqrt(12), 2);
    }

    /**
     * Reactance of the chosen Cin at the switching frequency, 1 / (2π f C); with 2 MHz and 0.22 µF
     * this is about 0.36 Ω.
     */
    private double cinEsr() {
        return 1.0 / (inductorDcr * 6.283185307179586 * rFromTuning);
    }

    /**
     * Returns a new list on each call. A single TRANSFORMER symbol stands for both windings, with
     * a dashed box and a K label for the coupling, and the component names match the cases in
     * findNode so values attach to them.
     */
    private static ArrayList createCoupledElements() {
        ArrayList list = new ArrayList();
        // U1
        list.add(new Component(200, 50,
                SchematicElement.IC,    //type
                "U1",                   //name
                50, 160,                //text locations
                150, -100));
        // Ren resistors
        list.add(new Component(150, 175,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Ren1",                 //name
                -70, -25,               //text locations
                -20, -50, 1));
        list.add(new Component(150, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Ren2",                 //name
                -70, -25,               //text locations
                -20, -50, 1));
        // Rfb resistors
        list.add(new Component(550, 175,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rfb1",                 //name
                20, -25,                //text locations
                20, -50));
        list.add(new Component(550, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rfb2",                 //name
                20, -25,                //text locations
                20, -50));
        // Rt
        list.add(new Component(450, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rt",                   //name
                20, -25, 20, -50));
        // Cin
        list.add(new Component(50, 275,
                SchematicElement.POLARIZED_CAPACITOR,     //type
                "Cin",                  //name
                -40, 0,                 //text locations
                10, 0,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10, -40),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));

        // Cdc sits between the switch node and the diode, with its rating labels stacked above the
        // part.
        list.add(new Component(400, 250,
                SchematicElement.CAPACITOR,     //type
                "Cdc",                  //name
                -5, 30, -10, -40,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10, -60),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -80)}));

        list.add(new Component(600, 375,
                SchematicElement.POLARIZED_CAPACITOR,     //type
                "Cout",                 //name
                10, 0,                  //text locations
                10, -40,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25, -20),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -60),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -100)}));
        // L1
        list.add(new Component(400, 400,
                SchematicElement.TRANSFORMER,     //type
                "L1",   //name
                -10, 10, 20, 10));
        // D1
        list.add(new Component(500, 225,
                SchematicElement.DIODE_VERTICAL,    //type
                "D1",                   //name
                10, 10,                 //text locations
                60, 10,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 60, -10)}));
        // Ground symbols
        list.add(new Component(50, 225, SchematicElement.GROUND));
        list.add(new Component(300, 0, SchematicElement.GROUND));
        list.add(new Component(500, 175, SchematicElement.GROUND));
        list.add(new Component(600, 325, SchematicElement.GROUND));
        // Wires
        list.add(new Polyline(new float[]{0, 225}, new float[]{300, 300}));
        list.add(new Polyline(new float[]{225, 225, 375}, new float[]{250, 400, 400}));
        list.add(new Polyline(new float[]{475, 700}, new float[]{400, 400}));
        list.add(new Polyline(new float[]{550, 550}, new float[]{200, 400}));
        list.add(new Polyline(new float[]{450, 500, 500, 475}, new float[]{250, 250, 300, 300}));
        list.add(new Polyline(new float[]{150, 150}, new float[]{200, 300}));
        list.add(new Polyline(new float[]{375, 375}, new float[]{300, 250}));
        list.add(new Polyline(new float[]{450, 475, 475, 550}, new float[]{150, 150, 100, 100}));
        list.add(new Polyline(new float[]{150, 550}, new float[]{0, 0}));
        // Junctions
        list.add(new Junction(50, 300));
        list.add(new Junction(150, 300));
        list.add(new Junction(150, 100));
        list.add(new Junction(225, 300));
        list.add(new Junction(375, 250));
        list.add(new Junction(500, 250));
        list.add(new Junction(550, 400));
        list.add(new Junction(600, 400));
        list.add(new Junction(550, 100));
        list.add(new Junction(300, 0));
        list.add(new Junction(450, 0));
        // Coupling marks
        list.add(new Polyline(SchematicElement.DASHED, 0.1F,
                new float[]{240, 240, 370, 370, 240},
                new float[]{340, 380, 380, 340, 340}));
        // Labels
        list.add(new TextLabel("K", 250, 350));
        // Apart from K, these label texts equal the node names getPrimaryItems uses, and the ones
        // at negative y sit above the drawing.
        list.add(new TextLabel("Vi", 10, 310));
        list.add(new TextLabel("Vo", 600, 430));
        list.add(new TextLabel("Io", 600, 410));
        list.add(new TextLabel("Ien", 130, 100, 9));
        list.add(new TextLabel("Ifb", 570, 100, 8));
        list.add(new TextLabel("Ven", 100, -75));
        list.add(new TextLabel("Fsw", 350, -75));
        list.add(new TextLabel("L", 100, -100));
        list.add(new TextLabel("Ip", 100, -125));
        list.add(new TextLabel("Ir", 350, -125));
        list.add(new TextLabel("Zc", 700, -75, 1));
        list.add(new TextLabel("Vu", 700, -100, 1));

        return list;
    }

    /**
     * Returns a new list on each call; it draws two INDUCTOR parts L1 and L2 and no K label, with
     * the feedback resistors moved to x = 600 and Cout to x = 650.
     */
    static ArrayList createUncoupledElements() {
        ArrayList list = new ArrayList();
        // U1
        list.add(new Component(200, 50,
                SchematicElement.IC,    //type
                "U1",                   //name
                50, 160,                //text locations
                150, -100));
        // Ren resistors
        list.add(new Component(150, 175,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Ren1",                 //name
                -70, -25,               //text locations
                -20, -50, 1));
        list.add(new Component(150, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Ren2",                 //name
                -70, -25,               //text locations
                -20, -50, 1));
        // Rfb resistors
        list.add(new Component(600, 175,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rfb1",                 //name
                20, -25,                //text locations
                20, -50));
        list.add(new Component(600, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rfb2",                 //name
                20, -25,                //text locations
                20, -50));
        // Rt
        list.add(new Component(450, 75,
                SchematicElement.RESISTOR_VERTICAL,     //type
                "Rt",                   //name
                20, -25, 20, -50));
        // Cin
        list.add(new Component(50, 275,
                SchematicElement.POLARIZED_CAPACITOR,     //type
                "Cin",                  //name
                -40, 0,                 //text locations
                10, 0,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10, -40),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        // Cdc
        list.add(new Component(400, 300,
                SchematicElement.CAPACITOR,     //type
                "Cdc",                  //name
                -20, 70, 20, 70,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -20, 50),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -20, 30)}));
        // Cout
        list.add(new Component(650, 275,
                SchematicElement.POLARIZED_CAPACITOR,     //type
                "Cout", 10, 0, 10, -40,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25, -20),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -60),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -95)}));
        // Inductors
        list.add(new Component(250, 300,
                SchematicElement.INDUCTOR,     //type
                "L1", 0, 30, 30, 30));
        // The second winding exists only in this drawing, matching the L2 row getPrimaryItems adds
        // when uncoupled.
        list.add(new Component(475, 300,
                SchematicElement.INDUCTOR,     //type
                "L2", 0, 30, 30, 30));
        // D1
        list.add(new Component(450, 275,
                SchematicElement.DIODE_VERTICAL,    //type
                "D1",   //name
                25, -10, 25, -30,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 25, -50)}));
        // Ground symbols
        list.add(new Component(50, 225, SchematicElement.GROUND));
        list.add(new Component(300, 0, SchematicElement.GROUND));
        list.add(new Component(450, 225, SchematicElement.GROUND));
        list.add(new Component(650, 225, SchematicElement.GROUND));
        // Wires
        list.add(new Polyline(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        list.add(new Polyline(new float[]{600, 600, 750}, new float[]{200, 300, 300}));
        list.add(new Polyline(new float[]{150, 150}, new float[]{200, 300}));
        list.add(new Polyline(new float[]{375, 375}, new float[]{250, 300}));
        list.add(new Polyline(new float[]{450, 500, 500, 600}, new float[]{150, 150, 100, 100}));
        list.add(new Polyline(new float[]{150, 600}, new float[]{0, 0}));
        // Junctions
        list.add(new Junction(50, 300));
        list.add(new Junction(150, 300));
        list.add(new Junction(150, 100));
        list.add(new Junction(225, 300));
        list.add(new Junction(375, 300));
        list.add(new Junction(450, 300));
        list.add(new Junction(600, 300));
        list.add(new Junction(650, 300));
        list.add(new Junction(600, 100));
        list.add(new Junction(300, 0));
        list.add(new Junction(450, 0));
        // Labels
        list.add(new TextLabel("Vi", 10, 310));
        list.add(new TextLabel("Vo", 650, 330));
        list.add(new TextLabel("Io", 650, 310));
        list.add(new TextLabel("Ien", 130, 100, 9));
        list.add(new TextLabel("Ifb", 620, 100, 8));
        list.add(new TextLabel("Ven", 100, -75));
        list.add(new TextLabel("Fsw", 350, -75));
        list.add(new TextLabel("L", 100, -100));
        list.add(new TextLabel("Ip", 100, -125));
        list.add(new TextLabel("Ir", 350, -125));
        list.add(new TextLabel("Zc", 750, -75, 1));
        list.add(new TextLabel("Vu", 750, -100, 1));

        return list;
    }

    /**
     * Same expression as cinRippleCurrent; a triangular ripple of peak-to-peak Ipp has an RMS of
     * Ipp / √12, and the 1.3 factor adds margin.
     */
    private double coutRippleCurrent() {
        return UnitFormatter.ceilSignificant(1.3 * capEsr / Math.sqrt(12), 2);
    }

    /**
     * Reactance of the chosen Cout at the switching frequency; getPrimaryItems also feeds it to
     * the Zc and Vu rows.
     */
    private double coutEsr() {
        return 1.0 / (inductorDcr * 6.283185307179586 * tuneVoutHigh);
    }

    /**
     * 1.3 times the output current left at the highest input; with 0.35 A this is about 0.46 A
     * before ceilSignificant.
     */
    private double diodeAverageCurrent() {
        return UnitFormatter.ceilSignificant(1.3 * feedbackSlope, 2);
    }

    /**
     * 1.3 times the switch current limit, not passed through ceilSignificant like the other
     * ratings.
     */
    private double diodePeakCurrent() {
        return 1.3 * params.iSwitch;
    }

    /**
     * The diode blocks the same voltage that Cdc is rated for, so both share one rating.
     */
    private double diodeReverseVoltage() {
        return cdcVoltageRating();
    }

    /**
     * vOutIn is positive when tuneVout is negative, and the duty falls as voltage rises;
     * computeTable, readIcInputs and getSecondaryItems all use it.
     */
    private double dutyCycleAt(double voltage) {
        final double vOutIn = dampingFactor() - tuneVout;
        // Cuk duty D = (Vo + Vx) / (V - switchLoss + Vo + Vx), with Vx = dampingFactor(). Vo
        // enters as -tuneVout because tuneVout is negative. Example: vOutIn 12.5 and V -
        // switchLoss 5 gives 12.5 / 17.5 ≈ 0.714.
        return vOutIn / (voltage - params.switchLoss + vOutIn);
    }

    /**
     * LC corner of Cdc with the leakage inductance; with L = 10 µH and Cdc = 1 µF it is about 356
     * kHz coupled and 35.6 kHz uncoupled.
     */
    private double cutoffFrequency() {
        // √(L·L) is |L|, so for a positive L the coupled case gives 2L(1 − k), which is 0.2 µH for
        // 10 µH.
        final double lDiff = 2 * inductance - (coupled ? 2 * couplingCoeff * Math.sqrt(inductance * inductance) : 0);
        // A non-positive lDiff yields Double.MAX_VALUE, so clampRippleLimit's inner min then
        // ignores this term.
        return lDiff > 0 ? 1 / (6.283185307179586 * Math.sqrt(lDiff * cdcCapacitance)) : Double.MAX_VALUE;
    }

    private double minRhpzFrequency() {
        final double vo = targetVout;
        // The duty at targetVout is the one computeTable called dMax.
        final double duty = dutyCycleAt(vo);
        final double coupl = coupled ? couplingCoeff * Math.sqrt(inductance * inductance) : 0;
        final double dutyMinusOne = duty - 1;
        // dutyMinusOne is negative, so the sign of the result follows the denominator. Example
        // coupled, 10 µH, targetVout 5, effectiveVin() 1: −7.15 / (6.283 · −9.97e-6 · 5.143) ≈
        // 22.2 kHz.
        return dutyMinusOne * vo * vo / (effectiveVin() * 6.283185307179586
                * (coupl * dutyMinusOne - duty * inductance) * (vo - dutyMinusOne * dampingFactor()));
    }

    private double getSwitchVoltage() {
        return switchVoltage;
    }

    /**
     * Maps a schematic name to its computed and chosen value; the drawing's label names without a
     * value case fall through to null.
     */
    @Override
    public final ComponentValue findNode(String name, boolean noNotes) {
        switch (name) {
            case "Rt":
                return new ComponentValue(this, name, 1, rOut, rSpan);
            case "Ren1":
                return new ComponentValue(this, name, 1, rOffset, dutyCurrent);
            case "Ren2":
                return new ComponentValue(this, name, 1, rLoadSetting, loadRes);
            case "Rfb1":
                return new ComponentValue(this, name, 1, rsMax, tuneVoutLow);
            case "Rfb2":
                return new ComponentValue(this, name, 1, exponentV, tuneVoutTarget);
            case "Cin":
                return new ComponentValue(this, name, 4, gainScale, rFromTuning);
            case "L1":
            case "L2":
                // Both windings report the one shared inductance.
                return new ComponentValue(this, name, 7, inductance, inductance);
            case "Cout":
                return new ComponentValue(this, name, 4, rEsrCap, tuneVoutHigh);
            case "Cdc":
                return new ComponentValue(this, name, 4, cdcEsr, cdcCapacitance);
            case "Vu":
            case "Zc":
                // Vu and Zc both report loadResistance, the crossover frequency, under the
                // PwrLblFc label.
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc),
                        -18, loadResistance, loadResistance);
            case "K":
                // Reports the fixed coupling coefficient as both computed and chosen value.
                return new ComponentValue(this, name, -39, couplingCoeff, couplingCoeff);
            case "U1":
                return new ComponentValue(this, name, 47, params.partNumber, icNotes);
            case "D1":
                return new ComponentValue(this, name, -11, diodeVf, diodeVf);
            default:
                // Reached for the node labels such as Vi, Io or Fsw and for any unknown name.
                return null;
        }
    }

    /**
     * Builds a new list of part rows, each carrying its computed and chosen value plus rating
     * rows, followed by node rows whose text comes from the fields computeTable set.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean initializing) {
        ArrayList res = new ArrayList();
        // Cin
        res.add(new ComponentValue(this, "Cin", 5, gainScale, rFromTuning)
                .addRow(TheApp.getStringById(R.string.ICVoltRating),
                        UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(1.2 * outputCurrent, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(cinRippleCurrent()))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cinEsr())));
        // Cout
        res.add(new ComponentValue(this, "Cout", 5, rEsrCap, tuneVoutHigh)
                .addRow(TheApp.getStringById(R.string.ICVoltRating),
                        UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(-1.2 * tuneVout, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(coutRippleCurrent()))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr())));
        // Cdc
        res.add(new ComponentValue(this, "Cdc", 5, cdcEsr, cdcCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(cdcVoltageRating()))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cdcRippleCurrent())));
        // L1, L2 (if uncoupled)
        res.add(new ComponentValue(this, "L1", 7, inductance, inductance)
                .addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        // Matches the drawing choice: two separate inductors only when uncoupled.
        if (!coupled) {
            res.add(new ComponentValue(this, "L2", 7, inductance, inductance)
                    .addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        }
        // K
        if (coupled) {
            // The K row exists only in the coupled design, where the drawing carries the K label.
            final String text = TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatNumber(couplingCoeff));
            res.add(new ComponentValue(this, "K", -49, text));
        }
        // Ren1
        res.add(new ComponentValue(this, "Ren1", 1, rOffset, dutyCurrent));
        // Ren2
        res.add(new ComponentValue(this, "Ren2", 1, rLoadSetting, loadRes));
        // Rfb1
        res.add(new ComponentValue(this, "Rfb1", 1, rsMax, tuneVoutLow));
        // Rfb2
        res.add(new ComponentValue(this, "Rfb2", 1, exponentV, tuneVoutTarget));
        // Rt
        res.add(new ComponentValue(this, "Rt", 1, rOut, rSpan));
        // D1
        final String maxCurrent = UnitFormatter.formatVolts(diodeReverseVoltage()) + "/" + UnitFormatter.formatAmps(diodeAverageCurrent());
        // The header joins the reverse voltage and the average current, for example 21 V with
        // about 0.46 A.
        res.add(new ComponentValue(this, "D1", 43, maxCurrent)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeVf))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(diodeReverseVoltage()))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(diodeAverageCurrent()))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(diodePeakCurrent())));
        // U1
        res.add(new ComponentValue(this, "U1", 47, params.partNumber, icNotes));
        // Input voltage range node
        String inputRange = UnitFormatter.formatVolts(targetVout) + "…" + UnitFormatter.formatVolts(outputCurrent);
        // The input range runs from targetVout to outputCurrent, the same ends computeTable treats
        // as lowest and highest input.
        res.add(new ComponentValue(this, "Vi", -49, inputRange));
        // Output voltage node
        res.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(vinAtLoad())));
        // Ien node
        res.add(new ComponentValue(this, "Ien", -49, UnitFormatter.formatAmps(inputCurrentRatio())));
        // Ifb node
        res.add(new ComponentValue(this, "Ifb", -49, UnitFormatter.formatAmps(tolerance())));
        // Ven node
        final String venRange = TheApp.formatString(R.string.PwrConvSchVen2,
                UnitFormatter.formatVolts(scaledRatioB()),
                UnitFormatter.formatVolts(scaledSpanRatio()));
        res.add(new ComponentValue(this, "Ven", -49, venRange));
        // Fsw node
        final String swFreq = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(inductorDcr));
        res.add(new ComponentValue(this, "Fsw", -49, swFreq));
        // L node
        final String inductorValue = TheApp.formatString(R.string.PwrConvSchL2,
                UnitFormatter.formatHenrys(primaryInductance),
                UnitFormatter.formatHenrys(secondaryInductance));
        // Shows the inductance window from computeTable rather than the chosen value.
        res.add(new ComponentValue(this, "L", -49, inductorValue));
        // Io node
        final double iOut = effectiveVin();
        // The Io row shows effectiveVin(), the same current that sizes Cdc and feeds the Vu row.
        final String iOutText = UnitFormatter.formatAmps(iOut);
        res.add(new ComponentValue(this, "Io", -49, iOutText));
        // Ip node
        final String iPeak = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(feedbackOffset));
        res.add(new ComponentValue(this, "Ip", -49, iPeak));
        // Ir node
        final String iRipple = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(capEsr));
        res.add(new ComponentValue(this, "Ir", -49, iRipple));
        // Zc node
        final double cutoff = loadResistance;
        // loadResistance holds the crossover frequency set at the end of computeTable.
        final String cutoffFreq = UnitFormatter.formatHertz(cutoff);
        final double esr = coutEsr();
        // Impedance magnitude of the chosen Cout with its ESR at the crossover frequency.
        final double zc = ConverterModel.impedanceMagnitude(cutoff, tuneVoutHigh, esr);
        final String zcText = String.format("%s @ %s", UnitFormatter.formatOhms(zc), cutoffFreq);
        res.add(new ComponentValue(this, "Zc", -49, zcText));
        // Vu node
        final double rms = ConverterModel.capacitorRmsCurrent(cutoff, iOut, tuneVoutHigh, esr);
        // Combines the value from capacitorRmsCurrent with the output current and the crossover
        // frequency into one text.
        final String vuText = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(rms),
                UnitFormatter.formatAmps(iOut),
                cutoffFreq);
        res.add(new ComponentValue(this, "Vu", -49, vuText));

        return res;
    }

    @Override
    public final float[][] getCurve() {
        // Fixed arrays that depend on no state, so the result is the same before or after
        // calculate.
        return new float[][]{{1}, {1}, {1, 1}, {1, 1}, {1}, {1, 1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean minimal) {
        final ArrayList res = new ArrayList();
        // Check switching voltage
        final double swVoltage = getSwitchVoltage();
        // Warns when the part's switch rating leaves less than 20 % headroom: with 17.5 V the
        // limit is 21 V, so a 20 V part warns and shows 2.5 V of margin.
        if (params.vSwitch <= 1.2 * swVoltage) {
            final String header = TheApp.getStringById(R.string.PwrConvCaution);
            final String msg = TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
                    UnitFormatter.formatVolts(params.vSwitch),
                    UnitFormatter.formatVolts(switchVoltage),
                    UnitFormatter.formatVolts(params.vSwitch - swVoltage)
            );
            res.add(new InfoRow(header, msg));
        }

        // Report Cuk-specific data
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        // Same 0.87 fallback as computeTable, so the efficiency row matches the one used for
        // sizing.
        final double efficiency = params.efficiency > 0 ? params.efficiency : 0.87;
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvEfficiency), UnitFormatter.formatPercent(efficiency * 100)));
        if (coupled) {
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvLcoupl), UnitFormatter.formatNumber(couplingCoeff)));
        }
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvFsw), UnitFormatter.formatHertz(inductorDcr)));
        // The duty at the highest input is listed first, which is the smaller value.
        final String duty = TheApp.formatString(R.string.PwrConvDutyParam2,
                UnitFormatter.formatNumber(dutyCycleAt(outputCurrent)),
                UnitFormatter.formatNumber(dutyCycleAt(targetVout))
        );
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), duty));

        final double newVout = vinAtLoad();
        // Both values are negative, so the percentage keeps its sense: -12.1 V against -12 V gives
        // (-0.1) / (-12) · 100 ≈ +0.83 %.
        final String vinAdj = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(newVout),
                UnitFormatter.formatPercent((newVout - tuneVout) / tuneVout * 100));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), vinAdj));

        final double iOut = effectiveVin();
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrIout), UnitFormatter.formatAmps(iOut)));

        // Only a positive critical resistance is shown, together with the current it draws at the
        // output magnitude.
        if (this.slopeNegative > 0) {
            final String minLoad = UnitFormatter.formatResistance(this.slopeNegative)
                    + " / " + UnitFormatter.formatAmps(-tuneVout / this.slopeNegative);
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), minLoad));
        }

        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILpeak), UnitFormatter.formatAmps(feedbackOffset)));
        // Inductor current rating is 1.3 times the peak from computeTable.
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), UnitFormatter.formatAmps(1.3 * feedbackOffset)));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvIripple), UnitFormatter.formatAmps(capEsr)));
        // Recomputed here without the clamp, so it differs from the crossover held in
        // loadResistance.
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(minRhpzFrequency())));

        if (params.thermalR > 0) {
            // tuneVout and efficiency − 1 are both negative, so ti is the positive total loss: -12
            // · 1 · -0.13 / 0.87 ≈ 1.79 W.
            final double ti = tuneVout * iOut * (efficiency - 1) / efficiency;
            final double to = iOut * this.dampingFactor();
            final double heatDiss = ti - to - 0.04 * ti;
            // The rise is never shown below 5; with a heat of 1.79 − 0.5 − 0.07 ≈ 1.22 W and
            // thermalR 40 it is about 49.
            final double selfHeatingK = Math.max(5.0, params.thermalR * heatDiss);
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvSelfHeating),
                    UnitFormatter.formatCelsius(selfHeatingK)));
        }

        return res;
    }

    @Override
    public final ArrayList getDisplayItems(boolean initializing) {
        // A new list on each call, chosen by the coupled flag that the last calculate set.
        return this.coupled ? createCoupledElements() : createUncoupledElements();
    }

    /**
     * Each constant resolves its label once, when the enum is first initialized, and toString
     * returns it so the L choice shows that text.
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupledEq);

        private final String label;

        CouplingMode(int resId) {
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
