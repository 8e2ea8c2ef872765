/*
 * Designs an LED level meter in which the LED current is set by a diode voltage across R1, and a
 * chain of R3 plus one R4 resistor per level divides a reference voltage into comparator
 * thresholds. The constructor registers input fields that calculate later reads: the levels,
 * converted to volts and sorted, with the reference voltage stored last. computeTable then derives
 * ideal resistor values and hands off to computeResponse. computeResponse rounds those values with
 * Solver.roundToSeries and recomputes the tap voltages from the rounded chain. The item and
 * schematic getters only read the shared fields, so calculate and computeTable must run before
 * them.
 */
package attenuator;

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

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

final class LedLevelMeter extends CircuitComponent implements Serializable {
	
	/**
	 * Used to size R1, to report the LED current and to label D1 and D2 in the drawing.
	 */
	private static final double DIODE_VOLTAGE = 0.6;
	
	
	/**
	 * Selects how calculate converts each entered level and how the getters format levels back;
	 * toString supplies the localized label shown for the choice.
	 */
	private enum LevelUnit {
		dBu (R.string.LblDbu),
		V   (R.string.LblVolt),
		dBV (R.string.LblDbV);


		private final String label;

		/**
		 * The label is resolved from the string resources once, when the enum is first
		 * initialized.
		 */
		LevelUnit(int resourceId) {
			label = TheApp.getStringById(resourceId);
		}


		@Override
		public final String toString() {
			return label;
		}

	}
	

	/** Current from input data */
	private double current = 0.0;

	/** Indicates how input data is interpreted within the 'levels' array. */
	private LevelUnit unit = LevelUnit.dBu;

	/** From input data, sorted and converted from the chosen unit.
		The last item holds the reference voltage. */
	private double[] levels = null;
	
	/**
	 * Lowest sorted index whose entered value equals the Base input exactly, compared before unit
	 * conversion; stays -1 when nothing matches or Base is absent.
	 */
	private int baseIndex = -1;

	/**
	 * Tap voltages of the rounded chain, one per level, at the same index as levels.
	 */
	private double[] levelCurrents = null;

	/**
	 * Ideal values from computeTable; -1 until it runs.
	 */
	private double r1Min = -1.0;
	private double r2Min = -1.0;
	private double r3Min = -1.0;
	/**
	 * Ideal R4 values, one per entered level, sized by calculate.
	 */
	private double[] r4Values = null;

	/**
	 * Values that computeResponse rounds the Min fields to.
	 */
	private double r1Max = -1.0;
	private double r2Max = -1.0;
	private double r3Max = -1.0;
	/**
	 * Rounded R4 values, index-aligned with r4Values; their sum with r3Max gives totalDrop.
	 */
	private double[] r4Drops = null;

	/** Total resistance of R3 and the R4 chain */
	private double totalDrop = 0.0;
	
	
	/**
	 * The keys used here must match the ones calculate reads from the DataMap, or those lookups
	 * fall back or fail.
	 */
	LedLevelMeter(int positionInList) {
		super(AttenuatorType.LedLevelMeter, positionInList);
		
		AbstractMap<String,Message> messages = getContext(); 
		messages.put("Current",	new Message(3, R.string.LLMInLedCur, "5", 0.5, 100));
		messages.put("Vref",	new Message(3, R.string.LLMInVref, "+15", 0.1, 100));
		messages.put("Unit",	new Message(5, R.string.LLMInUnit, unit, LevelUnit.values()));
		messages.put("Base",	new Message(3, R.string.LLMInBase, "0", -1000, 1000));
		messages.put("Levels",	new Message(1, R.string.LLMInLevels, "+6 +3 0 -3 -6 -12 -20 -30"));
	}
	

