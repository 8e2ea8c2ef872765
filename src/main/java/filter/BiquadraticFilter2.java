/*
 * Sizes and reports a three-op-amp biquad filter with two low-pass outputs and one band-pass
 * output. The constructor registers the inputs in the shared context, and restoreState keeps each
 * linear gain and its dB twin in step. calculate reads the gains, cutoff and Q. computeTable then
 * derives nominal C1 and R1–R5, and computeResponse rounds them into the fields that every
 * response, noise and report method reads, so those two calls must come before any getter. Ports 0
 * and 2 use the negated low-pass and band-pass gains, and port 1 uses the low-pass gain unsigned.
 */
package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.DataMap;

import static calc2.UnitFormatter.dbToRatio;
import static calc2.UnitFormatter.formatDb;
import static calc2.UnitFormatter.formatHertz;
import static calc2.UnitFormatter.formatNumber;
import static calc2.UnitFormatter.formatPercent;
import static calc2.UnitFormatter.parseValue;
import static calc2.UnitFormatter.ratioToDb20;

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Three-op-amp biquad with two low-pass outputs and one band-pass output. computeTable sizes the
 * parts for the inputs.
 */
public class BiquadraticFilter2 extends FilterBase implements Serializable
    {
    /**
     * Context and display keys. ID_F only keys a display label, while the cutoff input is stored
     * and read under the literal "Freq".
     */
    private final static String
            ID_ALP="ALP", ID_ALP_DB="ALPDb", ID_ABP="ABP", ID_ABP_DB="ABPDb", ID_F="F", ID_Q="Q";

    // Design inputs and actual part values:
    private double cutoffFrequency=0, qValue=0;
    /**
     * The part fields stay at -1 until computeResponse runs. Every gain and Q helper divides by r1
     * or r3, so calling them earlier yields meaningless values.
     */
    private double gainLowpass=0, gainBandpass=0, c1=-1, r1=-1, r2=-1, r3=-1, r4=-1, r5=-1;

    // Nominal part values:
    private double nominalC1=-1, nominalR1=-1, nominalR2=-1, nominalR3=-1, nominalR4=-1, nominalR5=-1;


    /**
     * Each context entry gets a string id, a default text and two numeric limits. The gain entries
     * default to "1" within 0.001–1000, the dB entries to "0" within ±60, the cutoff to "150000"
     * within 1–1e9, and Q to "0.7071" within 0.5–50.
     */
    BiquadraticFilter2(int index) // Constructor.
        {
        super(FilterType.Biquadratic, index);
        AbstractMap ctx=getContext();
        ctx.put(ID_ALP, new Message(3,R.string.FltInGainLP,"1",0.001,1000));
        ctx.put(ID_ALP_DB, new Message(3,R.string.FltInGainDb,"0",-60,60));
        ctx.put(ID_ABP, new Message(3,R.string.FltInGainBP,"1",0.001,1000));
        ctx.put(ID_ABP_DB, new Message(3,R.string.FltInGainDb,"0",-60,60));
        ctx.put("Freq", new Message(3,R.string.FltInCutFreq,"150000",1,1e9));
        ctx.put(ID_Q, new Message(3,R.string.FltInQ,"0.7071",0.5,50));
        }




    // For solution:

    private double bandpassGain()
        { return r3/r1; }

    /**
     * Ratio of the rounded R2 to R1, which is 1 with the default parts.
     */
    private double lowpassGain()
        { return r2/r1; }

    /**
     * Returns the same ratio as lowpassGain. Callers supply the sign per port: negated for port 0
     * and as-is for port 1.
     */
    private double lowpassGainSigned()
        { return r2/r1; }

    /**
     * R3 cancels against R3 = ABP*R1 in the design, so this is C1*R2*R4/R3. With the defaults it
     * is 7.5e-10*1000*2000/1000 = 1.5e-6.
     */
    private double qDenominator()
        { return c1*r2*r4/r3; }

    /**
     * Product R4*R2*C1². With the defaults it is 2000*1000*(7.5e-10)² = 1.125e-12.
     */
    private double timeConstantSquared()
        {
        return r4*r2*c1*c1;
        }

    /**
     * With the default parts, sqrt(1.125e-12)/1.5e-6 = 1.0607e-6/1.5e-6 ≈ 0.7071.
     */
    private double qFactor()
        { return Math.sqrt(timeConstantSquared())/qDenominator(); }

    /**
     * Hands scaledGain the larger gain, the frequency from getQFactor and the Q from qFactor, in
     * that order. Both getPrimaryItems and findNode report the result for the op-amps.
     */
    private double minGainBandwidth()
        {
        return scaledGain(getNaturalFrequency(),getQFactor(),qFactor());
        }


    // I/O:

    static ArrayList buildComponentList()
        {
        // Coordinates are schematic units. The three op-amps sit at x = 200, 500 and 800, and the
        // output labels and glyphs are placed around x = 950.
        ArrayList ret=new ArrayList();

        ret.add(new Component(200,-25,SchematicElement.OPAMP,"U1",30,0,30,-110));
        ret.add(new Component(500,75,SchematicElement.OPAMP,"U2",30,0,30,-110));
        ret.add(new Component(800,75,SchematicElement.OPAMP,"U3",30,0,30,-110));
        ret.add(new Component(75,150,SchematicElement.RESISTOR,"R1",0,20,0,-35));
        ret.add(new Component(175,150,SchematicElement.RESISTOR,"R2",0,20,0,-35));
        ret.add(new Component(275,100,SchematicElement.RESISTOR,"R3",0,20,0,-35));
        ret.add(new Component(375,100,SchematicElement.RESISTOR,"R4",0,20,0,-35));
        ret.add(new Component(675,100,SchematicElement.RESISTOR,"R5",0,20,0,-35));
        ret.add(new Component(875,100,SchematicElement.RESISTOR,"R5",0,20,0,-35));
        ret.add(new Component(175,50,SchematicElement.CAPACITOR,"C1",0,25,-10,-40));
        ret.add(new Component(575,100,SchematicElement.CAPACITOR,"C1",0,25,-10,-40));

        // Ground symbols, one near each op-amp stage.
        ret.add(new Component(150,-100,SchematicElement.GROUND));
        ret.add(new Component(450,0,SchematicElement.GROUND));
        ret.add(new Component(750,0,SchematicElement.GROUND));

        // Wires come as paired x and y arrays of equal length, one point per index. The first wire
        // is the input lead ending at R1.
        ret.add(new Polyline(new float[]{0,50},new float[]{150,150}));
        ret.add(new Polyline(new float[]{250,1000},new float[]{150,150}));
        ret.add(new Polyline(new float[]{350,350,1000},new float[]{100,-125,-125}));

        ret.add(new Polyline(new float[]{150,150},new float[]{-50,150}));
        ret.add(new Polyline(new float[]{150,250},new float[]{100,100}));
        ret.add(new Polyline(new float[]{225,350},new float[]{50,50}));
        ret.add(new Polyline(new float[]{450,450,550},new float[]{50,100,100}));
        ret.add(new Polyline(new float[]{750,750,850},new float[]{50,100,100}));
        ret.add(new Polyline(new float[]{625,650,650,1000},new float[]{100,100,-75,-75}));
        ret.add(new Polyline(new float[]{950,950},new float[]{25,150}));

        // Junction dots mark where wires join. Each one lies on an end or corner of a polyline
        // above.
        ret.add(new Junction(150,50));
        ret.add(new Junction(150,100));
        ret.add(new Junction(150,150));
        ret.add(new Junction(350,-75));
        ret.add(new Junction(350,50));
        ret.add(new Junction(350,100));
        ret.add(new Junction(450,100));
        ret.add(new Junction(650,25));
        ret.add(new Junction(650,100));
        ret.add(new Junction(750,100));
        ret.add(new Junction(950,100));
        ret.add(new Junction(950,150));

        // The three output labels run top to bottom: band-pass at y = -115, low-pass at -65, and
        // the "~"-prefixed low-pass at 160.
        ret.add(new TextLabel(950,160,"~"+ TheApp.getStringById(R.string.FltSchLP)));
        ret.add(new TextLabel(950,-65,TheApp.getStringById(R.string.FltSchLP)));
        ret.add(new TextLabel(950,-115,TheApp.getStringById(R.string.FltSchBP)));

        float x,y;
        // Small response glyphs drawn beside the output labels. The first two stay flat for 50
        // units, then step 15 units over the next 25. The third steps and returns, giving a bump.
        x=800; y=175; ret.add(new Polyline(SchematicElement.CURVE,new float[]{x,x+50,x+75,x+125},new float[]{y,y, y-15,y-15}));
        x=800; y=-50; ret.add(new Polyline(SchematicElement.CURVE,new float[]{x,x+50,x+75,x+125},new float[]{y,y, y-15,y-15}));
        x=800; y=-115; ret.add(new Polyline(SchematicElement.CURVE,new float[]{x,x+25,x+50,x+75,x+100,x+125},new float[]{y,y, y+15,y+15, y,y}));

        return ret;
        }

    // Input impedance of the first stage is R1 at all frequencies.
    @Override
    public final double[] frequencyResponse(double[] x)
        {
        int n=x.length;
        double[] ret=new double[n];
        // Every element gets the same R1 value, one per input frequency, so the result has the
        // same length as x.
        for (int i=0; i<n; i++)
            ret[i]=r1;
        return ret;
        }

    @Override
    public final String[] getLabels()
        {
        // Three labels, one per port, in the order of the switch cases in getNoise and
        // getTransfer.
        return new String[]{TheApp.getStringById(R.string.FltLPI),TheApp.getStringById(R.string.FltLPNI),TheApp.getStringById(R.string.FltBP)};
        }

    @Override
    public final ScalableValue[] getNoise(int port, double f1,double f3,int p)
        {
        // The local c1 shadows the capacitor field and holds R4*R2*C1², while c holds
        // qDenominator. Both are passed to every port's helper.
        double c=qDenominator(), c1=timeConstantSquared();
        switch (port)
            {
            case 0: return criticalHighStepSamples(f1,f3,p, -lowpassGain(),c1,c);
            case 1: return criticalHighStepSamples(f1,f3,p, lowpassGainSigned(),c1,c);
            case 2: return bandpassStepSamples(f1,f3,p, -bandpassGain(),c1,c);
            // Any port other than 0, 1 or 2 yields null.
            default: return null;
            }
        }

   @Override
    public final double[] getMagnitude(int port, double[] x)
        {
        // The port argument is not read. Every port gets the magnitudes computed from the same two
        // network terms.
        double c=qDenominator();
        return sinePhaseMagnitudes(x,timeConstantSquared(),c);
        }

    @Override
    public final Complex[] getTransfer(int port, double[] x)
        {
        double c=qDenominator(), c1=timeConstantSquared();
        switch (port)
            {
            // The gain sign chosen here matches getNoise port for port, with the same two network
            // terms after it.
            case 0: return shiftedComplexSamples(x, -lowpassGain(),c1,c);
            case 1: return shiftedComplexSamples(x, lowpassGainSigned(),c1,c);
            case 2: return notchComplexSamples(x, -bandpassGain(),c1,c);
            default: return null;
            }
        }

    @Override
    public final float[][] getCurve()
        {
        // Four rows are returned: two with two entries and two with one.
        return new float[][]
            {
            {1, 1},
            {1, 1},
            {1},
            {1}
            };
        }

    /**
     * Returns the larger of the two gains, which is 1 at the default gains. minGainBandwidth
     * passes it to scaledGain as its first argument.
     */
    @Override final double getNaturalFrequency()
        {
        return Math.max(lowpassGain(),bandpassGain());
        }

    /**
     * Returns 1/(2π*sqrt(R4*R2*C1²)), a frequency in hertz. With the defaults this is
     * 1/(2π*1.0607e-6) ≈ 150 kHz, matching the default cutoff input.
     */
    @Override final double getQFactor()
        {
        return 1/(Math.sqrt(timeConstantSquared())*2*Math.PI);
        }

    @Override
    public final int getPortCount()
        {
        // Three ports, matching the three labels and the three cases in getNoise and getTransfer.
        return 3;
        }

    /**
     * Labels stack upward in 25-unit steps from y=-175. The keyed labels share their keys with the
     * -49 entries in getPrimaryItems.
     */
    @Override
    public final ArrayList getDisplayItems(boolean schem)
        {
        ArrayList v=buildComponentList();
        float ypos=-175;
        v.add(new TextLabel(150,ypos, TheApp.getStringById(R.string.FltSchLP))); ypos-=25;
        v.add(new TextLabel(ID_ALP,150,ypos)); ypos-=25;
        v.add(new TextLabel("LPF3",150,ypos)); ypos-=25;
        v.add(new TextLabel(ID_F,150,ypos));

        // The second column starts again at y = -175, at x = 475. Its 50-unit step leaves one
        // empty row between the ABP and Q labels.
        ypos=-175;
        v.add(new TextLabel(475,ypos, TheApp.getStringById(R.string.FltSchBP))); ypos-=25;
        v.add(new TextLabel(ID_ABP,475,ypos)); ypos-=50;
        v.add(new TextLabel(ID_Q,475,ypos));

        return v;
        }

    @Override public final ArrayList getPrimaryItems(boolean schem)
        {
        ArrayList v=new ArrayList();

        // The type codes are 4 for the capacitor, 1 for resistors, 47 for op-amps and -49 for the
        // computed figures that getDisplayItems places by key. Each part shows its nominal value
        // beside the rounded one.
        v.add(new ComponentValue(this,"C1", 4,nominalC1,c1));
        v.add(new ComponentValue(this,"R1", 1,nominalR1,r1));
        v.add(new ComponentValue(this,"R2", 1,nominalR2,r2));
        v.add(new ComponentValue(this,"R3", 1,nominalR3,r3));
        v.add(new ComponentValue(this,"R4", 1,nominalR4,r4));
        v.add(new ComponentValue(this,"R5", 1,nominalR5,r5));

        // wn holds the frequency from getQFactor and q holds the ratio from qFactor. At the
        // defaults these are about 150 kHz and 0.7071.
        double e1=lowpassGain(), e3=bandpassGain(), wn=getQFactor(), q=qFactor();
        String gbw=formatHertz(minGainBandwidth());
        v.add(new ComponentValue(this,"U1", 47,TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW),gbw));
        v.add(new ComponentValue(this,"U2", 47,TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW),gbw));
        // U3's bandwidth figure passes unity gain and unity Q with the frequency wn, unlike the
        // shared figure used for U1 and U2.
        v.add(new ComponentValue(this,"U3", 47,TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW),formatHertz(scaledGain(1,wn,1))));

        v.add(new ComponentValue(this,ID_ALP, -49, formatGainInfo(e1)));
        v.add(new ComponentValue(this,"LPF3", -49, formatUpperFreq3dB(wn, q)));
        v.add(new ComponentValue(this,ID_ABP, -49, formatGainInfo(e3)));
        v.add(new ComponentValue(this,ID_F, -49, formatCutoffFreq(wn)));
        v.add(new ComponentValue(this,ID_Q, -49, formatQ(q)));

        return v;
        }

    @Override
    public final ArrayList getSecondaryItems(boolean schem)
        {
        ArrayList v=new ArrayList();

        // w3 scales the frequency by a factor that depends on Q alone.
        double w=getQFactor(), q=qFactor(), w3=halfPowerFactor(q)*w;
        double e1=lowpassGain(), e3=bandpassGain(), v2, q1;
        v.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq),formatHertz(w)));
        v.add(new InfoRow(TheApp.getStringById(R.string.FltQ),formatNumber(q)));
        v.add(new InfoRow(TheApp.getStringById(R.string.FltALP),TheApp.formatString(R.string.SchGain2,formatNumber(e1),formatDb(ratioToDb20(e1)))));
        v.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),formatHertz(w3)));

        // Below or at Q = 0.5 no overshoot row is shown. Between 0.5 and INV_SQRT2 only the
        // overshoot row appears. Above INV_SQRT2 the peaking gain, the peak gain scaled by ALP,
        // and the peak frequency are added as well.
        if (q>0.5)
            {
            if (q>INV_SQRT2)
                {
                v.add(new InfoRow(TheApp.getStringById(R.string.FltBeta),TheApp.formatString(R.string.SchVal2,formatNumber(q1=dampingToQ(q)),formatDb(ratioToDb20(q1)))));
                v.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta),TheApp.formatString(R.string.SchGain2,formatNumber(v2=q1*e1),formatDb(ratioToDb20(v2)))));
                v.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq),formatHertz(qFromPeak(q)*w)));
                }
            v.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot),formatPercent(peakFrequencyGain(q))));
            }

        v.add(new InfoRow(TheApp.getStringById(R.string.FltABP),TheApp.formatString(R.string.SchGain2,formatNumber(e3),formatDb(ratioToDb20(e3)))));
        // Bandwidth is frequency over Q. At the defaults this is 150 kHz / 0.7071 ≈ 212 kHz.
        v.add(new InfoRow(TheApp.getStringById(R.string.FltPassbandWidth),formatHertz(w/q)));
        v.add(new InfoRow(TheApp.getStringById(R.string.FltGBW),formatHertz(minGainBandwidth())));

        return v;
        }

    // I/O:

    @Override
    public final ComponentValue findNode(String label, boolean schem)
        {
        // Rebuilds the single entry that getPrimaryItems would list for a part label. All three
        // op-amps report minGainBandwidth here, and any other label returns null.
        switch (label)
            {
            case "C1":
                return new ComponentValue(this,label, 4,nominalC1,c1);
            case "R1":
                return new ComponentValue(this,label, 1,nominalR1,r1);
            case "R2":
                return new ComponentValue(this,label, 1,nominalR2,r2);
            case "R3":
                return new ComponentValue(this,label, 1,nominalR3,r3);
            case "R4":
                return new ComponentValue(this,label, 1,nominalR4,r4);
            case "R5":
                return new ComponentValue(this,label, 1,nominalR5,r5);
            case "U1":
            case "U2":
            case "U3":
                return new ComponentValue(this,label, 47, TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW),formatHertz(minGainBandwidth()));
            default:
                return null;
            }
        }

    @Override public final void restoreState(HashMap out, Object name, Object value)
        {
        // A changed linear gain rewrites its dB twin, for example 10 becomes 20 dB via 20*log10.
        // Zero, negative or unparseable values blank the dB field, since the early return is
        // reached only for a positive parsed ratio.
        if (name.equals(ID_ALP))
            {
            try { double dv=parseValue(value.toString());
                if (dv>0) { out.put(ID_ALP_DB,formatNumber(ratioToDb20(dv))); return; }
                } catch (NumberFormatException ex) { }
            out.put(ID_ALP_DB,"");
            }
        else if (name.equals(ID_ALP_DB))
            {
            // A changed dB value rewrites the linear gain. Unparseable text blanks it.
            try { out.put(ID_ALP,formatNumber(dbToRatio(parseValue(value.toString())))); }
            catch (NumberFormatException ex) { out.put(ID_ALP,""); }
            }
        else if (name.equals(ID_ABP))
            {
            // Same positive-only rule as the low-pass pair, applied to the band-pass gain.
            try { double dv=parseValue(value.toString());
                if (dv>0) { out.put(ID_ABP_DB,formatNumber(ratioToDb20(dv))); return; }
                } catch (NumberFormatException ex) { }
            out.put(ID_ABP_DB,"");
            }
        else if (name.equals(ID_ABP_DB))
            {
            // The band-pass dB value converts back to its linear gain, and unparseable text blanks
            // it.
            try { out.put(ID_ABP,formatNumber(dbToRatio(parseValue(value.toString())))); }
            catch (NumberFormatException ex) { out.put(ID_ABP,""); }
            }
        }




    /**
     * Reads the two gains, the cutoff and Q.
     */
    @Override public final void calculate(DataMap src) throws AnalysisException
        {
        // Only the linear gains are read. restoreState keeps the dB fields consistent with them.
        gainLowpass=src.getDouble(ID_ALP);
        gainBandpass=src.getDouble(ID_ABP);
        // Read under "Freq", the key the constructor registered.
        cutoffFrequency=src.getDouble("Freq");
        qValue=src.getDouble(ID_Q);
        }

    /**
     * C1 is the series value near 1.125e-4/f (750 pF at 150 kHz). R2 = ALP*R1, R3 = ABP*R1 and
     * Q = R3/sqrt(R2*R4) give R4 = (R3/Q)²/R2, and f = 1/(2*pi*C1*sqrt(R2*R4)) gives
     * R1 = Q/(ABP*2*pi*f*C1). The defaults give R1 = R2 = R3 = R5 = 1000 and R4 = 2000.
     */
    @Override public final void computeTable(double[] gOut, double[] rOut, double[] cOut)
        {
        // C1 is chosen first because R1 is solved from the rounded nominal C1. R2 and R3 then
        // scale R1, and R4 needs both R2 and R3, so the order of these lines matters. A zero
        // cutoff, gain or Q makes the divisions below infinite or zero.
        nominalC1=Solver.roundToSeries(1.125e-4/cutoffFrequency,rOut);
        nominalR1=qValue/(gainBandpass*2*Math.PI*cutoffFrequency*nominalC1);
        nominalR2=gainLowpass*nominalR1;
        nominalR3=gainBandpass*nominalR1;
        nominalR5=nominalR1;
        nominalR4=Math.pow(nominalR3/qValue,2)/nominalR2;
        // The nominal values above are kept for display. computeResponse produces the rounded part
        // values the analysis uses.
        computeResponse(gOut,rOut,cOut);
        }

    @Override public final void computeResponse(double[] r, double[] c, double[] l)
        {
        // Each rounded value comes from its nominal through the series table passed in: the c
        // array for the capacitor and the r array for all resistors. The l array is not read.
        c1=Solver.roundToSeries(nominalC1,c);
        r1=Solver.roundToSeries(nominalR1,r);
        r2=Solver.roundToSeries(nominalR2,r);
        r3=Solver.roundToSeries(nominalR3,r);
        r4=Solver.roundToSeries(nominalR4,r);
        r5=Solver.roundToSeries(nominalR5,r);
        }
    }
