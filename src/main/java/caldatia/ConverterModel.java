package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.DataMap;
import calc2.Solver;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;
import schematic.Polyline;
import schematic.SchematicElement;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.function.DoubleUnaryOperator;

/**
 * Common analysis for switching converters: feedback divider, enable divider and timing resistor.
 */
public abstract
class ConverterModel extends CircuitComponent implements TransferFunction, Network
{
    /**
     * targetVout is the voltage the enable divider is sized for in rFromCurrent and tuningError.
     */
    double targetVout;
    double outputCurrent;

    /**
     * Nominal output voltage, negative for inverting outputs.
     */
    double tuneVout;
    double vinOverride;
    double inputVoltage;
    double rippleLimit;
    double efficiencyGuess;
    double loadResistance;
    double inductorDcr;
    double capEsr;
    double vinNominal;
    double feedbackSlope;
    double feedbackOffset;


    /**
     * Values preset to -1 until they are calculated.
     */
    double slopeNegative = -1,
           rOut = -1,
           gainScale = -1,
           rEsrCap = -1,
           rsMax = -1,
           exponentV = -1,
           rOffset = -1,
           rLoadSetting = -1,
           rSpan = -1,
           rFromTuning = -1,
           tuneVoutHigh = -1,
           tuneVoutLow = -1,
           tuneVoutTarget = -1,
           dutyCurrent = -1,
           loadRes = -1;

    /**
     * IC controller description.
     */
    RegulatorSpec params;

    /**
     * Controller-specific notes.
     */
    ArrayList icNotes;


    /**
     * Initialize intermediate calculations.
     * @param mode constant that defines part of symbol art
     * @param capacity required number of elements in the list of parameters
     */
    ConverterModel(Enum mode, int capacity)
    {
        super(mode, capacity);
        this.targetVout = 0;
        this.outputCurrent = 0;
        this.tuneVout = 0;
        this.vinOverride = 0;
        this.inputVoltage = 0;
        this.rippleLimit = 0.06;
        this.efficiencyGuess = 0.33;
        this.loadResistance = 0;
        this.inductorDcr = 0;
        this.capEsr = 0;
        this.vinNominal = 0;
        this.feedbackSlope = 0;
        this.feedbackOffset = 0;
        this.params = null;
        // icNotes starts empty so it is never null. parseIcNotes replaces it only when the text
        // holds an '=' past index 0.
        this.icNotes = new ArrayList(0);

        // The default input messages are registered in the context map here, so every subclass
        // starts with them.
        AbstractMap map = getContext();
        map.put("VIR", new Message(-1, R.string.PwrInVinRipple, UnitFormatter.formatNumber(1.0)));
        map.put("VOR", new Message(-1, R.string.PwrInVoutRipple, UnitFormatter.formatNumber(1.0)));
        map.put("VSP", new Message(-1, R.string.PwrInVoltSpikes, UnitFormatter.formatNumber(1.2)));
        map.put("CSP", new Message(-1, R.string.PwrInCurrSpikes, UnitFormatter.formatNumber(1.3)));
        map.put("DCR", new Message(-1, R.string.PwrInDiodeCurrSpikes, UnitFormatter.formatNumber(1.3)));
    }


    /**
     * Upper enable divider resistance for a given lower one.
     *
     * @param rbot lower divider resistance
     * @return upper divider resistance
     */
    private double rFromCurrent(double rbot)
    {
        double vdiff = params.gapVen;
        // The test is written as !(vdiff > 0) so that zero, negative and NaN gaps all fall back to
        // 1.
        if (!(vdiff > 0))
            vdiff = 1;
        // This solves ven = (targetVout - vdiff) * rbot / (rtop + rbot) for rtop. With rbot 10 kΩ,
        // targetVout 12 V, ven 1.2 V and a gap of 1 V, rtop = 10000 * 9.8 / 1.2 ≈ 81.7 kΩ, and
        // tuningError for that pair is 0.
        return rbot * (targetVout - params.ven - vdiff) / params.ven;
    }


