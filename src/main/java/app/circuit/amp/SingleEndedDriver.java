/*
 * Designs and reports a two-op-amp driver that turns one input into two output legs with a set
 * gain and output resistance. calculate stores the inputs, and computeTable (or computeResponse)
 * designs candidate resistor sets over a range of Ro. It sorts them by error into history and
 * leaves the chosen set in the shared values field, which the item, tune and report methods then
 * read. solve replaces values with a history entry picked from the tune list, whose rows analyze
 * produces. buildSchematic draws the circuit whose part and label ids the item lists refer to.
 */
package app.circuit.amp;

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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Most readers dereference values, so calculate and then computeTable must run before findNode,
 * getPrimaryItems, getSecondaryItems or getNodes; until then values is null.
 */
final class SingleEndedDriver extends CircuitComponent implements Network, Serializable{

	private double gain;
	private double rout;
	private double ro;
	private double rfb;
	private double freq;
	private transient volatile boolean cancelled;
	/**
	 * The set every view shows; each design call replaces it, and so does solve.
	 */
	private ResistorValues values;
	/**
	 * Up to 25 sets from the last computeTable, in ascending error; tune row numbers index it from
	 * 1.
	 */
	private final ResultHistory history;
	
	SingleEndedDriver(int id){
		super(DriverType.SingleEndInBalOutActTermDriver, id);
		gain = 0.0;
		rout = 50.0;
		ro = 0.0;
		rfb = 0.0;
		freq = 100000.0;
		cancelled = false;
		values = null;
		history = new ResultHistory(25);
		// Registers the editable inputs with their default texts; the GainDb default is the Gain
		// default 0.5 in decibels, 20·log10(0.5) ≈ -6.021.
		AbstractMap context = getContext();
		context.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 0.001, 1e6));
		context.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -60.0, 120.0));
		context.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1e3));
		context.put("Ro", new Message(3, R.string.DrvInRo, "30", 0.0, 1e3));
		context.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1.0, 1e5));	
		context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e7));
	}
	
	private double computeGbw(){
		return product(gain, freq, 400.0);
	}
	
	@Override
	public final void solve(int labelId, String[] calculated, double[] input, double[] previousInput, double[] previousOutput)throws AnalysisException{
		//TuneLblGainRout
		if (labelId == R.string.TuneLblGainRout)	
			try{
				// The tune list numbers rows from 1, so record 1 selects history slot 0. A number
				// outside 1..size leaves values unchanged, and text that is not an integer becomes
				// an AnalysisException.
				int record = Integer.parseInt(calculated[0]);
				if (record > 0 && record <= history.size())
					values = history.get(record-1);
			}catch(NumberFormatException e){
				throw new AnalysisException(e.getMessage());
			}
	}

	@Override
	public void reset(){
		cancelled = true;
	}
	
	@Override
	public final ComponentValue findNode(String calculatedId, boolean fullInfo) {
		// Only the ids below are answered; R3 to R8, Ro and the diagram labels give null. The
		// resistor cases read values, so a set must already be designed.
		switch(calculatedId){
		case "R1":
		{
			double value = values.r1;
			return new ComponentValue(this, calculatedId, 1, value, value);
		}
		case "R2":
		{
			double value = values.r2;
			return new ComponentValue(this, calculatedId, 1, value, value);
		}
		case "R9":
		{
			double value = values.r9;
			return new ComponentValue(this, calculatedId, 1, value, value);
		}
		case "R10":
		{
			double value = values.r10;
			return new ComponentValue(this, calculatedId, 1, value, value);
		}
		case "U1":
		case "U2":
		{
			// The minimum gain-bandwidth row is added only when fullInfo is false, as in
			// getPrimaryItems and getSecondaryItems.
			ComponentValue info = new ComponentValue(this, calculatedId, 47, TheApp.getStringById(R.string.LblOA));
			if (!fullInfo)
				info.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
			return info;
		}
		default:
			return null;
		}			
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean fullInfo){
		ArrayList<ComponentValue> result = new ArrayList<ComponentValue>();
		String title = TheApp.getStringById(R.string.ICTolerance);
		// All eleven resistors share this one tolerance row.
		String tolerance = UnitFormatter.formatPercent(0.1);
		double value = values.r1;
		result.add(new ComponentValue(this, "R1", 1, value,value).addRow(title, tolerance));
		value = values.r2;
		result.add(new ComponentValue(this, "R2", 1, value,value).addRow(title, tolerance));
		value = values.r3;
		result.add(new ComponentValue(this, "R3", 1, value,value).addRow(title, tolerance));
		value = values.r4;
		result.add(new ComponentValue(this, "R4", 1, value,value).addRow(title, tolerance));
		value = values.r5;
		result.add(new ComponentValue(this, "R5", 1, value,value).addRow(title, tolerance));
		value = values.r6;
		result.add(new ComponentValue(this, "R6", 1, value,value).addRow(title, tolerance));
		value = values.r7;
		result.add(new ComponentValue(this, "R7", 1, value,value).addRow(title, tolerance));
		value = values.r8;
		result.add(new ComponentValue(this, "R8", 1, value,value).addRow(title, tolerance));
		value = values.r9;
		result.add(new ComponentValue(this, "R9", 1, value,value).addRow(title, tolerance));
		value = values.r10;
		result.add(new ComponentValue(this, "R10", 1, value,value).addRow(title, tolerance));
		value = values.ro;
		result.add(new ComponentValue(this, "Ro", 1, value,value).addRow(title, tolerance));
		title = TheApp.getStringById(R.string.LblOA);
		ComponentValue item = new ComponentValue(this, "U1", 47, title);
		if (!fullInfo)
			item.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
		result.add(item);
		item = new ComponentValue(this, "U2", 47, title);
		if (!fullInfo)
			item.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
		result.add(item);
		/*--------- Diagram label ---------------------------------------*/
		//G
		result.add(new ComponentValue(this, "G", -49, values.gainSummary(gain)));
		//UoR
		result.add(new ComponentValue(this, "UoR", -49, values.uoutSummary(rout)));
		//UoN
		result.add(new ComponentValue(this, "UoN", -49, values.uonSummary()));
		//Rout
		result.add(new ComponentValue(this, "Rout", -49, TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(values.routValue(rout)))));
		//Rti
		result.add(new ComponentValue(this, "Rti", -49, "Ri = " + UnitFormatter.formatResistance(values.parallelRinB())));
		//Rtni
		result.add(new ComponentValue(this, "Rtni", -49, "Rni = " + UnitFormatter.formatResistance(values.parallelRinC())));
		//Rbi
		result.add(new ComponentValue(this, "Rbi", -49, "Ri = " + UnitFormatter.formatResistance(values.parallelRinA())));
		//Rbni
		result.add(new ComponentValue(this, "Rbni", -49, "Rni = " + UnitFormatter.formatResistance(values.parallelRout())));
		return result;
	}
	
	@Override
	public final float[][] getCurve(){
		return new float[][]{
			new float[]{1f,1f},
			new float[]{1f,1f},
			new float[]{1f},
			new float[]{1f},		
		};
	}
	
	@Override
	public final ArrayList getSecondaryItems(boolean fullInfo){
		ArrayList<InfoRow> result = new ArrayList<InfoRow>();
		// The measured voltage range is shown as the achieved gain. For the defaults it is about
		// 0.251 - (-0.248) = 0.5.
		double g = values.getVoltageRange();
		String title = TheApp.getStringById(R.string.SchGain);
		String value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
		result.add(new InfoRow(title, value));
		title = TheApp.getStringById(R.string.DrvUoL);
		// Loaded outputs per volt of input, U2 leg first, then U1 leg.
		value = TheApp.formatString(R.string.DrvUoutParam2, UnitFormatter.formatNumber(values.vHigh), UnitFormatter.formatNumber(values.vLow));
		result.add(new InfoRow(title, value));
		title = TheApp.getStringById(R.string.DrvUoN);
		value = TheApp.formatString(R.string.DrvUoutParam2, UnitFormatter.formatNumber(values.uonHigh), UnitFormatter.formatNumber(values.uonLow));
		result.add(new InfoRow(title, value));
		title = TheApp.getStringById(R.string.DrvRout);
		// Output resistance as routValue derives it from the loaded and open ranges.
		value = UnitFormatter.formatResistance(values.routValue(rout));
		result.add(new InfoRow(title, value));
		if (!fullInfo){
			title = TheApp.getStringById(R.string.AmpGBW);
			value = UnitFormatter.formatHertz(computeGbw());
			result.add(new InfoRow(title, value));
		}
		return result;
	}
	
	@Override
	public final ArrayList getDisplayItems(boolean fullInfo){
		// A new drawing is built on every call; it does not depend on the designed values.
		return buildSchematic();
	}
	
	@Override
	public final void computeTable(double[] input, double[] pInput, double[] pOutput){
		// Designs values from the inputs. U1 inverts the input (R1,
		// R2) and U2 follows it (R8 into its non-inverting node, R9, R10); each output sees its
		// own leg after Ro through R4 (R7) and the other leg through R5 (R6). With x and y the
		// own- and cross-leg feedback and d = R2/R1 the drive of each leg, the differential output
		// resistance is 2·Ro/(1 - (x - y)) and the unloaded gain 2·d/(1 - (x - y)): x - y = 1 -
		// 2·Ro/Rout and d = 2·gain·Ro/Rout make both match. x + y sets the common-mode loop, kept
		// below 1 and above both |x - y| and 1 - d (so that 1 + R10/R9 = x + y + d exceeds 1).
		// R2 = R10 = Rfb and the R3-R4-R5 node has twice the resistance of R1 || R2. The history,
		// which Tune lists, holds the sets for the series values of Ro from Rout/10 up to Rout,
		// the 25 with the least error of gain and output resistance first.
		history.clear();
		final ArrayList<ResistorValues> sets = new ArrayList<ResistorValues>();
		// Steps Ro through the series values from a tenth of Rout (5 Ω for Rout = 50) until the
		// iterator's current value reaches Rout. Each design call also overwrites values.
		for (Solver.FreqIterator it = Solver.iterate(0.1 * rout, input); it.current() < rout; )
			sets.add(design(it.next(), input));
		// Ascending sortKey via compareTo; Double.compare places a NaN key after every other, so
		// such sets end up at the back.
		Collections.sort(sets);
		// history was just cleared, so index starts at 0 and ends at min(sets.size(), 25).
		for (int i = 0; i < sets.size() && i < history.data.length; i++)
			history.data[history.index++] = sets.get(i);
		// Must come last: the loop left values at the last swept set, and this call replaces it
		// with the set for the entered Ro. When Ro is 0 it uses 0.6·Rout instead, which is 30 Ω
		// before rounding for Rout = 50. This set is not added to history.
		design(Solver.roundToSeries(ro > 0 ? ro : 0.6 * rout, input), input);
	}
	
	/**
	 * The set for this Ro, rounded to the series, into values. Its sort key, the relative errors
	 * of gain and output resistance added, is finite, so isValid() holds and the
	 * parallel-resistance labels show real values.
	 */
	private ResistorValues design(double r0, double[] input){
		// gain, rout and rfb come from calculate; the constructor's zeros would make d zero. With
		// gain 0.5, Rout 50 and Ro 30: d = 0.6 and dd = -0.2.
		final double d = 2.0 * gain * r0 / rout, dd = 1.0 - 2.0 * r0 / rout;
		// x + y is set halfway between the larger lower bound and 1: here max(0.2, 0.4) = 0.4
		// gives sum = 0.7.
		final double sum = (Math.max(Math.abs(dd), 1.0 - d) + 1.0) / 2.0;
		// Splitting this way gives x + y = sum and x - y = dd; here x = 0.25, y = 0.45 and k1 =
		// 1.6.
		final double x = (sum + dd) / 2.0, y = (sum - dd) / 2.0, k1 = 1.0 + d;
		// Reads as (R1 + R2)/(2·R1·R2) with R1 = rfb/d and R2 = rfb, the conductance of twice R1
		// || R2.
		final double gp = (rfb / d + rfb) / (2.0 * rfb / d * rfb);
		// Slot 0 is a placeholder so that r[i] is Ri. R3, R4 and R5 are sized so their
		// conductances add to gp: gp·(k1 - sum)/k1 + gp·x/k1 + gp·y/k1 = gp. R6 and R7 mirror R5
		// and R4. R9 makes 1 + R10/R9 = sum + d; with rfb = 6000 this gives R1 = 10000 and R9 =
		// 20000.
		final double[] r = {0.0, rfb / d, rfb, k1 / (gp * (k1 - sum)), k1 / (x * gp), k1 / (y * gp), k1 / (y * gp), k1 / (x * gp), k1 / (d * gp), rfb / (sum + d - 1.0), rfb};
		// Rounding skips the placeholder; the outputs below use the rounded values, so the errors
		// describe the set that would be built.
		for (int i = 1; i < r.length; i++)
			r[i] = Solver.roundToSeries(r[i], input);
		// A load of Rout between the legs versus none; with matched output resistance the open
		// range is twice the loaded one.
		final double[] loaded = outputs(r, r0, 1.0 / rout), open = outputs(r, r0, 0.0);
		// Differential loaded output per volt of input, U2 leg minus U1 leg.
		final double g = loaded[1] - loaded[0];
		// Also stores the set into the shared field, which computeTable relies on. The key adds
		// the gain error to the distance of open/loaded from 2: g = 0.501, open range 1.0 and gain
		// 0.5 give about 0.002 + 0.004 = 0.006.
		values = new ResistorValues(
					r[1], 
					r[2], 
					r[3], 
					r[4], 
					r[5], 
					r[6], 
					r[7], 
					r[8], 
					r[9], 
					r[10], 
					r0,
					loaded[1],
					loaded[0],
					open[1],
					open[0],
					Math.abs(g / gain - 1.0) + Math.abs((open[1] - open[0]) / g - 2.0)
				);
		return values;
	}
	
	/**
	 * Output voltages {U1 leg, U2 leg} after Ro for an input of 1 V, with ideal op amps and a
	 * load of conductance gl between the legs: the node equations at the two outputs, solved by
	 * Cramer's rule.
	 */
	private static double[] outputs(double[] r, double ro, double gl){
		// Non-inverting gains 1 + R2/R1 and 1 + R10/R9 of the two stages.
		final double k1 = 1.0 + r[2] / r[1], k2 = 1.0 + r[10] / r[9];
		// Total conductance at each three-resistor node, R3-R4-R5 and R6-R7-R8.
		final double g1 = 1.0 / r[3] + 1.0 / r[4] + 1.0 / r[5], g2 = 1.0 / r[6] + 1.0 / r[7] + 1.0 / r[8];
		// Each resistor's share of its node voltage, as in a conductance divider; a node's shares,
		// R3's or R8's included, add to 1.
		final double a4 = 1.0 / (r[4] * g1), a5 = 1.0 / (r[5] * g1);
		final double b6 = 1.0 / (r[6] * g2), b7 = 1.0 / (r[7] * g2), b8 = 1.0 / (r[8] * g2);
		// a11 to a22 are the coefficients of the two output voltages in the node equations, and
		// c1, c2 are the parts driven by the 1 V input. The system A·v = c is solved for v = {U1
		// leg, U2 leg}.
		final double a11 = (k1 * a4 - 1.0) / ro - gl - (1.0 - a4) / r[4] - (1.0 - b6) / r[6];
		final double a12 = k1 * a5 / ro + gl + a5 / r[4] + b7 / r[6];
		final double a21 = k2 * b6 / ro + gl + a4 / r[5] + b6 / r[7];
		final double a22 = (k2 * b7 - 1.0) / ro - gl - (1.0 - a5) / r[5] - (1.0 - b7) / r[7];
		final double c1 = (k1 - 1.0) / ro - b8 / r[6], c2 = -k2 * b8 / ro - b8 / r[7];
		final double det = a11 * a22 - a12 * a21;
		return new double[]{(c1 * a22 - a12 * c2) / det, (a11 * c2 - c1 * a21) / det};
	}
	
	@Override
	public final void computeResponse(double[] table, double[] input, double[] output){
		// computeTable designs and rounds the whole set again for the given series.
		if (table != null)
			computeTable(table, input, output);
	}
	
	@Override
	public final void calculate(DataMap inputData)throws AnalysisException{
		gain = inputData.getDouble("Gain");
		rout =inputData.getDouble("Rout");
		// Ro is optional; 0 lets computeTable pick 0.6·Rout.
		ro = inputData.getDoubleOr("Ro", 0.0);
		// Ro must stay below Rout, which keeps dd = 1 - 2·Ro/Rout above -1 in design.
		if (ro >= rout)
			throw new AnalysisException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout)));
		rfb = inputData.getDouble("Rfb");
		// Freq is used only by computeGbw.
		freq = inputData.getDoubleOr("Freq", 100e3);
	}
	
	@Override
	public final void restoreState(HashMap arguments, Object key, Object argument){
		// Keeps the Gain and GainDb fields in step as either is edited, and leaves other keys
		// alone. A gain of 0.5 gives -6.021 dB. A gain of zero or less, or text that does not
		// parse, blanks GainDb.
		if (key.equals("Gain")){
			try{
				double gain = UnitFormatter.parseValue(argument.toString());
				if (gain > 0)
					arguments.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
				else
					arguments.put("GainDb", "");
			}catch(NumberFormatException e){
				arguments.put("GainDb", "");
			}
		}else if (key.equals("GainDb")){
			try{
				double gainDb = UnitFormatter.parseValue(argument.toString());
				// Text that does not parse blanks Gain instead.
				arguments.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(gainDb)));			
			}catch(NumberFormatException e){
				arguments.put("Gain", "");
			}
		}
	}
		
	@Override
	public final TuneOption[] getNodes(){
		String description = TheApp.getStringById(R.string.TuneLblGainRout);
		String target = TheApp.formatString(R.string.TuneTgtGainRout3, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)), UnitFormatter.formatResistance(rout));
		// Shows the Ro of the set currently in values, so a set must already exist.
		String initial = UnitFormatter.formatResistance(values.ro);
		ResistanceUnit[] units = ResistanceUnit.values();
		String[] header = new String[]{"\u2116", TheApp.getStringById(R.string.TuneHdrResult)};
		return new TuneOption[]{
			new TuneOption(R.string.TuneLblGainRout, description, target, "Ro", initial, units, header),
		};
	}
	
	@Override
	public final void analyze(int label, double argument, double[] previousInput, double[] previousOutput, double[] results, Network.Listener menu){
		//TuneLblGainRout
		if (label == R.string.TuneLblGainRout){
			// Rows are numbered from 1, matching the record number solve reads back. The loop
			// continues only while menu.isDone() returns true and stops as soon as it returns
			// false.
			int max = history.size();
			int index = 0;
			while(index<max && menu.isDone()){
				ResistorValues set = history.get(index);
				index++;
				menu.onResult(new String[]{Integer.toString(index), set.toReport(rout)});
			}
		} 
	}
	
	/**-----------------------------------------------------------------------------
	 *	Schematic drawing: parts, wires, junctions and labels
	 * ----------------------------------------------------------------------------*/
	static ArrayList buildSchematic() {
		// Positions are offsets from x0 and x1, and from y0 for the U1 row and y1 for the U2 row,
		// so changing one base moves its parts and wires together.
		ArrayList items = new ArrayList();	
		float x0 = 200;
		float y0 = 175;
		float y1 = -75;
		float x1 = 275;
		items.add(new Component(x0,y0,SchematicElement.OPAMP, "U1", 80, -30, 70, -90));
		items.add(new Component(x0,y1,SchematicElement.OPAMP_MIRRORED, "U2", 80, -30, 70, -90));
		items.add(new Component(x0 - 125, y0 - 25, SchematicElement.RESISTOR,"R1", 0, 40, 0, 20));
		items.add(new Component(x0 - 125, y1 - 75, SchematicElement.RESISTOR, "R9", 0, -35, 0, -55));
		items.add(new Component(x1, y0 + 25, SchematicElement.RESISTOR, "R2", -10, 20, 20, 20));
		items.add(new Component(x1, y1 - 125, SchematicElement.RESISTOR, "R10", -10, -35, 40, -35));
		items.add(new Component(x0 - 100, y0 - 100, SchematicElement.RESISTOR_VERTICAL, "R3", -30, 35, 10, 35));
		items.add(new Component(x0 - 125, y1 - 25, SchematicElement.RESISTOR, "R8", 0, 40, 0, 20));
		items.add(new Component(x0 - 25, y0 - 125, SchematicElement.RESISTOR, "R4", 60, 5, 90, 5));
		items.add(new Component(x0 - 25, y1 + 25, SchematicElement.RESISTOR, "R7", 60, -25, 90, -25));
		items.add(new Component(x1 + 50, y0 - 150, SchematicElement.RESISTOR, "R5", 20, 30, 50, 30));
		items.add(new Component(x1 + 50, y1 + 50, SchematicElement.RESISTOR, "R6", 20, -50, 50, -50));
		// Both legs' Ro parts carry the id Ro and show the same value.
		items.add(new Component(x1 + 100, y0 - 25, SchematicElement.RESISTOR, "Ro", 0, 20, 0, -35));
		items.add(new Component(x1 + 100, y1 - 75, SchematicElement.RESISTOR, "Ro", 0, 20, 0, -35));
		// y0 - y0 places this ground at y = 0.
		items.add(new Component(x0 - 100, y0 - y0 , SchematicElement.GROUND));
		items.add(new Component(x0 - 150, y1 - 75, SchematicElement.GROUND_LEFT));
		items.add(new Polyline(new float[]{x0 - 200,x0 - 150,x0 - 150}, new float[]{y0 - 25,y0 - 25,y1 - 25}));
		items.add(new Polyline(new float[]{x0 - 100,x0 - 50,x0 - 50,x1 + 25}, new float[]{y0 - 75,y0 - 75,y0 - 150,y0 - 150}));
		items.add(new Polyline(new float[]{x0 - 50,x0 - 50,x1 + 25}, new float[]{y1 - 25,y1 + 50,y1 + 50}));
		items.add(new Polyline(new float[]{x0 - 50,x0 - 50,x1 - 25}, new float[]{y0 - 25,y0 + 25,y0 + 25}));
		items.add(new Polyline(new float[]{x0 - 50,x0 - 50,x1 - 25}, new float[]{y1 - 75,y1 - 125,y1 - 125}));
		items.add(new Polyline(new float[]{x0 + 150,x0 + 150}, new float[]{y0 - 50,y0 + 25}));
		items.add(new Polyline(new float[]{x0 + 150,x0 + 150}, new float[]{y1 - 50,y1 - 125}));
		items.add(new Polyline(new float[]{x1 + 125, x1 + 150, x1 + 150}, new float[]{y1+50,y1+50,y0-125}));		
		items.add(new Polyline(new float[]{x1 + 125, x1 + 175, x1 + 175}, new float[]{y0-150,y0-150,y1+25}));
		
		items.add(new Polyline(new float[]{x1 - 25,x1 + 175,x1 + 175,x1 + 225}, new float[]{y0 - 125,y0 - 125,y0 - 25,y0 - 25}));	
		items.add(new Polyline(new float[]{x1 - 25,x1 + 175,x1 + 175,x1 + 225}, new float[]{y1 + 25,y1 + 25,y1 - 75,y1 - 75}));
		//Junction
		items.add(new Junction(x0 - 150,y0 - 25));
		items.add(new Junction(x0 - 50,y0 - 25));
		items.add(new Junction(x0 - 50,y1 - 75));
		items.add(new Junction(x0 - 50,y0 - 75));
		items.add(new Junction(x0 - 50,y1 - 25));
		items.add(new Junction(x0 - 50,y0 - 125));
		items.add(new Junction(x0 - 50,y1 + 25));
		items.add(new Junction(x1 + 75,y0 - 25));
		items.add(new Junction(x1 + 75,y1 - 75));
		items.add(new Junction(x1 + 175, y0 - 25));
		items.add(new Junction(x1 + 175, y1 - 75));
		items.add(new Junction(x1 + 150, y0 - 125));
		items.add(new Junction(x1 + 175, y1 + 25));
		// These ids match the diagram entries in getPrimaryItems, which supply their text.
		items.add(new TextLabel("G", x0 - 125, y1 - 200));
		items.add(new TextLabel("UoR", x0 - 125, y1 - 225));
		items.add(new TextLabel("UoN", x0 - 125, y1 - 250));
		items.add(new TextLabel("Rout", x0 - 125, y1 - 275));
		items.add(new TextLabel("Rti", x0 - 75, y0 + 35));
		items.add(new TextLabel("Rtni", x0 - 75, y1 + 55));
		items.add(new TextLabel("Rbi", x0 - 75, y1 - 150));
		items.add(new TextLabel("Rbni", x0 - 75, y1 + 80));
		return items;
	}
	
	/**
	 * Fixed-size store: index counts the slots filled from 0. get reads any slot without checking
	 * it against index, and clear empties every slot.
	 */
	private static final class ResultHistory implements Serializable{
	
		private final ResistorValues[] data;
		private int index;
	
		private ResultHistory(int capacity){
			data = new ResistorValues[capacity];
			index = 0;
		}
		
		private ResistorValues get(int index){
			return data[index];
		}
		
		private int size(){
			return index;
		}
		
		private void clear(){
			index = 0;
			for(int i=0;i<data.length;i++)
				data[i] = null;
		}
	}

	/**
	 * One designed set holds ten resistors and Ro, plus the loaded (vHigh, vLow) and unloaded
	 * (uonHigh, uonLow) outputs per volt of input, U2 leg first. It also holds the error key used
	 * for ordering.
	 */
	private static final class ResistorValues implements Serializable, Comparable{
	
		private double r1;
		private double r2;
		private final double r3;
		private final double r4;
		private final double r5;
		private final double r6;
		private final double r7;
		private final double r8;
		private double r9;
		private double r10;
		private final double ro;
	
		private final double ratioR1R2;
		private final double ratioR9R10;
	
		private final double vHigh;
		private final double vLow;
	
		private final double uonHigh;
		private final double uonLow;
	
		private final double sortKey;
	
		private ResistorValues(double r1, 
									   double r2, 
									   double r3, 
									   double r4, 
									   double r5, 
									   double r6, 
									   double r7, 
									   double r8, 
									   double r9, 
									   double r10, 
									   double r0, 
									   double voh, 
									   double vol, 
									   double uonh, 
									   double uonl, 
									   double sortKey)
		{
			this.r1  = r1;
			this.r2  = r2;
			this.r3  = r3;
			this.r4  = r4;
			this.r5  = r5;
			this.r6  = r6;
			this.r7  = r7;
			this.r8  = r8;
			this.r9  = r9;
			this.r10 = r10;
			this.ro  = r0;
			this.ratioR1R2  = r1 / r2;
			this.ratioR9R10 = r9 / r10;
			this.vHigh             = voh;
			this.vLow              = vol;
			this.uonHigh           = uonh;
			this.uonLow            = uonl;
			this.sortKey           = sortKey;
		}
	
		private double getVoltageRange(){
			return vHigh - vLow;
		}
	
		/**
		 * Gives r9 parallel r10, or -1 when the set is invalid. For example: 11300·6490/17790 ≈
		 * 4122 Ω.
		 */
		private double parallelRinA(){
			if (isValid())
			{
				return r9 * r10 / (r9 + r10);
			}
			else{
				return -1;
			}
		}
		
		private double parallelRout(){
			if (isValid())
			{
				// R6 || R7 || R8 as the inverse of the summed conductances.
				return 1.0 / (1.0/r6 + 1.0/r7 + 1.0/r8);
			}
			else{
				return -1;
			}		
		}
		
		/**
		 * The deviation is in percent of the target: actual 0.501 against 0.5 gives +0.2 %.
		 */
		private String gainSummary(double gain){
			double actual = getVoltageRange();
			return TheApp.formatString(R.string.DrvSchGain3, 
				UnitFormatter.formatNumber(actual), 
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(actual)), 
				UnitFormatter.formatSignedPercent((actual - gain) * 100.0 / gain)
			);
			
		}
		
		private String uonSummary(){
			// The open outputs are labelled with an infinite load.
			return TheApp.formatString(R.string.DrvSchUout3, 
				"\u221E " + TheApp.getStringById(R.string.LblOhm), 
				UnitFormatter.formatNumber(uonHigh), 
				UnitFormatter.formatNumber(uonLow)
			);
		}
		
		private String uoutSummary(double rout){
			return TheApp.formatString(R.string.DrvSchUout3, 
				UnitFormatter.formatResistance(rout), 
				UnitFormatter.formatNumber(vHigh), 
				UnitFormatter.formatNumber(vLow)
			);
		}
	
		/**
		 * Output resistance derived from the unloaded and loaded output ranges: (uonRange/range -
		 * 1)·rout. For example with rout = 50: (1.0/0.501 - 1)·50 ≈ 49.8 Ω. A range of zero
		 * or less gives infinity.
		 */
		private double routValue(double rout)	{		
			double actualUon = uonHigh - uonLow;
			double actualRange = vHigh - vLow;
			if (actualRange <= 0)
				return Double.POSITIVE_INFINITY;
			else
				return ((actualUon / actualRange) - 1.0) * rout;
		}
	
		/**
		 * Gives r1 parallel r2, or -1 when the set is invalid. For example: 9530·5760/15290 ≈
		 * 3590 Ω.
		 */
		private double parallelRinB(){
			if (isValid())
			{
				return r1 * r2 / (r1 + r2);
			}
			else
			{
				return -1;
			}
		}
		
		private double parallelRinC(){
			if (isValid())
			{
				// Before rounding this equals 1/gp from design, twice R1 || R2.
				return 1.0 / (1.0/r3 + 1.0/r4 + 1.0/r5);
			}
			else
			{
				return -1;
			}		
		}
	
		private boolean isValid(){
			// Infinite and NaN keys both fail, since NaN compares false against MAX_VALUE.
			return sortKey < Double.MAX_VALUE;
		}
		
		private String toReport(double rout)
		{
			double actualRange = getVoltageRange();
			//Summary of parameters
			String gainText = TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(actualRange), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(actualRange)));
			String uoutText = uoutSummary(rout);
			//Uon
			String uonText = uonSummary();
			//Output
			return String.format((Locale) null,
				"R1 = %s,  R8 = %s,\nR2 = %s,  R10 = %s,\nR3 = %s,  R9 = %s,\nR4 = %s,  R7 = %s,\nR5 = %s,  R6 = %s,  Ro = %s\n%s\n%s\n%s\nRout: %s", 
				UnitFormatter.formatResistance(r1), 
				UnitFormatter.formatResistance(r8),
				UnitFormatter.formatResistance(r2),
				UnitFormatter.formatResistance(r10), 
				UnitFormatter.formatResistance(r3),
				UnitFormatter.formatResistance(r9),
				UnitFormatter.formatResistance(r4),
				UnitFormatter.formatResistance(r7),
				UnitFormatter.formatResistance(r5),
				UnitFormatter.formatResistance(r6),
				UnitFormatter.formatResistance(ro),
				gainText, 
				uoutText,
				uonText,
				UnitFormatter.formatResistance(routValue(rout))
			);		
		}
	
		@Override
		public int compareTo(Object o){
			// Orders by ascending sortKey; comparing with anything but a ResistorValues throws
			// ClassCastException.
			return compareSortKey((ResistorValues) o);
		}
	
		public final int compareSortKey(ResistorValues obj){
			return Double.compare(sortKey, obj.sortKey);
		}

	}
}
