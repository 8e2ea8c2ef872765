/*
 * Designs a non-inverting op-amp amplifier with a source resistor Rs, choosing R1 and R2 for the
 * requested gain and estimating the output noise. calculate reads Gain and Freq, sets the noise
 * band from Freq/1000 to Freq and resets the op-amp noise parameters. computeTable then picks R1
 * and R2 and sets Rs to their parallel value; computeResponse only re-rounds R1 and R2. For
 * tuning, getNodes offers a gain option, analyze lists candidate rows through addTransferRows, and
 * solve applies the chosen R1 and R2 texts. The display methods read the same fields, so they
 * reflect whichever of computeTable or solve ran last.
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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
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

final class NonInvAmplifier extends CircuitComponent implements TransferFunction,Network,Serializable {

    /**
     * rsValue is derived from R1 and R2 but is never rounded by computeResponse; -1 is its
     * starting value.
     */
    private double r1Min = -1.0,r2Min = -1.0,rsValue = -1.0;
    private double r1Max = -1.0,r2Max = -1.0,gain = 0.0,freq = 0.0;
    /**
     * These form the op-amp noise model. noiseVoltage and noiseCurrent are spot densities (they
     * are squared and multiplied by bandwidths), the two corners are the 1/f corner frequencies,
     * and fMin to fMax is the band integrated for the output noise. calculate resets every one of
     * these.
     */
    private double inputVoltage = 1.0,noiseVoltage = 5e-9,noiseCurrent = 1e-12;
    private double fMin = 100.0,fMax = 100e3,voltageNoiseCorner = 200.0;
    private double currentNoiseCorner = 100.0,temperature = 25.0;

    NonInvAmplifier(int id) {
        super(AmplifierType.NonInvAmplifier,id);
        AbstractMap ctx = getContext();
        // The defaults agree: Gain 1 is 0 dB, and the Freq default of 100k becomes fMax once
        // calculate runs.
        ctx.put("Gain",new Message(3,R.string.AmpInGain,"1",1.0,1.0e6));
        ctx.put("GainDb",new Message(3,R.string.AmpInGainDb,"0",0.0,120.0));
        ctx.put("Freq",new Message(3,R.string.AmpInFreq,"100k",1.0,1.0e12));
    }

    /**
     * Builds a new list on each call with U1, Rs, R1, R2, a ground, wires and junctions at fixed
     * coordinates; getDisplayItems appends its labels and frame to it.
     */
    static ArrayList defaultComponents() {
        ArrayList result = new ArrayList();
        result.add(new Component(250.0f,175.0f,SchematicElement.OPAMP,"U1",40.0f,-10.0f,40.0f,-100.0f));
        result.add(new Component(125.0f,150.0f,SchematicElement.RESISTOR,"Rs",0.0f,20.0f,0.0f,-35.0f));
        result.add(new Component(200.0f,25.0f,SchematicElement.RESISTOR_VERTICAL,"R1",20.0f,-20.0f,20.0f,-40.0f));
        result.add(new Component(325.0f,50.0f,SchematicElement.RESISTOR,"R2",0.0f,-35.0f,0.0f,-55.0f));
        result.add(new Component(200.0f,-50.0f,SchematicElement.GROUND));
        result.add(new Polyline(new float[] {0.0f,100.0f},new float[] {150.0f,150.0f}));
        result.add(new Polyline(new float[] {200.0f,200.0f,300.0f},new float[] {100.0f,50.0f,50.0f}));
        result.add(new Polyline(new float[] {400.0f,400.0f,475.0f},new float[] {50.0f,150.0f,150.0f}));
        result.add(new Junction(200.0f,50.0f));
        result.add(new Junction(400.0f,125.0f));
        return result;
    }

    /**
     * An R1 at or below zero means there is no gain network, which gives a follower with gain 1.
     * Otherwise the gain is 1 + R2/R1, so R1 = 1k and R2 = 9k give 10.
     */
    private double nonInvGainRatio() {
        double ratio = 1.0;
        if (r1Max > 0.0) {
            ratio = 1.0 + (r2Max / r1Max);
        }
        return ratio;
    }

    /**
     * Uses the requested gain, not the rounded ratio, so the GBW figure does not move when R1 and
     * R2 are rounded or tuned.
     */
    private double gbwLimit() {
        return product(gain,freq,100.0);
    }

    private String gainLabel() {
        double ratio = nonInvGainRatio();
        return TheApp.formatString(R.string.AmpSchGain2,UnitFormatter.formatNumber(ratio),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
    }

    /**
     * The defaults 5e-9 and 1e-12 give 5k. Zero current noise yields 0 instead of a division.
     */
    private double noiseResistance() {
        double value = 0.0;
        if (noiseCurrent != 0) {
            value = noiseVoltage / noiseCurrent;
        }
        return value;
    }

    // Total output noise over fMin..fMax, including the 1/f corners of voltage and current noise
    private double outputNoiseVoltage() {
        // Sums powers (squared densities times bandwidths) and takes the root only at the end.
        // bandwidth scales the band by π/2, and logarithmic is ln(fMax/fMin), so a corner fc adds
        // fc·ln(fMax/fMin), which is the integral of fc/f over the band. With the defaults, 100 Hz
        // to 100 kHz, bandwidth ≈ 156.9k and logarithmic ≈ 6.91.
        double g = nonInvGainRatio();
        double rn1 = UnitFormatter.boltzmannProduct(r2Max,temperature);
        double is = UnitFormatter.boltzmannProduct(rsValue,temperature);
        double bandwidth = ((fMax - fMin) * (0.5 * Math.PI));
        double logarithmic = Math.log(fMax / fMin);
        // The thermal terms of R2 (rn1) and Rs (is) get no 1/f part; rn1 is scaled by g and is by
        // g². Current noise enters through R2 and through Rs, the latter amplified by g.
        double result = bandwidth * g * (rn1 + is * g)
            + noiseCurrent * noiseCurrent * (r2Max * r2Max + rsValue * rsValue * g * g)
                * (currentNoiseCorner * logarithmic + bandwidth);
        // Voltage noise alone at gain 1 with the defaults: 25e-18·(156.9k + 200·6.91) ≈ 3.96e-12,
        // a root of about 2 µV.
        double noiseV = noiseVoltage * noiseVoltage * g * g
            * (bandwidth + voltageNoiseCorner * logarithmic);
        result += noiseV;
        return Math.sqrt(result);
    }

    private double dcNoiseVoltage() {
        // Uses the same terms as outputNoiseVoltage but with no bandwidth or corners, giving an
        // output density; it is shown as Vndo.
        double g = nonInvGainRatio();
        double rn1 = UnitFormatter.boltzmannProduct(r2Max,temperature);
        double is = UnitFormatter.boltzmannProduct(rsValue,temperature);
        double result = (rn1 + is * g) * g;
        result += noiseCurrent * noiseCurrent * (r2Max * r2Max + rsValue * rsValue * g * g);
        result += noiseVoltage * noiseVoltage * g * g;
        return Math.sqrt(result);
    }

    @Override
    public final void solve(int mode,String[] args,double[] in,double[] out,double[] ui)
    throws AnalysisException {
        // Only the gain tuning mode is handled. args[0] and args[1] are the R1 and R2 texts,
        // applied exactly with Min equal to Max, so nothing is rounded. Rs then follows the same
        // rule as computeTable; R1 = 1k and R2 = 9.1k give Rs ≈ 901. A parse error becomes an
        // AnalysisException that carries its message.
        if (mode == R.string.TuneLblGain) {
            try {
                r1Max = UnitFormatter.parseValue(args[0]);
                r1Min = r1Max;
                r2Min = UnitFormatter.parseValue(args[1]);
                r2Max = r2Min;
                double r = r2Min;
                if (gain > 1.0) {
                    r = (r1Min * r2Min) / (r1Min + r2Min);
                }
                rsValue = r;
            } catch (NumberFormatException ex) {
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(String node,boolean isGbw) {
        // Returns null for a name not listed. Besides the circuit values, it exposes the noise
        // parameters, each with the same value twice.
        ComponentValue result = null;
        switch (node) {
            case "R1":
                result = new ComponentValue(this,node,1,r1Min,r1Max);
                break;
            case "R2":
                result = new ComponentValue(this,node,1,r2Min,r2Max);
                break;
            case "Rs":
                result = new ComponentValue(this,node,1,rsValue,rsValue);
                break;
            case "Vi":
                result = new ComponentValue(this,node,-11,inputVoltage,inputVoltage);
                break;
            case "Vo": {
                // The output is not inverted: 1 V in at gain 10 gives 10 V.
                double vo = inputVoltage * nonInvGainRatio();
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
            case "In":
                result = new ComponentValue(this,node,-22,noiseCurrent,noiseCurrent);
                break;
            case "Vn":
                result = new ComponentValue(this,node,-21,noiseVoltage,noiseVoltage);
                break;
            case "InF":
                result = new ComponentValue(this,node,-18,currentNoiseCorner,currentNoiseCorner);
                break;
            case "VnF":
                result = new ComponentValue(this,node,-18,voltageNoiseCorner,voltageNoiseCorner);
                break;
            case "Fmin":
                result = new ComponentValue(this,node,-18,fMin,fMin);
                break;
            case "Fmax":
                result = new ComponentValue(this,node,-18,fMax,fMax);
                break;
            case "T":
                result = new ComponentValue(this,node,-15,temperature,temperature);
                break;
        }
        return result;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isGbw) {
        // The names match the TextLabels from getDisplayItems. NR, Vndo and Vno are recomputed
        // from the current fields on every call.
        ArrayList result = new ArrayList();
        ComponentValue cv = new ComponentValue(this,"R1",1,r1Min,r1Max);
        result.add(cv);
        cv = new ComponentValue(this,"R2",1,r2Min,r2Max);
        result.add(cv);
        cv = new ComponentValue(this,"Rs",1,rsValue,rsValue);
        result.add(cv);
        String s = TheApp.getStringById(R.string.LblOA);
        cv = new ComponentValue(this,"U1",47,s);
        // U1 is added before its GBW row; the row still shows because the list holds the same
        // object.
        result.add(cv);
        if (!isGbw) {
            s = TheApp.getStringById(R.string.ICMinGBW);
            cv.addRow(s,UnitFormatter.formatHertz(gbwLimit()));
        }
        s = gainLabel();
        cv = new ComponentValue(this,"G",-49,s);
        result.add(cv);
        s = UnitFormatter.formatVolts(inputVoltage);
        cv = new ComponentValue(this,"Vi",-49,s);
        result.add(cv);
        s = UnitFormatter.formatVolts(nonInvGainRatio() * inputVoltage);
        cv = new ComponentValue(this,"Vo",-49,s);
        result.add(cv);
        s = UnitFormatter.formatVoltsPerHertz(noiseVoltage);
        s = TheApp.formatString(R.string.AmpSchInVdn1,s);
        cv = new ComponentValue(this,"Vn",-49,s);
        result.add(cv);
        s = UnitFormatter.formatAmpsPerHertz(noiseCurrent);
        s = TheApp.formatString(R.string.AmpSchInIdn1,s);
        cv = new ComponentValue(this,"In",-49,s);
        result.add(cv);
        s = UnitFormatter.formatResistance(noiseResistance());
        s = TheApp.formatString(R.string.AmpSchNR1,s);
        cv = new ComponentValue(this,"NR",-49,s);
        result.add(cv);
        s = UnitFormatter.formatHertz(voltageNoiseCorner);
        s = TheApp.formatString(R.string.AmpSchInVnF1,s);
        cv = new ComponentValue(this,"VnF",-49,s);
        result.add(cv);
        s = UnitFormatter.formatHertz(currentNoiseCorner);
        s = TheApp.formatString(R.string.AmpSchInInF1,s);
        cv = new ComponentValue(this,"InF",-49,s);
        result.add(cv);
        s = UnitFormatter.formatHertz(fMin);
        s = TheApp.formatString(R.string.AmpSchFmin1,s);
        cv = new ComponentValue(this,"Fmin",-49,s);
        result.add(cv);
        s = UnitFormatter.formatHertz(fMax);
        s = TheApp.formatString(R.string.AmpSchFmax1,s);
        cv = new ComponentValue(this,"Fmax",-49,s);
        result.add(cv);
        s = UnitFormatter.formatCelsius(temperature);
        s = TheApp.formatString(R.string.AmpSchT1,s);
        cv = new ComponentValue(this,"T",-49,s);
        result.add(cv);
        s = UnitFormatter.formatVoltsPerHertz(dcNoiseVoltage());
        s = TheApp.formatString(R.string.AmpSchVdn1,s);
        cv = new ComponentValue(this,"Vndo",-49,s);
        result.add(cv);
        double mNoise = outputNoiseVoltage();
        s = UnitFormatter.formatVolts(mNoise);
        // Vno shows the band noise both in volts and in dB relative to the reference used by
        // voltsToDbRef.
        String value = UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(mNoise));
        s = TheApp.formatString(R.string.AmpSchVn2,s,value);
        cv = new ComponentValue(this,"Vno",-49,s);
        result.add(cv);
        return result;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][] {{1.0f,1.0f},{1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean isGbw) {
        ArrayList result = new ArrayList();
        double g = nonInvGainRatio();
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
        // Starts from a fresh defaultComponents list. The noise labels step 25 units down from y =
        // 200 to 425, inside the frame's 190 to 450 span.
        ArrayList result = defaultComponents();
        result.add(new TextLabel("G",100.0f,-125.0f));
        result.add(new TextLabel("Vi",0.0f,160.0f));
        result.add(new TextLabel("Vo",475.0f,160.0f,1));
        // Frame around the noise figures
        result.add(new Polyline(SchematicElement.FRAME,0.1f,
            new float[] {10.0f,10.0f,470.0f,470.0f,10.0f},
            new float[] {190.0f,450.0f,450.0f,190.0f,190.0f}));
        result.add(new TextLabel("Vno",20.0f,200.0f));
        result.add(new TextLabel("Fmax",20.0f,225.0f));
        result.add(new TextLabel("Fmin",20.0f,250.0f));
        result.add(new TextLabel("Vndo",20.0f,275.0f));
        result.add(new TextLabel("T",20.0f,300.0f));
        result.add(new TextLabel("NR",20.0f,325.0f));
        result.add(new TextLabel("InF",20.0f,350.0f));
        result.add(new TextLabel("In",20.0f,375.0f));
        result.add(new TextLabel("VnF",20.0f,400.0f));
        result.add(new TextLabel("Vn",20.0f,425.0f));
        return result;
    }

    @Override
    public final void computeTable(double[] in,double[] out,double[] ui) {
        // With no series table, exact values are built around R1 = 1k and Max equals Min, so no
        // rounding happens. Gain 10 gives R2 = 9k and Rs = 9M/10k = 900.
        if (in == null) {
            r1Min = 1.0e3;
            r2Min = (gain - 1.0) * 1.0e3;
            rsValue = (1.0e3 * r2Min) / (1.0e3 + r2Min);
            r1Max = 1.0e3;
            r2Max = r2Min;
            return;
        }
        // These resets leave a follower when gain is 1 or less: R1 at -1 makes nonInvGainRatio
        // return 1, and R2 = 0 gives Rs = 0.
        r1Min = -1.0;
        r1Max = -1.0;
        r2Min = 0.0;
        r2Max = 0.0;
        if (gain > 1.0) {
            // Takes the first candidate from findTransferCandidates, with 1e3 passed as the
            // reference. Its base value becomes R1 on both sides, its series value the rounded R2
            // and its exact value the ideal R2.
            ArrayList<SchematicPart> resistorList = findTransferCandidates(this,1.0e3,in);
            SchematicPart comp = resistorList.get(0);
            r1Max = comp.baseValue;
            r1Min = r1Max;
            r2Max = comp.seriesValue;
            r2Min = comp.exactValue;
        }
        // Rs uses the chosen pair, so it equals R1 in parallel with the rounded R2.
        if (gain > 1.0) {
            rsValue = (r1Max * r2Max) / (r1Max + r2Max);
        }
        else {
            rsValue = r2Max;
        }
    }

    @Override
    public final void computeResponse(double[] in,double[] out,double[] ui) {
        // Re-rounds R1 and R2 only; Rs keeps the value set by computeTable or solve.
        r1Max = Solver.roundToSeries(r1Min,in);
        r2Max = Solver.roundToSeries(r2Min,in);
    }

    @Override
    public final void calculate(DataMap data)
    throws AnalysisException {
        // Every run resets the noise parameters to their defaults, so only gain and Freq come from
        // the inputs. Freq 100k gives a band from 100 Hz to 100 kHz.
        gain = data.getDouble("Gain");
        freq = data.getDoubleOr("Freq",100e3);
        fMax = freq;
        fMin = fMax / 1.0e3;
        noiseVoltage = 5e-9;
        noiseCurrent = 1e-12;
        voltageNoiseCorner = 200.0;
        currentNoiseCorner = 100.0;
        temperature = 25.0;
    }

    @Override
    public final void restoreState(HashMap store,Object key,Object mValue) {
        // Uses the same pairing rule as the inverting design: Gain 1 gives GainDb 0, and GainDb 20
        // gives Gain 10.
        if (key.equals("Gain")) {
            double value = -1.0;
            try {
                value = UnitFormatter.parseValue(mValue.toString());
            } catch (NumberFormatException ignore) {
            }
            String s = "";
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

    @Override
    public final double evaluate(double mValue) {
        // Solving gain = 1 + R2/R1 for R2 gives R2 = (gain − 1)·R1, so gain 10 and 1k give 9k.
        return ((gain - 1.0) * mValue);
    }

    @Override
    public final double getDeviation(double voltage,double output) {
        // Gives the relative error of a ratio against the target gain, in the 1 + ratio form of
        // nonInvGainRatio. A ratio of 9.1 at gain 10 gives (9.1 + 1)/10 − 1 = 0.01.
        return (((voltage / output) + 1.0) / gain) - 1.0;
    }

    @Override
    public final TuneOption[] getNodes() {
        // Returns null for gain 1 or less, where there is no R1/R2 pair. Otherwise it returns one
        // option under TuneLblGain, the id that solve and analyze check. The option shows the
        // target gain as a ratio and in dB, the current rounded R1 and the column headers R1, R2
        // and deviation.
        TuneOption[] result = null;
        if (gain > 1.0) {
            String label0 = TheApp.getStringById(R.string.TuneLblGain);
            String s = UnitFormatter.formatNumber(gain);
            String s1 = UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain));
            String label2 = TheApp.formatString(R.string.TuneTgtGain2,s,s1);
            String label1 = "R1";
            s = UnitFormatter.formatResistance(r1Max);
            ResistanceUnit[] values = ResistanceUnit.values();
            String label3 = "R2";
            String type0 = "R1";
            String type1 = TheApp.getStringById(R.string.TuneHdrDev);
            String[] labels = {type0,label3,type1};
            result = new TuneOption[] {
                new TuneOption(R.string.TuneLblGain,label0,label2,label1,s,values,labels)
            };
        }
        return result;
    }

    @Override
    public final void analyze(int mode,double unit,double[] in,double[] out,double[] ui,
            Network.Listener listener) {
        // Passes the range from unit to 10·unit together with a resistance formatter; any other
        // mode adds no rows.
        if (mode == R.string.TuneLblGain) {
            addTransferRows(listener,this,unit,unit * 10.0,UnitFormatter::formatResistance,
                in);
        }
    }
}