    /**
     * Lower enable divider resistance in parallel with ren2, when ren2 is given.
     *
     * @return effective lower resistance
     */
    private double combinedLoad()
    {
        double r = loadRes;
        double r2 = params.ren2;
        // With ren2 set, the result is loadRes in parallel with ren2, or ren2 alone while loadRes
        // is still -1. Without ren2 it is loadRes itself, which can be -1. For example, 10 kΩ in
        // parallel with 10 kΩ gives 5 kΩ.
        return r2 > 0 ? (r < 0 ? r2 : r * r2 / (r + r2)) : r;
    }

    /**
     * This is the mean square of a linear ramp from amin to amax, equal to (amin² + amin·amax +
     * amax²) / 3. For 1 A to 3 A the result is 3 + 4/3 ≈ 4.33 A².
     */
    static double meanSquareRamp(double amin, double amax)
    {
        double mean = amax - amin;
        return amax * amin + mean * mean / 3;
    }


    /**
     * This gives the same result as meanSquareRamp(0, ipeak).
     */
    static double triangleMeanSquare(double ipeak) { return ipeak * ipeak / 3; }


    /**
     * AC RMS current in capacitor with ESR.
     * @param fsw frequency
     * @param ldiff ripple current
     * @param cap capacitance
     * @param esr ESR
     */
    static double capacitorRmsCurrent(double fsw, double ldiff, double cap, double esr)
    {
        // 6.283185307179586 is 2π, so imultC is the ripple times the capacitor reactance at fsw.
        // An fsw or cap of 0 makes that term infinite.
        double esrC = ldiff * esr;
        double imultC = ldiff / (fsw * 6.283185307179586 * cap);
        return Math.sqrt(imultC * imultC + esrC * esrC);
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveA(ArrayList shapes, float x0, float y0)
    {
        // Every sketch is 100 units wide and reaches at most 25 units below y0. The x and y arrays
        // are paired point by point and must keep the same length.
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0 + 15, x0 + 15, x0 + 25, x0 + 25, x0 + 40, x0 + 40, x0 + 50, x0 + 50, x0 + 65, x0 + 65, x0 + 75, x0 + 75, x0 + 90, x0 + 90, x0 + 100
        }, new float[]
        {
            y0, y0, y0 + 12, y0 + 8, y0 + 12.5f, y0 + 25, y0 + 12, y0 + 8, y0, y0, y0 + 12, y0 + 8, y0 + 12.5f, y0 + 25, y0 + 12, y0 + 8
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveB(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0, x0 + 15, x0 + 15, x0 + 25, x0 + 25, x0 + 40, x0 + 40, x0 + 50, x0 + 50, x0 + 65, x0 + 65, x0 + 75, x0 + 75, x0 + 90, x0 + 90, x0 + 100
        }, new float[]
        {
            y0 + 8, y0 + 12.5f, y0 + 25, y0 + 12, y0 + 8, y0, y0, y0 + 12, y0 + 8, y0 + 12.5f, y0 + 25, y0 + 12, y0 + 8, y0, y0, y0 + 12, y0 + 8
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveC(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0, x0 + 25, x0 + 25, x0 + 50, x0 + 50, x0 + 75, x0 + 75, x0 + 100
        }, new float[]
        {
            y0, y0 + 12.5f, y0 + 25, y0, y0, y0 + 12.5f, y0 + 25, y0, y0
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveD(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0 + 25, x0 + 25, x0 + 50, x0 + 50, x0 + 75, x0 + 75, x0 + 100, x0 + 100
        }, new float[]
        {
            y0, y0, y0 + 25, y0 + 12.5f, y0, y0, y0 + 25, y0 + 12.5f, y0
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveE(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0 + 15, x0 + 15, x0 + 50, x0 + 50, x0 + 65, x0 + 65, x0 + 100, x0 + 100
        }, new float[]
        {
            y0, y0, y0 + 25, y0 + 12.5f, y0, y0, y0 + 25, y0 + 12.5f, y0
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveF(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0, x0 + 15, x0 + 15, x0 + 50, x0 + 50, x0 + 65, x0 + 65, x0 + 100
        }, new float[]
        {
            y0, y0 + 12.5f, y0 + 25, y0, y0, y0 + 12.5f, y0 + 25, y0, y0
        }));
    }


    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveG(ArrayList shapes, float x0, float y0)
    {
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0 + 25, x0 + 25, x0 + 40, x0 + 40, x0 + 75, x0 + 75, x0 + 90, x0 + 90, x0 + 100
        }, new float[]
        {
            y0, y0, y0 + 12.5f, y0 + 25, y0, y0, y0 + 12.5f, y0 + 25, y0, y0
        }));
    }

