/*
 * Sizes a single-op-amp negative impedance converter whose input impedance is −R1·R3/R2. calculate
 * reads the target impedance and a frequency, computeTable sets all three base resistors to the
 * magnitude of the target, and computeResponse rounds them to the given series. The reporting
 * methods then compute the resulting impedance, the gain 1 + R2/R3 and the op-amp GBW figure from
 * the rounded working values.
 */
package gyrator;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * A simple negative impedance converter based on an op amp.
 *
 * The input impedance is -r1*r3/r2.
 */

final class NegImpConverterCircuit extends CircuitComponent {
    /** Target impedance. */
    private double targetImpedance = 0;
    /** Frequency used for the op-amp GBW estimate. */
    private double gbwValue = 0;

    // resistance values
    private double r1Min = -1, r2Min = -1, r3Min = -1;
    private double r1Value = -1, r2Value = -1, r3Value = -1;

    /**
     * "Imp" is in Ω, with a default of -100 and bounds -1e9 to 1e-6. "Freq" has a default of 100k
     * and bounds 1 to 1e9.
     */
    NegImpConverterCircuit(int gyType) {
        super(GyratorType.NegImpConverter, gyType);
        final AbstractMap inputContext = getContext();
        inputContext.put("Imp", new Message(3, R.string.NICInImp, "-100", -1E09, 1e-06));
        inputContext.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1E09));
    }

    /**
     * The gain of the circuit.
     *
     * @return closed-loop gain
     */
    private double gain() {
        // With R2 equal to R3 the gain is 2, which is about 6.02 dB.
        return r2Value/r3Value+1;
    }

    /**
     * Minimum gain bandwidth product of the op amp.
     *
     * @return GBW product of op amp.
     */
    private double openLoopGain() {
        // Passes the gain, the entered frequency and 100 to the inherited product helper. The
        // result is shown as the minimum GBW.
        return product(gain(),gbwValue,100);
    }

    /**
     * The impedance of the circuit.
     *
     * @return port impedance -r1*r3/r2
     */
    private double inputImpedance() {
        // Follows the class formula -R1*R3/R2; the 100 Ohm defaults give -100 Ohm, the default
        // target. An R2 of zero yields an infinite value instead of an
        // exception.
        return -r1Value*r3Value/r2Value;
    }

    /**
     * The component keys "R1" to "R3" and "U1" match findNode. The "Z" and "G" text labels are
     * filled by getPrimaryItems.
     */
    static ArrayList schematicList() {
    	final ArrayList schem = new ArrayList();
        final Component opAmp1 = new Component(150, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100);
        schem.add(opAmp1);
        schem.add(new Component(225, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        schem.add(new Component(225, 0, SchematicElement.RESISTOR,"R2", 0, -35, 0, -55));
        schem.add(new Component(100, -25, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        schem.add(new Component(50,-100,SchematicElement.GROUND));
        schem.add(new Component(100,-100,SchematicElement.GROUND));
        schem.add(new Polyline(new float[] {0,200},new float[] {150,150}));
        schem.add(new Polyline(new float[] {0,50,50},new float[] {0,0,-100}));
        schem.add(new Polyline(new float[] {100,100},new float[] {100,150}));
        schem.add(new Polyline(new float[] {100,100,200}, new float[] {50,0,0}));
        schem.add(new Polyline(new float[] {300,300},new float[] {0,150}));
        schem.add(new Junction(100,0));
        schem.add(new Junction(100,150));
        schem.add(new Junction(300,75));
        schem.add(new TextLabel("Z",0,75,8));
        schem.add(new TextLabel("G",50,-175));
        return schem;
    }

    @Override
    public ComponentValue findNode(String node, boolean verbose) {
        switch(node) {
        case "R1":
            return new ComponentValue(this, node, 1, r1Min, r1Value);
        case "R2":
            return new ComponentValue(this, node, 1, r2Min, r2Value);
        case "R3":
            return new ComponentValue(this, node, 1, r3Min, r3Value);
        case "U1":
            final ComponentValue oa = new ComponentValue(this, node, 47, TheApp.getStringById(R.string.LblOA));
            // The GBW row is added only when verbose is false.
            if(!verbose) {
                oa.addRow(TheApp.getStringById(R.string.ICMinGBW),
                          UnitFormatter.formatHertz(openLoopGain()));
            }
            return oa;
        default:
            return null;
        }
    }

    @Override
    public ArrayList getPrimaryItems(boolean verbose) {
        final ArrayList comp = new ArrayList();
       
        // The resistors carry no tolerance row, unlike the gyrator's.
        comp.add(new ComponentValue(this, "R1", 1, r1Min, r1Value));
        comp.add(new ComponentValue(this, "R2", 1, r2Min, r2Value));
        comp.add(new ComponentValue(this, "R3", 1, r3Min, r3Value));
        final ComponentValue oa = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if(!verbose) {
            oa.addRow(TheApp.getStringById(R.string.ICMinGBW),
                      UnitFormatter.formatHertz(openLoopGain()));
        }
        comp.add(oa);

        // input impedance
        final String zText = UnitFormatter.formatOhms(inputImpedance());
        comp.add(new ComponentValue(this, "Z", -49, zText));

        // gain
        final double k = gain();            
        // The gain is shown both as a ratio and in dB, for example 2 and about 6.02 dB.
        final String gText = TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(k), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(k)));    
        comp.add(new ComponentValue(this, "G", -49, gText));    
        return comp;
    }

    @Override
    public ArrayList getSecondaryItems(boolean verbose) {
        final ArrayList info = new ArrayList();
        info.add(new InfoRow(TheApp.getStringById(R.string.NICImp), UnitFormatter.formatOhms(inputImpedance())));
        // As in findNode, the GBW row appears only when verbose is false.
        if(!verbose) {
            info.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(openLoopGain())));
        }
        return info;
    }

    @Override
    public ArrayList getDisplayItems(boolean verbose) {
    	return schematicList();
    }

    @Override
    public void computeTable(double[] r, double[] c, double[] gain) {
        // -R1*R3/R2 = Z with R1 = R2 = R3 = |Z|; the default -100 Ohm gives 100 Ohm each.
        r1Min = r2Min = r3Min = -targetImpedance;
        // Rounding runs right away, so the working values follow the new base values before any
        // report reads them.
        computeResponse(r, c, gain);
    }

    @Override
    public void computeResponse(double[] r, double[] c, double[] gain) {
        // Each base value is rounded separately. Equal bases give equal working values, which
        // keeps the impedance at −R.
        r1Value = Solver.roundToSeries(r1Min,r);
        r2Value = Solver.roundToSeries(r2Min,r);
        r3Value = Solver.roundToSeries(r3Min,r);
    }

    @Override
    public void calculate(DataMap results) throws AnalysisException {
        // The impedance keeps its sign, and computeTable negates it to get positive resistances.
        targetImpedance = results.getDouble("Imp");
        gbwValue = results.getDouble("Freq");
    }
}
