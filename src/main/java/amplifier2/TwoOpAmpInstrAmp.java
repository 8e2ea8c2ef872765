/*
 * Designs a circuit of two op-amps and five resistors for a target gain. calculate reads the gain,
 * frequency and strategy. computeTable then picks R1, R3, R4 and R5 with R2 left out, and
 * computeResponse rounds each resistor to a series. The item methods report resistor values, gains
 * and op-amp bandwidth from the rounded values. Tuning runs through getNodes, evaluate,
 * getDeviation, solve and analyze, with tuneSwapped deciding whether R5 or R1 is the chosen
 * resistor. calculate must run before computeTable, because evaluate reads gain and tuneSwapped.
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

public class TwoOpAmpInstrAmp extends CircuitComponent implements TransferFunction, Network, Serializable {

    /**
     * Each resistor has a Lower value, the exact design value, and an Upper value, which
     * computeResponse rounds from Lower; -1 marks an absent part, which the formulas test as
     * r2Upper < 0.
     */
    private double r1Lower = -1.0;
    protected double r1Upper = -1.0;
    protected double r2Lower = -1.0;
    protected double r2Upper = -1.0;
    private double r3Lower = -1.0;
    private double r3Upper = -1.0;
    private double r4Lower = -1.0;
    private double r4Upper = -1.0;
    private double r5Lower = -1.0;
    protected double r5Upper = -1.0;
    /**
     * Target gain set by calculate; evaluate and getDeviation work toward it and divide by gain −
     * 1 or gain.
     */
    public double gain = 0.0;
    /**
     * Used only by minGbw; matches the default that calculate falls back to.
     */
    protected double frequency = 100000.0;
    /**
     * Vo is reported as this amplitude times feedbackRatio of the rounded values.
     */
    private double inputAmplitude = 1.0;

    /**
     * When false, R5 is the chosen value and R1 is computed from it, keeping R1=R3 and R4=R5. When
     * true, R1 is chosen and R5 is computed, with the same pairs. Either way R1·R4 = R3·R5, so both
     * inputs get the same gain.
     */
    private boolean tuneSwapped = false;

    /**
     * calculate maps Auxiliary to tuneSwapped = true and any other choice to false.
     */
    private enum Strategy {
        Standard(R.string.AmpInStrategyStd),
        Auxiliary(R.string.AmpInStrategyAux);

        private final String label;
        /**
         * The label is resolved from resources once, when the constants are first initialised.
         */
        Strategy(int labelId) {
            label = TheApp.getStringById(labelId);
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Builds a new list on each call, so callers can change it freely; the names R1–R5, U1, U2, G,
     * Vi and Vo match the items in findNode and getPrimaryItems.
     */
    public static ArrayList createSchematicElements() {
        ArrayList elements = new ArrayList();
        elements.add(new Component(200, 175, SchematicElement.OPAMP_MIRRORED, "U1", -40, -10, 40, -10));
        elements.add(new Component(200, -75, SchematicElement.OPAMP, "U2", -40, -100, 40, -100));
        elements.add(new Component(75, -50, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        elements.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        elements.add(new Component(275, 50, SchematicElement.RESISTOR, "R3", 0, 40, 0, 20));
        elements.add(new Component(275, 0, SchematicElement.RESISTOR, "R4", 55, 25, 55, 5));
        elements.add(new Component(275, -50, SchematicElement.RESISTOR, "R5", 0, -35, 0, -55));
        elements.add(new Component(50, -50, SchematicElement.GROUND));
        elements.add(new Polyline(new float[]{0, 150}, new float[]{150, 150}));
        elements.add(new Polyline(new float[]{0, 150}, new float[]{-150, -150}));
        elements.add(new Polyline(new float[]{150, 150, 250, 250}, new float[]{100, 50, 50, 0}));
        elements.add(new Polyline(new float[]{150, 150, 250}, new float[]{-100, -50, -50}));
        elements.add(new Polyline(new float[]{350, 350, 400}, new float[]{50, 150, 150}));
        elements.add(new Polyline(new float[]{350, 350}, new float[]{0, -125}));
        
        elements.add(new Junction(150, +50));
        elements.add(new Junction(150, -50));
        elements.add(new Junction(250, +50));
        elements.add(new Junction(350, 125));
        elements.add(new Junction(350, -50));
        
        elements.add(new TextLabel(10, -100, TheApp.getStringById(R.string.SchVref)));
        elements.add(new TextLabel("G", 50, -225));
        elements.add(new TextLabel("Vi", 0, 0, 8));
        elements.add(new TextLabel("Vo", 400, 160, 1));

        return elements;
    }

    /**
     * Shown for U1, U2 and the secondary items; depends only on gain and frequency, not on the
     * resistors.
     */
    private double minGbw() {
        return product(gain, frequency, 100.0);
    }

    /**
     * Uses the rounded values, so the label shows the gain actually reached rather than the
     * target.
     */
    protected String gainLabel() {
        double evalGain = feedbackRatio(r2Upper);
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(evalGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(evalGain)));
    }

    @Override
    public void solve(int tuneNum, String[] texts, double[] omega, double[] realComp, double[] imagComp) throws AnalysisException {
        if (tuneNum == R.string.TuneLblGain) {
            try {
                double value1 = UnitFormatter.parseValue(texts[0]);
                double value2 = UnitFormatter.parseValue(texts[1]);
                // texts follow the column order from getNodes. The first entry is R1 when swapped
                // and R5 otherwise, so each pair (R1,R3) and (R4,R5) stays equal in both Lower and
                // Upper.
                if (tuneSwapped) {
                    r5Lower = value2;
                    r4Lower = value2;
                    r4Upper = value2;
                    r5Upper = value2;
                    r1Lower = value1;
                    r3Lower = value1;
                    r3Upper = value1;
                    r1Upper = value1;
                } else {
                    r1Lower = value2;
                    r3Lower = value2;
                    r3Upper = value2;
                    r1Upper = value2;
                    r5Lower = value1;
                    r4Lower = value1;
                    r4Upper = value1;
                    r5Upper = value1;
                }
            } catch (NumberFormatException ex) {
                // Parse errors become AnalysisException so the caller sees one error type.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public ComponentValue findNode(String item, boolean isFormatted) {
        switch (item) {
            case "R1": return new ComponentValue(this, item, 1, r1Lower, r1Upper);
            case "R2": return new ComponentValue(this, item, 1, r2Lower, r2Upper);
            case "R3": return new ComponentValue(this, item, 1, r3Lower, r3Upper);
            case "R4": return new ComponentValue(this, item, 1, r4Lower, r4Upper);
            case "R5": return new ComponentValue(this, item, 1, r5Lower, r5Upper);
            case "U1":
            case "U2": {
                ComponentValue uValue = new ComponentValue(this, item, 47, TheApp.getStringById(R.string.LblOA));
                if (!isFormatted) uValue.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
                return uValue;
            }
            case "Vi": return new ComponentValue(this, item, -11, inputAmplitude, inputAmplitude);
            // Vo is computed twice from the same rounded values.
            case "Vo": return new ComponentValue(this, item, -11, inputAmplitude * feedbackRatio(r2Upper), inputAmplitude * feedbackRatio(r2Upper));
        }
        return null;
    }

    @Override
    public ArrayList getPrimaryItems(boolean isFormatted) {
        ArrayList items = new ArrayList();
        items.add(new ComponentValue(this, "R1", 1, r1Lower, r1Upper));
        items.add(new ComponentValue(this, "R2", 1, r2Lower, r2Upper));
        items.add(new ComponentValue(this, "R3", 1, r3Lower, r3Upper));
        items.add(new ComponentValue(this, "R4", 1, r4Lower, r4Upper));
        items.add(new ComponentValue(this, "R5", 1, r5Lower, r5Upper));
        ComponentValue uValue1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!isFormatted) uValue1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
        items.add(uValue1);
        ComponentValue uValue2 = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!isFormatted) uValue2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
        items.add(uValue2);
        items.add(new ComponentValue(this, "G", -49, gainLabel()));
        items.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(inputAmplitude)));
        items.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(feedbackRatio(r2Upper) * inputAmplitude)));
        return items;
    }

    @Override
    public float[][] getCurve() {
        // Constant arrays that do not depend on any resistor value.
        return new float[][]{new float[]{1, 1}, new float[]{1}, new float[]{1}};
    }

    // Overall gain from the current resistor values with gain resistor r2, left out when negative
    protected double feedbackRatio(double r2) {
    	if (r2 < 0.0) {
    		// With R1=R3=590 and R4=R5=1180 this gives (1180·590 + 2360·590)/(2·590·1180) =
    		// 3540/2360 = 1.5; when R1=R3 and R4=R5 it reduces to 1 + R1/R5.
    		return (r5Upper * r3Upper + (r4Upper + 2.0 * r3Upper) * r1Upper) / (2.0 * r1Upper * r4Upper);
    	} else {
    		// With R1=R3 and R4=R5 this reduces to 1 + R1/R5 + 2·R1/R2, the form evaluate and
    		// getDeviation solve.
    		return (r2 * r3Upper * r5Upper + (2.0 * r3Upper * (r5Upper + r2 + r4Upper) + r2 * r4Upper) * r1Upper) / (2.0 * r1Upper * r2 * r4Upper);
    	}
    }

    @Override
    public ArrayList getSecondaryItems(boolean standalone) {
        ArrayList secondaryItems = new ArrayList();
        double evalGain = feedbackRatio(r2Upper);
        secondaryItems.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(evalGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(evalGain)))));
        if (!standalone) secondaryItems.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(minGbw())));
        return secondaryItems;
    }

    @Override
    public ArrayList getDisplayItems(boolean b) {
        return createSchematicElements();
    }
    
    @Override
    public void computeTable(double[] omega, double[] realComp, double[] imagComp) {
        // R2 is omitted. The pair closest to the Gain, with the chosen resistor from 1k up, gives
        // R5 = R4 and R1 = R3 = evaluate(R5) in the standard strategy, R1 = R3 and R5 = R4 =
        // evaluate(R1) in the auxiliary one: Gain 1.5 gives R1=R3=590 and R4=R5=1180.
        r2Lower = r2Upper = -1;
        SchematicPart s = (SchematicPart) findTransferCandidates(this, 1000, omega).get(0);
        double R = s.baseValue;
        // baseValue is the chosen resistor and exactValue is the value computed from it, so
        // swapping the strategy only swaps which pair gets which.
        r1Lower = tuneSwapped ? R : s.exactValue;
        r3Lower = r1Lower;
        r4Lower = tuneSwapped ? s.exactValue : R;
        r5Lower = r4Lower;
        // Rounds the new Lower values so every Upper-based formula sees them.
        computeResponse(omega, realComp, imagComp);
    }

    @Override
    public void computeResponse(double[] omega, double[] realComp, double[] imagComp) {
        r1Upper = Solver.roundToSeries(r1Lower, omega);
        r2Upper = Solver.roundToSeries(r2Lower, omega);
        r3Upper = Solver.roundToSeries(r3Lower, omega);
        r4Upper = Solver.roundToSeries(r4Lower, omega);
        r5Upper = Solver.roundToSeries(r5Lower, omega);
    }

    @Override
    public void calculate(DataMap values) throws AnalysisException {
        gain = values.getDouble("Gain");
        frequency = values.getDoubleOr("Freq", 100000);
        // Reference comparison works because enum constants are singletons.
        tuneSwapped = values.getObject("Strategy") == Strategy.Auxiliary;
    }

    protected TwoOpAmpInstrAmp(Enum type, int circuitId) {
        super(type, circuitId);
    }

    public TwoOpAmpInstrAmp(int circuitId) {
        // Default entries: the dB numbers equal 20·log10 of the gain numbers (1.5 → 3.522, 1.1 →
        // 0.8279, 1,000,000 → 120).
        this(AmplifierType.TwoOpAmpInstrAmpl, circuitId);
        AbstractMap context = getContext();
        context.put("Gain", new Message(3, R.string.AmpInGain, "1.5", 1.1, 1000000.0));
        context.put("GainDb", new Message(3, R.string.AmpInGainDb, "3.522", 0.8279, 120.0));
        context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1E12));
        context.put("Strategy", new Message(5, R.string.AmpInStrategy, Strategy.Standard, Strategy.values()));
    }

    @Override
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public void restoreState(HashMap context, Object key, Object valueObj) {
        if (key.equals("Gain")) {
            try {
                double value = UnitFormatter.parseValue(valueObj.toString());
                // A gain of zero or below has no dB value, so it falls through and GainDb is
                // cleared.
                if (value > 0) {
                    context.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value)));
                    return;
                }
            } catch (NumberFormatException ignored) { }
            context.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            try {
                double value = UnitFormatter.parseValue(valueObj.toString());
                // Any number of dB is accepted, since dbToRatio of a negative value still gives a
                // positive ratio.
                context.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(value)));
            } catch (NumberFormatException ignored) {
                context.put("Gain", "");
            }
        }
    }
    
    @Override
    public double evaluate(double std) {
    	if (tuneSwapped) {
    		if (r2Upper < 0.0) {
    			// Swapped, the gain is still 1 + R1/R5, so R5 = R1/(G−1). With R2 present it is
    			// 1 + R1/R5 + 2·R1/R2. For G=1.5 and R1=590, R5=1180.
    			return std / (gain - 1.0);
    		}
    		// Solving G = 1 + R1/R5 + 2·R1/R2 for R5 gives this; the result is positive only while
    		// (G−1)·R2 > 2·R1.
    		return std * r2Upper / ((gain - 1.0) * r2Upper - std - std);
    	} else {
    		// Standard strategy: R1 = (G−1)·R5, so for G=1.5 R5=1180 gives R1=590.
    		double atReference = (gain - 1.0) * std;
    		if (r2Upper < 0.0) {
    			return atReference;
    		}
    		// With R2, R1·(1/R5 + 2/R2) = G−1 gives R1 = (G−1)·R5·R2/(R2 + 2·R5).
    		return atReference * r2Upper / (r2Upper + std + std);
    	}
    }

    @Override
    public double getDeviation(double value, double std) {
        if (tuneSwapped) {
            double numerator;
            double denominator;
            if (r2Upper < 0.0) {
                // The gain 1 + R1/R5 with value as R5 and std as R1.
                numerator = (value + std) * std;
                denominator = value;
            } else {
                numerator = (r2Upper * (value + std) + (std + std) * value) * std;
                denominator = value * r2Upper;
            }
            // std cancels, giving 1 + std/value (+ 2·std/R2). With R1=590 and R5=1180 that is 1.5,
            // which is a deviation of 0 for gain 1.5.
            double swappedGain = numerator / (denominator * std);
            return (swappedGain - gain) / gain;
        }
    	// Standard strategy: value is R1 and std is R5, so 590/1180 + 1 = 1.5.
    	double up = value / std + 1.0;
        if (!(r2Upper < 0.0)) {
        	up += (value + value) / r2Upper;
        }
        return (up - gain) / gain;
    }
    
    @Override
    public TuneOption[] getNodes() {
        if (tuneSwapped) {
            return new TuneOption[]{new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
                    "R1", UnitFormatter.formatResistance(r1Upper), ResistanceUnit.values(), new String[]{"R1", "R5", TheApp.getStringById(R.string.TuneHdrDev)})};
        }
        return new TuneOption[]{new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
                "R5", UnitFormatter.formatResistance(r5Upper), ResistanceUnit.values(), new String[]{"R5", "R1", TheApp.getStringById(R.string.TuneHdrDev)})};
    }
    
    @Override
    public void analyze(int analysisNum, double startp, double[] scaling, double[] xData, double[] yData, Listener display) {
        if (analysisNum == R.string.TuneLblGain) {
            // Tabulates one decade of chosen resistances starting at startp.
            double stopp = startp * 10.0;
            addTransferRows(display, this, startp, stopp, UnitFormatter::formatResistance, scaling);
        }
    }

}