    /**
     * Waveform sketch at the given origin.
     */
    static
    void addSweepCurveH(ArrayList shapes, float x0, float y0)
    {
        float ytop = 25 + y0;
        shapes.add(new Polyline(SchematicElement.CURVE, 3, new float[]
        {
            x0, x0 + 25, 50 + x0, 75 + x0, 100 + x0
        }, new float[]
        {
            y0, ytop, y0, ytop, y0
        }));
    }


    /**
     * Capacitor impedance magnitude including ESR.
     */
    static double impedanceMagnitude(double fsw, double cap, double esr)
    {
        // |Z| = √(ESR² + Xc²). At 100 kHz and 10 µF, Xc ≈ 0.159 Ω, so an ESR of 0.01 Ω gives about
        // 0.159 Ω.
        double imp = 1 / (fsw * 6.283185307179586 * cap);
        return Math.sqrt(esr * esr + imp * imp);
    }


    /**
     * Relative deviation of the enable threshold voltage for a divider.
     *
     * @param rtop upper divider resistance
     * @param rbot lower divider resistance
     * @return relative deviation
     */
    private
    double tuningError(double rtop, double rbot)
    {
        double vdiff = params.gapVen;
        if (!(vdiff > 0))
            vdiff = 1;
        // The result is zero when the tap reaches ven exactly at targetVout - vdiff. A positive
        // value means the threshold lands above that voltage.
        return params.ven * (rtop + rbot) / rbot / (targetVout - vdiff) - 1;
    }


    /**
     * Relative deviation of output voltage set by a feedback divider.
     *
     * @param rtop upper feedback resistance
     * @param rbot lower feedback resistance
     * @return relative deviation of output voltage
     */
    private
    double solveFeedbackRatio(double rtop, double rbot)
    {
        double vout = tuneVout;
        double ib,
               vfb;

        // Negative outputs use invVfb and invIb. The bias term is applied only when invIb is
        // negative for them, or when ib is positive for positive outputs.
        if (vout < 0)
        {
            ib = params.invIb;
            vfb = params.invVfb;
            if (ib < 0)
                return (vfb * (rtop / rbot + 1) + ib * rtop) / vout - 1;
        }
        else
        {
            ib = params.ib;
            vfb = params.vfb;
            if (ib > 0)
                return (vfb * (rtop / rbot + 1) + ib * rtop) / vout - 1;
        }
        // For an ideal divider this equals vfb·(rtop/rbot + 1)/vout - 1. With vfb 0.8 V, vout 5 V
        // and rtop/rbot 5.25, the deviation is 0.
        double ratio = vout / vfb;
        return (rtop / rbot + 1 - ratio) / ratio;
    }


