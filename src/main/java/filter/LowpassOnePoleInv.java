/*
 * Models a single-pole op-amp low-pass stage whose corner is set by R2·C1 and whose gain magnitude
 * is R2/R1, with the gain passed negated into the transfer samples. calculate stores the target
 * gain and frequency. computeTable then sizes C1, R1 and R2, either directly or against the
 * supplied value series. computeResponse re-snaps the stored nominals, and solve takes typed R1
 * and R2 values and recomputes C1. The reporting methods (items, transfer, noise, magnitude) read
 * the fields left by whichever of those steps ran last.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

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
import calc2.TuneOption;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassOnePoleInv extends FilterBase implements Network, Serializable {
    /**
     * Set only by calculate; both stay 0 until it runs, and computeTable and solve divide by freq.
     */
    private double freq = 0;
    private double gain = 0;

    /**
     * The Std fields hold exact nominal values and the unsuffixed ones the values actually used;
     * all start at -1 until computeTable or solve fills them.
     */
    private double r1Std = -1;
    private double r2Std = -1;
    private double capStd = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double cap = -1;

    LowpassOnePoleInv(int solveRatioTag) {
        super(LowpassTopology.LowpassOnePoleInv, solveRatioTag);
        AbstractMap parameters = getContext();
        // The numeric pairs describe the same span in two units, since 20·log10(0.001) = −60 dB
        // and 20·log10(1000) = 60 dB.
        parameters.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1e3));
        parameters.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        parameters.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
    }

    static ArrayList defaultLayout() {
        ArrayList lst = new ArrayList();
        // Part names here are the keys findNode accepts, and the G and F text labels share their
        // names with the gain and cutoff items built in getPrimaryItems.
        lst.add(new Component(200, 50, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        lst.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        lst.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        lst.add(new Component(175, 100, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
        lst.add(new Component(150, -25, SchematicElement.GROUND));

        lst.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        lst.add(new Polyline(new float[]{150, 150, 250}, new float[]{25, 150, 150}));
        lst.add(new Polyline(new float[]{225, 350}, new float[]{100, 100}));
        lst.add(new Polyline(new float[]{350, 350, 400}, new float[]{0, 150, 150}));

        lst.add(new Junction(150, 150));
        lst.add(new Junction(150, 100));
        lst.add(new Junction(350, 100));
        lst.add(new Junction(350, 150));

        lst.add(new TextLabel("G", 75, -100));
        lst.add(new TextLabel("F", 75, -125));

        return lst;
    }

    // gain magnitude R2 / R1
    @Override
    final double getNaturalFrequency() {
        // For example, R1 = 10 kΩ and R2 = 22 kΩ give 2.2.
        return r2 / r1;
    }

    // cutoff frequency
    @Override
    final double getQFactor() {
        // With R2 = 10 kΩ and C1 = 15.9 nF the product is about 1.59e-4 s, giving roughly 1000 Hz.
        return 1 / (2 * Math.PI * getTimeConstant());
    }

    private double getMinGbw() {
        // Passes the gain, the cutoff and 0.5 to FilterBase.scaledGain. getValues and
        // getSecondaryItems repeat the same call inline.
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), 0.5);
    }

    // R2 * C1
    private double getTimeConstant() {
        return cap * r2;
    }

    @Override
    public void solve(int idResolve, String[] values, double[] vals, double[] vale, double[] voltage) throws AnalysisException {
        // Only the gain tuning option is handled, and other ids leave every field unchanged.
        // values[0] is R1 and values[1] is R2, in the column order getNodes declares.
        if (idResolve == R.string.TuneLblGain) {
            try {
                r1 = r1Std = UnitFormatter.parseValue(values[0]);
                double r2Value = UnitFormatter.parseValue(values[1]);
                r2Std = r2Value;
                r2 = r2Value;
                // C1 is recomputed from the typed R2 so the corner stays at freq: the exact value
                // goes to capStd and the snapped one to cap. At 1 kHz with R2 = 10 kΩ, capStd ≈
                // 15.9 nF before rounding.
                cap = Solver.roundToSeries(capStd = 1 / (2 * Math.PI * freq * r2Value), vale);
            } catch (NumberFormatException ex) {
                // Unparsable input reaches the caller as an AnalysisException carrying the
                // parser's message.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public double[] frequencyResponse(double[] f) {
        double a = r1;
        final int count;
        double[] vec = new double[count = f.length];
        for (int i = 0; i < count; i++)
            vec[i] = a;
        return vec;
    }

    @Override
    public ComponentValue findNode(String name, boolean nonExciting) {
        switch (name) {
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.getMinGbw()));
            case "R1":
                // Each resistor and capacitor row carries its exact nominal first and its used
                // value second; any other name, including G and F, falls through to null.
                return new ComponentValue(this, name, 1, r1Std, r1);
            case "R2":
                return new ComponentValue(this, name, 1, r2Std, r2);
            case "C1":
                return new ComponentValue(this, name, 4, capStd, cap);
        }
        return null;
    }

    @Override
    public ArrayList getPrimaryItems(boolean reverse) {
        ArrayList lst = new ArrayList();
        lst.add(new ComponentValue(this, "C1", 4, capStd, cap));
        lst.add(new ComponentValue(this, "R1", 1, r1Std, r1));
        lst.add(new ComponentValue(this, "R2", 1, r2Std, r2));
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
    public ArrayList getDisplayItems(boolean reversed) {
        return defaultLayout();
    }

    @Override
    public void computeTable(double[] vldz, double[] vldzInv, double[] stdValues) {
        // Without a resistor series, values are computed directly: C1 from defaultStep, R2 from
        // the cutoff and R1 = R2/gain. R2 comes from the unrounded capStd while cap is snapped, so
        // cap·R2 only approximates the target. For example, capStd = 100 nF at 1 kHz gives R2 ≈
        // 1591.5 Ω, and gain 2 then gives R1 ≈ 795.8 Ω.
        if (vldz == null) {
            capStd = CircuitComponent.defaultStep(freq);
            r2Std = 1 / (2 * Math.PI * freq * capStd);
            r1Std = r2Std / gain;
            cap = Solver.roundToSeries(capStd, vldzInv);
            r1 = r1Std;
            r2 = r2Std;
            return;
        }
        // R2·C1 must equal this product for the corner to sit at freq; at 1 kHz it is about
        // 1.59e-4 s.
        double targetProduct = 1 / (2 * Math.PI * freq);
        double minError = Double.MAX_VALUE;
        // Each candidate supplies c.seriesValue as the R2 used in the product, c.exactValue as the R2
        // nominal and c.baseValue as R1. Strict < keeps the first of equally good pairs. An empty list
        // leaves all fields as they were.
        final ArrayList vals = CircuitComponent.findRatioCandidates(gain, 1e3, vldz);
        for (Object val1 : vals) {
            SchematicPart c = (SchematicPart) val1;
            // The capacitor that would hit the product exactly with this R2 is snapped to the
            // series. For example, 10 kΩ needs 15.9 nF, and if that snaps to 15 nF the error is
            // |1e4·1.5e-8 − 1.59e-4| ≈ 9.2e-6.
            double testCap = targetProduct / c.seriesValue;
            double realCap = Solver.roundToSeries(testCap, vldzInv);
            // The error is absolute, in seconds, so candidates are ranked by how far the achieved
            // product sits from the target.
            double error = Math.abs(c.seriesValue * realCap - targetProduct);
            if (error < minError) {
                minError = error;
                capStd = testCap;
                cap = realCap;
                r1Std = c.baseValue;
                r1 = r1Std;
                r2Std = c.exactValue;
                r2 = c.seriesValue;
            }
        }
    }

    @Override
    public void computeResponse(double[] vldz, double[] vldzInv, double[] distribution) {
        // Re-snaps the stored nominals, resistors against vldz and the capacitor against vldzInv,
        // in the same roles computeTable uses; gain and freq are not consulted.
        cap = Solver.roundToSeries(capStd, vldzInv);
        r1 = Solver.roundToSeries(r1Std, vldz);
        r2 = Solver.roundToSeries(r2Std, vldz);
    }

    @Override
    public void calculate(DataMap dataMap) throws AnalysisException {
        // Only Gain and Freq are read; computeTable and solve need both set first.
        gain = dataMap.getDouble("Gain");
        freq = dataMap.getDouble("Freq");
    }

    @Override
    public TuneOption[] getNodes() {
        // The single option's id, R.string.TuneLblGain, is the value solve and analyze test for.
        // Its columns R1, R2 and deviation fix the order in which solve reads values.
        return new TuneOption[]{new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))), "R1", UnitFormatter.formatResistance(r1), ResistanceUnit.values(), new String[]{"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)})};
    }

    @Override
    public void analyze(int resolveId, double expectedValue, double[] vldz, double[] vldzInv, double[] stdValues, Network.Listener listener) {
        if (resolveId == R.string.TuneLblGain) {
            // Passes the target gain, the expected R1 value and ten times it to the shared ratio
            // helper, together with the resistor series.
            CircuitComponent.addRatioRows(listener, this.gain, expectedValue, expectedValue * 10, (val) -> UnitFormatter.formatResistance(val), vldz);
        }
    }

    @Override
    public Complex[] getTransfer(int separatorLength, double[] freq) {
        // Hands the gain negated to the shared first-order helper, unlike LowpassOnePoleNonInv,
        // which passes it unchanged.
        return FilterBase.lowpassFirstOrderComplexSamples(freq, -this.getNaturalFrequency(), this.getTimeConstant());
    }

    @Override
    public ScalableValue[] getNoise(int separatorLength, double minFrequency, double maxFrequency, int signalVoltageV) {
        return FilterBase.oneMinusExpSamples(minFrequency, maxFrequency, signalVoltageV, -this.getNaturalFrequency(), this.getTimeConstant());
    }

    @Override
    public double[] getMagnitude(int oldScope, double[] freq) {
        // These magnitude samples depend only on R2·C1; the gain does not enter.
        return FilterBase.firstOrderSamples(freq, this.getTimeConstant());
    }

}
