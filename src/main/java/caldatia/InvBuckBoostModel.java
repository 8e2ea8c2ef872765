/*
 * Sizes an inverting buck-boost converter with a negative output and reports its parts, waveforms
 * and loop response. calculate() reads and converts the entered values. computeTable() then
 * derives the inductance, runs solveSegments() at vinMax and vinMin through computeRipple() to
 * collect worst-case part stresses, and sizes both capacitors. The list, title and node getters
 * only format those stored fields, so they must run after that pair of calls. evaluate() solves
 * any input voltage and load again and turns the seg* fields into three-period waveforms for one
 * part, while the two computeResponse paths evaluate voltage-mode or current-mode
 * control-to-output transfer functions over a frequency list.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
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
 * One object serves both Analysis and Evaluator, so evaluate() overwrites the same seg* and tSeg*
 * fields that computeRipple() fills. The stored worst cases survive such a call because only
 * computeRipple() calls updateMaxima().
 */
final class InvBuckBoostModel extends CircuitComponent implements Analysis, Evaluator {

    // Results of the last solveSegments() call
    private double segInputPower;
    /**
     * Switch on-time, diode conduction time and idle time, in seconds, for the last solved point.
     * They always add up to one switching period, and tSegIdle is exactly 0 in continuous
     * conduction, which is what isContinuous() tests.
     */
    private double tSegOn;
    private double tSegFall;
    private double tSegIdle;
    /**
     * Input-capacitor current levels: A is at the start of the on-time (average input current
     * minus valley), B is at its end (average minus peak), and C holds while the switch is off
     * (the full average input current).
     */
    private double cinStepA;
    private double cinStepB;
    private double cinStepC;
    private double segCinRms;
    /**
     * Inductor current at the start and end of the on-time. Valley is 0 in discontinuous
     * conduction, and the Q1, D1 and L1 waveforms all reuse this pair.
     */
    private double segValleyCurrent;
    private double segPeakCurrent;
    private double segSwitchRms;
    private double segSwitchAvg;
    private double segInductorRms;
    private double segInductorAvg;
    private double segDiodeRms;
    private double segDiodeAvg;
    /**
     * Output-capacitor current taken as load minus diode current. On is the full load while the
     * switch conducts, Switch is load minus peak just after turn-off, and Off is load minus
     * valley, or the full load in discontinuous conduction.
     */
    private double segCoutSwitch;
    private double segCoutOff;
    private double segCoutOn;
    private double segCoutRms;

    /**
     * Values entered by the user, after the unit conversion done in calculate(). vout stays
     * negative at its default and across its entry limits, so -vout is the output magnitude
     * throughout.
     */
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    private double ratioI = 0.0;
    private double diodeFwdVoltage = 0.0;
    /**
     * Allowed ripple voltages, each 1% of its rail and both positive: 0.1 V and 0.15 V at the
     * default inputs.
     */
    private double inRippleV = 0.0;
    private double outRippleL = 0.0;
    /**
     * Set by computeTable() through clampStep(). findNode() reports it for both Zc and Vu.
     */
    private double crossoverFreq = 0.0;
    /**
     * computeTable() assigns both from one expression, so they are equal. findNode() and
     * getPrimaryItems() pass them as the pair for L1.
     */
    private double inductanceNominal = 0.0;
    private double inductance = 0.0;
    private double cinCapacitance = 0.0;
    private double coutCapacitance = 0.0;
    private double coutEsr = 0.0;
    /**
     * Peak-to-peak inductor ripple at each input extreme, plus that ripple as a percentage of the
     * average inductor current at the same point.
     */
    private double rippleAtVinMin = 0.0;
    private double ripplePercentAtVinMin = 0.0;
    private double rippleAtVinMax = 0.0;
    private double ripplePercentAtVinMax = 0.0;
    /**
     * Worst case over the two operating points solved in computeRipple(), kept by updateMaxima().
     * These are reset to 0 before each pass.
     */
    private double inductorRmsCurrent = 0.0;
    private double rmsCurrentQ1 = 0.0;
    private double peakCurrentQ1 = 0.0;
    private double rippleAtMaxRms = 0.0;
    private double diodeAvgCurrent = 0.0;
    private double diodeRmsCurrent = 0.0;
    private double dissipationD1 = 0.0;
    private double cinRippleCurrent = 0.0;
    private double coutRippleCurrent = 0.0;
    /**
     * Input power at vinMin (A) and at vinMax (B). getPrimaryItems() divides each by its own
     * voltage to show the input current range.
     */
    private double inputPowerA = 0.0;
    private double inputPowerB = 0.0;