    /**
     * Upper feedback resistance that gives the nominal output voltage.
     * @param rbot lower feedback resistance
     * @return upper feedback resistance
     */
    private
    double deltaForCurrent(double rbot)
    {
        // This is the inverse of solveFeedbackRatio, so getDeviation(evaluate(rbot), rbot) is 0.
        double vnom = tuneVout,
               scale;
        if (vnom < 0)
        {
            if ((scale = params.invIb) < 0)
            {
                double vref = params.invVfb;
                // This solves vfb·(rtop/rbot + 1) + ib·rtop = vout for rtop.
                return (vnom - vref) * rbot / (vref + scale * rbot);
            }
        }
        else
        if ((scale = params.ib) > 0)
        {
            double vref = params.vfb;
            return (vnom - vref) * rbot / (vref + scale * rbot);
        }
        // With vout 5 V, vfb 0.8 V, no bias and rbot 10 kΩ, the upper resistor is 52.5 kΩ.
        return (vnom / (vnom < 0 ? params.invVfb : params.vfb) - 1) * rbot;
    }


    /**
     * Inverse of the timing resistor fit; otherwise the preset value or the mean of foscMax and foscMin.
     * @param voutMax timing resistance
     */
    final
    double solveRtop(double voutMax)
    {
        double k,
               p;
        // This inverts the fit used by updateOutputRes, r = (rtK·(f/1000)^rtP + rtM)·1000.
        // Math.pow gives NaN when the base is negative and 1/rtP is not an integer.
        if (voutMax > 0 && (k = params.rtK) > 0 && (p = params.rtP) != 0)
            return Math.pow((voutMax / 1000 - params.rtM) / k, 1 / p) * 1000;
        // Without a usable fit or timing resistance, inputVoltage is returned when positive,
        // otherwise the midpoint of foscMin and foscMax.
        return inputVoltage > 0 ? inputVoltage : (params.foscMax + params.foscMin) * 0.5;
    }


