/*
 * Designs and presents a two-pole Multiple Feedback bandpass stage built from one op-amp, two
 * capacitors and three resistors. calculate stores the gain, centre-frequency and Q targets and
 * rejects targets it cannot meet. setTuneValue, called from computeTable or solve, then sizes
 * exact nominal parts with C1 = C2. computeResponse rounds those parts into the working values
 * that the formulas read. analyze lists series-value alternatives for the user, and solve applies
 * the row that was picked. The display, response and plot methods all derive gain, centre
 * frequency and Q from two circuit terms, b1 from computeDampingTerm and b2 from
 * computeResonanceProduct, so their results are meaningful only after the parts are sized.
 */
package filter;

import schematic.SchematicElement;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassMfbFilter extends FilterBase implements Network, Serializable {
    /**
     * Exact design values from setTuneValue, before any rounding. A value of -1 marks a part that
     * has not been sized yet.
     */
    private double c1Nominal = -1.0;
    private double c2Nominal = -1.0;
    private double r1Nominal = -1.0;
    private double r2Nominal = -1.0;
    private double r3Nominal = -1.0;
    /**
     * Working values: the nominals rounded to a series by computeResponse, or one particular
     * series pairing applied by solve. Every formula below reads these, never the nominals.
     */
    private double c1Value = -1.0;
    private double c2Value = -1.0;
    private double r1Value = -1.0;
    private double r2Value = -1.0;
    private double r3Value = -1.0;
    /**
     * Targets set by calculate. They are zero until it runs, so sizing before calculate gives no
     * finite resistor values.
     */
    private double targetFrequency = 0.0;
    private double targetBandwidth = 0.0;
    private double targetGain = 0.0;
    private double targetQ = 0.0;
    private int tuneIndex = 0;

    // Registers the design inputs for gain, center frequency and Q of this Multiple Feedback stage.
    BandpassMfbFilter(int i) {
        super(BandpassFilterType.BandpassTwoPoleMultipleFeedback, i);
        // calculate later reads Gain, Freq and Q back by these same keys.
        AbstractMap map = getContext();
        map.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        map.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        map.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1.0E9));
        map.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50.0));
    }

    // Builds the schematic layout for the Multiple Feedback bandpass stage.
    static ArrayList layoutComponents() {
        ArrayList list = new ArrayList<>();
        // The part names U1, R1, R2, R3, C1 and C2 are the same names findNode and getPrimaryItems
        // use, so schematic parts and value rows match by name.
        Component component = new Component(300.0f, 75.0f, SchematicElement.OPAMP, "U1", 50.0f, -10.0f, 50.0f, -100.0f);
        list.add(component);
        Component component2 = new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f);
        list.add(component2);
        Component component3 = new Component(150.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -40.0f, 20.0f, -60.0f);
        list.add(component3);
        Component component4 = new Component(250.0f, 125.0f, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0f, -20.0f, 20.0f, -40.0f);
        list.add(component4);
        Component component5 = new Component(175.0f, 150.0f, SchematicElement.CAPACITOR, "C1", -25.0f, 10.0f, 25.0f, 10.0f);
        list.add(component5);
        Component component6 = new Component(175.0f, 50.0f, SchematicElement.CAPACITOR, "C2", 0.0f, 25.0f, 0.0f, -40.0f);
        list.add(component6);
        Component component7 = new Component(150.0f, -50.0f, SchematicElement.GROUND);
        list.add(component7);
        Component component8 = new Component(250.0f, -50.0f, SchematicElement.GROUND);
        list.add(component8);
        // Each Polyline takes an array of x and an array of y coordinates for one two-point
        // segment. This one runs from (0,150) to (50,150).
        float[] fArr = new float[2];
        fArr[0] = 0.0f;
        fArr[1] = 50.0f;
        float[] fArr2 = new float[2];
        fArr2[0] = 150.0f;
        fArr2[1] = 150.0f;
        Polyline polyline = new Polyline(fArr, fArr2);
        list.add(polyline);
        float[] fArr3 = new float[2];
        fArr3[0] = 225.0f;
        fArr3[1] = 500.0f;
        float[] fArr4 = new float[2];
        fArr4[0] = 150.0f;
        fArr4[1] = 150.0f;
        Polyline polyline2 = new Polyline(fArr3, fArr4);
        list.add(polyline2);
        float[] fArr5 = new float[2];
        fArr5[0] = 150.0f;
        fArr5[1] = 150.0f;
        float[] fArr6 = new float[2];
        fArr6[0] = 150.0f;
        fArr6[1] = 50.0f;
        Polyline polyline3 = new Polyline(fArr5, fArr6);
        list.add(polyline3);
        float[] fArr7 = new float[2];
        fArr7[0] = 225.0f;
        fArr7[1] = 250.0f;
        float[] fArr8 = new float[2];
        fArr8[0] = 50.0f;
        fArr8[1] = 50.0f;
        Polyline polyline4 = new Polyline(fArr7, fArr8);
        list.add(polyline4);
        float[] fArr9 = new float[2];
        fArr9[0] = 250.0f;
        fArr9[1] = 250.0f;
        float[] fArr10 = new float[2];
        fArr10[0] = 0.0f;
        fArr10[1] = -50.0f;
        Polyline polyline5 = new Polyline(fArr9, fArr10);
        list.add(polyline5);
        float[] fArr11 = new float[2];
        fArr11[0] = 450.0f;
        fArr11[1] = 450.0f;
        float[] fArr12 = new float[2];
        fArr12[0] = 25.0f;
        fArr12[1] = 150.0f;
        Polyline polyline6 = new Polyline(fArr11, fArr12);
        list.add(polyline6);
        // Junction dots sit where segments meet, at points such as (150,150), where the segment
        // from (0,50)->(150,150) meets the vertical run to (150,50).
        list.add(new Junction(150.0f, 150.0f));
        list.add(new Junction(150.0f, 50.0f));
        list.add(new Junction(250.0f, 150.0f));
        list.add(new Junction(250.0f, 50.0f));
        list.add(new Junction(450.0f, 150.0f));
        // The G, F and Q labels are stacked 25 units apart and carry the names of the gain,
        // frequency and Q rows that getPrimaryItems builds.
        list.add(new TextLabel("G", 100.0f, -125.0f));
        list.add(new TextLabel("F", 100.0f, -150.0f));
        list.add(new TextLabel("Q", 100.0f, -175.0f));
        return list;
    }

    // Calculates the gain-bandwidth requirement for this filter's selectivity.
    private final double requiredGainBandwidth() {
        // d is the passband gain and d2 the centre frequency, whatever the method names say. U1's
        // row in findNode and the GBW rows in the two item lists pass the same three values in
        // this order.
        double d = getNaturalFrequency();
        double d2 = getQFactor();
        double d3 = this.computeQ();
        return FilterBase.scaledGain(d, d2, d3);
    }

    // Calculates the achieved quality factor of this Multiple Feedback filter.
    private double computeQ() {
        // With the denominator 1 + b1·s + b2·s², the centre is ω0 = 1/√b2, and Q = √b2/b1 is
        // returned. Example: C1 = C2 = 270 nF, R1 = R2 = 589.5 and R3 = 1179 give √b2 ≈ 1.59e-4
        // and b1 ≈ 1.59e-4, so Q ≈ 1.
        double d = this.computeResonanceProduct();
        double d2 = Math.sqrt(d);
        double d3 = this.computeDampingTerm();
        return d2 / d3;
    }

    // Calculates the first-order term R1*R2*(C1+C2)/(R1+R2).
    private double computeDampingTerm() {
        // This is b1, the s coefficient: R1 in parallel with R2, times C1 + C2. It feeds computeQ,
        // frequencyResponse and the three plot helpers.
        double d = this.r1Value;
        double d2 = this.r2Value;
        double d4 = this.c1Value + this.c2Value;
        return d * d2 * d4 / (d + d2);
    }

    // Calculates the second-order term C1*C2*R1*R2*R3/(R1+R2).
    private double computeResonanceProduct() {
        // This is b2, the s² coefficient. getQFactor turns it into the centre frequency 1/(2π√b2).
        double d = this.r1Value;
        double d2 = this.c1Value;
        double d3 = d * d2;
        double d4 = this.r2Value;
        double d5 = d3 * d4 * this.c2Value * this.r3Value;
        double d6 = d + d4;
        return d5 / d6;
    }

    // Applies the value entered for the tuned capacitor.
    @Override
    public final void solve(int index, String[] result, double[] units, double[] series, double[] param5) throws AnalysisException {
        // Only the single tuning option that getNodes offers is handled. Any other index changes
        // nothing.
        if (index == R.string.TuneLblGainQF) {
            String label = "C1";
            try {
                // result is one row as analyze reported it: capacitance, gain, Q and frequency,
                // parsed back from their formatted strings. A parse failure becomes an
                // AnalysisException.
                String arg0 = result[0];
                double d = UnitFormatter.parseValue(arg0);
                // This resizes every nominal from the chosen capacitance with the same formulas
                // analyze used, so the bracket searches below find the same resistor candidates.
                setTuneValue(label, d, units, series, param5);
                // analyze lists every pairing of the series neighbours of R1, R2 and R3, so the
                // pairing that gives the row's gain, Q and frequency is applied.
                double[] r1s = new double[2], r2s = new double[2], r3s = new double[2];
                // The i-- > 0 form visits each candidate from the last filled index down to 0.
                // findBracket's return value is the number of candidates it filled.
                for (int i = Solver.findBracket(this.r1Nominal, units, r1s); i-- > 0; )
                    for (int j = Solver.findBracket(this.r2Nominal, units, r2s); j-- > 0; )
                        for (int k = Solver.findBracket(this.r3Nominal, units, r3s); k-- > 0; ) {
                            this.r1Value = r1s[i];
                            this.r2Value = r2s[j];
                            this.r3Value = r3s[k];
                            // The three relative errors are summed, and a total under 0.002 marks
                            // this pairing as the row's pairing. Example: a gain of 1.0004 against
                            // a shown 1, with Q and frequency exact, sums to 0.0004 and matches.
                            if (Math.abs(getNaturalFrequency() / UnitFormatter.parseValue(result[1]) - 1) + Math.abs(computeQ() / UnitFormatter.parseValue(result[2]) - 1) + Math.abs(getQFactor() / UnitFormatter.parseValue(result[3]) - 1) < 2e-3)
                                return;
                        }
                // This is reached only when no pairing matched. The loops left the last tried
                // candidates in the fields, so rounding the nominals again restores a consistent
                // set.
                computeResponse(units, series, param5);
            } catch (NumberFormatException ex) {
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    // Calculates the magnitude of the stage's input impedance at each frequency.
    @Override
    public final double[] frequencyResponse(double[] freqs) {
        // The result is the magnitude of (R1+R2 − ω²C1C2R1R2R3 + jωR1R2(C1+C2)) over (1 −
        // ω²C1C2R2R3 + jω(C1+C2)R2), in ohms. At zero frequency it is R1+R2, and at high frequency
        // it tends to R1. Example: R1 = R2 = 589.5 gives 1179 at DC.
        double extraTerm = this.r1Value + this.r2Value;
        // Multiplying by R1+R2 cancels the divisor in both helpers, leaving R1R2(C1+C2) and
        // C1C2R1R2R3.
        double gainCoefficient = this.computeDampingTerm() * extraTerm;
        double resonanceCoefficient = this.computeResonanceProduct() * extraTerm;
        double capacitorSum = this.c1Value + this.c2Value;
        double denominatorLinear = capacitorSum * this.r2Value;
        double denominatorSquare = this.c1Value * this.c2Value * this.r2Value * this.r3Value;
        double[] results = new double[freqs.length];

        int arrayLength = freqs.length;
        int i = 0;
        while (i < arrayLength) {
            // 6.283185307179586 is 2π, which turns hertz into radians per second.
            double omega = freqs[i] * 6.283185307179586;
            double omegaSquared = omega * omega;
            Complex numerator = new Complex(extraTerm - omegaSquared * resonanceCoefficient, omega * gainCoefficient);
            results[i] = numerator.divide(1.0 - omegaSquared * denominatorSquare, denominatorLinear * omega).magnitude();
            i++;
        }
        return results;
    }

    // Returns the value entry for the named component, or null if the name is unknown.
    @Override
    public final ComponentValue findNode(String name, boolean flag) {
        // Each call builds a new entry from the current nominal and working values. The flag
        // argument is not read.
        switch (name) {
            case "C1":
                return new ComponentValue(this, name, 4, this.c1Nominal, this.c1Value);
            case "R1":
                return new ComponentValue(this, name, 1, this.r1Nominal, this.r1Value);
            case "U1":
                // U1 carries no part value, only one row with the minimum gain-bandwidth from
                // requiredGainBandwidth.
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.requiredGainBandwidth()));
            case "R3":
                return new ComponentValue(this, name, 1, this.r3Nominal, this.r3Value);
            case "C2":
                return new ComponentValue(this, name, 4, this.c2Nominal, this.c2Value);
            case "R2":
                return new ComponentValue(this, name, 1, this.r2Nominal, this.r2Value);
            default:
                return null;
        }
    }

    // Creates the displayed component and secondary value rows for the band-pass MFB filter.
    @Override
    public final ArrayList getPrimaryItems(boolean flag) {
        // Part rows come first in the order C1, C2, R1, R2, R3, then U1, then the G, F and Q rows
        // that match the schematic labels.
        ArrayList list = new ArrayList<ComponentValue>();
        list.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1Value));
        list.add(new ComponentValue(this, "C2", 4, this.c2Nominal, this.c2Value));
        list.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1Value));
        list.add(new ComponentValue(this, "R2", 1, this.r2Nominal, this.r2Value));
        list.add(new ComponentValue(this, "R3", 1, this.r3Nominal, this.r3Value));
        // d is the gain, d2 the centre frequency and d3 the Q. Each is computed once and shared by
        // the U1 row and the three label rows.
        double d = getNaturalFrequency();
        double d2 = getQFactor();
        double d3 = this.computeQ();
        list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(d, d2, d3))));
        ComponentValue arg0 = new ComponentValue(this, "G", -49, this.formatGainInfo(d));
        list.add(arg0);
        ComponentValue arg1 = new ComponentValue(this, "F", -49, this.formatCenterFreq(d2));
        list.add(arg1);
        ComponentValue arg2 = new ComponentValue(this, "Q", -49, this.formatQ(d3));
        list.add(arg2);
        return list;
    }

    // Returns a constant table of unit coefficients for this stage.
    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f}};
    }

    // Creates the secondary information rows shown below the filter schematic.
    @Override
    public final ArrayList getSecondaryItems(boolean flag) {
        ArrayList list = new ArrayList<InfoRow>();
        double d = getNaturalFrequency();
        double d2 = getQFactor();
        double d3 = this.computeQ();
        String label = TheApp.getStringById(R.string.SchGain);
        // The gain appears twice: as a plain ratio, and in decibels through ratioToDb20 in the
        // second placeholder.
        String gainFormat = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(d), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(d)));
        InfoRow arg0 = new InfoRow(label, gainFormat);
        list.add(arg0);
        String centerFreqLabel = TheApp.getStringById(R.string.FltCenterFreq);
        String formattedCenterFreq = UnitFormatter.formatHertz(d2);
        InfoRow arg1 = new InfoRow(centerFreqLabel, formattedCenterFreq);
        list.add(arg1);
        String passbandLabel = TheApp.getStringById(R.string.FltPassbandWidth);
        // Bandwidth is centre frequency divided by Q. Example: 1000 Hz at Q 1 gives 1000 Hz, and
        // at Q 5 it gives 200 Hz.
        String passbandHz = UnitFormatter.formatHertz(d2 / d3);
        InfoRow arg2 = new InfoRow(passbandLabel, passbandHz);
        list.add(arg2);
        String qLabel = TheApp.getStringById(R.string.FltQ);
        String qValue = UnitFormatter.formatNumber(d3);
        InfoRow arg3 = new InfoRow(qLabel, qValue);
        list.add(arg3);
        String gbwLabel = TheApp.getStringById(R.string.FltGBW);
        String gbwHz = UnitFormatter.formatHertz(FilterBase.scaledGain(d, d2, d3));
        InfoRow arg4 = new InfoRow(gbwLabel, gbwHz);
        list.add(arg4);
        return list;
    }

    // Calculates the passband gain R3*C2/(R1*(C1+C2)) from the current component values.
    @Override
    final double getNaturalFrequency() {
        // With C1 = C2 this reduces to R3/(2·R1). analyze and setTuneValue use that relation to
        // choose R1 from R3 and the target gain.
        double r2 = this.r3Value * this.c2Value;
        double r3 = this.r1Value * (this.c1Value + this.c2Value);
        return r2 / r3;
    }

    // Returns the schematic elements for this stage.
    @Override
    public final ArrayList getDisplayItems(boolean flag) {
        return BandpassMfbFilter.layoutComponents();
    }

    // Calculates the center frequency from the current component values.
    @Override
    final double getQFactor() {
        // Example: b2 ≈ 2.533e-8 gives √b2 ≈ 1.592e-4. Times 2π that is about 1.0e-3, so the
        // result is about 1000 Hz.
        double d = this.computeResonanceProduct();
        double d2 = Math.sqrt(d);
        d = 6.283185307179586;
        d2 *= d;
        d = 1.0;
        d /= d2;
        return d;
    }

    // Sizes the parts for the targets and rounds them to the given series.
    @Override
    public final void computeTable(double[] units, double[] series, double[] param2) {
        // Equal capacitors of 270 nF at 1 kHz, scaled inversely with the centre frequency and
        // taken from the series; the resistors follow from them as analyze gives them. The
        // default targets of gain 1, 1000 Hz and Q 1 give R1 = R2 = 589.5 and R3 = 2*R1.
        setTuneValue("C1", Solver.roundToSeries(2.7E-4 / this.targetFrequency, series), units, series, param2);
    }

    // Rounds the nominal values to the nearest available series values.
    @Override
    public final void computeResponse(double[] units, double[] series, double[] param2) {
        // Capacitors are rounded against series and resistors against units, the roles every
        // method here gives those two arrays. solve may later replace the resistors with other
        // bracket neighbours.
        this.c1Value = Solver.roundToSeries(this.c1Nominal, series);
        this.c2Value = Solver.roundToSeries(this.c2Nominal, series);
        this.r1Value = Solver.roundToSeries(this.r1Nominal, units);
        this.r2Value = Solver.roundToSeries(this.r2Nominal, units);
        this.r3Value = Solver.roundToSeries(this.r3Nominal, units);
    }

    // Reads the gain, centre frequency and Q targets.
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // Freq, Gain and Q are the keys the constructor registered. The GainDb entry is not read
        // here.
        this.targetFrequency = dataMap.getDouble("Freq");
        this.targetGain = dataMap.getDouble("Gain");
        this.targetQ = dataMap.getDouble("Q");
        // Example: 1000 Hz at Q 2 gives a 500 Hz bandwidth.
        this.targetBandwidth = this.targetFrequency / this.targetQ;
        // Equal capacitors need a gain below 2Q²: R2 = R3/(2(2Q² - G)) has no value otherwise.
        if (this.targetGain >= this.targetQ * this.targetQ * 2.0)
            throw new AnalysisException(TheApp.getStringById(R.string.SchNoSolution));
    }

    // Builds the tuning options and target data displayed to the user.
    @Override
    public final TuneOption[] getNodes() {
        String id = TheApp.getStringById(R.string.TuneLblGainQF);
        Object[] args = new Object[]{UnitFormatter.formatNumber(this.targetQ), UnitFormatter.formatNumber(this.targetGain), UnitFormatter.formatHertz(this.targetFrequency)};
        String targetInfo = TheApp.formatString(R.string.TuneTgtGQF3, args);
        // Only C1 is shown, because after sizing both capacitors are rounded from the same nominal
        // and so are equal.
        String currentValue = UnitFormatter.formatFarads(this.c1Value);
        CapacitanceUnit[] capacitanceUnitArray = CapacitanceUnit.values();
        String[] columnHeaders = new String[4];

        columnHeaders[0] = "C1,C2";

        String hdrGain = TheApp.getStringById(R.string.TuneHdrGain);
        columnHeaders[1] = hdrGain;

        String hdrQ = TheApp.getStringById(R.string.TuneHdrQ);
        columnHeaders[2] = hdrQ;

        String hdrF = TheApp.getStringById(R.string.TuneHdrF);
        columnHeaders[3] = hdrF;

        TuneOption tuneOption = new TuneOption(R.string.TuneLblGainQF, id, targetInfo, "C1,C2", currentValue, capacitanceUnitArray, columnHeaders);
        return new TuneOption[]{tuneOption};
    }

    // Walks the capacitor series and reports the results for the nearest resistor values of each capacitance.
    @Override
    public final void analyze(int nodeIndex, double maxValue, double[] units, double[] series, double[] param5, Network.Listener listener) {
        if (nodeIndex == R.string.TuneLblGainQF) {
            double targetGain = this.targetGain;
            // The tuning search assumes C1 = C2 = C, so R3 = Q/(pi*f*C). For Q = 1, f = 1000 Hz
            // and C = 270 nF, R3 is about 1179 ohms, which matches the default r3Nominal.
            double targetQ = this.targetQ;
            double r3Scale = targetQ / (this.targetFrequency * 3.141592653589793);
            // R1 = R3/(2G), so that the gain R3/(2*R1) is G. For G = 1 this gives R1 = R3/2,
            // about 589.5 ohms.
            double r1Ratio = 1.0 / (targetGain * 2.0);
            // R2 = R3/(2*(2*Q*Q - G)), which is positive only while 2*Q*Q exceeds G. For G = 1 and
            // Q = 1 it is R3/2, about 589.5 ohms.
            double r2Ratio = 1.0 / ((targetQ * targetQ * 2.0 - targetGain) * 2.0);
            double[] r1Candidates = new double[2];
            double[] r2Candidates = new double[2];
            double[] r3Candidates = new double[2];
            // Each capacitance from the series is tried in turn. The three resistors are sized
            // from it with the same ratios setTuneValue uses.
            Solver.FreqIterator capacitors = Solver.iterate(maxValue, series);
            do {
                double capacitance = capacitors.current();
                double r3Target = r3Scale / capacitance;
                // findBracket fills a candidate array and returns how many entries it filled. The
                // nested do-while loops then try every combination, so each capacitance yields up
                // to 2×2×2 = 8 rows.
                int r1Count = Solver.findBracket(r1Ratio * r3Target, units, r1Candidates);
                int r2Count = Solver.findBracket(r2Ratio * r3Target, units, r2Candidates);
                int r3Count = Solver.findBracket(r3Target, units, r3Candidates);
                do {
                    r1Count--;
                    double r1 = r1Candidates[r1Count];
                    int r2Index = r2Count;
                    do {
                        r2Index--;
                        double r2 = r2Candidates[r2Index];
                        int r3Index = r3Count;
                        do {
                            r3Index--;
                            // R3·C, and below it R3·C², stand in the general b2 for C1 = C2. The
                            // factor (R1+R2)/(R1R2) is applied in each formula.
                            double r3TimesC = r3Candidates[r3Index] * capacitance;
                            double r3TimesCSquared = r3TimesC * capacitance;
                            // These are the general formulas with C1 = C2 = C: frequency
                            // 1/(2π√b2), Q √b2/b1 and gain R3/(2R1), so they agree with
                            // getQFactor, computeQ and getNaturalFrequency.
                            double frequency = Math.sqrt((1.0 / r1 + 1.0 / r2) / r3TimesCSquared) / 6.283185307179586;
                            double sqrt = Math.sqrt(r3TimesCSquared * (r1 + r2) / (r1 * r2));
                            double twoC = capacitance + capacitance;
                            // The row order is capacitance, gain, Q, frequency, which matches the
                            // getNodes headers and the indices solve parses.
                            listener.onResult(new String[]{UnitFormatter.formatFarads(capacitance), UnitFormatter.formatNumber(r3TimesC / (twoC * r1)), UnitFormatter.formatNumber(sqrt / twoC), UnitFormatter.formatHertz(frequency)});
                        } while (r3Index > 0);
                    } while (r2Index > 0);
                } while (r1Count > 0);
            } while (capacitors.advance() && listener.isDone());
        }
    }

    // Returns complex filter response samples across the requested frequencies.
    @Override
    public final Complex[] getTransfer(int frequencyIndex, double[] freqs) {
        // The values passed are the negated gain, b1 and b2. G·b1 equals R2R3C2/(R1+R2), the s
        // coefficient of this stage's numerator, and the sign is negative because the stage
        // inverts.
        double d = getNaturalFrequency();
        double d2 = -d;
        d = this.computeDampingTerm();
        double d3 = this.computeResonanceProduct();
        return FilterBase.notchComplexSamples(freqs, d2, d3, d);
    }

    // Takes the tuned value for C1 and C2 and sizes R1, R2 and R3 for the targets as analyze does.
    public final void setTuneValue(String name, double value, double[] units, double[] series, double[] param5) {
        // Both capacitors take the tuned value, which the resistor formulas below assume. Example:
        // 270 nF at 1000 Hz and Q 1 gives R3 ≈ 1179.
        this.c1Nominal = this.c2Nominal = value;
        this.r3Nominal = this.targetQ / (this.targetFrequency * Math.PI * value);
        this.r1Nominal = this.r3Nominal / (this.targetGain * 2.0);
        // 2Q² − G is positive here, because calculate rejects any gain at or above 2Q².
        this.r2Nominal = this.r3Nominal / ((this.targetQ * this.targetQ * 2.0 - this.targetGain) * 2.0);
        computeResponse(units, series, param5);
    }

    // Returns plot segments for the requested frequency range.
    @Override
    public final ScalableValue[] getNoise(int index, double freqStart, double freqEnd, int segmentCount) {
        // This passes the same negated gain, b1 and b2 as getTransfer, together with the frequency
        // range and the segment count.
        double d = getNaturalFrequency();
        double d2 = -d;
        d = this.computeDampingTerm();
        double d3 = this.computeResonanceProduct();
        return FilterBase.bandpassStepSamples(freqStart, freqEnd, segmentCount, d2, d3, d);
    }

    // Returns response values across the requested frequencies.
    @Override
    public final double[] getMagnitude(int index, double[] freqs) {
        // Only b2 and b1 are passed, with b2 first, which is the reverse of the order the other
        // two helpers get. The gain is not used here.
        double d = this.computeDampingTerm();
        double d3 = this.computeResonanceProduct();
        return FilterBase.sinePhaseMagnitudes(freqs, d3, d);
    }
}