    /**
     * Registers the six inputs under the keys calculate() reads back, with default texts. Fsw is
     * entered in kHz and dImax in percent, and both Vout limits are negative, like its -15
     * default.
     */
    InvBuckBoostModel(int index) {
        super(ConverterTopology.InvBuckBoostBasic, index);
        AbstractMap map = this.getContext();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1D, 10000.0D));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "14", 0.1D, 10000.0D));
        map.put("Vout", new Message(3, R.string.PwrInVout, "-15", -10000.0D, -0.1D));
        map.put("Iout", new Message(3, R.string.PwrInIout, "0.7", 0.001D, 500.0D));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "300", 10.0D, 10000.0D));
        map.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "50", 1.0D, 200.0D));
    }

    /**
     * Returns three fixed {1, 1} pairs and reads no state.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
    }

    /**
     * Duty is listed as the vinMax value, then the vinMin value; the higher input gives the
     * shorter duty. This method must run after computeTable(), because minLoadCurrent() and
     * rhpzFreq() divide by inductance and by terms built from it.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean ignored) {
        ArrayList list = new ArrayList<>();
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2,
                UnitFormatter.formatNumber(this.dutyCycle(this.vinMax)), UnitFormatter.formatNumber(this.dutyCycle(this.vinMin)))));
        // At the defaults this comes to about 88.6 Ω, shown with about 0.17 A.
        double minLoad = this.minLoadCurrent();
        // minLoad is used as a resistance, so -Vout / minLoad is the matching current, positive
        // because Vout is negative.
        String minLoadText = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(-this.vout / minLoad);
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), minLoadText));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(this.rhpzFreq())));
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean ignored) {
        // Starts from buildSchematic() and adds sweep curves, two dashed strokes and text labels
        // at fixed drawing coordinates.
        ArrayList list = buildSchematic();
        ConverterModel.addSweepCurveC(list, 200.0F, 350.0F);
        ConverterModel.addSweepCurveD(list, 450.0F, 350.0F);
        ConverterModel.addSweepCurveH(list, 300.0F, 75.0F);
        list.add(new Polyline(SchematicElement.DASHED, new float[]{675.0F, 725.0F}, new float[]{15.0F, 15.0F}));
        list.add(new Polyline(SchematicElement.DASHED, new float[]{675.0F, 725.0F}, new float[]{-10.0F, -10.0F}));
        ConverterModel.addSweepCurveH(list, 600.0F, -10.0F);
        // Each label text also appears as a row name in getPrimaryItems().
        list.add(new TextLabel("Vi", 0.0F, 350.0F));
        list.add(new TextLabel("Ii", 0.0F, 330.0F));
        list.add(new TextLabel("Pi", 0.0F, 310.0F));
        list.add(new TextLabel("Ri", 0.0F, 150.0F));
        list.add(new TextLabel("Vo", 625.0F, 350.0F));
        list.add(new TextLabel("Io", 625.0F, 330.0F));
        list.add(new TextLabel("Po", 625.0F, 310.0F));
        list.add(new TextLabel("Zc", 610.0F, 125.0F, 1));
        list.add(new TextLabel("Vu", 725.0F, 50.0F, 1));
        list.add(new TextLabel("Ro", 725.0F, 25.0F, 1));
        list.add(new TextLabel("Fsw", 50.0F, 100.0F));
        list.add(new TextLabel("T", 50.0F, 75.0F));
        list.add(new TextLabel("Dmin", 50.0F, 25.0F));
        list.add(new TextLabel("Dmax", 50.0F, 0.0F));
        list.add(new TextLabel("Ir", 50.0F, -25.0F));
        return list;
    }

    @Override
    public final void computeTable(double[] ignored0, double[] ignored1, double[] ignored2) {
        // Inductance gives the ratioI ripple of the average inductor current at vinMax: 14 * 0.525
        // / (0.5 * 1.475 A * 300 kHz) = 33.25 uH. It must be set before computeRipple(), which
        // uses it for every ripple and current figure.
        this.inductance = this.inductanceNominal = this.vinMax * this.dutyCycle(this.vinMax)
                / (this.ratioI * this.avgDiodeCurrent(this.vinMax, this.iout) * this.fsw);
        this.computeRipple();
        // Crossover is one sixth of the RHPZ frequency, capped at fsw/12. At the defaults the RHPZ
        // is about 26.8 kHz, so 4.47 kHz is used instead of the 25 kHz cap.
        this.crossoverFreq = this.clampStep(this.rhpzFreq());
    }

    /**
     * Leaves its arrays untouched. Frequency responses come from the computeResponse(Settings,
     * ...) overload.
     */
    @Override
    public final void computeResponse(double[] ignored0, double[] ignored1, double[] ignored2) {
    }

    @Override
    public final String[] getOptions() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // Fsw is entered in kHz and dImax in percent. computeTable() divides by these values.
        this.vinMin = data.getDouble("Vinmin");
        this.vinMax = data.getDouble("Vinmax");
        this.vout = data.getDouble("Vout");
        this.iout = data.getDouble("Iout");
        this.ratioI = data.getDouble("dImax") / 100.0D;
        this.fsw = data.getDouble("Fsw") * 1000.0D;
        // The diode drop is fixed at 0.5 V rather than entered. dutyCycle(), the input-power
        // figures and every D1 row depend on it.
        this.diodeFwdVoltage = 0.5D;
        this.inRippleV = this.vinMin * 0.01D;
        // Negating vout makes outRippleL positive: -15 V gives 0.15 V. computeRipple() divides by
        // this value when sizing Cout.
        this.outRippleL = this.vout * -0.01D;
    }

    /**
     * Returns vinMin as entered, with no scaling.
     */
    @Override
    public final double getScore() {
        return this.vinMin;
    }

    @Override
    public final WaveformSummary evaluate(String name, double vin, double load) {
        this.solveSegments(vin, load);
        switch (name) {
            case "D1":
                return this.d1Segment(vin);
            case "L1":
                return this.l1Segment(vin);
            case "Q1":
                return this.q1Segment(vin);
            case "Cin":
                return this.cinSegment(vin);
            case "Cout":
                return this.coutSegment();
            default:
                return new WaveformSummary();
        }
    }

    /**
     * settings.active selects the voltage-mode text, which shows settings.factor as volts.
     * Otherwise the current-mode text shows maxValue as amps, minValue as a percentage and the
     * result of reflectedVoltage().
     */
    @Override
    public final String getTitle(Settings settings) {
        if (settings.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.vinMin), UnitFormatter.formatAmps(this.iout), UnitFormatter.formatVolts(settings.factor));
        } else {
            return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.vinMin), UnitFormatter.formatAmps(this.iout), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0D), UnitFormatter.formatVolts(this.reflectedVoltage(settings)));
        }
    }

    @Override
    public final double[] getXValues(Settings ignored) {
        // computeRipple() sets coutEsr to Cout's reactance at fsw, so 1/(2π C ESR) reduces to fsw
        // itself, 300 kHz at the defaults. The second value is the RHPZ frequency, and the pair
        // lines up with the names from getUnits().
        return new double[]{1.0D / (this.coutCapacitance * 6.283185307179586D * this.coutEsr), this.rhpzFreq()};
    }

    /**
     * Returns one pole frequency, named by getNames(). When settings.active is set, it is the LC
     * double pole at vinMin; otherwise it is the low-frequency pole den0 / (2π den1) of the
     * current-mode denominator, rebuilt from the same terms as buildOpenLoopOutput().
     */
    @Override
    public final double[] getYValues(Settings settings) {
        double vmin = this.vinMin;
        double duty = this.dutyCycle(vmin);
        if (settings.active) {
            // (1 - D)/(2π√(LC)) at vinMin is about 0.392 / (2π × 17.7 µs), or 3.52 kHz, at the
            // defaults. The same frequency follows from lcTime in buildSmallSignal().
            return new double[]{(1.0D - duty) / (Math.sqrt(this.coutCapacitance * this.inductance) * 6.283185307179586D)};
        }
        double vo = this.vout;
        double io = this.iout;
        double ramp = settings.minValue;
        double loadResistance = -vo / io;
        double senseGain = settings.maxValue;
        double l = this.inductance;
        double offDuty = 1.0D - duty;
        double switchVoltage = vmin - vo + this.diodeFwdVoltage;
        double fs = this.fsw;
        // The term ramp * -vo / (senseGain * l) equals reflectedVoltage(settings), so modGain here
        // is the same value buildOpenLoopOutput() gets from slopeFactor.
        double modGain = (ramp * -vo / (senseGain * l) * offDuty / (vmin / (senseGain * l)) + 0.5D - duty) / (fs * l);
        double rectGain = io / offDuty / switchVoltage;
        double modDuty = modGain * duty;
        double rectDiff = rectGain - modDuty;
        double fwdGain = modDuty - offDuty * duty / (fs * 2.0D * l);
        double loopTerm = duty * (fwdGain - rectGain);
        // The numerator is den0, and the bracketed sum is den1 from buildOpenLoopOutput(), where
        // 1/(l π² fs²) appears as samplingCap.
        return new double[]{(loopTerm + modGain - fwdGain + rectDiff + 1.0D / loadResistance) / ((this.coutCapacitance
                + 1.0D / (l * Math.PI * Math.PI * fs * fs) + loopTerm * modGain * l + modGain * l / loadResistance + rectDiff * fwdGain * l)
                * 6.283185307179586D)};
    }

    @Override
    public final String[] getNames(Settings settings) {
        // Fdp names the voltage-mode double pole; Fp names the current-mode pole, matching the two
        // branches of getYValues().
        return new String[]{settings.active ? "Fdp" : "Fp"};
    }

    @Override
    public final String[] getUnits(Settings ignored) {
        return new String[]{"Fz.esr", "Frhpz"};
    }

    /**
     * Returns vinMax as entered.
     */
    @Override
    public final double getLoad() {
        return this.vinMax;
    }

    @Override
    public final double getPower() {
        // Returns 1% of the output current: 7 mA at the default 0.7 A.
        return 0.01D * this.iout;
    }

    @Override
    public final double getGain() {
        return this.iout;
    }

    /**
     * Answers for the schematic part names and label names, and returns null for any other name.
     * Vu and Zc share the crossover frequency, and Q1 is built from formatted rows rather than a
     * single value.
     */
    @Override
    public final ComponentValue findNode(String name, boolean ignored) {
        switch (name) {
            case "ESRcout":
                return new ComponentValue(this, name, 1, this.coutEsr, this.coutEsr);
            case "D1":
                return new ComponentValue(this, name, -11, this.diodeFwdVoltage, this.diodeFwdVoltage);
            case "L1":
                return new ComponentValue(this, name, 8, this.inductanceNominal, this.inductance);
            case "Q1":
                return new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblMOSFET))
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.maxSwitchVoltage()))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentQ1))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.rippleAtMaxRms));
            case "Ri":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblRippleV), -11, this.inRippleV, this.inRippleV);
            case "Ro":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblRippleV), -11, this.outRippleL, this.outRippleL);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, this.crossoverFreq, this.crossoverFreq);
            case "Cin":
                return new ComponentValue(this, name, 5, this.cinCapacitance, this.cinCapacitance);
            case "Cout":
                return new ComponentValue(this, name, 5, this.coutCapacitance, this.coutCapacitance);
            default:
                return null;
        }
    }

    /**
     * Formats stored results only, so its values come from the last calculate() and
     * computeTable(). D1 and L1 show peakCurrentQ1 as their peak, since the switch, diode and
     * inductor all reach the same inductor peak.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean ignored) {
        ArrayList list = new ArrayList<>();
        double switchVoltage = this.maxSwitchVoltage();
        String summary = UnitFormatter.formatVolts(switchVoltage) + "/" + UnitFormatter.formatAmps(this.rmsCurrentQ1) + "/" + UnitFormatter.formatAmps(this.peakCurrentQ1);
        list.add(new ComponentValue(this, "Q1", 46, summary)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentQ1))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1))
                .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.rippleAtMaxRms)));
        // vinMax + |vout| + Vf, which is 29.5 V at the defaults.
        double reverseVoltage = this.diodeReverseV();
        summary = UnitFormatter.formatVolts(reverseVoltage) + "/" + UnitFormatter.formatAmps(this.diodeAvgCurrent) + "/" + UnitFormatter.formatAmps(this.peakCurrentQ1);
        list.add(new ComponentValue(this, "D1", 43, summary)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeFwdVoltage))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(reverseVoltage))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.diodeAvgCurrent))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.diodeRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1))
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.dissipationD1)));
        // Cin's maximum is vinMax plus half its ripple, 14.05 V at the defaults. The ESR row shows
        // cinReactance(), about 0.015 Ω for the 36.2 µF computed there.
        list.add(new ComponentValue(this, "Cin", 5, this.cinCapacitance, this.cinCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.vinMax + this.inRippleV * 0.5D))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.cinRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.cinReactance())));
        // Subtracting half the ripple moves the negative rail further from zero: -15.075 V at the
        // defaults.
        list.add(new ComponentValue(this, "Cout", 5, this.coutCapacitance, this.coutCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.vout - this.outRippleL * 0.5D))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.coutRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.coutEsr)));
        list.add(new ComponentValue(this, "L1", 8, this.inductanceNominal, this.inductance)
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.inductorRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1)));
        String inputVoltage = UnitFormatter.formatVolts(this.vinMin) + "…" + UnitFormatter.formatVolts(this.vinMax);
        list.add(new ComponentValue(this, "Vi", -49, inputVoltage));
        // The ranges run from the vinMin point to the vinMax point. At the defaults this is 10.85
        // W at both ends, giving 1.085 A down to 0.775 A.
        String inputCurrent = UnitFormatter.formatAmps(this.inputPowerA / this.vinMin) + "…" + UnitFormatter.formatAmps(this.inputPowerB / this.vinMax);
        list.add(new ComponentValue(this, "Ii", -49, inputCurrent));
        String inputPower = UnitFormatter.formatWatts(this.inputPowerA) + "…" + UnitFormatter.formatWatts(this.inputPowerB);
        list.add(new ComponentValue(this, "Pi", -49, inputPower));
        String inputRipple = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.inRippleV));
        list.add(new ComponentValue(this, "Ri", -49, inputRipple));
        String outputVoltage = UnitFormatter.formatVolts(this.vout);
        list.add(new ComponentValue(this, "Vo", -49, outputVoltage));
        String outputCurrent = UnitFormatter.formatAmps(this.iout);
        list.add(new ComponentValue(this, "Io", -49, outputCurrent));
        String outputPowerText = UnitFormatter.formatWatts(this.outputPower());
        list.add(new ComponentValue(this, "Po", -49, outputPowerText));
        String outputRipple = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.outRippleL));
        list.add(new ComponentValue(this, "Ro", -49, outputRipple));
        double crossover = this.crossoverFreq;
        String crossoverText = UnitFormatter.formatHertz(crossover);
        String impedance = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(crossover, this.coutCapacitance, this.coutEsr)), crossoverText);
        list.add(new ComponentValue(this, "Zc", -49, impedance));
        String undershoot = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(crossover, this.iout, this.coutCapacitance, this.coutEsr)),
                UnitFormatter.formatAmps(this.iout), crossoverText);
        list.add(new ComponentValue(this, "Vu", -49, undershoot));
        String frequency = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.fsw));
        list.add(new ComponentValue(this, "Fsw", -49, frequency));
        String period = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0D / this.fsw));
        list.add(new ComponentValue(this, "T", -49, period));
        // Minimum duty comes from the highest input: 52.5% at 14 V, with a 1.75 µs on-time and a
        // 1.58 µs off-time at 300 kHz.
        double minDuty = this.dutyCycle(this.vinMax);
        String minDutyText = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(minDuty * 100.0D),
                UnitFormatter.formatSeconds(minDuty / this.fsw), UnitFormatter.formatSeconds((1.0D - minDuty) / this.fsw));
        list.add(new ComponentValue(this, "Dmin", -49, minDutyText));
        // Maximum duty comes from the lowest input: 60.8% at 10 V, with a 2.03 µs on-time and a
        // 1.31 µs off-time.
        double maxDuty = this.dutyCycle(this.vinMin);
        String maxDutyText = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100.0D * maxDuty),
                UnitFormatter.formatSeconds(maxDuty / this.fsw), UnitFormatter.formatSeconds((1.0D - maxDuty) / this.fsw));
        list.add(new ComponentValue(this, "Dmax", -49, maxDutyText));
        // At the defaults this reads 0.609 A and 0.7375 A of ripple, or 34.1% and 50%.
        String ripple = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(this.rippleAtVinMin), UnitFormatter.formatAmps(this.rippleAtVinMax),
                UnitFormatter.formatPercent(this.ripplePercentAtVinMin), UnitFormatter.formatPercent(this.ripplePercentAtVinMax));
        list.add(new ComponentValue(this, "Ir", -49, ripple));
        return list;
    }

    /**
     * Each of the 21 values pairs with the same index in timePoints(). The off-state switch
     * voltage is vin - vout + Vf, which is 29.5 V at 14 V in with -15 V out.
     */
    private WaveformSummary q1Segment(double vin) {
        double switchVoltage = vin - this.vout + this.diodeFwdVoltage;
        double[] voltages;
        double[] currents;
        // Continuous: the current ramps from valley to peak over each on-time, then drops to 0 at
        // turn-off and stays there through the diode interval.
        if (this.isContinuous()) {
            voltages = new double[]{0.0D, 0.0D, 0.0D, switchVoltage, switchVoltage, switchVoltage, switchVoltage, 0.0D, 0.0D, switchVoltage, switchVoltage, switchVoltage, switchVoltage, 0.0D, 0.0D, switchVoltage, switchVoltage, switchVoltage, switchVoltage, 0.0D, 0.0D};
            currents = new double[21];
            currents[0] = this.segValleyCurrent;
            currents[1] = this.segValleyCurrent;
            currents[2] = this.segPeakCurrent;
            currents[3] = 0.0D;
            currents[4] = 0.0D;
            currents[5] = 0.0D;
            currents[6] = 0.0D;
            currents[7] = this.segValleyCurrent;
            currents[8] = this.segPeakCurrent;
            currents[9] = 0.0D;
            currents[10] = 0.0D;
            currents[11] = 0.0D;
            currents[12] = 0.0D;
            currents[13] = this.segValleyCurrent;
            currents[14] = this.segPeakCurrent;
            currents[15] = 0.0D;
            currents[16] = 0.0D;
            currents[17] = 0.0D;
            currents[18] = 0.0D;
            currents[19] = this.segValleyCurrent;
            currents[20] = this.segPeakCurrent;
        } else {
            // Discontinuous: the current ramps up from 0, and during the idle interval the switch
            // voltage falls back to vin because the inductor is empty.
            voltages = new double[]{0.0D, 0.0D, 0.0D, switchVoltage, switchVoltage, vin, vin, 0.0D, 0.0D, switchVoltage, switchVoltage, vin, vin, 0.0D, 0.0D, switchVoltage, switchVoltage, vin, vin, 0.0D, 0.0D};
            currents = new double[21];
            currents[0] = 0.0D;
            currents[1] = 0.0D;
            currents[2] = this.segPeakCurrent;
            currents[3] = 0.0D;
            currents[4] = 0.0D;
            currents[5] = 0.0D;
            currents[6] = 0.0D;
            currents[7] = 0.0D;
            currents[8] = this.segPeakCurrent;
            currents[9] = 0.0D;
            currents[10] = 0.0D;
            currents[11] = 0.0D;
            currents[12] = 0.0D;
            currents[13] = 0.0D;
            currents[14] = this.segPeakCurrent;
            currents[15] = 0.0D;
            currents[16] = 0.0D;
            currents[17] = 0.0D;
            currents[18] = 0.0D;
            currents[19] = 0.0D;
            currents[20] = this.segPeakCurrent;
        }

        return new WaveformSummary(this.timePoints(), voltages, currents, this.periodLabel(), WaveformSummary.voltageSummary("Q1", 0.0D, switchVoltage), WaveformSummary.currentSummary("Q1", this.segValleyCurrent, this.segPeakCurrent, this.segSwitchRms, this.segSwitchAvg));
    }

    /**
     * reverseVoltage is negative, for example -29 V at 14 V in, so the diode voltage swings
     * between it and +Vf. The current jumps to peak at turn-off.
     */
    private WaveformSummary d1Segment(double vin) {
        double reverseVoltage = this.vout - vin;
        double[] voltages;
        double[] currents;
        if (this.isContinuous()) {
            // Continuous: the diode current ramps down from peak to valley by the end of the
            // period. Because conductEnd equals the period, samples 4 to 6 hold the valley across
            // one instant.
            voltages = new double[]{reverseVoltage, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, reverseVoltage, reverseVoltage};
            currents = new double[21];
            currents[0] = 0.0D;
            currents[1] = 0.0D;
            currents[2] = 0.0D;
            currents[3] = this.segPeakCurrent;
            currents[4] = this.segValleyCurrent;
            currents[5] = this.segValleyCurrent;
            currents[6] = this.segValleyCurrent;
            currents[7] = 0.0D;
            currents[8] = 0.0D;
            currents[9] = this.segPeakCurrent;
            currents[10] = this.segValleyCurrent;
            currents[11] = this.segValleyCurrent;
            currents[12] = this.segValleyCurrent;
            currents[13] = 0.0D;
            currents[14] = 0.0D;
            currents[15] = this.segPeakCurrent;
            currents[16] = this.segValleyCurrent;
            currents[17] = this.segValleyCurrent;
            currents[18] = this.segValleyCurrent;
            currents[19] = 0.0D;
            currents[20] = 0.0D;
        } else {
            // Discontinuous: the diode current ends at 0 once the inductor is empty, and the idle
            // interval shows vout across the diode.
            voltages = new double[]{reverseVoltage, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.vout, this.vout, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.vout, this.vout, reverseVoltage, reverseVoltage, this.diodeFwdVoltage, this.diodeFwdVoltage, this.vout, this.vout, reverseVoltage, reverseVoltage};
            currents = new double[21];
            currents[0] = 0.0D;
            currents[1] = 0.0D;
            currents[2] = 0.0D;
            currents[3] = this.segPeakCurrent;
            currents[4] = 0.0D;
            currents[5] = 0.0D;
            currents[6] = 0.0D;
            currents[7] = 0.0D;
            currents[8] = 0.0D;
            currents[9] = this.segPeakCurrent;
            currents[10] = 0.0D;
            currents[11] = 0.0D;
            currents[12] = 0.0D;
            currents[13] = 0.0D;
            currents[14] = 0.0D;
            currents[15] = this.segPeakCurrent;
            currents[16] = 0.0D;
            currents[17] = 0.0D;
            currents[18] = 0.0D;
            currents[19] = 0.0D;
            currents[20] = 0.0D;
        }

        return new WaveformSummary(this.timePoints(), voltages, currents, this.periodLabel(), WaveformSummary.voltageSummary("D1", reverseVoltage, this.diodeFwdVoltage), WaveformSummary.currentSummary("D1", this.segValleyCurrent, this.segPeakCurrent, this.segDiodeRms, this.segDiodeAvg));
    }

    private WaveformSummary l1Segment(double vin) {
        // While the diode conducts, the inductor sees Vout - Vf, which is -15.5 V at the default
        // inputs.
        double offVoltage = this.vout - this.diodeFwdVoltage;
        double[] voltages;
        double[] currents;
        // Continuous: the current rises from valley to peak while vin is applied, then falls back
        // to valley under the negative off voltage; it never reaches 0.
        if (this.isContinuous()) {
            voltages = new double[]{vin, vin, vin, offVoltage, offVoltage, offVoltage, offVoltage, vin, vin, offVoltage, offVoltage, offVoltage, offVoltage, vin, vin, offVoltage, offVoltage, offVoltage, offVoltage, vin, vin};
            currents = new double[21];
            currents[0] = this.segValleyCurrent;
            currents[1] = this.segValleyCurrent;
            currents[2] = this.segPeakCurrent;
            currents[3] = this.segPeakCurrent;
            currents[4] = this.segValleyCurrent;
            currents[5] = this.segValleyCurrent;
            currents[6] = this.segValleyCurrent;
            currents[7] = this.segValleyCurrent;
            currents[8] = this.segPeakCurrent;
            currents[9] = this.segPeakCurrent;
            currents[10] = this.segValleyCurrent;
            currents[11] = this.segValleyCurrent;
            currents[12] = this.segValleyCurrent;
            currents[13] = this.segValleyCurrent;
            currents[14] = this.segPeakCurrent;
            currents[15] = this.segPeakCurrent;
            currents[16] = this.segValleyCurrent;
            currents[17] = this.segValleyCurrent;
            currents[18] = this.segValleyCurrent;
            currents[19] = this.segValleyCurrent;
            currents[20] = this.segPeakCurrent;
        } else {
            // Discontinuous: the voltage and current are both 0 during the idle interval, and each
            // cycle starts again from 0 A.
            voltages = new double[]{vin, vin, vin, offVoltage, offVoltage, 0.0D, 0.0D, vin, vin, offVoltage, offVoltage, 0.0D, 0.0D, vin, vin, offVoltage, offVoltage, 0.0D, 0.0D, vin, vin};
            currents = new double[21];
            currents[0] = 0.0D;
            currents[1] = 0.0D;
            currents[2] = this.segPeakCurrent;
            currents[3] = this.segPeakCurrent;
            currents[4] = 0.0D;
            currents[5] = 0.0D;
            currents[6] = 0.0D;
            currents[7] = 0.0D;
            currents[8] = this.segPeakCurrent;
            currents[9] = this.segPeakCurrent;
            currents[10] = 0.0D;
            currents[11] = 0.0D;
            currents[12] = 0.0D;
            currents[13] = 0.0D;
            currents[14] = this.segPeakCurrent;
            currents[15] = this.segPeakCurrent;
            currents[16] = 0.0D;
            currents[17] = 0.0D;
            currents[18] = 0.0D;
            currents[19] = 0.0D;
            currents[20] = this.segPeakCurrent;
        }

        return new WaveformSummary(this.timePoints(), voltages, currents, this.periodLabel(), WaveformSummary.voltageSummary("L1", offVoltage, vin), WaveformSummary.currentSummary("L1", this.segValleyCurrent, this.segPeakCurrent, this.segInductorRms, this.segInductorAvg));
    }

    /**
     * The voltage is drawn flat at vout. The current is the full load during the on-time and load
     * minus the falling inductor current afterwards, and the summary passes the Switch level as
     * minimum, the On level as maximum and 0 as average.
     */
    private WaveformSummary coutSegment() {
        double voltage = this.vout;
        double[] voltages = new double[]{voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage, voltage};
        double[] currents = new double[]{this.segCoutOn, this.segCoutOn, this.segCoutOn, this.segCoutSwitch, this.segCoutOff, this.segCoutOff, this.segCoutOff, this.segCoutOn, this.segCoutOn, this.segCoutSwitch, this.segCoutOff, this.segCoutOff, this.segCoutOff, this.segCoutOn, this.segCoutOn, this.segCoutSwitch, this.segCoutOff, this.segCoutOff, this.segCoutOff, this.segCoutOn, this.segCoutOn};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.periodLabel(), WaveformSummary.voltageSummary("Cout", voltage, voltage), WaveformSummary.currentSummary("Cout", this.segCoutSwitch, this.segCoutOn, this.segCoutRms, 0.0D));
    }

    /**
     * The voltage is drawn flat at vin. The current steps between cinStepA and cinStepB during the
     * on-time and holds cinStepC otherwise, with cinStepB and cinStepC given as the summary
     * bounds.
     */
    private WaveformSummary cinSegment(double vin) {
        double[] voltages = new double[]{vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin};
        double[] currents = new double[]{this.cinStepA, this.cinStepA, this.cinStepB, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepA, this.cinStepB, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepA, this.cinStepB, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepC, this.cinStepA, this.cinStepB};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.periodLabel(), WaveformSummary.voltageSummary("Cin", vin, vin), WaveformSummary.currentSummary("Cin", this.cinStepB, this.cinStepC, this.segCinRms, 0.0D));
    }

    @Override
    public final Complex[] computeResponse(Settings settings, double[] frequencies, Complex[] response) {
        // settings.active selects the voltage-mode model; otherwise the current-mode model is
        // used. Both fill the caller's response array and return it.
        return settings.active ? this.buildSmallSignal(frequencies, response, settings) : this.buildOpenLoopOutput(frequencies, response, settings);
    }

    // Control-to-output response for current-mode control
    private Complex[] buildOpenLoopOutput(double[] frequencies, Complex[] response, Settings settings) {
        double vmin = this.vinMin;
        double duty = this.dutyCycle(vmin);
        double esrZero = 1.0D / (this.coutCapacitance * this.coutEsr);
        double vo = this.vout;
        double io = this.iout;
        double senseGain = settings.maxValue;
        double loadResistance = -vo / io;
        double l = this.inductance;
        double offDuty = 1.0D - duty;
        double switchVoltage = vmin - vo + this.diodeFwdVoltage;
        double fs = this.fsw;
        // Equal to the reflectedVoltage() term scaled by (1 - D) over the on-slope term
        // vmin/(senseGain·L), plus 0.5 - D. getYValues() repeats this expression inline.
        double slopeFactor = this.reflectedVoltage(settings) * offDuty / (vmin / (senseGain * l)) + 0.5D - duty;
        // samplingCap is 1/(L π² fs²). It enters den1, den2 and den3, and getYValues() uses the
        // same term.
        double samplingCap = 1.0D / (l * Math.PI * Math.PI * fs * fs);
        double modGain = slopeFactor / (fs * l);
        double rectGain = io / offDuty / switchVoltage;
        double modDuty = modGain * duty;
        double rectDiff = rectGain - modDuty;
        double fwdGain = modDuty - offDuty * duty / (fs * 2.0D * l);
        double loopTerm = (fwdGain - rectGain) * duty;
        double senseDuty = duty * senseGain;
        double num0 = -(senseDuty - senseGain);
        double num2 = -(senseDuty * samplingCap * l);
        double den0 = loopTerm + modGain - fwdGain + rectDiff + 1.0D / loadResistance;
        double num1 = -(senseDuty * modGain * l + senseGain * rectDiff * l);
        double cout = this.coutCapacitance;
        double den1 = cout + samplingCap + modGain * loopTerm * l + modGain * l / loadResistance + rectDiff * fwdGain * l;
        double den2 = modGain * cout * l + loopTerm * samplingCap * l + samplingCap * l / loadResistance;
        double den3 = samplingCap * cout * l;
        int count = frequencies.length;
        // Read as real and imaginary parts, each step evaluates (1 + s/esrZero)(num0 + num1·s +
        // num2·s²) / (den0 + den1·s + den2·s² + den3·s³) at s = jω. Here s² adds -ω² to the real
        // part and s³ adds -ω³ to the imaginary part. response must be at least as long as
        // frequencies.
        for (int i = 0; i < count; i++) {
            double w = frequencies[i] * 6.283185307179586D;
            double wSquared = w * w;
            response[i] = new Complex(1.0D, w / esrZero).multiply(num0 - wSquared * num2, w * num1)
                    .divide(den0 - wSquared * den2, w * den1 - w * wSquared * den3);
        }
        return response;
    }

    // Control-to-output response for voltage-mode control
    private Complex[] buildSmallSignal(double[] frequencies, Complex[] response, Settings settings) {
        double vmin = this.vinMin;
        double duty = this.dutyCycle(vmin);
        double cout = this.coutCapacitance;
        double esrZero = 1.0D / (this.coutEsr * cout);
        double negVout = -this.vout;
        double io = this.iout;
        double dutyM1 = duty - 1.0D;
        double dutySquared = dutyM1 * dutyM1;
        // DC gain is vmin / (factor · (1 - D)²). At vinMin = 10 V, (1 - D)² is 0.154, so the gain
        // is about 65 / factor.
        double gain = vmin / (settings.factor * dutySquared);
        double l = this.inductance;
        // dutyM1 is negative, so this time constant is negative and the zero lies in the right
        // half plane. The inverse of its magnitude, vmin(1 - D)/(io·L), is 2π times rhpzFreq().
        double rhpzTime = io * l / (vmin * dutyM1);
        // L divided by R(1 - D)², with R = -vout/io, which is 21.4 Ω at the defaults.
        double dampingTime = l / (negVout / io * dutyM1 * dutyM1);
        // Gives the double pole at (1 - D)/√(LC), the same frequency getYValues() reports when
        // settings.active is set.
        double lcTime = l * cout / dutySquared;
        int count = frequencies.length;
        for (int i = 0; i < count; i++) {
            double w = frequencies[i] * 6.283185307179586D;
            // ω is in rad/s, matching esrZero, which is 1/(ESR·C) without the 2π.
            response[i] = new Complex(gain, gain * w / esrZero).multiply(1.0D, rhpzTime * w).divide(1.0D - w * w * lcTime, w * dampingTime);
        }
        return response;
    }

    /**
     * Same expression as maxSwitchVoltage(): the diode blocks vinMax + |vout| + Vf, 29.5 V at the
     * defaults.
     */
    private double diodeReverseV() {
        return this.vinMax - this.vout + this.diodeFwdVoltage;
    }

    private double cinReactance() {
        return 1.0D / (this.fsw * 6.283185307179586D * this.cinCapacitance);
    }

    /**
     * computeRipple() stores this as coutEsr, about 0.056 Ω for 9.46 µF at 300 kHz.
     */
    private double coutReactance() {
        return 1.0D / (this.fsw * 6.283185307179586D * this.coutCapacitance);
    }

    /**
     * minValue · |vout| / (maxValue · L). getTitle() shows the result, and buildOpenLoopOutput()
     * folds it into slopeFactor.
     */
    private double reflectedVoltage(Settings settings) {
        return settings.minValue * -this.vout / (settings.maxValue * this.inductance);
    }

    private double rhpzFreq() {
        double vmin = this.vinMin;
        // At the defaults this is 10 × 0.392 / (2π × 33.25 µH × 0.7 A), about 26.8 kHz. It falls
        // as the load or the inductance rises.
        return vmin * (1.0D - this.dutyCycle(vmin)) / (this.inductance * 6.283185307179586D * this.iout);
    }

    private double minLoadCurrent() {
        double offDuty = 1.0D - this.dutyCycle(this.vinMax);
        // Returns 2·L·fsw / (1 - D)² with D taken at vinMax: 19.95 / 0.225, or about 88.6 Ω, at
        // the defaults.
        return this.inductance * 2.0D * this.fsw / (offDuty * offDuty);
    }

    // The inductor current has no idle interval in continuous conduction
    private boolean isContinuous() {
        // Reads tSegIdle from the most recent solveSegments(), so the answer only applies to that
        // voltage and load.
        return this.tSegIdle <= 0.0D;
    }

    /**
     * Folds the current seg* results into the stored worst cases, and computeRipple() calls it
     * once per operating point. rippleAtMaxRms changes only when switch RMS strictly rises, so on
     * a tie it keeps the vinMax point, which is solved first. At the defaults the peak comes from
     * vinMin: 2.09 A against 1.84 A.
     */
    private void updateMaxima() {
        this.inductorRmsCurrent = Math.max(this.inductorRmsCurrent, this.segInductorRms);
        if (this.rmsCurrentQ1 < this.segSwitchRms) {
            this.rmsCurrentQ1 = this.segSwitchRms;
            this.rippleAtMaxRms = this.segPeakCurrent - this.segValleyCurrent;
        }
        this.peakCurrentQ1 = Math.max(this.peakCurrentQ1, this.segPeakCurrent);
        this.diodeAvgCurrent = Math.max(this.diodeAvgCurrent, this.segDiodeAvg);
        this.diodeRmsCurrent = Math.max(this.diodeRmsCurrent, this.segDiodeRms);
        // Diode loss counts only the forward drop times the average current: 0.5 V × 0.7 A = 0.35
        // W at the defaults.
        this.dissipationD1 = Math.max(this.dissipationD1, this.diodeFwdVoltage * this.segDiodeAvg);
        this.cinRippleCurrent = Math.max(this.cinRippleCurrent, this.segCinRms);
        this.coutRippleCurrent = Math.max(this.coutRippleCurrent, this.segCoutRms);
    }

    /**
     * Everything starts at 0, so maxima left over from a previous set of inputs cannot survive.
     * This requires inductance to be set already, since solveSegments() divides by it.
     */
    private void computeRipple() {
        this.rippleAtVinMin = 0.0D;
        this.ripplePercentAtVinMin = 0.0D;
        this.rippleAtVinMax = 0.0D;
        this.ripplePercentAtVinMax = 0.0D;
        this.inductorRmsCurrent = 0.0D;
        this.rmsCurrentQ1 = 0.0D;
        this.peakCurrentQ1 = 0.0D;
        this.rippleAtMaxRms = 0.0D;
        this.diodeAvgCurrent = 0.0D;
        this.diodeRmsCurrent = 0.0D;
        this.dissipationD1 = 0.0D;
        this.cinRippleCurrent = 0.0D;
        this.coutRippleCurrent = 0.0D;
        this.inputPowerA = 0.0D;
        this.inputPowerB = 0.0D;
        this.solveSegments(this.vinMax, this.iout);
        double rippleMax = this.rippleAtVinMax = this.segPeakCurrent - this.segValleyCurrent;
        double powerAtMax = this.segInputPower;
        // The denominator, iout + Pin/vin, equals the average inductor current. At vinMax that is
        // 0.7 + 0.775 = 1.475 A, so 0.7375 A of ripple is exactly 50%, the entered dImax, because
        // the inductance was sized at this point.
        this.ripplePercentAtVinMax = rippleMax * 100.0D / (this.iout + powerAtMax / this.vinMax);
        this.inputPowerB = powerAtMax;
        this.updateMaxima();
        this.solveSegments(this.vinMin, this.iout);
        double rippleMin = this.rippleAtVinMin = this.segPeakCurrent - this.segValleyCurrent;
        double powerAtMin = this.segInputPower;
        // At vinMin this gives 0.609 A over 0.7 + 1.085 = 1.785 A, or 34.1%.
        this.ripplePercentAtVinMin = rippleMin * 100.0D / (this.iout + powerAtMin / this.vinMin);
        this.inputPowerA = powerAtMin;
        this.updateMaxima();
        double duty = this.dutyCycle(this.vinMin);
        double load = this.iout;
        // Cout = 0.7 × 0.608 / (300 kHz × 0.15 V), or 9.46 µF. It must be set before
        // coutReactance(), which computes the ESR on the next line but one.
        this.coutCapacitance = load * duty / (this.fsw * this.outRippleL);
        // Cin = 1.785 × 0.608 / (0.1 V × 300 kHz), or 36.2 µF, using the average inductor current
        // at vinMin.
        this.cinCapacitance = this.avgDiodeCurrent(this.vinMin, load) * duty / (this.inRippleV * this.fsw);
        this.coutEsr = this.coutReactance();
    }

    // Computes segment times and the current levels of every part for the given input voltage and load
    private void solveSegments(double vin, double load) {
        double duty = this.dutyCycle(vin);
        // Peak-to-peak ripple is D·vin / (fsw·L): 7.356 / 9.975, or 0.7375 A, at 14 V.
        double rippleCurrent = duty * vin / (this.fsw * this.inductance);
        double inductorAvg = this.avgDiodeCurrent(vin, load);
        // Continuous when the ripple is at most twice the average inductor current, which means
        // the valley stays at or above 0; the exact boundary counts as continuous. At 14 V with
        // the default inductance, loads under about 0.175 A fall into the discontinuous branch.
        boolean continuous = rippleCurrent <= inductorAvg + inductorAvg;
        double powerOut = -this.vout * load;
        double diodeAvg;
        double inductorRms;
        double switchRms;
        double diodeRms;
        double inputPower;
        double coutRms;
        double peak;
        double switchAvg;
        double coutSwitch;
        double inputAvg;
        double coutOff;
        double cinRms;
        double valley;
        double cinSwitch;
        if (continuous) {
            double offDuty = 1.0D - duty;
            double halfRipple = rippleCurrent * 0.5D;
            valley = inductorAvg - halfRipple;
            peak = halfRipple + inductorAvg;
            switchAvg = inductorAvg * duty;
            diodeAvg = inductorAvg * offDuty;
            double meanSquare = ConverterModel.meanSquareRamp(valley, peak);
            switchRms = Math.sqrt(duty * meanSquare);
            diodeRms = Math.sqrt(offDuty * meanSquare);
            inductorRms = Math.sqrt(meanSquare);
            // Input power is output power plus diode conduction loss only: 10.5 + 0.5 × 0.7 =
            // 10.85 W at the defaults.
            inputPower = powerOut + this.diodeFwdVoltage * diodeAvg;
            inputAvg = inputPower / vin;
            cinSwitch = inputAvg - peak;
            // During the on-time the capacitor current ramps between inputAvg - peak and inputAvg
            // - valley; for the rest of the period it equals inputAvg.
            cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinSwitch, inputAvg - valley) * duty + offDuty * inputAvg * inputAvg);
            coutOff = load - valley;
            coutSwitch = load - peak;
            // The output capacitor carries the full load while the switch is on, and load minus
            // the diode ramp while it is off.
            coutRms = Math.sqrt(duty * load * load + ConverterModel.meanSquareRamp(coutSwitch, coutOff) * offDuty);
            this.tSegOn = duty / this.fsw;
            this.tSegFall = offDuty / this.fsw;
            this.tSegIdle = 0.0D;
        } else {
            // This on-time makes the diode average, halfPeak × fallDuty, equal the load. At 14 V
            // and 0.1 A it gives 1.32 µs on, 1.20 µs fall, 0.81 µs idle and a 0.558 A peak.
            double onTime = Math.sqrt(2.0D * load * this.inductance * (this.diodeFwdVoltage - this.vout) / (this.fsw * vin * vin));
            double voltSeconds = onTime * vin;
            // The inductor discharges through Vf - vout, 15.5 V at -15 V out, so volt-seconds
            // balance sets the fall time.
            double fallTime = voltSeconds / (this.diodeFwdVoltage - this.vout);
            double idleTime = 1.0D / this.fsw - onTime - fallTime;
            double onDuty = onTime * this.fsw;
            double fallDuty = fallTime * this.fsw;
            double idleDuty = this.fsw * idleTime;
            peak = voltSeconds / this.inductance;
            double halfPeak = 0.5D * peak;
            double conductDuty = onDuty + fallDuty;
            inductorAvg = halfPeak * conductDuty;
            switchAvg = halfPeak * onDuty;
            double peakMeanSquare = ConverterModel.triangleMeanSquare(peak);
            switchRms = Math.sqrt(onDuty * peakMeanSquare);
            diodeAvg = halfPeak * fallDuty;
            diodeRms = Math.sqrt(fallDuty * peakMeanSquare);
            inductorRms = Math.sqrt(conductDuty * peakMeanSquare);
            inputPower = powerOut + this.diodeFwdVoltage * diodeAvg;
            inputAvg = inputPower / vin;
            cinSwitch = inputAvg - peak;
            cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinSwitch, inputAvg) * onDuty + (fallDuty + idleDuty) * inputAvg * inputAvg);
            coutSwitch = load - peak;
            coutRms = Math.sqrt((onDuty + idleDuty) * load * load + fallDuty * ConverterModel.meanSquareRamp(coutSwitch, load));
            this.tSegOn = onTime;
            this.tSegFall = fallTime;
            this.tSegIdle = idleTime;
            coutOff = load;
            valley = 0.0D;
        }

        // These are written for both branches, so the segment builders never see levels left over
        // from the other conduction mode.
        this.cinStepA = inputAvg - valley;
        this.cinStepB = cinSwitch;
        this.cinStepC = inputAvg;
        this.segCinRms = cinRms;
        this.segValleyCurrent = valley;
        this.segPeakCurrent = peak;
        this.segSwitchRms = switchRms;
        this.segSwitchAvg = switchAvg;
        this.segInductorRms = inductorRms;
        this.segInductorAvg = inductorAvg;
        this.segDiodeRms = diodeRms;
        this.segDiodeAvg = diodeAvg;
        this.segCoutOn = load;
        this.segCoutSwitch = coutSwitch;
        this.segCoutOff = coutOff;
        this.segCoutRms = coutRms;
        this.segInputPower = inputPower;
    }

    private double dutyCycle(double vin) {
        // Vf is counted in the duty: 15.5 / 29.5 = 52.5% at 14 V, and 15.5 / 25.5 = 60.8% at 10 V.
        return (this.diodeFwdVoltage - this.vout) / (vin + this.diodeFwdVoltage - this.vout);
    }

    private double avgDiodeCurrent(double vin, double load) {
        // Equals load / (1 - D) for the same vin, the average inductor current: 1.475 A at 14 V
        // and 1.785 A at 10 V with 0.7 A out.
        return load * (vin - this.vout + this.diodeFwdVoltage) / vin;
    }

    private double maxSwitchVoltage() {
        return this.vinMax - this.vout + this.diodeFwdVoltage;
    }

    private double outputPower() {
        // -vout·iout, which is 10.5 W at the defaults.
        return -this.vout * this.iout;
    }

    private double clampStep(double frequency) {
        // Takes one sixth of the given frequency, but no more than fsw/12.
        return Math.min(this.fsw / 12.0D, frequency / 6.0D);
    }

    /**
     * Static and free of instance state, so every call builds the same drawing. The part names
     * match those used by findNode() and getOptions().
     */
    static ArrayList buildSchematic() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(275.0F, 275.0F, SchematicElement.MOSFET, "Q1", -100.0F, 30.0F, -70.0F, 30.0F));
        Component.ComponentLabel[] diodeLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0F, 5.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 12.0F, -35.0F, 2)};
        list.add(new Component(475.0F, 300.0F, SchematicElement.DIODE_REVERSED, "D1", -30.0F, 5.0F, 12.0F, 25.0F, 2, diodeLabels));
        Component.ComponentLabel[] cinLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, cinLabels));
        Component.ComponentLabel[] coutLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(625.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55.0F, 0.0F, 10.0F, 0.0F, coutLabels));
        list.add(new Component(625.0F, 200.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        Component.ComponentLabel[] inductorLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 20.0F, -75.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 20.0F, -100.0F)};
        list.add(new Component(350.0F, 275.0F, SchematicElement.INDUCTOR_VERTICAL, "L1", 20.0F, -25.0F, 20.0F, -50.0F, inductorLabels));
        list.add(new Component(50.0F, 225.0F, SchematicElement.GROUND));
        list.add(new Component(350.0F, 150.0F, SchematicElement.GROUND));
        list.add(new Component(625.0F, 125.0F, SchematicElement.GROUND));
        list.add(new Polyline(new float[]{0.0F, 200.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Polyline(new float[]{300.0F, 450.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Polyline(new float[]{525.0F, 725.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Junction(50.0F, 300.0F));
        list.add(new Junction(350.0F, 300.0F));
        list.add(new Junction(625.0F, 300.0F));
        return list;
    }

    // Sample times over three switching periods, with a pair of points around every edge
    private double[] timePoints() {
        double onTime = this.tSegOn;
        double fallTime = this.tSegFall;
        double idleTime = this.tSegIdle;
        double conductEnd = onTime + fallTime;
        double period = idleTime + conductEnd;
        double twoPeriods = period + period;
        double secondOnEnd = period + onTime;
        double secondFallEnd = secondOnEnd + fallTime;
        double thirdOnEnd = twoPeriods + onTime;
        double thirdFallEnd = thirdOnEnd + fallTime;
        double threePeriods = twoPeriods + period;
        // Each edge gets samples 1 ns before and after it, so plots show vertical steps. In
        // continuous conduction conductEnd equals period, and those sample pairs fall on the same
        // instants. The order must stay in step with the 21-value arrays of the segment builders;
        // at 14 V and 0.7 A the period here is 3.33 µs.
        return new double[]{0.0D, 1.0E-9D, onTime - 1.0E-9D, onTime + 1.0E-9D, conductEnd - 1.0E-9D, conductEnd + 1.0E-9D, period - 1.0E-9D, period + 1.0E-9D, secondOnEnd - 1.0E-9D, secondOnEnd + 1.0E-9D, secondFallEnd - 1.0E-9D, secondFallEnd + 1.0E-9D, twoPeriods - 1.0E-9D, twoPeriods + 1.0E-9D, thirdOnEnd - 1.0E-9D, thirdOnEnd + 1.0E-9D, thirdFallEnd - 1.0E-9D, thirdFallEnd + 1.0E-9D, threePeriods - 1.0E-9D, threePeriods + 1.0E-9D, threePeriods + onTime - 1.0E-9D};
    }

    private String periodLabel() {
        // The percentage is tSegOn·fsw, the actual on-fraction of the period, which in
        // discontinuous conduction differs from dutyCycle().
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(this.tSegOn * this.fsw * 100.0D),
                UnitFormatter.formatSeconds(this.tSegOn), UnitFormatter.formatSeconds(this.tSegFall), UnitFormatter.formatSeconds(this.tSegIdle), UnitFormatter.formatSeconds(1.0D / this.fsw));
    }
}