    @Override
    public final
    void solve(int target, String[] inputs, double[] data, double[] coeffs, double[] fitted)
        throws AnalysisException
    {
        // Only output-voltage tuning is handled here. inputs[0] is the lower and inputs[1] the
        // upper feedback resistance, matching the fields solveTuningResistors fills. Other targets
        // are ignored.
        if (target == R.string.TuneLblVout)
        {
            try
            {
                tuneVoutTarget = exponentV = UnitFormatter.parseValue(inputs[0]);
                tuneVoutLow = rsMax = UnitFormatter.parseValue(inputs[1]);
            }
            catch (NumberFormatException ex)
            {
                // Parse failures are rethrown as AnalysisException carrying the parser's message.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }


    /**
     * vinOverride when it is positive and below vinNominal, else vinNominal.
     */
    final
    double effectiveVin()
    {
        // A vinOverride of 0 or below counts as unset; for example, vinOverride 0 returns vinNominal.
        return vinOverride > 0 && vinOverride < vinNominal ? vinOverride : vinNominal;
    }


    /**
     * Output voltage set by the chosen feedback divider.
     */
    final
    double vinAtLoad()
    {
        double scale,
               vfb,
               gain,
               inv;
        // The output voltage is vfb·(1 + top/bottom) plus ib·top. With no lower resistor chosen,
        // only the reference is used. For 0.8 V, 10 kΩ and 52.5 kΩ this gives 5 V.
        if (tuneVout < 0)
        {
            scale = params.invVfb;
            if (tuneVoutTarget > 0)
                scale += tuneVoutLow * scale / tuneVoutTarget;
            if ((inv = params.invIb) < 0)
                return scale + inv * tuneVoutLow;
            return scale;
        }

        vfb = params.vfb;
        if (tuneVoutTarget > 0)
            vfb += tuneVoutLow * vfb / tuneVoutTarget;
        if ((gain = params.ib) > 0)
            return vfb + gain * tuneVoutLow;
        return vfb;
    }

    /**
     * Voltage at which the enable divider tap reaches vsh.
     */
    final
    double scaledSpanRatio()
    {
        // solveStage must run first. dutyCurrent holds the upper enable resistance and
        // combinedLoad gives the lower one.
        double power = combinedLoad();
        return params.vsh * (dutyCurrent + power) / power;
    }


    /**
     * Parse text representing IC-related hints.
     */
    final
    void parseIcNotes(String commentWithPrefix)
    {
        // The expected text is anything, then '=', then "key:text" pairs separated by ';'. An '='
        // at index 0, or none at all, leaves icNotes unchanged.
        int pri = commentWithPrefix.indexOf("=");
        if (pri > 0)
        {
            ArrayList notes = new ArrayList();
            String hints = commentWithPrefix.substring(pri + 1);
            String[] lines = hints.split(";");
            for (String line : lines)
            {
                // The split limit of 2 keeps any further colons inside the text. Entries without a
                // colon are skipped.
                String[] pair = line.split(":", 2);
                if (pair.length >= 2)
                    notes.add(new String[] { TheApp.getStringByName("IC" + pair[0].trim()), pair[1].trim() });
            }
            icNotes = notes;
        }
    }


    /**
     * Reads the inputs the IC designs share and checks them against params: Vinmin goes to
     * targetVout and Vinmax to outputCurrent, Vout to tuneVout, the dImin and dImax percentages to
     * rippleLimit and efficiencyGuess, Fsw (in hertz) to inputVoltage and inductorDcr, and Iout
     * ("max" gives -1, no limit) to vinOverride.
     *
     * @param data the editor's inputs
     * @param duty the design's duty cycle at a given input voltage
     */
    final
    void readIcInputs(DataMap data, DoubleUnaryOperator duty) throws AnalysisException
    {
        targetVout = data.getDouble("Vinmin");
        outputCurrent = data.getDouble("Vinmax");
        if (targetVout > outputCurrent || targetVout < params.vinMin || outputCurrent > params.vinMax)
            throw new AnalysisException(TheApp.formatString(R.string.PwrExVin2, UnitFormatter.formatVolts(params.vinMin), UnitFormatter.formatVolts(params.vinMax)));
        tuneVout = data.getDouble("Vout");
        rippleLimit = data.getDouble("dImin") / 100;
        efficiencyGuess = data.getDouble("dImax") / 100;
        double dutyAtVinMax = duty.applyAsDouble(outputCurrent), dutyAtVinMin = duty.applyAsDouble(targetVout);
        // Fsw is in kHz; "auto" gives -1: a part whose fswMin equals fswMax runs at it, else half
        // the highest frequency the minimum on and off times allow, or half of fswMax above fswMax.
        double fsw = data.getDoubleOr("Fsw", -1) * 1000;
        if (fsw <= 0)
        {
            fsw = params.foscMin == params.foscMax ? params.foscMax : Math.min(dutyAtVinMax / params.onTime, (1 - dutyAtVinMin) / params.offTime) / 2;
            if (fsw > params.foscMax)
                fsw = params.foscMax / 2;
        }
        if (fsw < params.foscMin || fsw > params.foscMax)
            throw new AnalysisException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(params.foscMin), UnitFormatter.formatHertz(params.foscMax)));
        inputVoltage = fsw;
        inductorDcr = fsw;
        vinOverride = data.getDoubleOr("Iout", -1);
    }


    @Override
    public final double evaluate(double rdiv) { return deltaForCurrent(rdiv); }
    @Override
    public final double getDeviation(double rtop, double rbot) { return solveFeedbackRatio(rtop, rbot); }


    @Override
    public
    final TuneOption[] getNodes()
    {
        // There is no tuning table when the output magnitude is at or below the reference, so the
        // divider cannot set it, or when no lower feedback resistor has been chosen. Callers must
        // accept null.
        if ((tuneVout > 0 && tuneVout <= params.vfb) ||
            (tuneVout < 0 && tuneVout >= params.invVfb) ||
            tuneVoutTarget <= 0)
        {
            return null;
        }

        String label = TheApp.getStringById(R.string.TuneLblVout);
        String hint = TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolts(tuneVout));
        String u2 = UnitFormatter.formatResistance(tuneVoutTarget);
        ResistanceUnit[] u1 = ResistanceUnit.values();
        String[] headers = new String[] { "Rfb2", "Rfb1", TheApp.getStringById(R.string.TuneHdrDev) };
        return new TuneOption[] { new TuneOption(R.string.TuneLblVout, label, hint, "Rfb2", u2, u1, headers) };
    }