	/**
	 * Builds a fixed four-stage drawing with sample dBu labels that do not depend on any input;
	 * getDisplayItems builds the drawing that matches the entered levels.
	 */
	static ArrayList createSchematicParts() {
		ArrayList sch = new ArrayList();
		sch.add(new Component(200, 350, SchematicElement.PNP_BASE_DOWN, "Q1", -10, 55, "BC856", -25, 35));
		sch.add(new Component(300, 225, SchematicElement.COMPARATOR, "U1", 70, 100, "LM339", 70, 80));
		sch.add(new Component(400, 225, SchematicElement.COMPARATOR, "U2", 70, 100, "LM339", 70, 80));
		sch.add(new Component(500, 225, SchematicElement.COMPARATOR, "U3", 70, 100, "LM339", 70, 80));
		sch.add(new Component(600, 225, SchematicElement.COMPARATOR, "U4", 70, 100, "LM339", 70, 80));
		sch.add(new Component(75, 300, SchematicElement.DIODE, "D1", 0, -40, -10, -60));
		sch.add(new Component(150, 300, SchematicElement.DIODE, "D2", 0, -40, -10, -60));
		sch.add(new Component(275, 375, SchematicElement.LED, "LED1", -10, 75, TheApp.getStringById(R.string.LLMSchPwr), 12, 55, 2));
		sch.add(new Component(375, 375, SchematicElement.LED, "LED2", -10, 75, UnitFormatter.formatDbu(-12), 12, 55, 2));
		sch.add(new Component(475, 375, SchematicElement.LED, "LED3", -10, 75, UnitFormatter.formatDbu(-6), 12, 55, 2));
		sch.add(new Component(575, 375, SchematicElement.LED, "LED4", -10, 75, UnitFormatter.formatDbu(0), 12, 55, 2));
		sch.add(new Component(675, 375, SchematicElement.LED, "LED5", -10, 75, UnitFormatter.formatDbu(6), 12, 55, 2));
		sch.add(new Component(75, 375, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		sch.add(new Component(200, 275, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
		sch.add(new Component(250, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		sch.add(new Component(350, 100, SchematicElement.RESISTOR, "R4.1", 0, 20, 0, -35));
		sch.add(new Component(450, 100, SchematicElement.RESISTOR, "R4.2", 0, 20, 0, -35));
		sch.add(new Component(550, 100, SchematicElement.RESISTOR, "R4.3", 0, 20, 0, -35));
		sch.add(new Component(650, 100, SchematicElement.RESISTOR, "R4.4", 0, 20, 0, -35));
		sch.add(new Component(50, 375, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0));
		SchematicElement[] sym = SchematicElement.copy(SchematicElement.TERMINAL);
		SchematicElement.rotate(sym, 0, 0);
		SchematicElement.rotate(sym, 0, 0);
		sch.add(new Component(750, 375, sym, SchematicElement.TERMINAL, "\u2212V", -15, 30, 0, 0));
		sch.add(new Component(725, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+"+TheApp.getStringById(R.string.SchVref), -20, 30, 0, 0));
		sch.add(new Component(200, 200, SchematicElement.GROUND));
		sch.add(new Component(225, 100, SchematicElement.GROUND_LEFT));
		sch.add(new Polyline(new float[] {0, 675, 675}, new float[] {150, 150, 175}));
		sch.add(new Polyline(new float[] {50, 50}, new float[] {375, 300}));
		sch.add(new Polyline(new float[] {200, 200}, new float[] {325, 300}));
		sch.add(new Polyline(new float[] {325, 350}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {425, 450}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {525, 550}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {625, 650}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {725, 750}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {325, 325}, new float[] {175, 100}));
		sch.add(new Polyline(new float[] {425, 425}, new float[] {175, 100}));
		sch.add(new Polyline(new float[] {525, 525}, new float[] {175, 100}));
		sch.add(new Polyline(new float[] {625, 625}, new float[] {175, 100}));
		sch.add(new Polyline(new float[] {375, 375}, new float[] {175, 150}));
		sch.add(new Polyline(new float[] {475, 475}, new float[] {175, 150}));
		sch.add(new Polyline(new float[] {575, 575}, new float[] {175, 150}));
		sch.add(new Junction(50, 375));
		sch.add(new Junction(200, 300));
		sch.add(new Junction(350, 375));
		sch.add(new Junction(450, 375));
		sch.add(new Junction(550, 375));
		sch.add(new Junction(650, 375));
		sch.add(new Junction(375, 150));
		sch.add(new Junction(475, 150));
		sch.add(new Junction(575, 150));
		sch.add(new Junction(325, 100));
		sch.add(new Junction(425, 100));
		sch.add(new Junction(525, 100));
		sch.add(new Junction(625, 100));
		
		return sch;
	}
	
	
	
	
	/** LED current: diode voltage over R1 */
	private double getLedCurrent() {
		// With r1Max at 120 Ω this gives 0.6 / 120 = 5 mA.
		return DIODE_VOLTAGE / r1Max;
	}

	/** Min voltage that switches on at least one LED. */
	private double getMinVoltage() {
		// Grows with the stage count: for 8 stages it is (8 * 1.5 + 2.7) / 2 = 7.35 V.
		return (r4Values.length * 1.5 + 2.7) / 2.0;				
	}
	
	

	
	/**
	 * Returns each resistor as its ideal and rounded pair; R4 names are 1-based. Returns null for
	 * unknown names, for a non-numeric suffix and for an index past the stage count. The writable
	 * flag is not consulted.
	 */
	@Override
	public final ComponentValue findNode(String name, boolean writable) {
		switch (name) {
		case "R1":
			return new ComponentValue(this, name, 1, r1Min, r1Max);
		case "R2":
			return new ComponentValue(this, name, 1, r2Min, r2Max);
		case "R3":
			return new ComponentValue(this, name, 1, r3Min, r3Max);
		default:
			break;
		}
		
		if (name.startsWith("R4.")) {
			try {
				// "R4.3" becomes index 2.
				int index = Integer.parseInt(name.substring(3)) - 1;
				if (index < r4Values.length) {
					return new ComponentValue(this, name, 1, r4Values[index], r4Drops[index]);
				}
			} catch (NumberFormatException ex) {}
		}

		return null;
	}

	
	@Override
	public final ArrayList getPrimaryItems(boolean squared) {
		ArrayList list = new ArrayList();
		list.add(new ComponentValue(this, "R1", 1, r1Min, r1Max));
		list.add(new ComponentValue(this, "R2", 1, r2Min, r2Max));
		list.add(new ComponentValue(this, "R3", 1, r3Min, r3Max));
		
		// The squared flag picks the tap voltages of the chosen resistors instead of the values
		// converted from the input.
		double[] levs = squared ? levelCurrents : levels;
		// Resistance from the bottom of the chain up to the current tap; it starts with R3 because
		// the first tap sits just above R3.
		double precedingSum = r3Max;
		for (int i = 0; i < r4Values.length; ++i) {
			String nr = Integer.toString(i+1);
			list.add(new ComponentValue(this, "R4."+nr, 1, r4Values[i], r4Drops[i]));
			
			String tr = "T" + nr;
			// Always taken from the rounded chain, whatever the squared flag says.
			String voltage = UnitFormatter.formatVolts(levelCurrents[i]);
			list.add(new ComponentValue(this, tr, -49, voltage));

			String zr = "Z" + nr;
			// Resistance of the chain below the tap in parallel with the chain above it; with 100
			// Ω below and a 1000 Ω total this is 100 * 900 / 1000 = 90 Ω.
			String resistor = UnitFormatter.formatResistance((totalDrop - precedingSum)*precedingSum / totalDrop);
			list.add(new ComponentValue(this, zr, -49, resistor));			
			
			// Updated only after Zn is formatted, so stage i uses the resistance below its own
			// tap.
			precedingSum += r4Drops[i];
			
			double sch = levs[i];
			String level = "";
			switch (unit) {
			case dBu:
				level = UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(sch));
				break;
			case V:
				level = UnitFormatter.formatVolts(sch);
				break;
			case dBV:
				level = UnitFormatter.formatDb(UnitFormatter.ratioToDb20(sch));
				break;
			}
			// LED1 is the power LED, so the level LEDs start at LED2.
			String ledNr = "LED" + Integer.toString(i+2);
			list.add(new ComponentValue(this, ledNr, -49, level));
		}
		
		String swLedCurrent = TheApp.formatString(R.string.LLMSchLedCurrent1, UnitFormatter.formatAmps(getLedCurrent()));
		list.add(new ComponentValue(this, "LC", -49, swLedCurrent));

		String swIn = UnitFormatter.formatResistance(totalDrop);
		// Shows the chain's total resistance and the current Vref drives through it; 15 V over 60
		// kΩ gives 0.25 mA.
		swIn = TheApp.formatString(R.string.LLMSchInfo2, swIn, 
				UnitFormatter.formatAmps(levels[levels.length - 1] / totalDrop));
		list.add(new ComponentValue(this, "I", -49, swIn));
		
		return list;
	}


	/**
	 * Secondary items.
	 */
	@Override
	public final ArrayList getSecondaryItems(boolean squared) {
		ArrayList list = new ArrayList();
		// Lists the LED current, the minimum supply voltage and the levels actually reached by the
		// rounded chain.
		list.add(new InfoRow(TheApp.getStringById(R.string.LLMLedCur), UnitFormatter.formatAmps(getLedCurrent())));
		list.add(new InfoRow(TheApp.getStringById(R.string.LLMMinVoltage), UnitFormatter.formatVolts(getMinVoltage())));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r4Values.length; ++i) {
			double sch = levelCurrents[i];
			switch (unit) {
			case dBu:
				sb.append(UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(sch)));
				break;
			case V:
				sb.append(UnitFormatter.formatNumber(sch));
				break;
			case dBV:
				sb.append(UnitFormatter.formatDb(UnitFormatter.ratioToDb20(sch)));
				break;
			}
			sb.append(" ");
		}
		// Drops the trailing space; calculate always leaves at least one level, so the builder is
		// never empty here.
		list.add(new InfoRow(TheApp.getStringById(R.string.LLMLevels), sb.substring(0, sb.length() - 1)));
		
		return list;
	}
	
	
	
	@Override
	public final ArrayList getDisplayItems(boolean buffered) {
		ArrayList sch = new ArrayList();
		sch.add(new Component(200, 350, SchematicElement.PNP_BASE_DOWN, "Q1", -10, 55, "BC856", -25, 35));
		sch.add(new Component(75, 300, SchematicElement.DIODE, "D1", 0, -40, UnitFormatter.formatVolts(DIODE_VOLTAGE), -10, -60));
		sch.add(new Component(150, 300, SchematicElement.DIODE, "D2", 60, 10, UnitFormatter.formatVolts(DIODE_VOLTAGE), 60, -10));
		sch.add(new Component(275, 375, SchematicElement.LED, "LED1", -10, 75, TheApp.getStringById(R.string.LLMSchPwr), 12, 55, 2));
		sch.add(new Component(75, 375, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		sch.add(new Component(200, 275, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
		sch.add(new Component(250, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		sch.add(new Component(50, 375, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0));
		sch.add(new Component(200, 200, SchematicElement.GROUND));
		sch.add(new Component(225, 100, SchematicElement.GROUND_LEFT));
		sch.add(new Polyline(new float[] {0, 300}, new float[] {150, 150}));
		sch.add(new Polyline(new float[] {50, 50}, new float[] {375, 300}));
		sch.add(new Polyline(new float[] {200, 200}, new float[] {325, 300}));
		sch.add(new Polyline(new float[] {325, 350}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {425, 450}, new float[] {375, 375}));
		sch.add(new Polyline(new float[] {325, 325}, new float[] {175, 100}));
		sch.add(new Polyline(new float[] {375, 375}, new float[] {175, 150}));
		sch.add(new Junction(50, 375));
		sch.add(new Junction(200, 300));
		sch.add(new Junction(350, 375));
		sch.add(new Junction(325, 100));

		sch.add(new TextLabel("LC", 100, 430));
		sch.add(new TextLabel("I", 100, -25));

		// each stage is 100 units wide, starting at x = 325
		float x = 325;
		for (int i = 1; i <= r4Values.length; ++i) {
			String nr = Integer.toString(i);
			float adc1 = x - 25;
			float led = x + 50;
			float r4 = x + 25;
			float next = x + 100;
			sch.add(new Component(adc1, 225, SchematicElement.COMPARATOR, "U"+nr, 70, 100, "LM339", 70, 80));
			// Odd-numbered stages place their LED labels 25 units lower than even ones.
			float shift = (i & 1) != 0 ? 25 : 0;
			sch.add(new Component(led, 375, SchematicElement.LED, "LED"+Integer.toString(i+1),
					-10, 75 + shift, 12, 55 + shift, 2));
			sch.add(new Component(r4, 100, SchematicElement.RESISTOR, "R4."+nr, 0, 20, 0, -35));
			sch.add(new Polyline(new float[] {next, x + 125}, new float[] {375, 375}));
			sch.add(new Polyline(new float[] {x, x}, new float[] {175, 100}));
			// Every stage except the last carries the threshold line on to the next stage; the
			// last stage bends it down into its own comparator.
			if (i < r4Values.length) {
				sch.add(new Polyline(new float[] {adc1, x + 125}, new float[] {150, 150}));
				sch.add(new Polyline(new float[] {led, led}, new float[] {175, 150}));
				sch.add(new Junction(led, 150));
			} else {
				sch.add(new Polyline(new float[] {adc1, led, led}, new float[] {150, 150, 175}));
			}
			sch.add(new Junction(x, 100));
			sch.add(new Junction(r4, 375));
			sch.add(new TextLabel("T"+nr, x, 25, 2));
			sch.add(new TextLabel("Z"+nr, x, 0, 2));
			x = next;
		}
		
		SchematicElement[] sym = SchematicElement.copy(SchematicElement.TERMINAL);
		SchematicElement.rotate(sym, 0, 0);
		SchematicElement.rotate(sym, 0, 0);
		// After the loop, x points one stage past the last one; with 8 stages it is 325 + 800 =
		// 1125.
		sch.add(new Component(x + 25, 375, sym, SchematicElement.TERMINAL, "\u2212V", -15, 30, 0, 0));
		// The reference terminal is labeled with the actual Vref in volts, not the name used in
		// the static drawing.
		sch.add(new Component(x, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, UnitFormatter.formatVolts(levels[levels.length - 1]), -15, 30, 0, 0));
		
		return sch;
	}
	
	
	

	
	
	/**
	 * Needs calculate to have filled levels and sized the arrays. A 5 mA entry gives R1 = 0.6 /
	 * 0.005 = 120 Ω.
	 */
	@Override
	public final void computeTable(double[] log, double[] lin, double[] phase) {
		// R1 sets the LED current through the diode voltage; the current is entered in mA.
		r1Min = DIODE_VOLTAGE / (current / 1000.0);
		// R2 and R3 start from fixed values, not from the input.
		r2Min = 10000.0;
		r3Min  = 102.0;
		// The chain from Vref down to R3 divides Vref to each level: tap i sits at levels[i], so
		// R4.i spans the step to the next level (the last one to Vref). The default levels with
		// Vref 15 V give 220.6, 487.2, 806.6, 667.5, 944.5, 1320, 1870 and 56030 Ω.
		for (int i = 0; i < r4Values.length; ++i) {
			// Trace with levels 1 V and 2 V and Vref 4 V: R4.1 = 102 * 1 / 1 = 102 and R4.2 = 102
			// * 2 / 1 = 204, a 408 Ω chain. The tap above R3 is then 4 * 102 / 408 = 1 V, and the
			// next tap is 4 * 204 / 408 = 2 V. In V mode calculate rejects non-positive levels, so
			// levels[0] is above zero there.
			r4Values[i] = r3Min * (levels[i + 1] - levels[i]) / levels[0];
		}
		computeResponse(log, lin, phase);
	}
	
	
	/**
	 * Can be rerun alone with another series table, but it reads the Min fields that computeTable
	 * sets.
	 */
	@Override
	public final void computeResponse(double[] log, double[] lin, double[] phase) {
		r1Max = Solver.roundToSeries(r1Min, log);
		r2Max = Solver.roundToSeries(r2Min, log);
		r3Max = Solver.roundToSeries(r3Min, log);
		// Starting from R3 makes totalDrop the resistance of the whole chain between ground and
		// Vref.
		double maxSum = r3Max;
		for (int i = 0; i < r4Values.length; ++i) {
			r4Drops[i] = Solver.roundToSeries(r4Values[i], log);
			maxSum += r4Drops[i]; 
		}
		totalDrop = maxSum;
		
		// level voltages at the taps, from the chosen resistors
		double tap = r3Max;
		for (int i = 0; i < r4Values.length; ++i) {
			// Each tap voltage is Vref times the resistance below it over the total. Rounding
			// moves these values slightly away from the entered levels.
			levelCurrents[i] = levels[levels.length - 1] * tap / totalDrop;
			tap += r4Drops[i];
		}
	}
	

	@Override
	public final void calculate(DataMap data) throws AnalysisException {
		current = data.getDouble("Current");
		unit = (LevelUnit) data.getObject("Unit");

		final String msgError1;
		// Splits on single spaces or newlines without trimming, so a leading separator gives an
		// empty first token.
		String[] tokens = data.getText("Levels", "").split("[ \n]");
		// Accepts 1 to 32 levels; an empty entry yields one empty token and is rejected here.
		if (tokens.length < 1 || tokens.length > 32 || tokens[0].isEmpty()) {
			msgError1 = TheApp.formatString(R.string.LLMExLevelCount1, 
					Integer.toString(32));
			throw new AnalysisException(msgError1);
		}

		// prepare arrays
		levels = new double[tokens.length + 1];
		
		try {
			for (int i = 0, count = tokens.length; i < count; ++i) {
				levels[i] = UnitFormatter.parseValue(tokens[i]);
			}
		} catch (NumberFormatException ex) {
			throw new AnalysisException(ex.getMessage());
		}

		// sort levels; the extra last slot is a placeholder for Vref
		levels[levels.length - 1] = Double.MAX_VALUE;
		// The MAX_VALUE placeholder stays in the last slot after sorting, so the entered values
		// occupy indices 0 to tokens.length - 1 in ascending order.
		Arrays.sort(levels);
		baseIndex = -1;
		// When Base is absent, positive infinity matches no level and baseIndex stays -1.
		double base = data.getDoubleOr("Base", Double.POSITIVE_INFINITY);
		// Runs from the top down and converts in place, so levels[i+1] is already converted when
		// slot i is checked. The highest level is compared against the placeholder.
		for (int i = tokens.length - 1; i >= 0; --i) {
			if (levels[i] == base) {
				baseIndex = i;
			}
			switch (unit) {
				case dBu:
					levels[i] = UnitFormatter.dbToVolts(levels[i]);
					break;
				case dBV:
					levels[i] = UnitFormatter.dbToRatio(levels[i]);
					break;
				case V:
					// Only V mode is checked for non-positive values; the dB modes go through
					// their conversion.
					if (levels[i] <= 0) {
						throw new AnalysisException(TheApp.formatString(R.string.LLMExIncorrectLevel1, tokens[i]));
					}
					break;
				}

			// Compares converted values, so this catches a conversion that breaks the ascending
			// order; equal levels pass.
			if (levels[i] > levels[i+1]) { 
				throw new AnalysisException("Incorrect Order");
			}

		}

		// The sign is dropped, so "+15" and "-15" both give 15 V, and a missing value gives 0.
		levels[levels.length - 1] = Math.abs(data.getDoubleOr("Vref", 0.0));

		// Falls back to the highest level, which makes the last R4 zero because its step is
		// levels[last] - levels[last - 1] = 0.
		if (levels[levels.length - 1] <= 0.0) {
			levels[levels.length - 1] = levels[levels.length - 2];
		}
		
		// Vref must reach the highest level; in V mode, levels up to 20 with Vref 15 are rejected.
		if (levels[levels.length - 1] < levels[levels.length - 2]) {
			msgError1 = TheApp.formatString(R.string.LLMExIncorrectVref1, 
					UnitFormatter.formatVolts(levels[levels.length - 2]));
			throw new AnalysisException(msgError1);
		}
		// One R4 per entered level. Every calculate recreates these arrays, so the getters always
		// see sizes that match the latest token count.
		r4Values = new double[levels.length - 1];
		r4Drops = new double[r4Values.length];
		levelCurrents = new double[r4Values.length];
	}
}
