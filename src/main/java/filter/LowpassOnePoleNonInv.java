/*
 * Models a single-pole op-amp low-pass stage where R1·C1 sets the corner and, above unity, R2 and
 * R3 give a gain of 1 + R3/R2. calculate stores gain and freq, and computeTable picks C1, R1 and
 * the gain pair either directly or from value series. computeResponse re-snaps the nominals, and
 * solve takes typed pairs for one of three tuning options. Field names are offset from the parts
 * they hold, as the field comments record, so findNode, getPrimaryItems and solve map each part to
 * its fields explicitly. evaluate and getDeviation let the shared candidate helpers size and grade
 * R3 against R2.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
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

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassOnePoleNonInv extends FilterBase implements TransferFunction, Network, Serializable {
    /**
     * Set only by calculate; both stay 0 until it runs, and computeTable divides by freq.
     */
    private double freq = 0;
    private double gain = 0;

    private double r1Std = -1;    // C1 nominal
    private double r2Std = -1;    // R1 nominal
    private double r3Std = -1;    // R2 nominal
    private double r3 = -1;       // R3 nominal
    private double cap = -1;      // C1
    private double r1 = -1;       // R1
    private double r3Actual = -1; // R3
    private double r2 = -1;       // R2

    LowpassOnePoleNonInv(int solveRatioTag) {
        super(LowpassTopology.LowpassOnePoleNonInv, solveRatioTag);
        AbstractMap parameters = getContext();
        // The gain floor here is 1, and 0 dB is its matching floor since 20·log10(1) = 0; at that
        // gain no R2/R3 pair is used.
        parameters.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1e3));
        parameters.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0, 60));
        parameters.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
    }

    static ArrayList defaultLayout() {
        ArrayList lst = new ArrayList();
        // Part names match the keys findNode accepts, and the G and F labels share names with the
        // items getPrimaryItems builds.
        lst.add(new Component(275, 175, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, 40, -100));
        lst.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        lst.add(new Component(225, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        lst.add(new Component(350, 50, SchematicElement.RESISTOR, "R3", 0, -35, 0, -55));
        lst.add(new Component(150, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, -20, -50, -40, 2));
        lst.add(new Component(150, -50, SchematicElement.GROUND));
        lst.add(new Component(225, -50, SchematicElement.GROUND));

        lst.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        lst.add(new Polyline(new float[]{150, 150, 225}, new float[]{25, 150, 150}));
        lst.add(new Polyline(new float[]{225, 225, 325}, new float[]{100, 50, 50}));
        lst.add(new Polyline(new float[]{425, 425, 475}, new float[]{50, 150, 150}));

        lst.add(new Junction(150, 150));
        lst.add(new Junction(225, 50));
        lst.add(new Junction(425, 125));

        lst.add(new TextLabel("G", 100, -125));
        lst.add(new TextLabel("F", 100, -150));

        return lst;
    }

    // gain 1 + R3 / R2, unity without R2
    @Override
    final double getNaturalFrequency() {
        // Both branches of computeTable set R2 to -1 whenever gain is at most 1, which lands here
        // as unity. Otherwise, for example, R2 = 1 kΩ and R3 = 2.2 kΩ give 3.2.
        if (r2 < 0) return 1.0;
        return 1 + r3Actual / r2;
    }

    // cutoff frequency
    @Override
    final double getQFactor() {
        // For example, R1 = 10 kΩ and C1 = 15.9 nF give about 1000 Hz.
        return 1 / (2 * Math.PI * getTimeConstant());
    }

    private double getMinGbw() {
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), 0.5);
    }

    // R1 * C1
    private double getTimeConstant() {
        return r1 * cap;
    }

    @Override
    public void solve(int idResolve, String[] values, double[] vals, double[] vale, double[] voltage) throws AnalysisException {
        try {
            // Ids 1 to 3 are the TuneOption ids from getNodes, and values arrive in that option's
            // column order. Option 1 takes R2 then R3, option 2 takes R1 then C1, and option 3
            // takes C1 then R1; any other id changes nothing.
            switch (idResolve) {
                case 1:
                    // Each typed value is stored as both the nominal and the used value of its
                    // part.
                    r2 = r3Std = UnitFormatter.parseValue(values[0]);
                    r3Actual = r3 = UnitFormatter.parseValue(values[1]);
                    break;
                case 2:
                    r1 = r2Std = UnitFormatter.parseValue(values[0]);
                    cap = r1Std = UnitFormatter.parseValue(values[1]);
                    break;
                case 3:
                    cap = r1Std = UnitFormatter.parseValue(values[0]);
                    r1 = r2Std = UnitFormatter.parseValue(values[1]);
                    break;
            }
        } catch (NumberFormatException ex) {
            // Unparsable input reaches the caller as an AnalysisException carrying the parser's
            // message.
            throw new AnalysisException(ex.getMessage());
        }
    }

    @Override
    public double[] frequencyResponse(double[] f) {
        // Builds 1 + jω·R1·C1 for each frequency and divides it by the pair (0, ω·C1), writing the
        // quotient's magnitude. Where ω·R1·C1 = 1, the numerator's magnitude is √2.
        double prod = getTimeConstant();
        double a = cap;
        final int count;
        double[] res = new double[count = f.length];
        for (int i = 0; i < count; i++) {
            final double omega = f[i] * 2 * Math.PI;
            Complex c = new Complex(1.0, prod * omega);
            c = c.divide(0, omega * a);
            res[i] = c.magnitude();
        }
        return res;
    }

    @Override
    public ComponentValue findNode(String name, boolean nonExciting) {
        switch (name) {
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.getMinGbw()));
            case "R1":
                // R1 shows r2Std against r1, R2 shows r3Std against r2, and C1 shows r1Std against
                // cap; unknown names return null.
                return new ComponentValue(this, name, 1, r2Std, r1);
            case "R2":
                return new ComponentValue(this, name, 1, r3Std, r2);
            case "R3":
                return new ComponentValue(this, name, 1, r3, r3Actual);
            case "C1":
                return new ComponentValue(this, name, 4, r1Std, cap);
        }
        return null;
    }

    @Override
    public ArrayList getPrimaryItems(boolean reverse) {
        ArrayList lst = new ArrayList();
        lst.add(new ComponentValue(this, "C1", 4, r1Std, cap));
        lst.add(new ComponentValue(this, "R1", 1, r2Std, r1));
        lst.add(new ComponentValue(this, "R2", 1, r3Std, r2));
        lst.add(new ComponentValue(this, "R3", 1, r3, r3Actual));
        double fNat = getNaturalFrequency();
        double qFactor = getQFactor();
        lst.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(fNat, qFactor, 0.5))));
        lst.add(new ComponentValue(this, "G", -49, formatGainInfo(fNat)));
        lst.add(new ComponentValue(this, "F", -49, formatCutoffFreq(qFactor)));

        return lst;
    }

    @Override
    public float[][] getCurve() {
        return new float[][]{{1, 1}, {1}};
    }

    @Override
    public ArrayList getSecondaryItems(boolean reverse) {
        ArrayList al = new ArrayList();
        double fNat = getNaturalFrequency();
        double qFactor = getQFactor();
        double gbw = FilterBase.scaledGain(fNat, qFactor, 0.5);
        al.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(fNat), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(fNat)))));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(qFactor)));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gbw)));
        return al;
    }

    @Override
    public ArrayList getDisplayItems(boolean reverse) {
        return defaultLayout();
    }

    @Override
    public void computeTable(double[] vldz, double[] vldzInv, double[] stdVals) {
        // Without a series, C1 comes from defaultStep and R1 is derived from the snapped cap.
        // R1·C1 therefore equals 1/(2π·freq) exactly, before any later rounding.
        if (vldz == null) {
            r1Std = CircuitComponent.defaultStep(freq);
            cap = Solver.roundToSeries(r1Std, vldzInv);
            r2Std = 1 / (2 * Math.PI * freq * cap);
            r3Std = -1;
            r3 = 0;
            // R2 is fixed at 1 kΩ. For example, gain 3 gives R3 = 2 kΩ, and 1 + 2/1 = 3. At gain 1
            // or below, R2 stays -1 and R3 stays 0.
            if (gain > 1) {
                r3Std = 1e3;
                r3 = (gain - 1) * r3Std;
            }
            r1 = r2Std;
            r2 = r3Std;
            r3Actual = r3;
            return;
        }

        // Resetting first means a gain of 1 or less leaves R2 at -1 and R3 at zero, even after an
        // earlier run with a higher gain.
        r2 = -1;
        r3Std = -1;
        r3Actual = 0;
        r3 = 0;
        if (gain > 1) {
            // Only the first candidate is taken. It comes from a helper that receives this object,
            // so it can call evaluate and getDeviation. R2's nominal and used value are both its
            // baseValue, R3's nominal is its exactValue and R3's used value its seriesValue.
            final Object o = CircuitComponent.findTransferCandidates(this, 1e3, vldz).get(0);
            SchematicPart t = (SchematicPart) o;
            r3Std = t.baseValue;
            r2 = r3Std;
            r3 = t.exactValue;
            r3Actual = t.seriesValue;
        }
        // This is the R1·C1 target, about 1.59e-4 s at 1 kHz.
        double targetProd = 1 / (2 * Math.PI * freq);
        double deltaMin = Double.MAX_VALUE;
        double[] cVal = new double[2];
        // Walks resistor values from the series, with 1e3 passed as the start. The outer do-while
        // always tests at least one value before checking hasNext.
        Solver.FreqIterator frq = Solver.iterate(1e3, vldz);
        do {
            double rValue = frq.next();
            double capTest = targetProd / rValue;
            // findBracket fills cVal and returns mod. The inner loop then reads cVal[mod−1] down
            // to cVal[0], so each capacitor it supplies is tried against this resistor.
            int mod = Solver.findBracket(capTest, vldzInv, cVal);
            do {
                mod--;
                double capActual = cVal[mod];
                double delta = Math.abs(rValue * capActual - targetProd);
                // Strict < keeps the first of equally close pairs. R1 is itself a series value, so
                // its nominal and used value are the same.
                if (delta < deltaMin) {
                    deltaMin = delta;
                    r1 = rValue;
                    r2Std = rValue;
                    r1Std = capTest;
                    cap = capActual;
                }
            } while (mod > 0);
        } while (frq.hasNext());
    }

    @Override
    public void computeResponse(double[] vldzValues, double[] vldzResponse, double[] voltage) {
        // Re-snaps each nominal: C1 against vldzResponse and the three resistors against
        // vldzValues; gain and freq are not consulted.
        cap = Solver.roundToSeries(r1Std, vldzResponse);
        r1 = Solver.roundToSeries(r2Std, vldzValues);
        r2 = Solver.roundToSeries(r3Std, vldzValues);
        r3Actual = Solver.roundToSeries(r3, vldzValues);
    }

    @Override
    public void calculate(DataMap dataMap) throws AnalysisException {
        gain = dataMap.getDouble("Gain");
        freq = dataMap.getDouble("Freq");
    }

    @Override
    public double evaluate(double value) {
        // Returns the R3 that reaches the target gain for an R2 of value; for example, gain 3 and
        // 1 kΩ give 2 kΩ.
        return (gain - 1) * value;
    }

    @Override
    public double getDeviation(double actual, double expected) {
        // When actual/expected is the achieved R3/R2 ratio, this is the relative gain error; for
        // example, gain 3 with a ratio of 2.2 gives (3.2 − 3)/3 ≈ 0.067.
        return (actual / expected + 1.0 - gain) / gain;
    }

    @Override
    public TuneOption[] getNodes() {
        ArrayList<TuneOption> al = new ArrayList<>();
        // Options 2 and 3 both tune the corner, one starting from R1 and the other from C1; their
        // ids match the cases in solve and analyze.
        al.add(new TuneOption(2, TheApp.getStringById(R.string.TuneLblFreq3db), TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(this.freq)), "R1", UnitFormatter.formatResistanceCompact(r1), ResistanceUnit.values(), new String[]{"R1", "C1", TheApp.getStringById(R.string.TuneHdrF3db)}));
        al.add(new TuneOption(3, TheApp.getStringById(R.string.TuneLblFreq3db), TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(this.freq)), "C1", UnitFormatter.formatFaradsCompact(cap), CapacitanceUnit.values(), new String[]{"C1", "R1", TheApp.getStringById(R.string.TuneHdrF3db)}));
        // The gain option is inserted at the front, and only above unity, because at unity
        // computeTable leaves R2 at -1.
        if (gain > 1) {
            al.add(0, new TuneOption(1, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))), "R2", UnitFormatter.formatResistance(r2), ResistanceUnit.values(), new String[]{"R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)}));
        }

        return al.toArray(new TuneOption[al.size()]);
    }

    @Override
    public void analyze(int resolveId, double expectedValue, double[] vldz, double[] vldzInv, double[] stdVals, Network.Listener listener) {
        switch (resolveId) {
            case 1:
                // Gain rows come from the shared helper, with this object as the transfer
                // function, plus the expected R2 and ten times it.
                CircuitComponent.addTransferRows(listener, this, expectedValue, expectedValue * 10, UnitFormatter::formatResistance, vldz);
                break;

            // R1 from the series, C1 matched to the cutoff frequency
            case 2:
                // Despite its name, freq1 is the R1·C1 product for the target corner, not a
                // frequency. For each series R, C is snapped and the achieved corner reported; for
                // example, 10 kΩ with C snapped to 15 nF gives about 1061 Hz.
                double freq1 = 1 / (2 * Math.PI * freq);
                Solver.FreqIterator frq = Solver.iterate(expectedValue, vldz);
                do {
                    double val = frq.next();
                    double val2 = Solver.roundToSeries(freq1 / val, vldzInv);
                    listener.onResult(new String[]{UnitFormatter.formatResistance(val), UnitFormatter.formatFarads(val2), UnitFormatter.formatHertz(1 / (2 * Math.PI * val * val2))});
                } while (frq.hasNext() && listener.isDone());
                break;

            // C1 from the series, R1 matched to the cutoff frequency
            case 3:
                freq1 = 1 / (2 * Math.PI * freq);
                // Same search with the roles swapped: capacitors walk vldzInv from the expected
                // value, and R is snapped in vldz.
                frq = Solver.iterate(expectedValue, vldzInv);
                do {
                    double val = frq.next();
                    double val2 = Solver.roundToSeries(freq1 / val, vldz);
                    listener.onResult(new String[]{UnitFormatter.formatFarads(val), UnitFormatter.formatResistance(val2), UnitFormatter.formatHertz(1 / (2 * Math.PI * val2 * val))});
                } while (frq.hasNext() && listener.isDone());
                break;
        }
    }

    @Override
    public Complex[] getTransfer(int separatorLength, double[] freq) {
        // The gain goes in unchanged, whereas LowpassOnePoleInv passes it negated to the same
        // helper.
        return FilterBase.lowpassFirstOrderComplexSamples(freq, this.getNaturalFrequency(), this.getTimeConstant());
    }

    @Override
    public ScalableValue[] getNoise(int separatorLength, double minFrequency, double maxFrequency, int signalVoltageV) {
        return FilterBase.oneMinusExpSamples(minFrequency, maxFrequency, signalVoltageV, this.getNaturalFrequency(), this.getTimeConstant());
    }

    @Override
    public double[] getMagnitude(int oldScope, double[] freq) {
        // These samples depend only on R1·C1; the gain does not scale them.
        return FilterBase.firstOrderSamples(freq, this.getTimeConstant());
    }

}