    /**
     * Fills the tuning table for feedback resistances from rfb2 to 10 * rfb2.
     *
     * @param rid experiment kind
     * @param rfb2 feedback resistance
     * @param ioij resistor value series
     */
    @Override
    public
    final void analyze(int rid, double rfb2, double[] ioij, double[] ispk, double[] vspk, Listener callback)
    {
        // The rows cover lower resistances from rfb2 up to ten times rfb2.
        if (rid == R.string.TuneLblVout)
            CircuitComponent.addTransferRows(callback, this, rfb2, rfb2 * 10, UnitFormatter::formatResistance, ioij);
    }


    /**
     * Enable divider design; without a value series the ideal resistances are used.
     */
    final
    void solveStage(double[] values)
    {
        // With no enable threshold the divider is cleared, and -1 marks the unset resistances.
        if (params.ven <= 0)
        {
            rOffset = 0;
            dutyCurrent = 0;
            rLoadSetting = -1;
            loadRes = -1;
            return;
        }

        // In the ideal design the lower resistor is 10 kΩ, or ren2 when given, and the exact upper
        // value goes into both rOffset and dutyCurrent.
        if (values == null)
        {
            rLoadSetting = 10000;
            if (params.ren2 > 0)
                rLoadSetting = params.ren2;
            dutyCurrent = rOffset = rFromCurrent(rLoadSetting);
            rLoadSetting = loadRes = params.ren2 > 0 ? -1 : rLoadSetting;
            return;
        }

        // A fixed ren2 of up to 200 kΩ is used as is, and only the upper resistor is snapped to
        // the series. Setting loadRes to -1 makes combinedLoad return ren2.
        if (params.ren2 > 0 && params.ren2 <= 200000)
        {
            dutyCurrent = Solver.roundToSeries(rOffset = rFromCurrent(params.ren2), values);
            rLoadSetting = -1;
            loadRes = -1;
            return;
        }

        double[] temp = new double[2];
        // This sweeps lower resistors from 10 kΩ through the series, each in parallel with ren2
        // when given, and keeps the pair with the lowest threshold error. The sweep stops once the
        // ideal upper resistor passes 1 MΩ or the series ends.
        Solver.FreqIterator iter = Solver.iterate(10000, values);
        double bestError = Double.MAX_VALUE,
               bestIdeal = 0,
               bestBottom = 0,
               bestStandard = 0,
               rtop;
        do
        {
            double rnode = iter.next();
            double ren2 = params.ren2;
            double eload = ren2 > 0 ? rnode * ren2 / (ren2 + rnode) : rnode;
            rtop = rFromCurrent(eload);
            int n = Solver.findBracket(rtop, values, temp);
            // Every series value that bracket placed in temp is tried, from the last down to the
            // first.
            do
            {
                double dnext = temp[--n];
                double error = Math.abs(tuningError(dnext, eload));
                // Using <= lets a later candidate win a tie.
                if (error <= bestError)
                {
                    bestStandard = dnext;
                    bestBottom = rnode;
                    bestError = error;
                    bestIdeal = rtop;
                }
            }
            while (n > 0);
        }
        while (!(rtop > 1000000) && iter.hasNext());
        // rOffset keeps the ideal upper value and dutyCurrent the chosen series value. Both lower
        // fields get the swept resistor without ren2.
        rOffset = bestIdeal;
        dutyCurrent = bestStandard;
        rLoadSetting = bestBottom;
        loadRes = bestBottom;
    }


