/*
 * Designs an inverting op-amp amplifier whose feedback is a T network of R2, R3 and R4, and
 * reports the design for display. calculate stores the requested gain and frequency. computeTable
 * then writes ideal resistor values into the Min fields and calls computeResponse to round them
 * into the Max fields, and finally sizes R5 from the rounded values. The getters and findNode
 * build rows and schematic items from these fields, so they show the last computed design, and
 * every gain figure uses the rounded Max values. restoreState keeps the Gain and GainDb inputs in
 * step with each other.
 */
package amplifier2;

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
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class InvAmplifier extends CircuitComponent implements Serializable {

    /**
     * Min fields hold the ideal values from computeTable and Max fields their series-rounded
     * counterparts from computeResponse. -1 is the starting value, and for R3 it also marks the T
     * network as left out.
     */
    private double r1Min = -1.0,r2Min = -1.0,r3Min = -1.0,r4Min = -1.0,r5Min = -1.0;
    private double r1Max = -1.0,r2Max = -1.0,r3Max = -1.0,r4Max = -1.0,r5Max = -1.0;
    /**
     * gbwLimit combines lowCutoff and highCutoff, and calculate overwrites them with the requested
     * gain and the Freq input. inputVoltage is only read in this class, so Vi and Vo show the
     * response to a 1 V input.
     */
    private double lowCutoff = 0.0,highCutoff = 1E3,inputVoltage = 1.0;
    /**
     * computeTable reads gain to size the feedback; the start value 1000 matches the Gain default
     * text.
     */
    private double gain = 1000.0;

    InvAmplifier(int id) {
        super(AmplifierType.InvAmplifierTFeedback, id);
        AbstractMap ctx = getContext();
        // The GainDb default 60 agrees with the Gain default 1000, since 20·log10(1000) = 60.
        ctx.put("Gain",new Message(3,R.string.AmpInGain,"1000",1.0,1.0e6));
        ctx.put("GainDb",new Message(3,R.string.AmpInGainDb,"60",0.0,120.0));
        ctx.put("Freq",new Message(3,R.string.AmpInFreq,"1000",1.0,1.0e12));
    }

    /**
     * Builds a new list on each call holding the fixed schematic: U1, R1 to R5, two grounds, wires
     * and junctions at fixed coordinates. Because the list is new, getDisplayItems can append its
     * labels to it.
     */
    static ArrayList defaultComponents() {
        ArrayList result = new ArrayList();
        result.add(new Component(225.0f,25.0f,SchematicElement.OPAMP,"U1",40.0f,-100.0f,40.0f,-125.0f));
        result.add(new Component(100.0f,150.0f,SchematicElement.RESISTOR,"R1",0.0f,20.0f,0.0f,-35.0f));
        result.add(new Component(200.0f,150.0f,SchematicElement.RESISTOR,"R2",-15.0f,20.0f,-15.0f,-35.0f));
        result.add(new Component(275.0f,125.0f,SchematicElement.RESISTOR_VERTICAL,"R3",20.0f,-40.0f,20.0f,-60.0f));
        result.add(new Component(300.0f,150.0f,SchematicElement.RESISTOR,"R4",0.0f,20.0f,0.0f,-35.0f));
        result.add(new Component(175.0f,-75.0f,SchematicElement.RESISTOR_VERTICAL,"R5",20.0f,-30.0f,20.0f,-50.0f));
        result.add(new Component(175.0f,-150.0f,SchematicElement.GROUND));
        result.add(new Component(275.0f,50.0f,SchematicElement.GROUND));
        result.add(new Polyline(new float[]{0.0f,75.0f},new float[]{150.0f,150.0f}));
        result.add(new Polyline(new float[]{175.0f,175.0f},new float[]{0.0f,150.0f}));
        result.add(new Polyline(new float[]{375.0f,375.0f,450.0f},new float[]{-25.0f,150.0f,150.0f}));
        result.add(new Junction(175.0f,150.0f));
        result.add(new Junction(275.0f,150.0f));
        result.add(new Junction(375.0f,150.0f));
        return result;
    }

    // Equivalent feedback resistance of the T network R2, R3, R4
    private double feedbackResistance() {
        // Worked: R2 = R4 = 100k and R3 = 1k give 200k + (100k·100k)/1k = 200k + 10M = 10.2M. When
        // R3 is not positive (left out as -1), only R2 + R4 remain.
        double rp = (r2Max + r4Max);
        if (r3Max > 0.0) {
            rp += ((r2Max * r4Max) / r3Max);
        }
        return rp;
    }

    private double invGainRatio() {
        // Gives the magnitude only: with R1 = 10.2k and Rfb = 10.2M the ratio is 1000. The sign is
        // applied where Vo is shown.
        return (feedbackResistance() / r1Max);
    }

    /**
     * Puts the ratio and its 20·log10 value, for example 1000 and 60 dB, into one schematic label.
     */
    private String gainLabel() {
        double ratio = invGainRatio();
        return TheApp.formatString(R.string.AmpSchGain2,UnitFormatter.formatNumber(ratio),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
    }

    /**
     * The requested gain times the frequency, times 100.
     */
    private double gbwLimit() {
        // Despite its name, lowCutoff holds the requested gain here, as set by calculate.
        return product(lowCutoff,highCutoff,100.0);
    }

    @Override
    public final ComponentValue findNode(String node,boolean isGbw) {
        // Returns the item for one schematic name, or null for any name not listed. Resistors
        // carry both ideal and rounded values, while Vi and Vo carry the same value twice. U1 gets
        // its minimum GBW row only when isGbw is false.
        ComponentValue result = null;
        switch (node) {
            case "R1":
                result = new ComponentValue(this,node,1,r1Min,r1Max);
                break;
            case "R2":
                result = new ComponentValue(this,node,1,r2Min,r2Max);
                break;
            case "R3":
                result = new ComponentValue(this,node,1,r3Min,r3Max);
                break;
            case "R4":
                result = new ComponentValue(this,node,1,r4Min,r4Max);
                break;
            case "R5":
                result = new ComponentValue(this,node,1,r5Min,r5Max);
                break;
            case "Vi":
                result = new ComponentValue(this,node,-11,inputVoltage,inputVoltage);
                break;
            case "Vo": {
                // The stage inverts: 1 V in at gain 1000 gives -1000 here.
                double vo = -inputVoltage * invGainRatio();
                result = new ComponentValue(this,node,-11,vo,vo);
                break;
            }
            case "U1": {
                String s = TheApp.getStringById(R.string.LblOA);
                result = new ComponentValue(this,node,47,s);
                if (!isGbw) {
                    s = TheApp.getStringById(R.string.ICMinGBW);
                    result.addRow(s,UnitFormatter.formatHertz(gbwLimit()));
                }
                break;
            }
        }
        return result;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isGbw) {
        // The names R1 to R5, U1, G, Rfb, Vi and Vo match the TextLabels added in getDisplayItems.
        // Each text row is rebuilt from the current fields on every call.
        ArrayList result = new ArrayList();
        ComponentValue cv = new ComponentValue(this,"R1",1,r1Min,r1Max);
        result.add(cv);
        cv = new ComponentValue(this,"R2",1,r2Min,r2Max);
        result.add(cv);
        cv = new ComponentValue(this,"R3",1,r3Min,r3Max);
        result.add(cv);
        cv = new ComponentValue(this,"R4",1,r4Min,r4Max);
        result.add(cv);
        cv = new ComponentValue(this,"R5",1,r5Min,r5Max);
        result.add(cv);
        String s = TheApp.getStringById(R.string.LblOA);
        cv = new ComponentValue(this,"U1",47,s);
        if (!isGbw) {
            s = TheApp.getStringById(R.string.ICMinGBW);
            cv.addRow(s,UnitFormatter.formatHertz(gbwLimit()));
        }
        result.add(cv);
        s = gainLabel();
        cv = new ComponentValue(this,"G",-49,s);
        result.add(cv);
        // Shows the rounded T-network equivalent, 10.2M in the gain-1000 design.
        s = TheApp.formatString(R.string.AmpSchRfb1,UnitFormatter.formatResistance(feedbackResistance()));
        cv = new ComponentValue(this,"Rfb",-49,s);
        result.add(cv);
        s = UnitFormatter.formatVolts(inputVoltage);
        cv = new ComponentValue(this,"Vi",-49,s);
        result.add(cv);
        // Negated so the schematic shows the inverted output polarity; findNode returns the
        // same value.
        s = UnitFormatter.formatVolts(-invGainRatio() * inputVoltage);
        cv = new ComponentValue(this,"Vo",-49,s);
        result.add(cv);
        return result;
    }

    @Override
    public final float[][] getCurve() {
        // Returns a fixed array that does not depend on any computed value.
        return new float[][] {{1.0f,1.0f},{1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean isGbw) {
        // The gain row is always present. The GBW row is added only when isGbw is false, the same
        // rule findNode and getPrimaryItems use for U1.
        ArrayList result = new ArrayList();
        double g = invGainRatio();
        String label = TheApp.getStringById(R.string.SchGain);
        String value = TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatNumber(g),UnitFormatter.formatDb(
                UnitFormatter.ratioToDb20(g)));
        result.add(new InfoRow(label,value));
        if (!isGbw) {
            label = TheApp.getStringById(R.string.AmpGBW);
            value = UnitFormatter.formatHertz(gbwLimit());
            result.add(new InfoRow(label,value));
        }
        return result;
    }

    @Override
    public final ArrayList getDisplayItems(boolean isGbw) {
        // Starts from a fresh defaultComponents list and adds text labels whose names match the
        // items from getPrimaryItems.
        ArrayList result = defaultComponents();
        result.add(new TextLabel("G",75.0f,-225.0f));
        result.add(new TextLabel("Rfb",175.0f,200.0f));
        result.add(new TextLabel("Vi",0.0f,160.0f));
        result.add(new TextLabel("Vo",450.0f,160.0f,1));
        return result;
    }

    @Override
    public final void computeTable(double[] in,double[] out,double[] ui) {
        // R1 = 10.2k sets the input resistance and the feedback is gain * R1. R2 = R4 = 100k and
        // R3 = R2 * R4 / (Rfb - R2 - R4) make the T network equal it; gain 1000 gives R3 = 1k. A
        // feedback of 200k or less needs no T: R2 = R4 = Rfb / 2 and R3 is left out (-1).
        r1Min = 10200.0;
        double rfb = gain * r1Min;
        // Worked case below the threshold: gain 10 gives rfb = 102k, so R2 = R4 = 51k and R3 is
        // left out.
        r2Min = rfb > 2e5 ? 1e5 : rfb / 2;
        r3Min = rfb > 2e5 ? 1e10 / (rfb - 2e5) : -1.0;
        r4Min = r2Min;
        // Rounding must happen here, before R5 is sized, because R5 is computed from the rounded
        // Max values. The call also rounds the old r5Min into r5Max, and the last two lines then
        // replace both.
        computeResponse(in,out,ui);
        // R5 is the DC resistance at the inverting input, R1 || (R2 + R3 || R4), for bias balance:
        // about 9.27k at gain 1000.
        double rt = r2Max + (r3Max > 0.0 ? r3Max * r4Max / (r3Max + r4Max) : r4Max);
        r5Min = r1Max * rt / (r1Max + rt);
        r5Max = Solver.roundToSeries(r5Min,in);
    }

    @Override
    public final void computeResponse(double[] in,double[] out,double[] ui) {
        // Only rounds the current Min values to the series given by in and never recomputes them.
        // A change of gain therefore needs computeTable, not this method.
        r1Max = Solver.roundToSeries(r1Min,in);
        r2Max = Solver.roundToSeries(r2Min,in);
        r3Max = Solver.roundToSeries(r3Min,in);
        r4Max = Solver.roundToSeries(r4Min,in);
        r5Max = Solver.roundToSeries(r5Min,in);
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // The GBW limit is the requested gain times Freq (times 100).
        gain = data.getDouble("Gain");
        lowCutoff = gain;
        highCutoff = data.getDoubleOr("Freq",1e3);
    }

    @Override
    public final void restoreState(HashMap store,Object key,Object mValue) {
        // Keeps the paired inputs consistent. Changing Gain writes its dB value to GainDb, and
        // changing GainDb writes the ratio back to Gain; for example, Gain 100 gives GainDb 40. An
        // unparsable dB text stores an empty string, and other keys are ignored.
        if (key.equals("Gain")) {
            double value = -1.0;
            try {
                value = UnitFormatter.parseValue(mValue.toString());
            } catch (NumberFormatException ignore) {
            }
            String s = "";
            // The log is taken only for a positive ratio, so a parse failure (still -1), zero or a
            // negative gain stores an empty GainDb.
            if (value > 0.0) {
                s = UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value));
            }
            store.put("GainDb",s);
        }
        else if (key.equals("GainDb")) {
            String s = "";
            try {
                double value = UnitFormatter.parseValue(mValue.toString());
                s = UnitFormatter.formatNumber(UnitFormatter.dbToRatio(value));
            } catch (NumberFormatException ignore) {
            }
            store.put("Gain",s);
        }
    }
}
