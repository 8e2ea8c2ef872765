/*
 * Sizes and reports a type II compensator: an op-amp integrator whose feedback puts R1 in series
 * with C1, giving a zero at fz1 that adds phase boost. calculate reads the boost frequency, the dB
 * gain and either a phase boost or a zero frequency. computeTable turns these into unrounded Rfb,
 * R1 and C1, and computeResponse rounds them into rfb, r1 and c1. The response and report methods
 * read only the rounded values, so calculate and then computeTable must run first, while
 * restoreState keeps Gain and GainDb in step and makes P and Z1 alternatives.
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

final class CompensationOpAmpTypeII extends CircuitComponent implements SimulationResult {

    /**
     * Inputs set by calculate: the boost frequency in Hz, and the linear gain converted from
     * GainDb.
     */
    private double boostFreq = 0;
    private double gain = 0;
    /**
     * Only one of phaseBoost and zeroFreq drives computeTable: a positive phaseBoost wins,
     * otherwise zeroFreq is used; calculate rejects the case where both are 0 or less.
     */
    private double phaseBoost = 0; //deg
    private double zeroFreq = 0; //Hz
    private double rfbuserVal = 10000;

    /**
     * Rounded values read by every formula; c1 and r1 stay -1 until computeResponse.
     */
    private double c1 = -1;
    private double r1 = -1;
    private double rfb = 10000;
    /**
     * Unrounded values from computeTable, before series rounding.
     */
    private double c1user = -1;
    private double r1user = -1;


    CompensationOpAmpTypeII(int count) {
        super(CompensatorType.CompensationOpAmpTypeIIa, count);
        AbstractMap ctx = getContext();
        ctx.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        ctx.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        ctx.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        // P and Z1 are alternatives; Z1 starts on the auto text and P on 25, so the zero starts
        // out placed by the phase boost.
        ctx.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        ctx.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
    }

    static ArrayList baseComponents()
    {
        ArrayList cs = new ArrayList();
        cs.add(new Component(200, 150, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        cs.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        cs.add(new Component(50, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        cs.add(new Component(275, 200, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        cs.add(new Component(200, 200, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
        cs.add(new Component(50, 300, SchematicElement.TERMINAL,  SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        cs.add(new Component(50, 100, SchematicElement.TERMINAL));
        cs.add(new Polyline(new float[] {100, 150}, new float[] {75, 75}));
        cs.add(new Polyline(new float[] {50, 175}, new float[] {200, 200}));
        cs.add(new Polyline(new float[] {150, 150}, new float[] {125, 200}));
        cs.add(new Polyline(new float[] {350, 350, 450}, new float[] {200, 100, 100}));
        cs.add(new Junction(50, 200));
        cs.add(new Junction(150, 200));
        cs.add(new Junction(350, 100));

        //hints
        cs.add(new TextLabel(100, 85, TheApp.getStringById(R.string.SchVref)));
        cs.add(new TextLabel(450, 110, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return cs;
    }


    /**
     * Frequency where the integrator term 1/(2π·f·Rfb·C1) alone reaches 1; 10 kΩ and 1.111 nF give
     * about 14.3 kHz.
     */
    private double fp0Freq() {
        return 1.0 / (2 * Math.PI * rfb * c1); //Hz
    }

    /**
     * Zero frequency 1/(2π·R1·C1): 13.36 kΩ and 1.111 nF give about 10.7 kHz. Before
     * computeResponse both factors are -1, so this returns 1/(2π) ≈ 0.16 Hz.
     */
    private double fz1Freq() {
        return 1 / (2 * Math.PI * r1 * c1); //Hz
    }

    private double gbwHz() {
        double freqz = fz1Freq();
        // Evaluates the response at fz1, where |1 + jf/fz1| is √2, and passes that magnitude, fz1
        // and 100 to the inherited product helper.
        return product(fillPoints(0, new double[] {freqz}, new Complex[1])[0].magnitude(), freqz, 100);
    }

    private static double phaseOf(Complex p) {
        // The response at f has phase 90° + atan(f/fz1), so subtracting 90 leaves the boost
        // atan(f/fz1); at 5000 Hz with fz1 near 10.7 kHz that is 25°.
        return p.phaseDegrees() - 90;
    }



    @Override
    public final Complex[] fillPoints(int id, double[] freqs, Complex[] response) {

        double c_r1 = -c1 * r1;
        double c_rf1 = c1 * rfb;
        for (int i = 0, Nxp = freqs.length; i < Nxp; i++) {
            // ω is formed per point because both numerator and denominator scale with it; response
            // must be at least as long as freqs.
            double w = 2 * Math.PI * freqs[i];
            response[i] = new Complex(-1.0, w * c_r1).divide(0.0, w * c_rf1);
        }
        return response;
    }

    @Override
    public final double[] getValues(int id) {
        // The single value fz1 matches the single label "Fz1" from getLabels.
        return new double[] {
                fz1Freq() //Hz
        };
    }

    @Override
    public final ComponentValue findNode(String name, boolean inDetail) {

        // Names match the part labels and, in detail mode, the keyed labels fc, fz1 and fp0 from
        // getDisplayItems; other names yield null.
        switch (name) {
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwHz()));

            case "Rfb1":
                return new ComponentValue(this, name, 1, rfbuserVal, rfb);
            case "C1":
                return new ComponentValue(this, name, 4, c1user, c1);
            case "R1":
                return new ComponentValue(this, name, 1, r1user, r1);

            default:
                if (inDetail) {
                    switch (name) {
                        case "fc": //boost freq, Hz
                            double fc = boostFreq;
                            return new ComponentValue(this, name, -18, fc, fc);

                        case "fz1"://Hz
                            double fz1 = fz1Freq();
                            return new ComponentValue(this, name, -18, fz1, fz1);

                        case "fp0"://Hz
                            double fp0 = fp0Freq();
                            return new ComponentValue(this, name, -18, fp0, fp0);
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
        rows.add(new ComponentValue(this, "Rfb1", 1, rfbuserVal, rfb));
        rows.add(new ComponentValue(this, "R1", 1,  r1user, r1));
        rows.add(new ComponentValue(this, "C1", 4,  c1user, c1));
        rows.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwHz())));
        val = UnitFormatter.formatHertz(boostFreq);
        // The boost-frequency row uses a different format string in detail mode.
        rows.add(new ComponentValue(this, "fc", -49, inDetail ? TheApp.formatString(R.string.CtrCompSchInFboost1, val): TheApp.formatString(R.string.CtrCompSchFboost1, val)));

        // The pf0 row exists only in detail mode, matching the pf0 label that getDisplayItems adds
        // only then.
        if (inDetail) {
            val = UnitFormatter.formatHertz(fp0Freq());
            rows.add(new ComponentValue(this, "pf0", -49,  val));
        }
        val = UnitFormatter.formatHertz(fz1Freq());
        rows.add(new ComponentValue(this, "zf1", -49,  val));

        // One response point at boostFreq feeds both the A and P rows; with rounded parts these
        // land close to the asked gain and phase boost, not exactly on them.
        Complex[] res = fillPoints(0, new double[] {boostFreq}, new Complex[1]); //test node at boost freq
        double boostGain = res[0].magnitude();
        val = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber( boostGain ),  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(boostGain)));
        rows.add(new ComponentValue(this, "A", -49,  val));

        double ph = phaseOf(res[0]);
        val = TheApp.formatString(R.string.CtrCompSchPhase1,  UnitFormatter.formatDegrees(ph));
        rows.add(new ComponentValue(this, "P", -49,  val));

        return rows;
    }

    @Override
    public final float[][] getCurve()
    {
        return new float[][] {
                new float[] {1},
                new float[] {1, 1},
                new float[] {1},
                new float[] {1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean inDetail) {
    	
        ArrayList items = new ArrayList();
        String label;
        String value;

        // The fp0 and fz1 rows come first, then the gain and phase at the boost frequency, then
        // gain-bandwidth; unlike type I, every row appears in both modes.
        double v = fp0Freq();
        label = TheApp.getStringById(R.string.CtrCompFp0);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(label, value));

        v = fz1Freq();
        label = TheApp.getStringById(R.string.CtrCompFz1);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(label, value));
    	
        Complex[] res = fillPoints(0, new double[] {boostFreq}, new Complex[1]); //test node at boost freq

        v = res[0].magnitude();
        label = TheApp.getStringById(R.string.CtrGainBoost);
        value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(v),  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(v)));
        items.add(new InfoRow(label, value));

        v = phaseOf(res[0]);
        label = TheApp.getStringById(R.string.CtrCompPhaseBoost);
        value = UnitFormatter.formatDegrees(v);
        items.add(new InfoRow(label, value));

        v = gbwHz();
        label = TheApp.getStringById(R.string.AmpGBW);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(label, value));
        return items;
     }

    @Override
    public final ArrayList getDisplayItems(boolean inDetail)
    {
        // Adds arrows, wires and dashed guide lines to the shared schematic; the keyed labels fc,
        // fz1, fp0, pf0, zf1, P and A tie to findNode names or getPrimaryItems ids of the same
        // key.
        ArrayList cs = baseComponents();
        cs.add(new ArrowLine(SchematicElement.ARROW, new float[] {25, 25, 475}, new float[] {575, 400, 400}).setArrows(2, 2));                    
        cs.add(new Polyline(SchematicElement.WIRE,  new float[] {25, 75, 175, 425, }, new float[] {550, 550, 500, 500}));
        cs.add(new Polyline(SchematicElement.WIRE,  new float[] { 25,  50,  100, 150,  200, 425, }, new float[] { 475, 475, 425, 425, 475, 475}));
        // In detail mode an extra dashed line and the fp0 and pf0 labels are drawn.
        if (inDetail) {
            cs.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] {175, 375}, new float[] {500, 400}));
        }        
        cs.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] {175, 175}, new float[] {400, 500}));
        cs.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] {175, 199}, new float[] {425, 425}));
        cs.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[] {187, 187}, new float[] {400, 500}).setArrows(2, 2));
        cs.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[] {187, 187}, new float[] {425, 465}).setArrows(2, 2));

        if (inDetail) {
            cs.add(new TextLabel("fc", 175, 510));
            cs.add(new TextLabel("fz1", 170, 405, ">fz1", 1));
            cs.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            cs.add(new TextLabel("pf0", 375, 375, 2));

        } else {
            cs.add(new TextLabel("fc", 175, 510));
            cs.add(new TextLabel(170, 405, "fz1", 1));
            cs.add(new TextLabel(170, 480, "R1 C1", 1));
        }
        cs.add(new TextLabel("zf1", 175, 375, 2));
        cs.add(new TextLabel("P", 250, 325, 2));
        cs.add(new TextLabel("A", 250, 350, 2));

        return cs;
    }


    @Override
    public final double getScale() {
        return fz1Freq();
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    /**
     * Rfb is chosen. The zero gives the phase boost, atan(f/fz1) = boost, or is the one entered;
     * C1 then gives the asked gain |1 + jf/fz1| / (2π·f·Rfb·C1) at the boost frequency. 5000 Hz,
     * 25° and 3.162 give R1 13.4 kΩ and C1 1.111 nF. computeResponse must run last to fill r1 and
     * c1.
     */
    @Override
    public final void computeTable(double[] inputFreqs, double[] tolCapVal, double[] tolResVal) {
        // tan(25°) ≈ 0.466, so a 5000 Hz boost puts the zero at 5000/0.466; a phaseBoost of 0 or
        // less falls back to the entered zero frequency.
        double fz = (phaseBoost > 0) ? boostFreq / Math.tan(Math.toRadians(phaseBoost)) : zeroFreq;
        rfbuserVal = 10000; 
        rfb = rfbuserVal;
        // hypot(1, 0.466) ≈ 1.103 raises the plain-integrator value of about 1.007 nF by that
        // factor, because the zero adds gain at the boost frequency.
        c1user = Math.hypot(1, boostFreq / fz) / (2 * Math.PI * boostFreq * rfbuserVal * gain);
        // R1 comes from the chosen zero and the unrounded C1, so R1·C1 = 1/(2π·fz) before
        // rounding.
        r1user = 1 / (2 * Math.PI * fz * c1user);

        computeResponse(inputFreqs, tolCapVal, tolResVal);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }


    @Override
    public final void computeResponse(double[] inputFreqs, double[] tolCapVal, double[] tolResVal) {
        // Resistors are rounded with inputFreqs and C1 with tolCapVal; r1 and c1 are rounded
        // separately, so the realised fz1 can move off the target zero.
        rfb = Solver.roundToSeries(rfbuserVal, inputFreqs);
        r1 = Solver.roundToSeries(r1user, inputFreqs);
        c1 = Solver.roundToSeries(c1user, tolCapVal);
    }

    @Override
    public final String[] getLabels(int id) {
        return new String[] {"Fz1"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        boostFreq = data.getDouble("F");
        gain = UnitFormatter.dbToRatio(data.getDouble("GainDb"));
        // getDoubleOr supplies 0 as the fallback for P and Z1; if neither ends up positive, no
        // zero can be placed and an AnalysisException is thrown.
        phaseBoost = data.getDoubleOr("P", 0);
        zeroFreq = data.getDoubleOr("Z1", 0);
        if (phaseBoost <= 0 && zeroFreq <= 0)
        {
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
        }
    }




    @Override
    public final void restoreState(HashMap allinputs, Object name, Object valueStr) {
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
                allinputs.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(v)));
            } catch (NumberFormatException nfe) {
                allinputs.put("Gain", "");
            }
            return;
        }
        
        // Entering a phase boost resets Z1 to the auto text, and entering Z1 resets P, so only the
        // latest of the two holds a number.
        if (name.equals("P")) {
            allinputs.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            return;
        }
        
        if (name.equals("Z1")) {
            allinputs.put("P", TheApp.getStringById(R.string.WzdInAuto));
            return;
        }
        
        return;
    }

    @Override
    public boolean isSelected(int digsize) {
        return CircuitSupport.isSelected(this, digsize);
    }
    
}