    final
    void solveTuningResistors(double[] coeffs)
    {
        double vout,
               voffset;
        if (coeffs == null)
        {
            // Ideal feedback divider with a 10k lower resistor.
            vout = tuneVout;
            exponentV = tuneVoutTarget = 10000;
            // The upper resistor comes from vfb·(1 + top/10 kΩ) + ib·top = vout. exponentV and
            // rsMax mirror the lower and upper values.
            if (vout < 0)
            {
                voffset = params.invVfb;
                tuneVoutLow = rsMax = (vout - voffset) * 10000 / (voffset + params.invIb * 10000);
            }
            else
            {
                voffset = params.vfb;
                tuneVoutLow = rsMax = (vout - voffset) * 10000 / (voffset + params.ib * 10000);
            }
            return;
        }

        // The first candidate is taken as the chosen divider. Its bottom, ideal top and series top
        // fill the tuning fields.
        ArrayList solution = findTransferCandidates(this, 10000, coeffs);
        SchematicPart tuningResult = (SchematicPart)solution.get(0);
        tuneVoutTarget = exponentV = tuningResult.baseValue;
        rsMax = tuningResult.exactValue;
        tuneVoutLow = tuningResult.seriesValue;
    }


    /**
     * Timing resistance from the controller's fit and its nearest value in the series.
     *
     * @param values resistor value series
     */
    final
    void updateOutputRes(double[] values)
    {
        rOut = -1;
        // An rtK of 0 or below means there is no fit, and rOut stays -1. For example, rtK 50, rtP
        // -1, rtM 0 and inputVoltage 500000 give 100, and solveRtop(100) returns 500000.
        if (params.rtK > 0)
            rOut = (params.rtK * Math.pow(inputVoltage / 1000, params.rtP) + params.rtM) * 1000;
        rSpan = Solver.roundToSeries(rOut, values);
    }


    /**
     * outputCurrent over the total enable divider resistance, 0 when the divider is not set.
     */
    final
    double inputCurrentRatio()
    {
        double rtr = dutyCurrent;
        double load = combinedLoad();
        // A negative dutyCurrent or lower resistance marks an unset divider and gives 0.
        return rtr < 0 || load < 0 ? 0 : outputCurrent / (rtr + load);
    }


    /**
     * Voltage at which the enable divider tap reaches ven.
     */
    final
    double scaledRatioB()
    {
        double rtms = combinedLoad();
        // This is the input voltage at which the tap reaches ven. With upper 81.7 kΩ, lower 10 kΩ
        // and ven 1.2 V it is about 11 V, which is targetVout minus the 1 V gap.
        return params.ven * (dutyCurrent + rtms) / rtms;
    }


    /**
     * Feedback reference over the lower feedback resistor plus the bias current term.
     */
    final
    double tolerance()
    {
        double tolerance = 0,
               vertex,
               ramp,
               resdrop;
        boolean neg = tuneVout < 0;

        // The result is vfb over the lower feedback resistor plus the bias current, using invVfb
        // and invIb for negative outputs. Each term is skipped when its value is unset or has the
        // other sign. For example, 0.8 V over 10 kΩ with no bias gives 80 µA.
        vertex = tuneVoutTarget;
        if (neg)
        {
            if (vertex > 0)
                tolerance += params.invVfb / vertex;
            if ((ramp = params.invIb) < 0)
                tolerance += ramp;
        }
        else
        {
            // Positive output voltage.
            if (vertex > 0)
                tolerance += params.vfb / vertex;
            if ((resdrop = params.ib) > 0)
                tolerance += resdrop;
        }
        return tolerance;
    }


    /**
     * params.vd, or 0.5 when it is not given.
     */
    final
    double dampingFactor()
    {
        double zeta;
        // Zero, negative and NaN values all fall back to 0.5.
        return (zeta = params.vd) > 0 ? zeta : 0.5;
    }
}
