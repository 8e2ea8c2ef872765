/*
 * Sizes and reports a single-capacitor integrator compensator built around an op-amp. calculate
 * reads the boost frequency and the dB gain. computeTable fixes Rfb at 10 kΩ and derives C1 so
 * that the integrator has that gain at the boost frequency. computeResponse then rounds both parts
 * into rfb and c1. The response curve, component rows and info rows read only those rounded values
 * and boostFreq, so calculate and then computeTable must run before any of them, while
 * restoreState keeps the linear Gain and GainDb inputs in step.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class CompensationOpAmpTypeI extends CircuitComponent implements SimulationResult {

    /**
     * Boost frequency in Hz, read from the F input by calculate.
     */
    private double boostFreq = 0;
    /**
     * Linear gain wanted at the boost frequency, converted from GainDb; the linear Gain input
     * reaches it only through restoreState rewriting GainDb.
     */
    private double gain = 0;
    /**
     * Unrounded part values from computeTable; c1user stays -1 until computeTable runs.
     */
    private double rfbuserVal = 10000;
    private double c1user = -1;
    /**
     * Rounded values used by every formula; c1 keeps -1 until computeResponse, so fp0Freq gives a
     * negative frequency before then.
     */
    private double rfb = 10000;
    private double c1 = -1;

    CompensationOpAmpTypeI(int count) {
        super(CompensatorType.CompensationOpAmpTypeI, count);
        AbstractMap ctx = getContext();
        // Each input is registered under the key that calculate and restoreState look up; the
        // defaults 10 dB and 3.162 agree, since 20·log10(3.162) ≈ 10.
        ctx.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        ctx.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        ctx.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
    }

    /**
     * Builds the static part of the schematic that getDisplayItems extends: op-amp, Rfb1 and an
     * unnamed resistor, C1, terminals, wires, junctions and two text hints. A new list is built on
     * each call, so callers can append to it.
     */
    static ArrayList baseComponents()
    {
        ArrayList cs = new ArrayList();
        cs.add(new Component(200, 150, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        cs.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        cs.add(new Component(50, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        cs.add(new Component(200, 200, SchematicElement.CAPACITOR, "C1", -25, 10, 25, 10));
        cs.add(new Component(50, 300, SchematicElement.TERMINAL,  SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        cs.add(new Component(50, 100, SchematicElement.TERMINAL));
        cs.add(new Polyline(new float[] {100, 150}, new float[] {75, 75}));
        cs.add(new Polyline(new float[] {50, 175}, new float[] {200, 200}));
        cs.add(new Polyline(new float[] {150, 150}, new float[] {125, 200}));
        cs.add(new Polyline(new float[] {250, 350, 350, 450}, new float[] {200, 200, 100, 100}));
        cs.add(new Junction(50, 200));
        cs.add(new Junction(150, 200));
        cs.add(new Junction(350, 100));

        //hints
        cs.add(new TextLabel(100, 85, TheApp.getStringById(R.string.SchVref)));
        cs.add(new TextLabel(450, 110, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return cs;
    }


    /**
     * Frequency where the integrator gain 1/(2π·f·Rfb·C1) falls to 1; 10 kΩ and 1.007 nF give
     * about 15.8 kHz, which equals gain × boost frequency (3.162 × 5000).
     */
    private double fp0Freq() {
        return 1.0 / (2 * Math.PI * rfb * c1); //Hz
    }


    private double gbwHz() {
        // Passes unity gain at fp0 and 100 to the inherited product helper, whose result is shown
        // as the op-amp's minimum gain-bandwidth.
        return product(1, fp0Freq(), 100);
    }

    private double gainAtBoost()
    {
        // Equal to fp0Freq()/boostFreq: 15.8 kHz / 5000 Hz gives back 3.162, the asked gain, up to
        // the rounding of C1.
        return 1.0 / (2 * Math.PI * boostFreq * rfb * c1); //gain at boost freq
    }
    
    private String phaseLabel() {
        // Formats the gain at the boost frequency both as a ratio and in dB for the A row.
        double p = gainAtBoost();
        String value = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(p),  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(p)));
        return value;
    }

    @Override
    public final Complex[] fillPoints(int id, double[] freqs, Complex[] response) {
        // The constant 2π·Rfb·C1 is built once per call and scaled by each frequency.
        double c_rf1 = c1 * 2 * Math.PI * rfb;
        for (int i = 0, Nxp = freqs.length; i < Nxp; i++) {
            // Response is -1/(j·2π·f·Rfb·C1), an inverting integrator whose magnitude falls as 1/f
            // and reaches 1 at fp0Freq. Each slot is overwritten, so response must be at least as
            // long as freqs.
            response[i] = new Complex(-1, 0.0).divide(0.0,  1.0 * freqs[i] * c_rf1);
        }
        return response;
    }

    @Override
    public final double[] getValues(int id) {
        // The single value matches the single label "Fp" from getLabels.
        return new double[] {
                fp0Freq() //Hz
        };
    }

    @Override
    public final ComponentValue findNode(String name, boolean inDetail) {

        // Part names match the schematic labels from baseComponents. fc, fp and A match the keyed
        // labels that getDisplayItems adds in detail mode, and any other name, or those three
        // outside detail mode, yields null.
        switch (name) {
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwHz()));

            case "Rfb1":
                // Part rows carry both the computed value and its rounded series value.
                return new ComponentValue(this, name, 1, rfbuserVal, rfb);
            case "C1":
                return new ComponentValue(this, name, 4, c1user, c1);

            default:
                if (inDetail) {
                    switch (name) {
                        case "fc": //boost freq, Hz
                            double fc = boostFreq;
                            return new ComponentValue(this, name, -18, fc, fc);

                        case "fp": //Hz
                            double fp0 = fp0Freq();
                            return new ComponentValue(this, name, -18, fp0, fp0);

                        case "A"://boost gain
                            // This local holds the gain at the boost frequency from the rounded
                            // parts, not the gain input field it shadows.
                            double gain = gainAtBoost();
                            return new ComponentValue(this, name, -26, gain, gain);
                    }
                }
                break;
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean inDetail) {
        ArrayList rows = new ArrayList();
        String val;
        // Row ids cf, pf and A match the keyed TextLabels in getDisplayItems, which place these
        // values on the schematic.
        rows.add(new ComponentValue(this, "Rfb1", 1, rfbuserVal, rfb));
        rows.add(new ComponentValue(this, "C1", 4, c1user, c1));
        rows.add(new ComponentValue(this, "U1", 47,  TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwHz())));

        val = UnitFormatter.formatHertz(boostFreq);
        rows.add(new ComponentValue(this, "cf", -49, val));

        val = UnitFormatter.formatHertz(fp0Freq());
        rows.add(new ComponentValue(this, "pf", -49, val));

        val = phaseLabel();
        // In detail mode the text gets the same ">" prefix used by the detail labels ">fp" and
        // ">fboost".
        rows.add(new ComponentValue(this, "A", -49, inDetail? ">" + val: val));

        return rows;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][] {
                new float[] {1},
                new float[] {1, 1}};
    }


    @Override
    public final ArrayList getSecondaryItems(boolean inDetail) {

        ArrayList items = new ArrayList();
        String label;
        String value;

        double v = fp0Freq();
        label = TheApp.getStringById(R.string.CtrCompFp0);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(label, value));

        // The boost-gain row is added only outside detail mode; the fp0 and gain-bandwidth rows
        // are always present.
        if (!inDetail) {
            v = gainAtBoost();
            label = TheApp.getStringById(R.string.CtrGainBoost);
            value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(v),  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(v)));
            items.add(new InfoRow(label, value));
        }

        v = gbwHz();
        label = TheApp.getStringById(R.string.AmpGBW);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(label, value));

        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean inDetail) {
        // Adds arrow lines, a polyline and text labels to the shared schematic; the keyed labels
        // A, cf and pf, and in detail mode fp and fc, tie to rows or nodes of the same name.
        ArrayList cs = baseComponents();
        cs.add(new ArrowLine(SchematicElement.ARROW, new float[] {25, 25, 475}, new float[] {575, 400, 400}).setArrows(2, 2));                    
        cs.add(new Polyline(SchematicElement.WIRE,  new float[] {25,  75, 425}, new float[] {550, 550, 375}));

        cs.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[] {250, 250}, new float[] {400, 462}).setArrows(2, 2));
        if (inDetail) {
            cs.add(new TextLabel("fp", 375, 410, ">fp", 2));
            cs.add(new TextLabel("fc", 250, 485, ">fboost", 2));

        } else {
            // Outside detail mode, a dashed marker and plain labels name the parts that set fp.
            cs.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] {375, 375}, new float[] {400, 475}));
            cs.add(new TextLabel(375, 485, "Rfb1 C1", 2));
            cs.add(new TextLabel(375, 410, "fp", 2));
            cs.add(new TextLabel(250, 485, "fboost", 2));
        }
        cs.add(new TextLabel("A", 250, 350, 2));
        cs.add(new TextLabel("cf", 250, 375, 2));
        cs.add(new TextLabel("pf", 375, 375, 2));

        return cs;
    }


    @Override
    public final double getScale() {
        // The plot scale comes from fp0, the one characteristic frequency of this circuit.
        return fp0Freq();
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    /**
     * Rfb is chosen, and C1 gives the integrator the asked gain at the boost frequency:
     * 1/(2π·f·Rfb·C1) = gain, so 5000 Hz and 3.162 give about 1 nF.
     */
    @Override
    public final void computeTable(double[] inputFreqs, double[] tolCapVal, double[] tolResVal) {
        rfbuserVal = 10000; 
        rfb = rfbuserVal;
        // C1 scales inversely with gain and frequency: doubling the gain to 6.32 halves C1 to
        // about 0.5 nF.
        c1user = 1.0 / (2 * Math.PI * boostFreq * rfbuserVal * gain);
        computeResponse(inputFreqs, tolCapVal, tolResVal);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public final void computeResponse(double[] inputFreqs, double[] tolCapVal, double[] tolResVal) {
        // C1 is rounded with tolCapVal and Rfb with the inputFreqs array; all derived frequencies
        // and the response read these rounded values, not the user ones.
        c1 = Solver.roundToSeries(c1user, tolCapVal);
        rfb = Solver.roundToSeries(rfbuserVal, inputFreqs);
    }

    @Override
    public final String[] getLabels(int id) {
        return new String[] {"Fp"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // Only GainDb is read; a change to Gain reaches here because restoreState rewrites GainDb
        // from it.
        boostFreq = data.getDouble("F");
        gain = UnitFormatter.dbToRatio(data.getDouble("GainDb"));
    }




    @Override
    public final void restoreState(HashMap allinputs, Object name, Object valueStr) {
        // A positive Gain such as 3.162 becomes GainDb 10; a zero, negative or unparsable Gain
        // blanks GainDb.
        if (name.equals("Gain"))
        {
            try {
                double val = UnitFormatter.parseValue(valueStr.toString());
                if (val > 0) {
                    allinputs.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(val)));
                    return;
                }
                
            } catch (NumberFormatException nfe) {
                //do nothing
            }
            allinputs.put("GainDb", "");
            return;
        }
        
        if (name.equals("GainDb"))
        {
            try {
                double v = UnitFormatter.parseValue(valueStr.toString());
                // Any parsable dB value, negatives included, gives a linear Gain, e.g. -20 dB
                // gives 0.1; unparsable text blanks Gain.
                allinputs.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(v)));
            } catch (NumberFormatException nfe) {
                allinputs.put("Gain", "");
            }
            return;
        }
        
    }

    @Override
    public boolean isSelected(int digsize) {
        return CircuitSupport.isSelected(this, digsize);
    }
}
