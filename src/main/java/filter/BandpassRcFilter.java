/*
 * Sizes and reports a band-pass stage built from two resistors and two capacitors. calculate
 * stores the requested centre frequency and passband width. computeTable fixes R1 and R2, solves
 * both capacitors so that the product and the sum of the RC time constants hit those targets, and
 * then calls computeResponse to round all four parts to the given series. Every reporting method,
 * from the gain, centre and width texts to the response samples, works from the rounded values, so
 * the reported figures can differ slightly from the request. The required order is calculate, then
 * computeTable, then the readers.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassRcFilter extends FilterBase implements Serializable {

    /**
     * Requested centre frequency and width in hertz, written by calculate and read only by
     * computeTable.
     */
    private double centerFreq, bandwidth;
    /**
     * Ideal part values from computeTable; they stay at -1.0 until it runs.
     */
    private double c1Nominal = -1.0, c2Nominal = -1.0;
    private double r1Nominal = -1.0, r2Nominal = -1.0;
    /**
     * Rounded part values from computeResponse; every formula in this class reads these, not the
     * nominal ones.
     */
    private double c1 = -1.0, c2 = -1.0, r1 = -1.0, r2 = -1.0;

    BandpassRcFilter(int index) {
        super(BandpassFilterType.BandpassRC, index);

        // The "Freq" and "B" keys registered here are the same keys calculate reads back from the
        // DataMap.
        AbstractMap<String, Message> context = getContext();
        context.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1000000000.0));
        context.put("B", new Message(3, R.string.FltInPass, "3000", 2.0, 2000000000.0));
    }

    /**
     * Builds a new list on each call; the G, F and P labels carry the same names as the text items
     * built by getPrimaryItems.
     */
    static ArrayList createLayout() {
        final ArrayList<Object> result = new ArrayList<>();

        // resistor near the input
        result.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        result.add(new Component(250.0f, 125.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -20.0f, 20.0f, -40.0f));

        result.add(new Component(175.0f, 150.0f, SchematicElement.CAPACITOR, "C1", -25.0f, 10.0f, 25.0f, 10.0f));
        result.add(new Component(350.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0f, 0.0f, 10.0f, -40.0f));

        result.add(new Component(250.0f, 50.0f, SchematicElement.GROUND));
        result.add(new Component(350.0f,  50.0f, SchematicElement.GROUND));

        result.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));  // horizontal wire near the input
        result.add(new Polyline(new float[] { 225.0f, 450.0f}, new float[] { 150.0f, 150.0f }));  // horizontal wire near the output
        result.add(new Polyline(new float[] { 350.0f, 350.0f }, new float[] { 50.0f, 75.0f }));  // vertical wire above C2
        result.add(new Junction(250.0f, 150.0f));
        result.add(new Junction(350.0f, 150.0f));

        result.add(new  TextLabel("G", 75.0f, -25.0f));
        result.add(new TextLabel("F", 75.0f, -50.0f));
        result.add(new TextLabel("P", 75.0f, -75.0f));

        return result;
    }

    private double passbandWidth() {
        // This is sumOfProducts() / (2π · productOfValues()). The parts for 1 kHz and 3 kHz give
        // 4.775e-4 / (2π · 2.533e-8) ≈ 3000 Hz. A zero product yields Infinity or NaN here, not an exception.
        return (c1 * r1 + c1 * r2 + c2 * r2) / (c1 * r1 * c2 * r2 * 2.0 * Math.PI);
    }

    private double qualityFactor() {
        // The parts for 1 kHz and 3 kHz give 1.592e-4 / 4.775e-4 ≈ 0.333.
        return Math.sqrt(productOfValues()) / sumOfProducts();
    }

    private double sumOfProducts() {
        // Each term is an RC time constant in seconds. For 1 kHz and 3 kHz the sum is 1.919e-4 +
        // 1.535e-4 + 1.320e-4 ≈ 4.775e-4 s.
        return c1 * r1 + c1 * r2 + c2 * r2;
    }

    private double productOfValues() {
        // Product of the two time constants R1C1 and R2C2 in s²; getQFactor turns it into a
        // frequency as 1/(2π√product).
        return r1 * c1 * r2 * c2;
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        final double taus = -(r2 * c1 * c2);
        final double sum = sumOfProducts(), product = productOfValues();

        final double[] result = new double[frequencies.length];
        // Each output holds the magnitude for the input frequency at the same index, with ω = 2πf;
        // an empty input gives an empty array, and at 0 Hz both arguments passed to divide are
        // zero.
        for (int i = 0, n = frequencies.length; i < n; i++) {
            double omega = 2.0 * Math.PI * frequencies[i], omegaSq = omega * omega;
            result[i] = new Complex(1.0 - omegaSq * product, omega * sum).divide(omegaSq * taus, c1 * omega).magnitude();
        }
        return result;
    }
    
    @Override
    public final ComponentValue findNode(String name, boolean active) {
        // Any name other than the four parts gives null; resistors are tagged 1 and capacitors 4,
        // matching getPrimaryItems.
        switch (name) {
            case "R1":
                return new ComponentValue(this, name, 1, r1Nominal, r1);
            case "R2":
                return new ComponentValue(this, name, 1, r2Nominal, r2);
            case "C1":
                return new ComponentValue(this, name, 4, c1Nominal, c1);
            case "C2":
                return new ComponentValue(this, name, 4, c2Nominal, c2);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean active) {
        ArrayList<Object> result = new ArrayList<>();
        result.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
        result.add(new ComponentValue(this, "C2", 4, c2Nominal, c2));
        result.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        result.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));

        // G is built from the dimensionless ratio of getNaturalFrequency, while the local
        // centerFreq below holds getQFactor, which is the centre frequency in hertz.
        String str = formatGainInfo(getNaturalFrequency());
        result.add(new ComponentValue(this, "G", -49, str));

        final double centerFreq = getQFactor();
        str = TheApp.formatString(R.string.FltSchCenterFreq1, UnitFormatter.formatHertz(centerFreq));
        result.add(new ComponentValue(this, "F", -49, str));

        // centerFreq / qualityFactor() reduces to sumOfProducts() / (2π · productOfValues()), so
        // this equals passbandWidth(), the width asked for.
        str = TheApp.formatString(R.string.FltSchPass1, UnitFormatter.formatHertz(centerFreq / qualityFactor()));
        result.add(new ComponentValue(this, "P", -49, str));
        return result;
    }

    @Override
    public float[][] getCurve() {
        // A fixed one-point curve that does not depend on the part values.
        return new float[][] {
                new float[] { 1.0f }, new float[] { 1.0f }
        };
    }

    @Override
    public final ArrayList getSecondaryItems(boolean active) {
        final ArrayList<Object> result = new ArrayList<>();

        final String letter = TheApp.getStringById(R.string.SchGain);
        // The gain row shows the ratio from getNaturalFrequency both as a plain number and in
        // decibels.
        final double frequency = getNaturalFrequency();
        String str = TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatNumber(frequency),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(frequency)));
        result.add(new InfoRow(letter, str));

        str = TheApp.getStringById(R.string.FltCenterFreq);
        result.add(new InfoRow(str, UnitFormatter.formatHertz(getQFactor())));

        str = TheApp.getStringById(R.string.FltPassbandWidth);
        // The width is computed directly here, and it gives the same value as the P text in
        // getPrimaryItems.
        result.add(new InfoRow(str, UnitFormatter.formatHertz(passbandWidth())));
        return result;
    }

    @Override
    final double getNaturalFrequency() {
        // This is a dimensionless ratio of time constants. The parts for 1 kHz and 3 kHz give
        // 1.535e-4 / 4.775e-4 ≈ 0.322.
        return c1 * r2 / sumOfProducts();
    }

    @Override
    public final ArrayList getDisplayItems(boolean active) {
        // Returns a freshly built layout each time, whatever the value of active.
        return createLayout();
    }

    @Override
    final double getQFactor() {
        // For 1 kHz the product is 1.919e-4 · 1.320e-4 ≈ 2.533e-8 s² and its root is ≈ 1.592e-4 s,
        // which gives 1000 Hz.
        return 1.0 / (2.0 * Math.PI * Math.sqrt(productOfValues()));
    }

    @Override
    public final void computeTable(double[] range, double[] range2, double[] range3) {
        // R1 = 100 and R2 = 0.8·R1. The product R1C1·R2C2 is 1/(2π·centre)² and the sum of time
        // constants is 2π·width·product; R1C1 is the larger root of 1.8·τ² - sum·τ + product = 0.
        // A width below the reach of the ladder (Q above about 0.37) gives the narrowest one.
        r1Nominal = 100.0;
        r2Nominal = 80.0;
        // For 1 kHz the product is 1/(6283.2)² ≈ 2.533e-8 s², and for 3 kHz of width the sum is
        // 2π·3000·2.533e-8 ≈ 4.775e-4 s.
        final double product = 1.0 / Math.pow(2.0 * Math.PI * centerFreq, 2.0);
        final double sum = 2.0 * Math.PI * bandwidth * product;
        final double ratio = 1.0 + r2Nominal / r1Nominal;
        // With ratio 1.8, the discriminant is 2.280e-7 − 1.824e-7 ≈ 4.56e-8, its root is 2.136e-4,
        // and tau1 = 6.911e-4 / 3.6 ≈ 1.920e-4 s. When the discriminant is negative, the clamp
        // leaves only sum, which is then below 2√(ratio·product). The max then picks the double
        // root √(product/ratio).
        final double tau1 = Math.max(sum + Math.sqrt(Math.max(0.0, sum * sum - 4.0 * ratio * product)), 2.0 * Math.sqrt(ratio * product)) / (2.0 * ratio);
        // C1 = 1.920e-4 / 100 ≈ 1.92 µF, and C2 = 2.533e-8 / 1.920e-4 / 80 ≈ 1.65 µF, so R2C2 ≈
        // 1.32e-4 s.
        c1Nominal = tau1 / r1Nominal;
        c2Nominal = product / tau1 / r2Nominal;

        // Calling computeResponse here makes the rounded values follow each new set of nominal
        // values.
        computeResponse(range, range2, range3);
    }

    @Override
    public final void computeResponse(double[] range, double[] range2, double[] range3) {
        // Capacitors are rounded against range2 and resistors against range. If this runs before
        // computeTable, it rounds the -1.0 placeholders.
        c1 = Solver.roundToSeries(c1Nominal, range2);
        c2 = Solver.roundToSeries(c2Nominal, range2);

        r1 = Solver.roundToSeries(r1Nominal, range);
        r2 = Solver.roundToSeries(r2Nominal, range);
    }

    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        // Only stores the inputs; no part value changes until computeTable runs.
        centerFreq = map.getDouble("Freq");
        bandwidth = map.getDouble("B");
    }

    @Override
    public final Complex[] getTransfer(int count, double[] frequencies) {
        // The local named centerFreq holds the dimensionless ratio from getNaturalFrequency, not
        // hertz, and dvd2 is just the sum of time constants.
        final double centerFreq = getNaturalFrequency();
        final double sum = sumOfProducts(), dvn1 = productOfValues(), dvd2 = sum;
        return notchComplexSamples(frequencies, centerFreq, dvn1, dvd2);
    }

    @Override
    public final ScalableValue[] getNoise(int count, double start, double end, int samples) {
        // Passes the same ratio, product and sum as getTransfer, together with the start, end and
        // sample count of the sweep.
        final double centerFreq = getNaturalFrequency();
        final double sum = sumOfProducts(), dvn1 = productOfValues(), dvd2 = sum;
        return bandpassStepSamples(start, end, samples, centerFreq, dvn1, dvd2);
    }

    @Override
    public final double[] getMagnitude(int count, double[] frequencies) {
        // Only the product and the sum of time constants reach sinePhaseMagnitudes, with no gain
        // ratio.
        final double sum = sumOfProducts(), dvn1 = productOfValues(), dvd2 = sum;
        return sinePhaseMagnitudes(frequencies, dvn1, dvd2);
    }
}
