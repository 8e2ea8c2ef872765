package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/** First-order Allpass Filter. */
final class AllpassOnePoleNonInv extends FilterBase implements Serializable {
    /**
     * Nominals and rounded values start at -1 to mark them unset. Until computeTable or
     * computeResponse runs, timeConstant() is (-1)*(-1) = 1 s.
     */
    private double
        /** Corner Frequency [Hz]. */     frequency = 0,
        /** Group Delay [s]. */           sensitivity = 0,
        /** R1 Nominal. */                r1Nominal = -1,
        /** R2 Nominal. */                r2Nominal = -1,
            /** R3 Nominal. */            r3Nominal = -1,
        /** C1 Nominal [F]. */            c1Nominal = -1,
        r1Value = -1, r2Value = -1, r3Value = -1, c1Value = -1;

    public AllpassOnePoleNonInv(int id) {
        super(AllpassType.AllpassOnePoleNonInv, id);
        AbstractMap c = getContext();
        // Input ranges: corner frequency 1 Hz to 1e9 Hz, default "1000"; delay 1e-3 to 1e6 µs,
        // default "17.5". calculate() reads them as 1 kHz and 17.5e-6 s.
        c.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
        c.put("D",    new Message(3, R.string.FltInDelayU,     "17.5", 1e-3, 1e6));
    }

    /**
     * Builds a new list on every call. Junctions sit on wire vertices or segments: (350,175) lies
     * on the vertical run x=350 between y=150 and y=250.
     */
    static ArrayList buildSchematicElements() {
        ArrayList items = new ArrayList<>();
        // Schematic
            items.add(new Component(200, 225, SchematicElement.OPAMP, "U1", 50, -100, TheApp.getStringById(R.string.LblOA), 50, -125));
            items.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
            items.add(new Component( 75, 150, SchematicElement.RESISTOR, "R1",  0, 20,  0, -35));
            items.add(new Component( 75, 250, SchematicElement.RESISTOR, "R2",  0, -35, 0, -55));
            items.add(new Component(275, 250, SchematicElement.RESISTOR, "R3",  0, -35, 0, -55));
            items.add(new Component(150,  50, SchematicElement.GROUND));
            items.add(new Polyline(new float[]{  0, 50,  50}, new float[]{150,150,250}));
            items.add(new Polyline(new float[]{150,150},      new float[]{125,150}));
            items.add(new Polyline(new float[]{150,150,250},  new float[]{200,250,250}));
            items.add(new Polyline(new float[]{350,350,400},  new float[]{250,150,150}));
            items.add(new Junction( 50, 150));
            items.add(new Junction(150, 150));
            items.add(new Junction(150, 250));
            items.add(new Junction(350, 175));
            // Label ids "F" and "D" match the info rows added in getPrimaryItems.
            items.add(new TextLabel("F", 25,-25));
            items.add(new TextLabel("D", 25,-50));
        return items;
    }

    @Override public final ArrayList getDisplayItems(boolean editing) {
        // The layout is the same whether or not editing.
        return buildSchematicElements();
    }

    /** Input impedance at the given frequencies [Hz]. */
    @Override public final double[] frequencyResponse(double[] freq) {
        double tau = timeConstant();
        // Capacitance scaled by the gain R1/R2+1. With R1=87.8 and R2=10k this is C1*1.00878,
        // about 100.9 nF.
        double c = c1Value * (r1Value / r2Value + 1.0);
        int length = freq.length;
        double[] result = new double[length];
        for (int idx = 0; idx < length; idx++) {
            // 6.283185307179586 is 2*pi, turning Hz into rad/s. The result is
            // |1+j*omega*tau|/(omega*c). At 1 kHz with nominal values this is about
            // 1.0016/6.34e-4, roughly 1.58 kOhm. A zero frequency makes the divisor zero.
            double omega = freq[idx] * 6.283185307179586;
            result[idx] = new Complex(1.0, omega * tau).divide(0.0, omega * c).magnitude();
        }
        return result;
    }

    /** Return Transfer Function.
     * @param f Data Points [Hz]
     * @return Transfer Function [] **/
    @Override public final Complex[] getTransfer(int n, double[] f) {
        return FilterBase.allpassComplexSamples(f, 1, timeConstant());
    }

    /** Read the frequency and the group delay wanted there. **/
    @Override public final void calculate(DataMap m) throws AnalysisException {
        frequency = m.getDouble("Freq");
        sensitivity = m.getDouble("D") * 1e-6;
    }

    /** Group delay at the given frequencies [Hz]. **/
    @Override public final double[] getMagnitude(int n, double[] freq) {
        return naturalFrequencySamples(freq, timeConstant());
    }

