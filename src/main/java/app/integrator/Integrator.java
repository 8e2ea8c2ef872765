/*
 * Designs an op-amp integrator from a target time constant, with either one input resistor or a T
 * input made of two R1 and an R2 to ground. calculate reads the time and the input mode.
 * computeTable sets nominal R1, R2 and C1 so the equivalent input resistance is 4.42M, and
 * computeResponse rounds them to the series. Every item list then reads these shared fields.
 * getNodes offers R1/C1 tuning through solve and analyze only in single-resistor mode.
 */
package app.integrator;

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
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class Integrator extends CircuitComponent implements Network,Serializable
{
	/**
	 * Choices for the "In" input; each constant looks up its label from resources when the enum is
	 * initialized, and toString returns it.
	 */
	private enum InputMode
	{
		Common(R.string.IntInInCommon),
		InT(R.string.IntInInT);
		
		private final String label;
		
		InputMode(int resId)
		{
			label = TheApp.getStringById(resId);
		}
		
		@Override
		public final String toString()
		{
			return label;
		}
	}
	
	
	/**
	 * Selects the T input: it switches the resistance formulas, the schematic and the extra R2 and
	 * R rows.
	 */
	private boolean feedback=false;
	/**
	 * Each part has a nominal value, set by computeTable or solve, and a chosen value, rounded to
	 * a series or typed in. -1 marks an unset value, and r2 stays negative in single-resistor
	 * mode, so the formulas below take their R2-free branch.
	 */
	private double targetTime=0.0,c1Nominal=-1.0,r1Nominal=-1.0,r2Nominal=-1.0,c1Value=-1.0,r1Value=-1.0,r2Value=-1.0;
	
	
	Integrator(int top)
	{
		super(OpAmpTopology.InvIntegrator,top);
		
		// The defaults agree, since 1/(2π·1.59 s) ≈ 0.1 Hz; restoreState keeps Time and Freq in
		// step when either one is edited.
		final AbstractMap context=getContext();
		context.put("In", new Message(5,R.string.IntInType,InputMode.Common,InputMode.values()));
		context.put("Time", new Message(3,R.string.IntInTime,"1.59",1E-3,1E3));
		context.put("Freq", new Message(3,R.string.IntInCrossFreq,"0.1",1.6E-4,160.0));
	}
	
	
	/**
	 * Builds a new list on each call. The "I" label anchors the time and frequency row from
	 * getPrimaryItems.
	 */
	static ArrayList buildBasicComponents()
	{
		final ArrayList<SchematicElement> components=new ArrayList<>();
		components.add(new Component(200f,50f,SchematicElement.OPAMP,"U1",40f,-10f,0f,-125f));
		components.add(new Component(75f,150f,SchematicElement.RESISTOR,"R1",0f,20f,0f,-35f));
		components.add(new Component(75f,-25f,SchematicElement.RESISTOR,"R1",0f,20f,40f,20f));
		components.add(new Component(175f,100f,SchematicElement.RESISTOR,"R2*",0f,20f,0f,-35f));
		components.add(new Component(300f,150f,SchematicElement.CAPACITOR,"C1",-30f,10f,-30f,-40f));
		components.add(new Component(75f,-75f,SchematicElement.CAPACITOR,"C1",30f,10f,30f,-25f));
		components.add(new Component(50f,-75f,SchematicElement.GROUND));
		components.add(new Polyline(new float[]{0f,50f},new float[]{150f,150f}));
		components.add(new Polyline(new float[]{150f,150f,275f},new float[]{25f,150f,150f}));
		components.add(new Polyline(new float[]{250f,350f},new float[]{100f,100f}));
		components.add(new Polyline(new float[]{350f,350f,400f},new float[]{0f,150f,150f}));
		components.add(new Polyline(new float[]{50f,50f},new float[]{-75f,-25f}));
		components.add(new Polyline(new float[]{125f,150f,150f},new float[]{-75f,-75f,-25f}));
		components.add(new Junction(50f,-75f));
		components.add(new Junction(150f,-25f));
		components.add(new Junction(150f,100f));
		components.add(new Junction(150f,150f));
		components.add(new Junction(350f,100f));
		components.add(new Junction(350f,150f));
		components.add(new TextLabel(25f,-15f,TheApp.getStringById(R.string.SchVref)));
		components.add(new TextLabel("I",25f,-150f));
		return components;
	}
	
	/**
	 * T-input layout: R1, then R2 to ground at node B, then a second R1. Labels "R" and "I" match
	 * the extra rows that getPrimaryItems adds when feedback is set.
	 */
	private static ArrayList buildFeedbackComponents()
	{
		final ArrayList components=new ArrayList<>();
		components.add(new Component(300f,50f,SchematicElement.OPAMP,"U1",40f,-10f,0f,-125f));
		components.add(new Component(75f,150f,SchematicElement.RESISTOR,"R1",0f,20f,0f,-35f));
		components.add(new Component(175f,150f,SchematicElement.RESISTOR,"R1",0f,20f,0f,-35f));
		components.add(new Component(150f,50f,SchematicElement.RESISTOR_VERTICAL,"R2",20f,-20f,20f,-40f));
		components.add(new Component(400f,150f,SchematicElement.CAPACITOR,"C1",-30f,10f,-30f,-40f));
		components.add(new Component(150f,-25f,SchematicElement.GROUND));
		components.add(new Component(250f,-25f,SchematicElement.GROUND));
		components.add(new Polyline(new float[]{0f,50f},new float[]{150f,150f}));
		components.add(new Polyline(new float[]{250f,250f,375f},new float[]{25f,150f,150f}));
		components.add(new Polyline(new float[]{150f,150f},new float[]{75f,150f}));
		components.add(new Polyline(new float[]{450f,450f,500f},new float[]{0f,150f,150f}));
		components.add(new Junction(150f,150f));
		components.add(new Junction(250f,150f));
		components.add(new Junction(450f,150f));
		components.add(new TextLabel(40f,160f,"A"));
		components.add(new TextLabel(240f,160f,"B"));
		components.add(new TextLabel("R",25f,-100f));
		components.add(new TextLabel("I",25f,-125f));
		return components;
	}
	
	private double computeGbw()
	{
		// The second argument is 1/(πτ), twice the crossover frequency; with τ = 1.5912 s it is
		// about 0.2 Hz.
		return product(1.0,1.0/(computeTimeConstant()*Math.PI),1E3);
	}
	
	private double computeEquivResistance()
	{
		// R1, then R1 with R2 to ground, acts like 2·R1 + R1²/R2. With R1 = 442k and R2 = 55.25k
		// this is 884k + 3.536M = 4.42M, the value the single resistor uses.
		return feedback ? (r2Value<0.0 ? r1Value*2.0 : r1Value*2.0+r1Value*r1Value/r2Value) : r1Value;
	}
	
	private double computeInputResistance()
	{
		// This is the resistance the source sees: the first R1 plus the second R1 in parallel with
		// R2. With 442k and 55.25k that is 442k + 49.1k ≈ 491k, far below the 4.42M equivalent.
		return feedback ? (r2Value<0.0 ? r1Value+r1Value : r1Value+r1Value*r2Value/(r1Value+r2Value)) : r1Value;
	}
	
	private double computeTimeConstant()
	{
		// With the default values: 4.42M * 360n = 1.5912 s, against the 1.59 s target.
		return c1Value*computeEquivResistance();
	}
	
	
	@Override
	public final void solve(int id,String[] values,double[] eseries,double[] cseries,double[] vseries) throws AnalysisException
	{
		// Only the time tuning id is handled. values[0] is R1 and values[1] is C1, in the header
		// order from getNodes, and each becomes both the nominal and the chosen value.
		if(id==R.string.TuneLblTime)
		{
			try
			{
				r1Value=r1Nominal=UnitFormatter.parseValue(values[0]);
				c1Value=c1Nominal=UnitFormatter.parseValue(values[1]);
			}
			catch(NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
			return;
		}
	}
	
	@Override
	public final ComponentValue findNode(String name,boolean compact)
	{
		// R2 is returned even in single-resistor mode, with its -1 values; unknown names give
		// null.
		switch(name)
		{
			case "R1":
				return new ComponentValue(this,name,1,r1Nominal,r1Value);
			case "R2":
				return new ComponentValue(this,name,1,r2Nominal,r2Value);
			case "C1":
				return new ComponentValue(this,name,4,c1Nominal,c1Value);
			case "U1":
			{
				final ComponentValue cv=new ComponentValue(this,name,47,TheApp.getStringById(R.string.LblFetOA));
				if(!compact)
					cv.addRow(TheApp.getStringById(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
				return cv;
			}
		}
		return null;
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean compact)
	{
		// Order: C1, R1, R2 (T mode only), U1, R (T mode only), then I; the names match the
		// schematic labels.
		final ArrayList<ComponentValue> components=new ArrayList<>();
		components.add(new ComponentValue(this,"C1",4,c1Nominal,c1Value));
		components.add(new ComponentValue(this,"R1",1,r1Nominal,r1Value));
		if(feedback)
			components.add(new ComponentValue(this,"R2",1,r2Nominal,r2Value));
		final ComponentValue opamp=new ComponentValue(this,"U1",47,TheApp.getStringById(R.string.LblFetOA));
		if(!compact)
			opamp.addRow(TheApp.getStringById(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
		components.add(opamp);
		if(feedback)
		{
			final String s=TheApp.formatString(R.string.IntSchR1,UnitFormatter.formatResistance(computeEquivResistance()));
			components.add(new ComponentValue(this,"R",-49,s));
		}
		// τ = C1·Req uses the chosen values, and 1/(2πτ) gives about 0.1 Hz for 1.59 s.
		final double timeSec=computeTimeConstant();
		final double freqHz=1.0/(timeSec*Math.PI*2.0);
		components.add(new ComponentValue(this,"I",-49,TheApp.formatString(R.string.IntSchTimeFreq2,UnitFormatter.formatSeconds(timeSec),UnitFormatter.formatHertz(freqHz))));
		return components;
	}
	
	@Override
	public final ArrayList getSecondaryItems(boolean compact)
	{
		final ArrayList<InfoRow> secondary=new ArrayList<>();
		final double timeSec=computeTimeConstant();
		final double freqHz=1.0/(timeSec*Math.PI*2.0);
		secondary.add(new InfoRow(TheApp.getStringById(R.string.IntTime),UnitFormatter.formatSeconds(timeSec)));
		secondary.add(new InfoRow(TheApp.getStringById(R.string.IntCrossFreq),UnitFormatter.formatHertz(freqHz)));
		secondary.add(new InfoRow(TheApp.getStringById(R.string.IntRin),UnitFormatter.formatResistance(computeInputResistance())));
		if(!compact)
			secondary.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),UnitFormatter.formatHertz(computeGbw())));
		return secondary;
	}
	
	@Override
	public final ArrayList getDisplayItems(boolean compact)
	{
		return feedback ? buildFeedbackComponents() : buildBasicComponents();
	}
	
	
	@Override
	public final void computeTable(double[] eseries,double[] cseries,double[] vseries)
	{
		// The input side is 4.42M: R1 alone, or the T network 2*R1 + R1^2/R2 with R1 = 442k. C1 =
		// time/4.42M, 359.7n for 1.59 s.
		r1Nominal=feedback ? 4.42E5 : 4.42E6;
		// R2 solves 2·R1 + R1²/R2 = 4.42M: 442k²/(4.42M − 884k) = 55.25k. Single-resistor mode
		// stores -1.
		r2Nominal=feedback ? r1Nominal*r1Nominal/(4.42E6-2.0*r1Nominal) : -1.0;
		c1Nominal=targetTime/4.42E6;
		computeResponse(eseries,cseries,vseries);
	}
	
	@Override
	public final void computeResponse(double[] eseries,double[] cseries,double[] vseries)
	{
		// C1 is rounded to the capacitor series and both resistors to the resistor series; the
		// nominal values are left unchanged.
		c1Value=Solver.roundToSeries(c1Nominal,cseries);
		r1Value=Solver.roundToSeries(r1Nominal,eseries);
		r2Value=Solver.roundToSeries(r2Nominal,eseries);
	}
	
	@Override
	public final void calculate(DataMap data) throws AnalysisException
	{
		// targetTime must be set before computeTable, which divides it by 4.42M.
		targetTime=data.getDouble("Time");
		// The T input layout offers no tuning in getNodes.
		feedback=data.getObject("In")==InputMode.InT;
	}
	
	@Override
	public final void restoreState(HashMap dataMap,Object key,Object value)
	{
		// Editing one of Time and Freq rewrites the other through f = 1/(2πt); for example, 1.59 s
		// gives about 0.1 Hz. A value that is not positive or will not parse clears the other
		// field instead. Other keys are ignored.
		if(key.equals("Time"))
		{
			try
			{
				final double timeSec=UnitFormatter.parseValue(value.toString());
				if(timeSec>0.0)
				{
					dataMap.put("Freq",UnitFormatter.formatHertz(1.0/(timeSec*Math.PI*2.0)));
					return;
				}
			}
			catch(NumberFormatException e)
			{}
			dataMap.put("Freq","");
		}
		else
		if(key.equals("Freq"))
		{
			try
			{
				final double freqHz=UnitFormatter.parseValue(value.toString());
				if(freqHz>0.0)
				{
					dataMap.put("Time",UnitFormatter.formatSeconds(1.0/(freqHz*Math.PI*2.0)));
					return;
				}
			}
			catch(NumberFormatException e)
			{}
			dataMap.put("Time","");
		}
	}
	
	@Override
	public final TuneOption[] getNodes()
	{
		// The time tuning below models only C1·R1, so it is not offered in T mode.
		if(feedback)
			return null;
		return new TuneOption[]{
				new TuneOption(R.string.TuneLblTime,
						TheApp.getStringById(R.string.TuneLblTime),
						TheApp.formatString(R.string.TuneTgtTime1,UnitFormatter.formatSeconds(targetTime)),
						"R1",UnitFormatter.formatResistance(r1Value),ResistanceUnit.values(),
						new String[]{
								"R1",
								"C1",
								TheApp.getStringById(R.string.TuneHdrDev)
						})
		};
	}
	
	@Override
	public final void analyze(int id,double eref,double[] eseries,double[] cseries,double[] vseries,Listener listener)
	{
		// Each value fi yields is treated as a resistance, and findBracket receives the capacitor
		// that would give the target time with it. The i it returns is used as a count:
		// results[i-1] down to results[0] are reported.
		if(id==R.string.TuneLblTime)
		{
			final double results[]=new double[2];
			final Solver.FreqIterator fi=Solver.iterate(eref,eseries);
			do
			{
				final double freqHz=fi.next();
				int i=Solver.findBracket(targetTime/freqHz,cseries,results);
				do
				{
					final double c=results[--i];
					// Columns follow the R1, C1 and deviation headers. With 4.42M and 360n against
					// 1.59 s, the deviation is 100·(1.5912/1.59 − 1) ≈ +0.075%.
					listener.onResult(new String[]{
							UnitFormatter.formatResistance(freqHz),
							UnitFormatter.formatFaradsCompact(c),
							UnitFormatter.formatSignedPercent(100.0*(c*freqHz/targetTime-1.0))
					});
				}
				while(i>0);
			}
			while(fi.hasNext()&&listener.isDone());
			return;
		}
	}
}
