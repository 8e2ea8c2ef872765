/*
 * Designs a transformer-coupled push-pull converter from user inputs and supplies the value lists,
 * schematic, waveforms and frequency responses that display it. calculate copies the inputs into
 * fields. computeTable then derives the turns ratio and the magnetizing and output inductances,
 * and through computeResults the capacitors; computeResults solves both input limits and keeps the
 * larger result of each quantity. The listing, schematic, title and transfer-function methods read
 * those stored results and change none of them. evaluate solves one chosen input voltage and load
 * again and turns the per-point fields it leaves into 21-sample waveforms. Those fields therefore
 * follow the last point solved, while the worst-case fields keep the design values.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.DataMap;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Push-pull converter sizing. computeResults sizes every part for the worse of vinMin and vinMax
 * at full load. evaluate draws the waveforms of one operating point. computeResponse gives the
 * small-signal response of one of two models.
 */
final class PushPullConverter extends CircuitComponent implements Analysis, Evaluator {

    // input parameters
    private double vinMin = 0.0;
    /**
     * Input voltage limits in volts. vinMin fixes the turns ratio and the transformer inductance
     * in computeTable; vinMax sets the output inductor and the largest switch and diode voltages.
     */
    private double vinMax = 0.0;
    private double voltageOut = 0.0; // V
    private double currentOut = 0.0; // A
    private double switchFreq = 0.0; // Hz
    /**
     * dImag as a fraction (6 % becomes 0.06): allowed magnetizing current relative to the
     * reflected load current at vinMin.
     */
    private double mainAux1 = 0.0;
    /**
     * dImax as a fraction: peak-to-peak output inductor ripple relative to Iout at vinMax.
     */
    private double mainAux2 = 0.0;
    /**
     * DC as a fraction: on time of each switch per full period at vinMin; once turnsRatio is set,
     * computeDutyRatio(vinMin) returns exactly this value.
     */
    private double mainAux3 = 0.0;

    /**
     * Forward drop of each output diode in volts, fixed at 0.5 by calculate.
     */
    private double diodeDrop = 0.0;
    /**
     * Allowed input and output ripple voltages: 1 % of vinMin and 1 % of Vout.
     */
    private double rippleVoltage = 0.0;
    private double rippleVoltage2 = 0.0;
    /**
     * Holds a frequency in hertz, switchFreq / 12, at which getPrimaryItems reports the output
     * capacitor impedance and ripple.
     */
    private double impedance = 0.0;
    private double turnsRatioA = 0.0;
    /**
     * Np/Ns, primary turns per secondary turn; turnsRatioA holds the same value for findNode.
     */
    private double turnsRatio = 0.0;
    private double inductorT1 = 0.0;
    /**
     * Magnetizing inductance of each primary half in henries; inductorT1 mirrors it.
     */
    private double inductorT1b = 0.0;
    private double inductorL1 = 0.0;
    /**
     * Output inductor L1 in henries; inductorL1 mirrors it.
     */
    private double inductance = 0.0;
    /**
     * Holds the input capacitance in farads from computeResults; getCinReactance turns it into the
     * ohm value shown as ESR.
     */
    private double cinEsr = 0.0;
    /**
     * coutEsr holds the output capacitance in farads; coutEsrB is the ohm value 1/(2π·fsw·coutEsr)
     * shown as its ESR and used with it for the zero frequency.
     */
    private double coutEsr = 0.0;
    private double coutEsrB = 0.0;
    /**
     * Largest magnetizing current in amperes and its percentage of the reflected load, over both
     * solved input voltages.
     */
    private double maxImagA = 0.0;
    private double maxImagB = 0.0;


    /**
     * Stored in seconds, not as a fraction; buildPeriodLabel multiplies by switchFreq to get the
     * duty.
     */
    private double dutyPrimary;  // on time of each switch
    private double dutySecondary; // time the output inductor discharges after switch-off
    /**
     * isContinuousMode tests this value, so it and every waveform builder follow the operating
     * point solved last.
     */
    private double boundaryMargin; // idle time, zero in continuous mode
    /**
     * Input capacitor current at the start and end of a switch on time, and the input current
     * between on times, in amperes.
     */
    private double ratioA;
    private double ratioB;
    private double ratioC;
    /**
     * ripplePeak is the RMS input capacitor current of the last solved point; ripplePeakA is the
     * worst-case inductor RMS current.
     */
    private double ripplePeak;
    private double ripplePeakA;
    /**
     * Inductor ripple at vinMin (currentA in amperes, currentB in percent) and at vinMax
     * (rippleCurrentD, rippleCurrentE); computeResults sets them directly, not through
     * updateMaxima.
     */
    private double currentA;
    private double currentB;
    private double rippleCurrentD;
    private double rippleCurrentE;
    /**
     * Primary current of the conducting half at the start of its on time and at its peak, in
     * amperes.
     */
    private double reverseVoltage;
    private double maxVoltage;
    /**
     * RMS and average primary current per half for the last solved point.
     */
    private double rmsCurrentA;
    private double peakCurrentA;
    /**
     * Worst-case switch RMS and peak current; rippleAtRms is the peak minus start current of the
     * point that set peakCurrentMax.
     */
    private double rmsCurrentMax;
    private double peakCurrentMax;
    private double rippleAtRms;
    /**
     * Worst-case diode average, RMS and peak current over both solved input voltages.
     */
    private double avgCurrent;
    private double rmsCurrent;
    private double peakCurrent;
    /**
     * Diode RMS current of the last solved point.
     */
    private double powerDiode;
    /**
     * Inductor current at the valley and at the peak of the last solved point; the diode, winding
     * and inductor waveforms all reuse them.
     */
    private double voltageD1;
    private double voltageD2;
    /**
     * Discontinuous mode only: the difference between the two diode shares at the start of the
     * discharge interval.
     */
    private double voltageFreeWheel;
    /**
     * Current in the diode that did not conduct during the on time, at the end of the discharge
     * interval.
     */
    private double currentL1;
    /**
     * Current in the diode that conducted during the on time, at the start of the discharge
     * interval; currentRipple is the same diode at its end.
     */
    private double voltageL1;
    private double currentRipple;
    /**
     * Current in the diode that did not conduct during the on time, at the start of the discharge
     * interval.
     */
    private double halfPeriod;
    /**
     * Average current per diode, half the load.
     */
    private double halfPeriodBase;
    /**
     * Inductor RMS current and load current of the last solved point.
     */
    private double inductorRmsCurrent;
    private double loadCurrent;
    private double inductorRipple;
    private double magnetizingCurrent;
    private double magnetizingPercent;
    /**
     * Output capacitor current at the inductor valley and peak, that is inductor current minus
     * load.
     */
    private double reverseV;
    private double peakVoltage;
    /**
     * Worst-case diode conduction loss in watts.
     */
    private double powerDissipation;
    private double diodeLoss;
    /**
     * Input power at vinMax; currentSum below holds the input power at vinMin.
     */
    private double currentPeakSum;
    /**
     * Worst-case RMS currents of the input and output capacitors.
     */
    private double rippleCurrentCin;
    private double rippleCurrentCout;
    /**
     * RMS output capacitor current of the last solved point.
     */
    private double loadLimit;
    private double currentSum;
    /**
     * Input power of the last solved point, which computeResults copies into currentSum or
     * currentPeakSum.
     */
    private double powerIn;

    /**
     * Winding names built once when the class loads; getOptions lists them and evaluate compares
     * names against them.
     */
    private final static String primaryLabel1 = TheApp.formatString(R.string.LblTrPr1, "1");
    private final static String secondaryLabel1 = TheApp.formatString(R.string.LblTrSec1, "1");

    private final static String primaryLabel2 = TheApp.formatString(R.string.LblTrPr1, "2");
    private final static String secondaryLabel2 = TheApp.formatString(R.string.LblTrSec1, "2");