    /** Set nominal component values and round them to the series.
     * @param dataX resistor series, dataY capacitor series	**/
    @Override public final void computeTable(double[] dataX, double[] dataY, double[] dataP) {
        // The delay 2*tau/(1 + (w*tau)^2) at w = 2*pi*frequency gives tau = R1*C1 =
        // D/(1 + sqrt(1 - (w*D)^2)), the lower root; past the largest delay 1/w it takes tau = 1/w.
        // 17.5 us at 1 kHz gives tau = 8.78 us (corner 18.1 kHz). C1 is the series value near
        // tau/91.15 (100 nF there) and R1 = tau/C1.
        double wd = Math.min(1.0, 2 * Math.PI * frequency * sensitivity);
        double tau = wd / (2 * Math.PI * frequency) / (1.0 + Math.sqrt(1.0 - wd * wd));
        r2Nominal = r3Nominal = 10000.0;
        c1Nominal = Solver.roundToSeries(tau / 91.15, dataY);
        r1Nominal = tau / c1Nominal;
        // computeResponse reads the nominals, so they must be set before this call.
        computeResponse(dataX, dataY, dataP);
    }

    /** Round nominal values to the given series.
     * @param dataX resistor series, dataY capacitor series **/
    @Override public final void computeResponse(double[] dataX, double[] dataY, double[] dataP) {
        // Resistors round to dataX and the capacitor to dataY. dataP is not read.
        c1Value = Solver.roundToSeries(c1Nominal, dataY);
        r1Value = Solver.roundToSeries(r1Nominal, dataX);
        r2Value = Solver.roundToSeries(r2Nominal, dataX);
        r3Value = Solver.roundToSeries(r3Nominal, dataX);
    }

    // Technical Data
	/** Time constant R1*C1. */
	private double timeConstant() {
		return r1Value*c1Value;
	}
    /** Passband gain. */
    @Override final double getNaturalFrequency() {
        // Unity gain, so gainBandwidth() and the gain row both use 1.
        return 1;
    }
    /** Corner frequency 1/(2*pi*R1*C1) [Hz]. */
    @Override final double getQFactor() {
        return 1/(timeConstant()*2*Math.PI);
	}
    /** Minimum gain-bandwidth product of U1.	**/
    private double gainBandwidth() {
        return scaledGain(getNaturalFrequency(), getQFactor(), 0.5);
    }

    /**
     * Kind codes match those used in getPrimaryItems. Any other name, including the "F" and "D"
     * labels, returns null.
     */
    @Override public final ComponentValue findNode(String item1, boolean includeData) {
        switch(item1) {
            case "U1": return new ComponentValue(this, item1, 47, TheApp.getStringById(R.string.LblOA))
                                    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            case "R1": return new ComponentValue(this, item1, 1, r1Nominal, r1Value);
            case "R2": return new ComponentValue(this, item1, 1, r2Nominal, r2Value);
            case "R3": return new ComponentValue(this, item1, 1, r3Nominal, r3Value);
            case "C1": return new ComponentValue(this, item1, 4, c1Nominal, c1Value);
        }
        return null;
    }

    /** Computed and Required Component Values in Definition Order. **/
    @Override public final ArrayList getPrimaryItems(boolean simplify) {
        ArrayList<ComponentValue> items = new ArrayList<>();
        // Order here sets the order of the rows.
        items.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Value));
        items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
        items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
        items.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Value));
        items.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
                    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        // A first-order allpass shifts phase by -90 degrees at its corner frequency.
        items.add(new ComponentValue(this, "F",  -49,
            TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(getQFactor()), UnitFormatter.formatDegrees(-90))));
        // Delay is evaluated at the entered frequency, using the rounded R1 and C1.
        double time = naturalFrequencySamples(new double[]{frequency}, timeConstant())[0];
        items.add(new ComponentValue(this, "D",  -49,
            TheApp.formatString(R.string.FltSchDelay3, UnitFormatter.formatSeconds(time), UnitFormatter.formatDegrees(-degreesFromTurns(frequency, time)), UnitFormatter.formatHertz(frequency)) ));
        return items;
    }
    /** Circuit characteristics. **/
    @Override public final ArrayList getSecondaryItems(boolean simplify) {
        ArrayList<InfoRow> items = new ArrayList<>();
        double f1 = getNaturalFrequency();
        items.add(new InfoRow(TheApp.getStringById(R.string.SchGain),    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(f1), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(f1))) ));
        items.add(new InfoRow(TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(-90)), UnitFormatter.formatHertz(getQFactor()) ));
        // Same delay and phase calculation as in getPrimaryItems.
        double time = naturalFrequencySamples(new double[]{frequency}, timeConstant())[0];
        items.add(new InfoRow(TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(frequency)), String.format("%s / %s",
            UnitFormatter.formatSeconds(time), UnitFormatter.formatDegrees(-degreesFromTurns(frequency, time)))  ));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW),       UnitFormatter.formatHertz(gainBandwidth()) ));
        return items;
    }

    @Override public final ScalableValue[] getNoise(int n, double f1, double f2, int pt) {
        // Uses the same time constant as the transfer function and delay.
        return FilterBase.expStepSamples(f1, f2, pt, 1, timeConstant());
    }
}