    /**
     * Registers the eight inputs that calculate reads, under the same keys.
     */
    PushPullConverter(int i) {
        super(ConverterTopology.PushPullBasic, i);
        AbstractMap map = getContext();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "6", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "16", 0.1, 10000.0));
        map.put("Vout", new Message(3, R.string.PwrInVout, "50", 0.1, 10000.0));
        map.put("Iout", new Message(3, R.string.PwrInIout, "6", 0.001, 500.0));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10.0, 10000.0));
        map.put("DC", new Message(3, R.string.PwrConvInDCmax, "46", 1.0, 49.99));
        map.put("dImag", new Message(3, R.string.PwrConvInImag, "6", 0.01, 50.0));
        map.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "40", 1.0, 200.0));
    }

    @Override
    public final Complex[] computeResponse(Settings settings, double[] f, Complex[] r) {
        // settings.active picks computeDcmTransfer, otherwise computeModeTransfer; getNames,
        // getTitle and getYValues branch on the same flag.
        if (settings.active) return computeDcmTransfer(f, r, settings);
        else return computeModeTransfer(f, r, settings);
    }

    @Override
    public final String[] getNames(Settings settings) {
        if (settings.active) return new String[] {"Fdp"};
        else return new String[] {"Fp"};
    }

    @Override
    public final double getGain() {
        return currentOut;
    }

    @Override
    public final ComponentValue findNode(String s, boolean flag) {
        // Maps a schematic name to its value entry; any name not listed, including the winding
        // labels from getOptions, yields null.
        switch (s) {
            case "Cout":
                return new ComponentValue(this, s, 5, coutEsr, coutEsr);
            case "Cin":
                return new ComponentValue(this, s, 5, cinEsr, cinEsr);
            case "L1":
                return new ComponentValue(this, s, 8, inductorL1, inductance);
            case "D1":
            case "D2":
                return new ComponentValue(this, s, -11, diodeDrop, diodeDrop);
            case "Q1":
            case "Q2":
                // Both switches share one set of worst-case ratings, since computeResults keeps a
                // single maximum for the pair.
                return new ComponentValue(this, s, -48, TheApp.getStringById(R.string.LblFETn))
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(getMaxVoltage()))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(rmsCurrentMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrentMax))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(rippleAtRms))
                        ;
            case "T1":
                return new ComponentValue(this, s, 8, inductorT1, inductorT1b);
            case "Ri":
                return new ComponentValue(this, s, -11, rippleVoltage, rippleVoltage);
            case "Ro":
                return new ComponentValue(this, s, -11, rippleVoltage2, rippleVoltage2);
            case "TR":
                return new ComponentValue(this, s, -40, turnsRatioA, turnsRatio);
            case "Zc":
            case "Vu":
                return new ComponentValue(this, s, TheApp.getStringById(R.string.PwrLblFc), -18, impedance, impedance);
            case "ESRcout":
                return new ComponentValue(this, s, 1, coutEsrB, coutEsrB);
            default:
                return null;
        }
    }


    @Override
    public final ArrayList getPrimaryItems(boolean flag) {
        ArrayList arraylist = new ArrayList();
        // Builds every entry shown on the schematic from stored results and recomputes only simple
        // formulas, so it gives meaningful numbers only after computeTable has run.
        double switchVoltageMax = getMaxVoltage();
        arraylist.add((new ComponentValue(this, "Q1", 46, UnitFormatter.formatVolts(switchVoltageMax) + "/" + UnitFormatter.formatAmps(rmsCurrentMax) + "/" + UnitFormatter.formatAmps(peakCurrentMax))).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltageMax)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(rmsCurrentMax)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrentMax)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(rippleAtRms)));
        arraylist.add((new ComponentValue(this, "Q2", 46, UnitFormatter.formatVolts(switchVoltageMax) + "/" + UnitFormatter.formatAmps(rmsCurrentMax) + "/" + UnitFormatter.formatAmps(peakCurrentMax))).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltageMax)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(rmsCurrentMax)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrentMax)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(rippleAtRms)));
        // 2·vinMax/n: with the defaults, 32 V / 0.1093 ≈ 292.8 V.
        double diodeReverse = getReverseVoltage();
        arraylist.add((new ComponentValue(this, "D1", 43, UnitFormatter.formatVolts(diodeReverse) + "/" + UnitFormatter.formatAmps(avgCurrent) + "/" + UnitFormatter.formatAmps(peakCurrent))).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(diodeReverse)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(avgCurrent)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(rmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(powerDissipation)));
        arraylist.add((new ComponentValue(this, "D2", 43, UnitFormatter.formatVolts(diodeReverse) + "/" + UnitFormatter.formatAmps(avgCurrent) + "/" + UnitFormatter.formatAmps(peakCurrent))).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(diodeReverse)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(avgCurrent)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(rmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(powerDissipation)));
        // Cin is rated at vinMax plus half the allowed input ripple.
        arraylist.add((new ComponentValue(this, "Cin", 5, cinEsr, cinEsr)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + rippleVoltage * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(rippleCurrentCin)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(getCinReactance())));
        arraylist.add((new ComponentValue(this, "Cout", 5, coutEsr, coutEsr)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(voltageOut + rippleVoltage2 * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(rippleCurrentCout)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsrB)));
        // Each primary half carries the switch currents and each secondary half the diode
        // currents; the secondary inductance is the primary one divided by n².
        arraylist.add((new ComponentValue(this, "T1", 8, inductorT1, inductorT1b)).addRow(TheApp.getStringById(R.string.ICLratios), UnitFormatter.formatNumber(turnsRatio) + ":1")
                .addRow(TheApp.getStringById(R.string.ICLwp), "2\u00d7 " + UnitFormatter.formatHenrysCompact(inductorT1b))
                .addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(rmsCurrentMax))
                .addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(peakCurrentMax))
                .addRow(TheApp.getStringById(R.string.ICLws), "2\u00d7 " + UnitFormatter.formatHenrysCompact(getSecondaryInductance()))
                .addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(rmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(peakCurrent)));
        arraylist.add(new ComponentValue(this, "TR", -49, TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(turnsRatio))));
        // The RMS row shows the worst-case inductor RMS current; the peak row reuses the worst
        // diode peak, which is the inductor peak.
        arraylist.add((new ComponentValue(this, "L1", 8, inductorL1, inductance)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(ripplePeakA))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent)));
        arraylist.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(vinMin) + "\u2026" + UnitFormatter.formatVolts(vinMax)));
        // Input current at each end: power at vinMin over vinMin, and power at vinMax over vinMax;
        // with the defaults, 303 W gives 50.5 A … 18.9 A.
        arraylist.add(new ComponentValue(this, "Ii", -49, UnitFormatter.formatAmps(currentSum / vinMin) + "\u2026" + UnitFormatter.formatAmps(currentPeakSum / vinMax)));
        arraylist.add(new ComponentValue(this, "Pi", -49, UnitFormatter.formatWatts(currentSum) + "\u2026" + UnitFormatter.formatWatts(currentPeakSum)));
        arraylist.add(new ComponentValue(this, "Ri", -49, TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(rippleVoltage))));
        arraylist.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(voltageOut)));
        arraylist.add(new ComponentValue(this, "Io", -49, UnitFormatter.formatAmps(currentOut)));
        arraylist.add(new ComponentValue(this, "Po", -49, UnitFormatter.formatWatts(getPowerOut())));
        arraylist.add(new ComponentValue(this, "Ro", -49, TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(rippleVoltage2))));
        // The frequency held in impedance (fsw/12, 16.7 kHz at 200 kHz) is where the output
        // capacitor impedance and ripple are evaluated.
        double freq = impedance;
        String fs = UnitFormatter.formatHertz(freq);
        arraylist.add(new ComponentValue(this, "Zc", -49, String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(freq, coutEsr, coutEsrB)), fs)));
        arraylist.add(new ComponentValue(this, "Vu", -49, TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(freq, currentOut, coutEsr, coutEsrB)), UnitFormatter.formatAmps(currentOut), fs)));
        arraylist.add(new ComponentValue(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(switchFreq))));
        double period = 1.0 / switchFreq;
        arraylist.add(new ComponentValue(this, "T", -49, TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(period))));
        // Duty at vinMax is the smallest: with the defaults 0.46·6/16 = 0.1725, so on 0.86 µs and
        // off 4.14 µs of the 5 µs period.
        double duty = computeDutyRatio(vinMax);
        arraylist.add(new ComponentValue(this, "Dmin", -49,  TheApp.formatString(R.string.PwrConvSchDCmin3,  UnitFormatter.formatPercent(duty * 100.0),  UnitFormatter.formatSeconds(duty / switchFreq),  UnitFormatter.formatSeconds((1.0 - duty) / switchFreq))));
        // At vinMin the duty equals the DC input exactly, because turnsRatio is derived from it.
        duty = computeDutyRatio(vinMin);
        arraylist.add(new ComponentValue(this, "Dmax", -49,  TheApp.formatString(R.string.PwrConvSchDCmax3,  UnitFormatter.formatPercent(duty * 100.0),  UnitFormatter.formatSeconds(duty / switchFreq),  UnitFormatter.formatSeconds((1.0 - duty) / switchFreq))));
        // currentA and currentB come from vinMin, rippleCurrentD and rippleCurrentE from vinMax;
        // the defaults give 0.29 A (4.9 %) and 2.40 A (40 %).
        arraylist.add(new ComponentValue(this, "Ir", -49,  TheApp.formatString(R.string.PwrConvSchIripple4,  UnitFormatter.formatAmps(currentA),  UnitFormatter.formatAmps(rippleCurrentD),  UnitFormatter.formatPercent(currentB),  UnitFormatter.formatPercent(rippleCurrentE))));
        arraylist.add(new ComponentValue(this, "Im", -49,  TheApp.formatString(R.string.PwrConvSchMaxImag2,  UnitFormatter.formatAmps(maxImagA),  UnitFormatter.formatPercent(maxImagB))));
        return arraylist;
    }

    @Override
    public final float[][] getCurve() {
        // Returns a fixed 4×2 array of ones that depends on no computed result.
        return new float [][] {{ 1.0f, 1.0f }, { 1.0f, 1.0f }, { 1.0f, 1.0f }, { 1.0f, 1.0f }};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean flag) {
        ArrayList arraylist = new ArrayList();
        // Duty range, smallest (at vinMax) first, then largest (at vinMin).
        arraylist.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(computeDutyRatio(vinMax)), UnitFormatter.formatNumber(computeDutyRatio(vinMin)))));
        // Smallest load resistance before the load current falls below half the vinMax ripple,
        // shown together with that current.
        double minLoad = computeLoadLimit();
        String s1 = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(voltageOut / minLoad);
        arraylist.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), s1));
        return arraylist;
    }

    @Override
    public final ArrayList getDisplayItems(boolean flag) {
        // Starts from the static component layout and adds curves, wires and text labels; every
        // TextLabel key here matches a ComponentValue name produced by getPrimaryItems.
        ArrayList schematicelement = buildSchematicLayout();
        ConverterModel.addSweepCurveF(schematicelement, 225.0F, 400.0F);
        ConverterModel.addSweepCurveG(schematicelement, 225.0F, 360.0F);
        ConverterModel.addSweepCurveA(schematicelement, 425.0F, 400.0F);
        ConverterModel.addSweepCurveB(schematicelement, 425.0F, 175.0F);

        schematicelement.add(new Polyline(SchematicElement.WIRE, new float[] {700.0F, 750.0F}, new float[] {-10.0F, -10.0F}));

        schematicelement.add(new Polyline(SchematicElement.WIRE, new float[] {700.0F, 750.0F}, new float[] {-35.0F, -35.0F}));
        ConverterModel.addSweepCurveH(schematicelement, 625.0F, -35.0F);

        // frame around the turns-ratio label
        schematicelement.add(new Polyline(SchematicElement.FRAME, 0.1F, new float[] {390.0F, 390.0F, 570.0F, 570.0F, 390.0F}, new float[] {115.0F, 155.0F, 155.0F, 115.0F, 115.0F}));
        schematicelement.add(new TextLabel("TR", 400.0F, 125.0F));
        schematicelement.add(new TextLabel("Vi", 0.0F, 350.0F));
        schematicelement.add(new TextLabel("Ii", 0.0F, 330.0F));
        schematicelement.add(new TextLabel("Pi", 0.0F, 310.0F));
        schematicelement.add(new TextLabel("Ri", 0.0F, 150.0F));
        schematicelement.add(new TextLabel("Vo", 650.0F, 350.0F));
        schematicelement.add(new TextLabel("Io", 650.0F, 330.0F));
        schematicelement.add(new TextLabel("Po", 650.0F, 310.0F));
        schematicelement.add(new TextLabel("Vu", 750.0F, 50.0F, 1));
        schematicelement.add(new TextLabel("Zc", 750.0F, 25.0F, 1));
        schematicelement.add(new TextLabel("Ro", 750.0F, 0.0F, 1));
        schematicelement.add(new TextLabel("Fsw", 0.0F, 110.0F));
        schematicelement.add(new TextLabel("T", 0.0F, 85.0F));
        schematicelement.add(new TextLabel("Dmin", 50.0F, 25.0F));
        schematicelement.add(new TextLabel("Dmax", 50.0F, 0.0F));
        schematicelement.add(new TextLabel("Ir", 50.0F, -25.0F));
        schematicelement.add(new TextLabel("Im", 50.0F, -50.0F));
        return schematicelement;
    }

    @Override
    public final void computeTable(double[] f, double[] r, double[] extra) {
        // Turns ratio and inductances must be set before computeResults, which divides by
        // turnsRatio, inductance and inductorT1b. The inputs from calculate must also be set, or a
        // switchFreq of zero turns the results into infinity or NaN.
        // Np/Ns reaches the DC maximum duty at vinMin: 2·6·0.46/50.5 = 0.1093.
        turnsRatio = 2.0 * vinMin * mainAux3 / (voltageOut + diodeDrop);
        turnsRatioA = turnsRatio;
        // Magnetizing ripple is dImag of the reflected load over the longest on time:
        // 6·0.46/(200 kHz·0.06·6 A/0.1093) = 4.19 µH.
        inductorT1b = vinMin * mainAux3 / (switchFreq * mainAux1 * currentOut / turnsRatio);
        inductorT1 = inductorT1b;
        // The output inductor runs at 2·fsw; its ripple is dImax of the load at vinMax:
        // 50.5·(1 − 2·0.1725)/(0.4·6 A·400 kHz) = 34.46 µH.
        inductance = (voltageOut + diodeDrop) * (1.0 - 2.0 * computeDutyRatio(vinMax)) / (mainAux2 * currentOut * 2.0 * switchFreq);
        inductorL1 = inductance;
        computeResults();
        impedance = getHalfPeriodFraction();
    }

    @Override
    public final void computeResponse(double[] r1, double[] r2, double[] r3) {}

    @Override
    public final String[] getOptions() {
        // The eleven names evaluate handles; the four winding names are the localized static
        // labels.
        return (new String[] {"Q1", "Q2", "D1", "D2", "L1", primaryLabel1, primaryLabel2, secondaryLabel1, secondaryLabel2, "Cout", "Cin"});
    }

    @Override
    public final void calculate(DataMap paramset) throws AnalysisException {
        // Fsw is in kHz; dImag, dImax and DC are percentages.
        vinMin = paramset.getDouble("Vinmin");
        vinMax = paramset.getDouble("Vinmax");
        voltageOut = paramset.getDouble("Vout");
        currentOut = paramset.getDouble("Iout");
        mainAux1 = paramset.getDouble("dImag") * 0.01;
        mainAux2 = paramset.getDouble("dImax") * 0.01;
        mainAux3 = paramset.getDouble("DC") * 0.01;
        switchFreq = paramset.getDouble("Fsw") * 1000.0;
        // Fixed diode forward drop; no input sets it.
        diodeDrop = 0.5;
        // Allowed ripple voltages of 1 % of vinMin and 1 % of Vout: 0.06 V and 0.5 V with the
        // defaults.
        rippleVoltage = vinMin * 0.01;
        rippleVoltage2 = voltageOut * 0.01;
    }

    @Override
    public final double getScore() {
        return vinMin;
    }

    @Override
    public final WaveformSummary evaluate(String name, double vin, double load) {
        // Overwrites the per-point fields (times, currents, boundaryMargin) but not the worst-case
        // maxima, so the builders draw the requested point while the result lists keep the sizing
        // values.
        solveOperatingPoint(vin, load);
        switch (name) {
            case "Q1": return buildQ1Circuit(vin);
            case "Q2": return buildQ2Circuit(vin);
            case "D1": return buildD1Circuit(vin);
            case "D2": return buildD2Circuit(vin);
            case "L1": return buildL1Circuit(vin);
            case "Cout": return buildCoutCircuit();
            case "Cin": return buildCinCircuit(vin);
        }
        // The winding labels come from a method call at class load, so they are not compile-time
        // constants and cannot be switch case labels; equals compares them after the switch.
        if (primaryLabel1.equals(name)) return buildPrimaryCircuit1(vin);
        if (primaryLabel2.equals(name)) return buildPrimaryCircuit2(vin);
        if (secondaryLabel1.equals(name)) return buildSecondaryCircuit1(vin);
        if (secondaryLabel2.equals(name)) return buildSecondaryCircuit2(vin);
        // Unknown names get an empty WaveformSummary, not null.
        return new WaveformSummary();
    }

    @Override
    public final String getTitle(Settings settings) {
        // Both titles show vinMin and Iout; the second adds the settings limits and
        // computeCurrentRatio.
        if (settings.active) return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(currentOut), UnitFormatter.formatVolts(settings.factor));
        else return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(currentOut), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue*100.0), UnitFormatter.formatVolts(computeCurrentRatio(settings)));
    }

    @Override
    public final double[] getXValues(Settings settings) {
        // ESR zero 1/(2π·C·R): coutEsrB is 1/(2π·fsw·C), so the product cancels and for nonzero
        // fsw and C this equals switchFreq, e.g. 200 kHz.
        return new double[] {1.0 / (coutEsr * 6.283185307179586 * coutEsrB)};
    }

    @Override
    public final double[] getYValues(Settings settings) {
        if (settings.active) {
            // LC resonance 1/(2π·√(L·C)); the defaults give about 22.1 kHz.
            return new double[] {1.0 / (6.283185307179586 * Math.sqrt(inductance * coutEsr))};
        } else {
            // Uses the same terms as computeModeTransfer; the result is den0 / (2π·den1), the
            // frequency at which the first-order term of that denominator equals its constant
            // term.
            double rampSlope = (vinMin / turnsRatio - voltageOut - diodeDrop) / (settings.maxValue * turnsRatio * inductance);
            double dutyTwice = computeDutyRatio(vinMin) * 2.0;
            double loadResistance = voltageOut / currentOut;
            double doubleFreq = switchFreq * 2.0;
            double samplingTerm = 1.0 / (inductance * Math.PI * Math.PI * doubleFreq * doubleFreq);
            double rampFactor = (1.0 - dutyTwice) * computeCurrentRatio(settings) / rampSlope + 0.5 - dutyTwice;
            double dampingTerm = rampFactor / (doubleFreq * inductance);
            return new double[] {1.0 / (((coutEsr + samplingTerm) * loadResistance + dampingTerm * inductance) * 6.283185307179586 / (dampingTerm * loadResistance + 1.0))};
        }
    }

    @Override
    public final String[] getUnits(Settings settings) {
        return new String[] {"Fz.esr"};
    }

    @Override
    public final double getLoad() {
        return vinMax;
    }

    @Override
    public final double getPower() {
        return 0.25 * currentOut;
    }

    private WaveformSummary buildCoutCircuit() {
        // The output capacitor voltage is drawn flat at Vout; only its current moves.
        double[] voltages = { voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut, voltageOut };
        // Current alternates between valley and peak, with peaks at the end of each on time: two
        // per switching period, since L1 charges in both halves.
        double[] currents = { reverseV, reverseV, peakVoltage, peakVoltage, reverseV, reverseV, reverseV, reverseV, peakVoltage, peakVoltage, reverseV, reverseV, reverseV, reverseV, peakVoltage, peakVoltage, reverseV, reverseV, reverseV, reverseV, peakVoltage };
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("Cout", voltageOut, voltageOut), WaveformSummary.currentSummary("Cout", reverseV, peakVoltage, loadLimit, 0.0));
    }

    private WaveformSummary buildD1Circuit(double vin) {
        double[] voltages;
        // Blocking voltage of this diode while the other half conducts, −(2·vin/n − Vd): about
        // −292.3 V at 16 V with the defaults.
        double reverse = -(vin / turnsRatio + (vin / turnsRatio - diodeDrop));
        double[] currents;
        // D1 carries the whole inductor current in its own on times (valley to peak), then its
        // share of the discharge current, blocks during D2's on time and afterwards carries the
        // other share.
        if (isContinuousMode()) {
            voltages = new double[21];
            voltages[0] = diodeDrop;
            voltages[1] = diodeDrop;
            voltages[2] = diodeDrop;
            voltages[3] = diodeDrop;
            voltages[4] = diodeDrop;
            voltages[5] = diodeDrop;
            voltages[6] = diodeDrop;
            voltages[7] = reverse;
            voltages[8] = reverse;
            voltages[9] = diodeDrop;
            voltages[10] = diodeDrop;
            voltages[11] = diodeDrop;
            voltages[12] = diodeDrop;
            voltages[13] = diodeDrop;
            voltages[14] = diodeDrop;
            voltages[15] = diodeDrop;
            voltages[16] = diodeDrop;
            voltages[17] = diodeDrop;
            voltages[18] = diodeDrop;
            voltages[19] = reverse;
            voltages[20] = reverse;
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageL1;
            currents[4] = currentRipple;
            currents[5] = currentRipple;
            currents[6] = currentRipple;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = halfPeriod;
            currents[10] = currentL1;
            currents[11] = currentL1;
            currents[12] = currentL1;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageL1;
            currents[16] = currentRipple;
            currents[17] = currentRipple;
            currents[18] = currentRipple;
            currents[19] = 0.0;
            currents[20] = 0.0;
        } else {
            // During the discontinuous idle interval the diode voltage is drawn at −2·Vout.
            double idle = -(voltageOut + voltageOut);
            voltages = new double[21];
            voltages[0] = diodeDrop;
            voltages[1] = diodeDrop;
            voltages[2] = diodeDrop;
            voltages[3] = diodeDrop;
            voltages[4] = diodeDrop;
            voltages[5] = idle;
            voltages[6] = idle;
            voltages[7] = reverse;
            voltages[8] = reverse;
            voltages[9] = diodeDrop;
            voltages[10] = diodeDrop;
            voltages[11] = idle;
            voltages[12] = idle;
            voltages[13] = diodeDrop;
            voltages[14] = diodeDrop;
            voltages[15] = diodeDrop;
            voltages[16] = diodeDrop;
            voltages[17] = idle;
            voltages[18] = idle;
            voltages[19] = reverse;
            voltages[20] = reverse;
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageL1;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = halfPeriod;
            currents[10] = voltageFreeWheel;
            currents[11] = voltageFreeWheel;
            currents[12] = voltageD1;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageL1;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        }
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("D1", reverse, diodeDrop), WaveformSummary.currentSummary("D1", voltageD1, voltageD2, powerDiode, halfPeriodBase));
    }

    private WaveformSummary buildD2Circuit(double vin) {
        double[] voltages;
        // Mirror of buildD1Circuit shifted by half a period: D2 blocks during the first on time
        // and conducts during the second.
        double reverse = -(vin / turnsRatio + (vin / turnsRatio - diodeDrop));
        double[] currents;
        if (isContinuousMode()) {
            voltages = new double[21];
            voltages[0] = reverse;
            voltages[1] = reverse;
            voltages[2] = reverse;
            voltages[3] = diodeDrop;
            voltages[4] = diodeDrop;
            voltages[5] = diodeDrop;
            voltages[6] = diodeDrop;
            voltages[7] = diodeDrop;
            voltages[8] = diodeDrop;
            voltages[9] = diodeDrop;
            voltages[10] = diodeDrop;
            voltages[11] = diodeDrop;
            voltages[12] = diodeDrop;
            voltages[13] = reverse;
            voltages[14] = reverse;
            voltages[15] = diodeDrop;
            voltages[16] = diodeDrop;
            voltages[17] = diodeDrop;
            voltages[18] = diodeDrop;
            voltages[19] = diodeDrop;
            voltages[20] = diodeDrop;
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = halfPeriod;
            currents[4] = currentL1;
            currents[5] = currentL1;
            currents[6] = currentL1;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageL1;
            currents[10] = currentRipple;
            currents[11] = currentRipple;
            currents[12] = currentRipple;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = halfPeriod;
            currents[16] = currentL1;
            currents[17] = currentL1;
            currents[18] = currentL1;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        } else {
            double idle = -(voltageOut + voltageOut);
            voltages = new double[21];
            voltages[0] = reverse;
            voltages[1] = reverse;
            voltages[2] = reverse;
            voltages[3] = diodeDrop;
            voltages[4] = diodeDrop;
            voltages[5] = idle;
            voltages[6] = idle;
            voltages[7] = diodeDrop;
            voltages[8] = diodeDrop;
            voltages[9] = diodeDrop;
            voltages[10] = diodeDrop;
            voltages[11] = idle;
            voltages[12] = idle;
            voltages[13] = reverse;
            voltages[14] = reverse;
            voltages[15] = diodeDrop;
            voltages[16] = diodeDrop;
            voltages[17] = idle;
            voltages[18] = idle;
            voltages[19] = diodeDrop;
            voltages[20] = diodeDrop;
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = halfPeriod;
            currents[4] = voltageFreeWheel;
            currents[5] = voltageFreeWheel;
            currents[6] = voltageD1;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageL1;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = halfPeriod;
            currents[16] = voltageFreeWheel;
            currents[17] = voltageFreeWheel;
            currents[18] = voltageD1;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        }
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("D2", reverse, diodeDrop), WaveformSummary.currentSummary("D2", voltageD1, voltageD2, powerDiode, halfPeriodBase));
    }

    private WaveformSummary buildL1Circuit(double vin) {
        double[] voltages;
        double[] currents;
        double charging;
        double discharging;
        // Charging voltage vin/n − Vout − Vd during either on time and −(Vout + Vd) while the
        // diodes carry the current, so L1 sees two charge cycles per switching period.
        double secondary = vin / turnsRatio;
        charging = secondary - voltageOut - diodeDrop;
        discharging = - (voltageOut + diodeDrop);
        if (isContinuousMode()) {
            voltages = new double[] { charging, charging, charging, discharging, discharging, discharging, discharging, charging, charging, discharging, discharging, discharging, discharging, charging, charging, discharging, discharging, discharging, discharging, charging, charging };
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageD2;
            currents[4] = voltageD1;
            currents[5] = voltageD1;
            currents[6] = voltageD1;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageD2;
            currents[10] = voltageD1;
            currents[11] = voltageD1;
            currents[12] = voltageD1;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageD2;
            currents[16] = voltageD1;
            currents[17] = voltageD1;
            currents[18] = voltageD1;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        } else {
            // In discontinuous mode the idle samples show zero inductor voltage, and the current
            // falls to voltageFreeWheel and then to zero.
            voltages = new double[] { charging, charging, charging, discharging, discharging, 0.0, 0.0, charging, charging, discharging, discharging, 0.0, 0.0, charging, charging, discharging, discharging, 0.0, 0.0, charging, charging };
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageD2;
            currents[4] = voltageFreeWheel;
            currents[5] = voltageFreeWheel;
            currents[6] = 0.0;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageD2;
            currents[10] = voltageFreeWheel;
            currents[11] = voltageFreeWheel;
            currents[12] = 0.0;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageD2;
            currents[16] = voltageFreeWheel;
            currents[17] = voltageFreeWheel;
            currents[18] = 0.0;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        }
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("L1", discharging, charging), WaveformSummary.currentSummary("L1", voltageD1, voltageD2, inductorRmsCurrent, loadCurrent));
    }

    private WaveformSummary buildQ1Circuit(double vin) {
        double[] voltages;
        double[] currents;
        // An off switch blocks twice the input voltage while the other one conducts: 32 V at 16 V
        // input.
        double blocking = vin + vin;
        double ringHigh;
        double ringLow;
        if (isContinuousMode()) {
            // Q1 is off during the first on time (Q2 conducts) and sits at vin while both are off;
            // it conducts in samples 7–8 and 19–20, from reverseVoltage up to maxVoltage.
            voltages = new double[] { blocking, blocking, blocking, vin, vin, vin, vin, 0.0, 0.0, vin, vin, vin, vin, blocking, blocking, vin, vin, vin, vin, 0.0, 0.0 };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = reverseVoltage;
            currents[8] = maxVoltage;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = reverseVoltage;
            currents[20] = maxVoltage;
        } else {
            // In discontinuous mode the drain rings around vin by the reflected output voltage
            // (Vout + Vd)·n, e.g. 16 ± 5.52 V; the current starts at zero.
            ringHigh = vin + (voltageOut + diodeDrop) * turnsRatio;
            ringLow = vin - (voltageOut + diodeDrop) * turnsRatio;
            voltages = new double[] { blocking, blocking, blocking, vin, vin, ringLow, ringLow, 0.0, 0.0, vin, vin, ringHigh, ringHigh, blocking, blocking, vin, vin, ringLow, ringLow, 0.0, 0.0 };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = maxVoltage;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = maxVoltage;
        }
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("Q1", 0.0, blocking), WaveformSummary.currentSummary("Q1", reverseVoltage, maxVoltage, rmsCurrentA, peakCurrentA));
    }

    private WaveformSummary buildQ2Circuit(double vin) {
        double[] voltages;
        double[] currents;
        double blocking = vin + vin;
        double ringHigh;
        double ringLow;
        if (isContinuousMode()) {
            // Q2 mirrors Q1 half a period earlier and conducts in samples 0–2 and 13–14.
            voltages = new double[] { 0.0, 0.0, 0.0, vin, vin, vin, vin, blocking, blocking, vin, vin, vin, vin, 0.0, 0.0, vin, vin, vin, vin, blocking, blocking };
            currents = new double[21];
            currents[0] = reverseVoltage;
            currents[1] = reverseVoltage;
            currents[2] = maxVoltage;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = reverseVoltage;
            currents[14] = maxVoltage;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        } else {
            ringHigh = vin + (voltageOut + diodeDrop) * turnsRatio;
            ringLow = vin - (voltageOut + diodeDrop) * turnsRatio;
            voltages = new double[] { 0.0, 0.0, 0.0, vin, vin, ringHigh, ringHigh, blocking, blocking, vin, vin, ringLow, ringLow, 0.0, 0.0, vin, vin, ringHigh, ringHigh, blocking, blocking };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = maxVoltage;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = maxVoltage;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        }
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary("Q2", 0.0, blocking), WaveformSummary.currentSummary("Q2", reverseVoltage, maxVoltage, rmsCurrentA, peakCurrentA));
    }

    private WaveformSummary buildPrimaryCircuit1(double vin) {
        double[] voltages;
        double[] currents;
        // Each primary half sees −vin while the other half drives and +vin while its own switch is
        // on; current flows only during its own on time.
        double negative = - vin;
        double reflected;
        double reflectedNeg;
        String s1;
        if (isContinuousMode()) {
            voltages = new double[] { negative, negative, negative, 0.0, 0.0, 0.0, 0.0, vin, vin, 0.0, 0.0, 0.0, 0.0, negative, negative, 0.0, 0.0, 0.0, 0.0, vin, vin };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = reverseVoltage;
            currents[8] = maxVoltage;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = reverseVoltage;
            currents[20] = maxVoltage;
        } else {
            // In discontinuous mode the idle samples show the reflected output voltage ±(Vout +
            // Vd)·n.
            reflected = -(voltageOut + diodeDrop) * turnsRatio;
            reflectedNeg = - reflected;
            voltages = new double[] { negative, negative, negative, 0.0, 0.0, reflectedNeg, reflectedNeg, vin, vin, 0.0, 0.0, reflected, reflected, negative, negative, 0.0, 0.0, reflectedNeg, reflectedNeg, vin, vin };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = maxVoltage;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = maxVoltage;
        }
        s1 = TheApp.formatString(R.string.LblTrPrShort1, "1");
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary(s1, negative, vin), WaveformSummary.currentSummary(s1, reverseVoltage, maxVoltage, rmsCurrentA, peakCurrentA));
    }

    private WaveformSummary buildPrimaryCircuit2(double vin) {
        double[] voltages;
        double[] currents;
        double negative = - vin;
        double reflected;
        double reflectedNeg;
        String s1;
        if (isContinuousMode()) {
            voltages = new double[] { vin, vin, vin, 0.0, 0.0, 0.0, 0.0, negative, negative, 0.0, 0.0, 0.0, 0.0, vin, vin, 0.0, 0.0, 0.0, 0.0, negative, negative };
            currents = new double[21];
            currents[0] = reverseVoltage;
            currents[1] = reverseVoltage;
            currents[2] = maxVoltage;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = reverseVoltage;
            currents[14] = maxVoltage;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        } else {
            reflected = -(voltageOut + diodeDrop) * turnsRatio;
            reflectedNeg = - reflected;
            voltages = new double[] { vin, vin, vin, 0.0, 0.0, reflected, reflected, negative, negative, 0.0, 0.0, reflectedNeg, reflectedNeg, vin, vin, 0.0, 0.0, reflected, reflected, negative, negative };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = maxVoltage;
            currents[3] = 0.0;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = 0.0;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = maxVoltage;
            currents[15] = 0.0;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        }
        s1 = TheApp.formatString(R.string.LblTrPrShort1, "2");
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary(s1, negative, vin), WaveformSummary.currentSummary(s1, reverseVoltage, maxVoltage, rmsCurrentA, peakCurrentA));
    }

    private WaveformSummary buildSecondaryCircuit1(double vin) {
        double[] voltages;
        double[] currents;
        // Secondary halves see ±vin/n; winding 1 carries D1's current, including its share of the
        // discharge current.
        double secondary = vin / turnsRatio;
        double negative = - secondary;
        double clamp;
        String s1;
        if (isContinuousMode()) {
            voltages = new double[] { secondary, secondary, secondary, 0.0, 0.0, 0.0, 0.0, negative, negative, 0.0, 0.0, 0.0, 0.0, secondary, secondary, 0.0, 0.0, 0.0, 0.0, negative, negative };
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageL1;
            currents[4] = currentRipple;
            currents[5] = currentRipple;
            currents[6] = currentRipple;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = halfPeriod;
            currents[10] = currentL1;
            currents[11] = currentL1;
            currents[12] = currentL1;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageL1;
            currents[16] = currentRipple;
            currents[17] = currentRipple;
            currents[18] = currentRipple;
            currents[19] = 0.0;
            currents[20] = 0.0;
        } else {
            // The discontinuous idle samples clamp at ±(Vout + Vd).
            clamp = diodeDrop + voltageOut;
            double clampNeg = - clamp;
            voltages = new double[] { secondary, secondary, secondary, 0.0, 0.0, clampNeg, clampNeg, negative, negative, 0.0, 0.0, clamp, clamp, secondary, secondary, 0.0, 0.0, clampNeg, clampNeg, negative, negative };
            currents = new double[21];
            currents[0] = voltageD1;
            currents[1] = voltageD1;
            currents[2] = voltageD2;
            currents[3] = voltageL1;
            currents[4] = 0.0;
            currents[5] = 0.0;
            currents[6] = 0.0;
            currents[7] = 0.0;
            currents[8] = 0.0;
            currents[9] = halfPeriod;
            currents[10] = voltageFreeWheel;
            currents[11] = voltageFreeWheel;
            currents[12] = 0.0;
            currents[13] = voltageD1;
            currents[14] = voltageD2;
            currents[15] = voltageL1;
            currents[16] = 0.0;
            currents[17] = 0.0;
            currents[18] = 0.0;
            currents[19] = 0.0;
            currents[20] = 0.0;
        }
        s1 = TheApp.formatString(R.string.LblTrSecShort1, "1");
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary(s1, negative, secondary), WaveformSummary.currentSummary(s1, voltageD1, voltageD2, powerDiode, halfPeriodBase));
    }

    private WaveformSummary buildSecondaryCircuit2(double vin) {
        double[] voltages;
        double[] currents;
        double secondary = vin / turnsRatio;
        double negative = - secondary;
        double clamp;
        String s1;
        if (isContinuousMode()) {
            // Winding 2 mirrors winding 1 and carries D2's current.
            voltages = new double[] { negative, negative, negative, 0.0, 0.0, 0.0, 0.0, secondary, secondary, 0.0, 0.0, 0.0, 0.0, negative, negative, 0.0, 0.0, 0.0, 0.0, secondary, secondary };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = halfPeriod;
            currents[4] = currentL1;
            currents[5] = currentL1;
            currents[6] = currentL1;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageL1;
            currents[10] = currentRipple;
            currents[11] = currentRipple;
            currents[12] = currentRipple;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = halfPeriod;
            currents[16] = currentL1;
            currents[17] = currentL1;
            currents[18] = currentL1;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        } else {
            clamp = diodeDrop + voltageOut;
            double clampNeg = - clamp;
            voltages = new double[] { negative, negative, negative, 0.0, 0.0, clamp, clamp, secondary, secondary, 0.0, 0.0, clampNeg, clampNeg, negative, negative, 0.0, 0.0, clamp, clamp, secondary, secondary };
            currents = new double[21];
            currents[0] = 0.0;
            currents[1] = 0.0;
            currents[2] = 0.0;
            currents[3] = halfPeriod;
            currents[4] = voltageFreeWheel;
            currents[5] = voltageFreeWheel;
            currents[6] = 0.0;
            currents[7] = voltageD1;
            currents[8] = voltageD2;
            currents[9] = voltageL1;
            currents[10] = 0.0;
            currents[11] = 0.0;
            currents[12] = 0.0;
            currents[13] = 0.0;
            currents[14] = 0.0;
            currents[15] = halfPeriod;
            currents[16] = voltageFreeWheel;
            currents[17] = voltageFreeWheel;
            currents[18] = 0.0;
            currents[19] = voltageD1;
            currents[20] = voltageD2;
        }
        s1 = TheApp.formatString(R.string.LblTrSecShort1, "2");
        return new WaveformSummary(getTimePoints(), voltages, currents, buildPeriodLabel(), WaveformSummary.voltageSummary(s1, negative, secondary), WaveformSummary.currentSummary(s1, voltageD1, voltageD2, powerDiode, halfPeriodBase));
    }

    private boolean isContinuousMode() {
        // Continuous when solveOperatingPoint left no idle time.
        return boundaryMargin <= 0.0;
    }

    private void updateMaxima() {
        // Keeps the larger of the stored maximum and the last solved value for each worst-case
        // field; computeResults calls this once per input voltage after zeroing the maxima.
        maxImagA = Math.max(maxImagA, magnetizingCurrent);
        maxImagB = Math.max(maxImagB, magnetizingPercent);
        ripplePeakA = Math.max(ripplePeakA, inductorRmsCurrent);
        rmsCurrentMax = Math.max(rmsCurrentMax, rmsCurrentA);
        // Peak and ripple are taken together from the same point, so rippleAtRms is the
        // peak-to-start span of the solve with the highest switch peak, not the largest span seen.
        if (peakCurrentMax < maxVoltage) {
            peakCurrentMax = maxVoltage;
            rippleAtRms = maxVoltage - reverseVoltage;
        }
        avgCurrent = Math.max(avgCurrent, halfPeriodBase);
        rmsCurrent = Math.max(rmsCurrent, powerDiode);
        peakCurrent = Math.max(peakCurrent, voltageD2);
        powerDissipation = Math.max(powerDissipation, diodeLoss);
        rippleCurrentCin = Math.max(rippleCurrentCin, ripplePeak);
        rippleCurrentCout = Math.max(rippleCurrentCout, loadLimit);
    }

    private void computeResults() {
        // Zeroed so that maxima from an earlier run cannot survive a change of inputs.
        maxImagA = 0.0;
        maxImagB = 0.0;
        ripplePeakA = 0.0;
        currentA = 0.0;
        currentB = 0.0;
        rippleCurrentD = 0.0;
        rippleCurrentE = 0.0;
        rmsCurrentMax = 0.0;
        peakCurrentMax = 0.0;
        rippleAtRms = 0.0;
        avgCurrent = 0.0;
        rmsCurrent = 0.0;
        peakCurrent = 0.0;
        powerDissipation = 0.0;
        rippleCurrentCin = 0.0;
        rippleCurrentCout = 0.0;
        currentSum = 0.0;
        currentPeakSum = 0.0;
        // vinMax gives the largest inductor ripple: with the defaults 2.40 A, which is 40 % of 6 A
        // and exactly dImax, by the choice of inductance.
        solveOperatingPoint(vinMax, currentOut);
        rippleCurrentE = (rippleCurrentD = inductorRipple) * 100.0 / currentOut;
        currentPeakSum = powerIn;
        updateMaxima();
        // vinMin gives the longest on time and the largest input current.
        solveOperatingPoint(vinMin, currentOut);
        currentB = (currentA = inductorRipple) * 100.0 / currentOut;
        currentSum = powerIn;
        updateMaxima();
        // (Vout + 2·Vd)·Iout/vinMin: 51·6/6 = 51 A with the defaults.
        double switchVoltage = computeSwitchVoltage(vinMin, currentOut);
        // That current over twice fsw and the allowed input ripple: 51/(0.06·400 kHz) = 2.125 mF.
        cinEsr = switchVoltage / (rippleVoltage * 2.0 * switchFreq);
        // vinMax ripple over 16·fsw times the allowed output ripple: 2.40/(200 kHz·16·0.5 V) = 1.5
        // µF.
        coutEsr = rippleCurrentD / (switchFreq * 16.0 * rippleVoltage2);
        // Must follow coutEsr, because getOutputCurrentStub divides by it.
        coutEsrB = getOutputCurrentStub();
    }

    // Works out the switching times and the currents of all parts for one input voltage and load current.
    private void solveOperatingPoint(double vin, double load) {
        // Secondary voltage after one diode drop: 16/0.1093 − 0.5 ≈ 145.9 V at vinMax with the
        // defaults.
        double secondary = vin / turnsRatio - diodeDrop;
        // Continuous mode is chosen when (secondary − Vout)·(Vout + Vd)/((vin/n + Vd)·2·fsw·L), a
        // ripple estimate, is at most twice the load; at 16 V with the defaults this is 2.39 A
        // against 12 A.
        boolean continuous = (secondary - voltageOut) * (voltageOut + diodeDrop) / ((secondary + diodeDrop + diodeDrop) * 2.0 * switchFreq * inductance) <= load + load;
        double idleTime;
        double dischargeTime;
        double onTime;
        if (continuous) {
            // Continuous mode: (vin/n)·2·fsw·onTime = Vout + Vd, which gives 862.5 ns at 16 V and
            // 2.3 µs at 6 V with the defaults; the discharge time fills the rest of the half
            // period.
            onTime = (voltageOut + diodeDrop) * turnsRatio / (switchFreq * 2.0 * vin);
            dischargeTime = 1.0 / (switchFreq + switchFreq) - onTime;
            idleTime = 0.0;
        } else {
            // Discontinuous mode: the on time solves load = peak·(onTime + dischargeTime)·fsw, the
            // average of the current triangle over a half period.
            onTime = Math.sqrt(load * inductance * (voltageOut + diodeDrop) / ((secondary - voltageOut) * switchFreq * (secondary + diodeDrop)));
            // Volt-second balance of L1: (secondary − Vout)·onTime = (Vout + Vd)·dischargeTime.
            dischargeTime = (secondary + diodeDrop) * onTime / (voltageOut + diodeDrop) - onTime;
            // Whatever remains of the half period 1/(2·fsw) is idle time.
            idleTime = 1.0 / (switchFreq + switchFreq) - onTime - dischargeTime;
        }
        // Times become fractions of the full period, so both halves of on, discharge and idle add
        // up to 1.
        double onFraction = onTime * switchFreq;
        double dischargeFraction = dischargeTime * switchFreq;
        // Magnetizing current vin·onTime/Lm: 16·862.5 ns/4.19 µH ≈ 3.29 A, the same at 6 V, since
        // vin·onTime is constant in continuous mode.
        double magnetizing = vin * onTime / inductorT1b;
        double idleFraction = switchFreq * idleTime;
        double ripple = (secondary - voltageOut) * onTime / inductance;
        // Percentage of the reflected load current (Vout + Vd)·load/(2·vin·onFraction), which is
        // 303/5.52 ≈ 54.9 A with the defaults, so 3.29 A gives the 6 % of the dImag input.
        double magnetizingPct = 100.0 * magnetizing / ((diodeDrop + voltageOut) * load / ((vin + vin) * onFraction));
        double inductorPeak;
        double inductorValley;
        if (continuous) {
            // Inductor current swings ±ripple/2 around the load: 4.8 A to 7.2 A at 16 V with the
            // defaults.
            double halfRipple = ripple * 0.5;
            inductorPeak = halfRipple + load;
            inductorValley = load - halfRipple;
        } else {
            // Discontinuous: the current rises from zero, so its peak is the full ripple.
            inductorPeak = (secondary - voltageOut) * onTime / inductance;
            inductorValley = 0.0;
        }
        double halfMagnetizing = magnetizing * 0.5;
        // Switch peak is the reflected inductor peak plus half the magnetizing current: 7.2/0.1093
        // + 1.65 ≈ 67.5 A at 16 V.
        double primaryPeak = inductorPeak / turnsRatio + halfMagnetizing;
        double primaryAvg;
        double primaryRms;
        double primaryStart;
        if (continuous) {
            // Start of the primary ramp: the reflected valley less half the magnetizing current.
            primaryStart = inductorValley / turnsRatio - halfMagnetizing;
            primaryRms = Math.sqrt(ConverterModel.meanSquareRamp(primaryStart, primaryPeak) * onFraction);
            primaryAvg = onFraction * 0.5 * (primaryStart + primaryPeak);
        } else {
            // The primary current ramps from zero here, so a triangle mean square is used, and the
            // average is half the peak times onFraction.
            primaryRms = Math.sqrt(ConverterModel.triangleMeanSquare(primaryPeak) * onFraction);
            primaryAvg = onFraction * 0.5 * primaryPeak;
            primaryStart = 0.0;
        }
        // During discharge the inductor current splits between both diode halves: split* is the
        // share of the diode that was idle, freewheel* that of the one that conducted, and in
        // continuous mode each start pair and each end pair sums to the inductor current.
        double splitEnd = (primaryPeak * turnsRatio - ripple) * 0.5;
        double splitStart = turnsRatio * (primaryPeak * 0.5);
        double freewheelStart = inductorPeak - splitStart;
        double freewheelDcm = splitStart - freewheelStart;
        // Each diode carries half the load on average, so their combined conduction loss is
        // Vd·load: 3 W with the defaults.
        double diodeAvg = load * 0.5;
        double diodeRms;
        double freewheelEnd;
        if (continuous) {
            freewheelEnd = inductorValley - splitEnd;
            // Diode RMS current: its full inductor ramp during its own on time, plus its share
            // ramps during discharge, each weighted by its period fraction.
            diodeRms = Math.sqrt(ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * onFraction + (ConverterModel.meanSquareRamp(splitEnd, splitStart) + ConverterModel.meanSquareRamp(freewheelEnd, freewheelStart)) * dischargeFraction);
        } else {
            diodeRms = Math.sqrt(ConverterModel.triangleMeanSquare(inductorPeak) * onFraction + ConverterModel.triangleMeanSquare(freewheelDcm) * idleFraction + ConverterModel.triangleMeanSquare(freewheelStart) * dischargeFraction + ConverterModel.meanSquareRamp(splitEnd, splitStart) * dischargeFraction);
            freewheelEnd = 0.0;
        }
        double diodeLossValue = diodeDrop * 2.0 * diodeAvg;
        // Input power counts only the output power and the diode loss: 303 W with the defaults.
        double inputPower = voltageOut * load + diodeLossValue;
        double inputCurrent = inputPower / vin;
        // Input capacitor current while a switch conducts is the input current minus the primary
        // current: 50.5 − 57.9 ≈ −7.4 A at the 6 V peak with the defaults.
        double cinOnEnd = inputCurrent - primaryPeak;
        double coutPeak = inductorPeak - load;
        double coutValley = inductorValley - load;
        double coutRms;
        double cinRms;
        double cinOnStart;
        double inductorRms;
        if (continuous) {
            // 2·(onFraction + dischargeFraction) equals 1 in continuous mode, since the idle time
            // is zero.
            double conduction = (onFraction + dischargeFraction) * 2.0;
            inductorRms = Math.sqrt(ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * conduction);
            cinOnStart = inputCurrent - primaryStart;
            // The factor 2 covers two on and two discharge intervals per period; between on times
            // Cin carries the full input current.
            cinRms = Math.sqrt((onFraction * ConverterModel.meanSquareRamp(cinOnEnd, cinOnStart) + dischargeFraction * inputCurrent * inputCurrent) * 2.0);
            coutRms = Math.sqrt(conduction * ConverterModel.meanSquareRamp(coutValley, coutPeak));
        } else {
            inductorRms = Math.sqrt((ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * onFraction + ConverterModel.meanSquareRamp(freewheelDcm, inductorPeak) * dischargeFraction + ConverterModel.triangleMeanSquare(freewheelDcm) * idleFraction) * 2.0);
            cinRms = Math.sqrt((ConverterModel.meanSquareRamp(cinOnEnd, inputCurrent) * onFraction + (dischargeFraction + idleFraction) * inputCurrent * inputCurrent) * 2.0);
            double coutMid = freewheelDcm - load;
            coutRms = Math.sqrt((onFraction * ConverterModel.meanSquareRamp(coutValley, coutPeak) + dischargeFraction * ConverterModel.meanSquareRamp(coutMid, coutPeak) + ConverterModel.meanSquareRamp(coutValley, coutMid) * idleFraction) * 2.0);
            cinOnStart = inputCurrent;
        }
        // Publishes the point just solved into the fields that the waveform builders, updateMaxima
        // and computeResults read; any later solve overwrites them.
        dutyPrimary = onTime;
        dutySecondary = dischargeTime;
        boundaryMargin = idleTime;
        ratioA = cinOnStart;
        ratioB = cinOnEnd;
        ratioC = inputCurrent;
        ripplePeak = cinRms;
        reverseVoltage = primaryStart;
        maxVoltage = primaryPeak;
        rmsCurrentA = primaryRms;
        peakCurrentA = primaryAvg;
        voltageL1 = freewheelStart;
        currentRipple = freewheelEnd;
        halfPeriod = splitStart;
        powerDiode = diodeRms;
        halfPeriodBase = diodeAvg;
        voltageD1 = inductorValley;
        voltageD2 = inductorPeak;
        voltageFreeWheel = freewheelDcm;
        currentL1 = splitEnd;
        inductorRmsCurrent = inductorRms;
        loadCurrent = load;
        reverseV = coutValley;
        peakVoltage = coutPeak;
        loadLimit = coutRms;
        magnetizingCurrent = magnetizing;
        magnetizingPercent = magnetizingPct;
        inductorRipple = ripple;
        diodeLoss = diodeLossValue;
        powerIn = inputPower;
    }

    private double getHalfPeriodFraction() {
        // Stored in impedance by computeTable: 16.7 kHz at 200 kHz.
        return switchFreq / 12.0;
    }

    private double computeSwitchVoltage(double vin, double load) {
        return (voltageOut + diodeDrop + diodeDrop) * load / vin;
    }

    private double getCinReactance() {
        // Reactance of Cin at fsw, shown as its ESR: 1/(2π·200 kHz·2.125 mF) ≈ 0.37 Ω.
        return 1.0 / (2.0 * Math.PI * switchFreq * cinEsr);
    }

    /**
     * Static component layout for getDisplayItems; its component names match the keys that
     * findNode accepts.
     */
    static ArrayList buildSchematicLayout() {
        ArrayList schematicelement = new ArrayList();
        schematicelement.add(new Component(200.0F, 150.0F, SchematicElement.TRANSISTOR, "Q1", -25.0F, -25.0F, 25.0F, -90.0F, 2));
        schematicelement.add(new Component(250.0F, 175.0F, SchematicElement.DIODE_VERTICAL, "", -30.0F, 5.0F, 10.0F, 25.0F));
        schematicelement.add(new Component(300.0F, 150.0F, SchematicElement.TRANSISTOR, "Q2", -25.0F, -25.0F, 50.0F, -75.0F));
        schematicelement.add(new Component(350.0F, 175.0F, SchematicElement.DIODE_VERTICAL, "", -30.0F, 5.0F, 10.0F, 25.0F));
        schematicelement.add(new Component(450.0F, 350.0F, SchematicElement.DIODE, "D1", -30.0F, 5.0F, 20.0F, 25.0F, 2, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0F, 5.0F)}));
        schematicelement.add(new Component(450.0F, 250.0F, SchematicElement.DIODE, "D2", -30.0F, -25.0F, 20.0F, -45.0F, 2, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0F, -25.0F)}));
        schematicelement.add(new Component(525.0F, 300.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 25.0F, 30.0F, 25.0F, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, -30.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, -50.0F)}));
        schematicelement.add(new Component(50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)}));
        schematicelement.add(new Component(650.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)}));
        schematicelement.add(new Component(650.0F, 200.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        schematicelement.add(new Component(350.0F, 350.0F, SchematicElement.PUSH_PULL_TRANSFORMER, "T1", -50.0F, -30.0F, -10.0F, -80.0F, 1));
        schematicelement.add(new Component(50.0F, 225.0F, SchematicElement.TERMINAL));
        schematicelement.add(new Component(225.0F, 125.0F, SchematicElement.TERMINAL));
        schematicelement.add(new Component(325.0F, 125.0F, SchematicElement.TERMINAL));
        schematicelement.add(new Component(425.0F, 300.0F, SchematicElement.GROUND));
        schematicelement.add(new Component(650.0F, 125.0F, SchematicElement.GROUND));
        schematicelement.add(new Polyline(new float[]{0.0f, 325.0f}, new float[]{300.0f, 300.0f}));
        schematicelement.add(new Polyline(new float[]{250.0f, 250.0f, 225.0f, 225.0f, 325.0f}, new float[]{200.0f, 225.0f, 225.0f, 350.0f, 350.0f}));
        schematicelement.add(new Polyline(new float[]{350.0f, 350.0f, 325.0f, 325.0f}, new float[]{200.0f, 225.0f, 225.0f, 250.0f}));
        schematicelement.add(new Polyline(new float[]{225.0f, 250.0f}, new float[]{125.0f, 125.0f}));
        schematicelement.add(new Polyline(new float[]{325.0f, 350.0f}, new float[]{125.0f, 125.0f}));
        schematicelement.add(new Polyline(new float[]{500.0f, 500.0f}, new float[]{250.0f, 350.0f}));
        schematicelement.add(new Polyline(new float[]{650.0f, 750.0f}, new float[]{300.0f, 300.0f}));
        schematicelement.add(new Junction(50.0F, 300.0F));
        schematicelement.add(new Junction(225.0F, 125.0F));
        schematicelement.add(new Junction(225.0F, 225.0F));
        schematicelement.add(new Junction(325.0F, 125.0F));
        schematicelement.add(new Junction(325.0F, 225.0F));
        schematicelement.add(new Junction(500.0F, 300.0F));
        schematicelement.add(new Junction(650.0F, 300.0F));
        return schematicelement;
    }

    private double getOutputCurrentStub() {
        // Reactance of Cout at fsw, used as its ESR: 1/(2π·200 kHz·1.5 µF) ≈ 0.53 Ω.
        return 1.0 / (2.0 * Math.PI * switchFreq * coutEsr);
    }

    private Complex[] computeModeTransfer(double[] f, Complex[] r, Settings settings) {
        // sense scales settings.maxValue by the turns ratio and also sets the DC gain sense·R.
        double sense = settings.maxValue * turnsRatio;
        // rampSlope stays positive when DC is below 50 %, because vinMin/n = (Vout + Vd)/(2·DC)
        // then exceeds Vout + Vd.
        double rampSlope = (vinMin / turnsRatio - voltageOut - diodeDrop) / (inductance * sense);
        // Equals 2·DC: 0.92 with the defaults.
        double dutyTwice = computeDutyRatio(vinMin) * 2.0;
        // In rad/s this is 2π·fsw, so omega/zeroFreq equals f/fsw.
        double zeroFreq = 1.0 / (coutEsr * coutEsrB);
        double loadResistance = voltageOut / currentOut;
        double doubleFreq = switchFreq * 2.0;
        double samplingTerm = 1.0 / (inductance * Math.PI * Math.PI * doubleFreq * doubleFreq);
        double rampFactor = (1.0 - dutyTwice) * computeCurrentRatio(settings) / rampSlope + 0.5 - dutyTwice;
        double dampingTerm = rampFactor / (doubleFreq * inductance);
        double gain = sense * loadResistance;
        // den0 to den3 are the coefficients of a cubic in s; at s = jω its real part is den0 −
        // ω²·den2 and its imaginary part ω·den1 − ω³·den3, the two values passed to divide below.
        double den0 = dampingTerm * loadResistance + 1.0;
        double den1 = (coutEsr + samplingTerm) * loadResistance + dampingTerm * inductance;
        double den2 = (dampingTerm * coutEsr * loadResistance + samplingTerm) * inductance;
        double den3 = samplingTerm * coutEsr * inductance * loadResistance;
        for (int i = 0; i < f.length; i++) {
            double omega = f[i] * 6.283185307179586;
            double omega2 = omega * omega;
            r[i] = new Complex(gain, 0.0).multiply(new Complex(1.0, omega / zeroFreq)).divide(den0 - omega2 * den2, omega * den1 - omega * omega2 * den3);
        }

        return r;
    }

    private double computeDutyRatio(double vin) {
        // Per-switch duty n·(Vout + Vd)/(2·vin): 0.46 at 6 V and 0.1725 at 16 V with the defaults.
        return turnsRatio * (voltageOut + diodeDrop) / (vin + vin);
    }

    private double computeCurrentRatio(Settings process) {
        // minValue·Vout over the sense term maxValue·n·L; divided by rampSlope, the sense terms
        // cancel to minValue·Vout/(vinMin/n − Vout − Vd).
        return (process.minValue * voltageOut) / (process.maxValue * turnsRatio * inductance);
    }

    private double getReverseVoltage() {
        return (vinMax + vinMax) / turnsRatio;
    }

    private double getMaxVoltage() {
        return vinMax + vinMax;
    }

    private double computeLoadLimit() {
        // Load resistance whose current equals half the vinMax ripple, 4·fsw·Vout·L·vinMax/((Vout
        // + Vd)·(vinMax − (Vout + Vd)·n)): about 41.7 Ω, that is 1.2 A, with the defaults.
        return switchFreq * 4.0 * voltageOut * inductance * vinMax / ((voltageOut + diodeDrop) * (vinMax - (voltageOut + diodeDrop) * turnsRatio));
    }

    private double getPowerOut() {
        return voltageOut * currentOut;
    }

    private double getSecondaryInductance() {
        // Primary inductance over n²: 350.7 µH with the defaults.
        return inductorT1b / (turnsRatio * turnsRatio);
    }

    // 21 time points over one and a half switching periods
    private double[] getTimePoints() {
        // Sample i of every waveform pairs with time i: samples 0–2 and 13–14 are on times of one
        // switch, 7–8 and 19–20 of the other, and between them come discharge (3–4, 9–10, 15–16)
        // and idle (5–6, 11–12, 17–18) samples, the idle pair collapsing to one instant in
        // continuous mode.
        double onTime = dutyPrimary;
        double dischargeTime = dutySecondary;
        double idleTime = boundaryMargin;
        double conduction = onTime + dischargeTime;
        double half = idleTime + conduction;
        double full = half + half;
        double secondOnEnd = half + onTime;
        double secondConductionEnd = secondOnEnd + dischargeTime;
        double thirdOnEnd = full + onTime;
        double thirdConductionEnd = thirdOnEnd + dischargeTime;
        double threeHalves = full + half;
        // Each transition gets samples 1 ns before and after, so each array can hold the values on
        // both sides of a step; half equals 1/(2·fsw), since solveOperatingPoint fills it with
        // discharge or idle time.
        return (new double[] { 0.0, 1.0e-09, onTime - 1.0e-09, onTime + 1.0e-09, conduction - 1.0e-09, conduction + 1.0e-09, half - 1.0e-09, half + 1.0e-09, secondOnEnd - 1.0e-09, secondOnEnd + 1.0e-09, secondConductionEnd - 1.0e-09, secondConductionEnd + 1.0e-09, full - 1.0e-09, full + 1.0e-09, thirdOnEnd - 1.0e-09, thirdOnEnd + 1.0e-09, thirdConductionEnd - 1.0e-09, thirdConductionEnd + 1.0e-09, threeHalves - 1.0e-09, threeHalves + 1.0e-09, (threeHalves + onTime) - 1.0e-09 });
    }

    private String buildPeriodLabel() {
        // onTime·fsw·100: 46 % at 6 V with the defaults.
        double dutyPercent = dutyPrimary * switchFreq * 100.0;
        return TheApp.formatString(R.string.WavDCOnOffPeriod4, UnitFormatter.formatPercent(dutyPercent), UnitFormatter.formatSeconds(dutyPrimary), UnitFormatter.formatSeconds(dutySecondary), UnitFormatter.formatSeconds(1.0 / switchFreq));
    }

    private Complex[] computeDcmTransfer(double[] f, Complex[] r, Settings settings) {
        // As in computeModeTransfer, omega/zeroFreq equals f/fsw.
        double zeroFreq = 1.0 / (coutEsrB * coutEsr);
        // DC gain vinMin/(n·factor); vinMin/n is about 54.9 V with the defaults.
        double gain = vinMin / (turnsRatio * settings.factor);
        // L/R with R = Vout/Iout; together with lc it forms the second-order denominator 1 − ω²LC
        // + jωL/R.
        double damping = currentOut * inductance / voltageOut;
        double lc = inductance * coutEsr;
        for (int i = 0; i < f.length; i++) {
            double omega = f[i] * 6.283185307179586;
            Complex fz = new Complex(gain, gain * omega / zeroFreq);
            r[i] = fz.divide(1.0 - omega * omega * lc, omega * damping);
        }
        return r;
    }

    private WaveformSummary buildCinCircuit(double vin) {
        // Cin current steps from ratioA to ratioB during each on time and holds the full input
        // current ratioC in between; its voltage is drawn flat at vin.
        return new WaveformSummary(getTimePoints(), new double[] { vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin }, new double[] { ratioA, ratioA, ratioB, ratioC, ratioC, ratioC, ratioC, ratioA, ratioB, ratioC, ratioC, ratioC, ratioC, ratioA, ratioB, ratioC, ratioC, ratioC, ratioC, ratioA, ratioB }, buildPeriodLabel(), WaveformSummary.voltageSummary("Cin", vin, vin), WaveformSummary.currentSummary("Cin", ratioB, ratioC, ripplePeak, 0.0));
    }
}
