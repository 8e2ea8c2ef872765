/*
 * Designs an inverting summing amplifier with one input resistor per listed gain. calculate parses
 * the gains, the display unit, the op-amp bandwidth and an optional base gain. computeTable fixes
 * R2 at 16.2k, sets each R1 = R2/gain, rounds all values to the series and derives R3 from the
 * rounded parts. The item lists read these shared arrays. When the base matches a listed gain,
 * getNodes offers tuning, and solve then rebuilds every R1 from the chosen base R1 and R2.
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

final class SummingAmplifier extends CircuitComponent implements Network,Serializable
{
	/**
	 * Unit for entering and showing gains; each label comes from resources and toString returns
	 * it.
	 */
	private enum GainUnit
	{
		VV(R.string.LblVV),
		dB(R.string.LblDb);
		
		private final String label;
		
		GainUnit(int resId)
		{
			label=TheApp.getStringById(resId);
		}
		
		@Override
		public final String toString()
		{
			return label;
		}
	}
	
	
	private GainUnit gainUnit=GainUnit.VV;
	
	// Input settings
	private double[] gains=null;
	/**
	 * Index of the last gain equal to the Base input, or -1 if none matches. It selects the R1
	 * that tuning treats as typed in.
	 */
	private int baseIndex=-1;
	/**
	 * Taken from the Freq input, with 100k as the fallback.
	 */
	private double gbw=1E5;
	
	// Solution
	private double[] r1Nominal=null;
	private double r2Nominal=-1.0,r3Nominal=-1.0;
	
	// Values picked from the E-series
	private double[] r1Resistances=null;
	/**
	 * Rounded or typed values; the displays, the gain rows and updateR3 all read these.
	 */
	private double r2Resistance=-1.0,r3Resistance=-1.0;
	
	
	SummingAmplifier(int top)
	{
		super(OpAmpTopology.InvSumAmplifier,top);
		
		// Defaults: the dB unit with gains 0 3 6 9, an empty base, and 100k for the op-amp
		// bandwidth.
		final AbstractMap context=getContext();
		context.put("Unit", new Message(5,R.string.AmpInGainUnit,GainUnit.dB,GainUnit.values()));
		context.put("Base", new Message(3,R.string.AmpInBase,"",-1E3,1E6));
		context.put("Gains", new Message(1,R.string.AmpInGains,"0 3 6 9"));
		context.put("Freq", new Message(3,R.string.AmpInFreq,"100k",1.0,1E12));
	}
	
	private void updateR3(double[] eseries)
	{
		// R3 is R2 in parallel with every R1, using the chosen values. With 16.2k and inputs of
		// 16.2k, 11.47k, 8.12k and 5.75k, the conductances add up to about 507.8 µS, so R3 ≈ 1.97k
		// before rounding.
		double g=1.0/r2Resistance;
		for(double r1: r1Resistances)
			g+=1.0/r1;
		r3Nominal=1.0/g;
		r3Resistance=Solver.roundToSeries(r3Nominal,eseries);
	}
	
	
	/**
	 * Fixed two-input layout with R1.1 and R1.2. getDisplayItems builds its variable layout from
	 * buildAltComponents and buildStageComponents instead.
	 */
	static ArrayList buildBasicComponents()
	{
		final ArrayList<SchematicElement> components=new ArrayList<>();
		components.add(new Component(200f,125f,SchematicElement.OPAMP,"U1",40f,-10f,40f,-100f));
		components.add(new Component(75f,150f,SchematicElement.RESISTOR,"R1.1",0f,20f,0f,-35f));
		components.add(new Component(75f,225f,SchematicElement.RESISTOR,"R1.2",0f,20f,0f,-35f));
		components.add(new Component(275f,150f,SchematicElement.RESISTOR,"R2",0f,20f,0f,-35f));
		components.add(new Component(150f,25f,SchematicElement.RESISTOR_VERTICAL,"R3",20f,-20f,20f,-40f));
		components.add(new Component(150f,-50f,SchematicElement.GROUND));
		components.add(new Polyline(new float[]{0f,50f},new float[]{150f,150f}));
		components.add(new Polyline(new float[]{0f,50f},new float[]{225f,225f}));
		components.add(new Polyline(new float[]{150f,150f},new float[]{225f,150f}));
		components.add(new Polyline(new float[]{150f,150f,250f},new float[]{100f,150f,150f}));
		components.add(new Polyline(new float[]{350f,350f,400f},new float[]{75f,150f,150f}));
		components.add(new Junction(150f,150f));
		components.add(new Junction(350f,150f));
		return components;
	}
	
	/**
	 * Layout for the first input only; its input row sits at y = 150, and later stages are added
	 * next to it.
	 */
	private static ArrayList buildAltComponents()
	{
		final ArrayList components=new ArrayList<>();
		components.add(new Component(275f,125f,SchematicElement.OPAMP,"U1",40f,-10f,40f,-100f));
		components.add(new Component(75f,150f,SchematicElement.RESISTOR,"R1.1",0f,20f,0f,-35f));
		components.add(new Component(350f,150f,SchematicElement.RESISTOR,"R2",0f,20f,0f,-35f));
		components.add(new Component(225f,25f,SchematicElement.RESISTOR_VERTICAL,"R3",20f,-20f,20f,-40f));
		components.add(new Component(225f,-50f,SchematicElement.GROUND));
		components.add(new Polyline(new float[]{0f,50f},new float[]{150f,150f}));
		components.add(new Polyline(new float[]{225f,150f,150f,325f},new float[]{100f,100f,150f,150f}));
		components.add(new Polyline(new float[]{425f,425f,475f},new float[]{75f,150f,150f}));
		components.add(new Junction(425f,150f));
		components.add(new TextLabel("G1",160f,200f));
		return components;
	}
	
	/**
	 * One extra input row for a 1-based stage number: a resistor named R1.n, an input wire, and a
	 * wire rising 75 units to the row above, ending in a junction.
	 */
	private static ArrayList buildStageComponents(int stage)
	{
		final String s=Integer.toString(stage);
		final ArrayList components=new ArrayList();
		components.add(new Component(75f,0f,SchematicElement.RESISTOR,"R1."+s,0f,20f,0f,-35f));
		components.add(new Polyline(new float[]{0f,50f},new float[]{0f,0f}));
		components.add(new Polyline(new float[]{150f,150f},new float[]{0f,-75f}));
		components.add(new Junction(150f,-75f));
		components.add(new TextLabel("G"+s,160f,20f));
		return components;
	}
	
	private double computeGbw()
	{
		// Sum of all gains as ratios: 0, 3, 6 and 9 dB give 1 + 1.41 + 2.00 + 2.82 ≈ 7.23.
		double g=0.0;
		for(double gain: gains)
			g+=gain;
		return product(g,gbw,100.0);
	}
	
	private String formatGain(int i)
	{
		// Uses the chosen resistances, so the shown gain includes rounding; 16.2k over 8.2k gives
		// about 1.98, or 5.9 dB.
		final double g=r2Resistance/r1Resistances[i];
		return TheApp.formatString(R.string.SchGain2,UnitFormatter.formatNumber(g),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
	}
	
	
	@Override
	public final void solve(int id,String[] values,double[] eseries,double[] cseries,double[] vseries) throws AnalysisException
	{
		// values[0] is the base R1 and values[1] is R2, as in the getNodes headers. Every other
		// input gets R1 = R2/gain rounded to the series; for example, gain 2 with R2 = 20k gives
		// 10k. baseIndex must be valid, which holds when the tuning comes from getNodes.
		if(id==R.string.TuneLblGain)
		{
			try
			{
				r1Nominal[baseIndex]=r1Resistances[baseIndex]=UnitFormatter.parseValue(values[0]);
				r2Nominal=r2Resistance=UnitFormatter.parseValue(values[1]);
				for(int i=0; i<r1Nominal.length; i++)
					if(baseIndex!=i)
					{
						final double r1=r2Resistance/gains[i];
						r1Nominal[i]=r1;
						r1Resistances[i]=Solver.roundToSeries(r1,eseries);
					}
				// R3 comes last because it depends on every R1 and on R2.
				updateR3(eseries);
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
		switch(name)
		{
			case "R2":
				return new ComponentValue(this,name,1,r2Nominal,r2Resistance);
			case "R3":
				return new ComponentValue(this,name,1,r3Nominal,r3Resistance);
			case "U1":
			{
				final ComponentValue cv=new ComponentValue(this,name,47,TheApp.getStringById(R.string.LblOA));
				if(!compact)
					cv.addRow(TheApp.getStringById(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
				return cv;
			}
		}
		if(name.startsWith("R1."))
		{
			try
			{
				// "R1.3" maps to index 2; a suffix that will not parse, or an n beyond the count,
				// falls through to null.
				final int i=Integer.parseInt(name.substring(3))-1;
				if(i<r1Nominal.length)
					return new ComponentValue(this,name,1,r1Nominal[i],r1Resistances[i]);
			}
			catch(NumberFormatException e)
			{}
		}
		return null;
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean compact)
	{
		final ArrayList<ComponentValue> components=new ArrayList<>();
		components.add(new ComponentValue(this,"R2",1,r2Nominal,r2Resistance));
		components.add(new ComponentValue(this,"R3",1,r3Nominal,r3Resistance));
		// Each R1.n row is followed by its Gn gain row, matching the G labels in the schematic.
		for(int i=0,det=r1Nominal.length; i<det; i++)
		{
			final String idx=Integer.toString(i+1);
			components.add(new ComponentValue(this,"R1."+idx,1,r1Nominal[i],r1Resistances[i]));
			components.add(new ComponentValue(this,"G"+idx,-49,formatGain(i)));
		}
		final ComponentValue opamp=new ComponentValue(this,"U1",47,TheApp.getStringById(R.string.LblOA));
		if(!compact)
			opamp.addRow(TheApp.getStringById(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
		components.add(opamp);
		return components;
	}
	
	@Override
	public final ArrayList getSecondaryItems(boolean compact)
	{
		final ArrayList<InfoRow> secondary=new ArrayList<>();
		final StringBuilder sb=new StringBuilder();
		double maxGain=0.0;
		// Gains are recomputed from the rounded resistances and shown in the selected unit; the
		// trailing space is cut off when the row is added.
		for(double r1: r1Resistances)
		{
			double g=r2Resistance/r1;
			if(g>maxGain)
				maxGain=g;
			switch(gainUnit)
			{
				case dB:
					g=UnitFormatter.ratioToDb20(g);
			}
			sb.append(UnitFormatter.formatNumber(g));
			sb.append(" ");
		}
		secondary.add(new InfoRow(TheApp.getStringById(R.string.AmpGains)+", "+gainUnit,sb.substring(0,sb.length()-1)));
		if(!compact)
			secondary.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),UnitFormatter.formatHertz(computeGbw())));
		return secondary;
	}
	
	@Override
	public final ArrayList getDisplayItems(boolean compact)
	{
		float y=225f;
		final ArrayList components=buildAltComponents();
		// Stages 2 and up are shifted by y = 225, then by 75 more for each stage. Stage 2's rising
		// wire then ends at y = 150, the first input row, and stage 3's wire ends at 225.
		for(int i=1,det=r1Nominal.length; i<det; i++)
		{
			for(SchematicElement se: (ArrayList<SchematicElement>)buildStageComponents(i+1))
			{
				se.translate(0f,y);
				components.add(se);
			}
			y+=75f;
		}
		return components;
	}
	
	
	@Override
	public final void computeTable(double[] eseries,double[] cseries,double[] vseries)
	{
		r2Nominal=16200.0;
		
		// Each input has R1 = R2/gain: 0, 3, 6 and 9 dB give 16.2k, 11.47k, 8.12k and 5.75k.
		for(int i=0; i<r1Nominal.length; i++)
			r1Nominal[i]=r2Nominal/gains[i];
		
		// updateR3 runs after rounding because it needs the rounded R1 and R2. Before that,
		// computeResponse rounds whatever r3Nominal held, which is -1 on first use.
		computeResponse(eseries,cseries,vseries);
		updateR3(eseries);
	}
	
	@Override
	public final void computeResponse(double[] eseries,double[] cseries,double[] vseries)
	{
		// Only rounds the stored nominals; R3 is not derived again here.
		for(int i=0; i<r1Resistances.length; i++)
			r1Resistances[i]=Solver.roundToSeries(r1Nominal[i],eseries);
		r2Resistance=Solver.roundToSeries(r2Nominal,eseries);
		r3Resistance=Solver.roundToSeries(r3Nominal,eseries);
	}
	
	@Override
	public final void calculate(DataMap data) throws AnalysisException
	{
		// The unit chosen here applies to both the Gains list and Base.
		gainUnit=(GainUnit)data.getObject("Unit");
		gbw=data.getDoubleOr("Freq",1E5);
		
		// The gains are separated by spaces or line breaks, in the chosen unit.
		final String[] gainTokens=data.getText("Gains","").split("\\s+");
		gains=new double[gainTokens.length];
		for(int i=0; i<gains.length; i++)
		{
			try
			{
				double g=UnitFormatter.parseValue(gainTokens[i]);
				switch(gainUnit)
				{
					case dB:
						g=UnitFormatter.dbToRatio(g);
				}
				// The limits apply to the ratio after conversion, so in dB the accepted range is
				// −60 dB to +120 dB.
				if(g<1E-3||g>1E6)
				{
					throw new AnalysisException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1,gainTokens[i]));
				}
				gains[i]=g;
			}
			catch(NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
		}
		
		baseIndex=-1;
		// Base is converted like the gains and matched by exact equality. The scan runs from the
		// end, so a repeated gain picks its last index; with gains 0 3 6 9 dB and Base 6,
		// baseIndex is 2.
		double g=data.getDoubleOr("Base",Double.MAX_VALUE);
		switch(gainUnit)
		{
			case dB:
				g=UnitFormatter.dbToRatio(g);
		}
		for(int i=gains.length; --i>=0; )
			if(gains[i]==g)
			{
				baseIndex=i;
				break;
			}
		
		// New arrays sized to the gain count; computeTable or solve fills them.
		r1Nominal=new double[gains.length];
		r1Resistances=new double[gains.length];
	}
	
	@Override
	public final TuneOption[] getNodes()
	{
		if(baseIndex<0)
			return null;
		return new TuneOption[]{
				new TuneOption(R.string.TuneLblGain,
						TheApp.getStringById(R.string.TuneLblGain),
						TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gains[baseIndex]),
								UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gains[baseIndex]))),
						"R1."+(baseIndex+1),UnitFormatter.formatResistance(r1Resistances[baseIndex]),ResistanceUnit.values(),
						new String[]{
								"R1",
								"R2",
								TheApp.getStringById(R.string.TuneHdrDev)
						})
		};
	}
	
	@Override
	public final void analyze(int id,double eref,double[] eseries,double[] cseries,double[] vseries,Listener listener)
	{
		if(id==R.string.TuneLblGain)
			addRatioRows(listener,gains[baseIndex],eref,eref*10.0,UnitFormatter::formatResistance,eseries);
	}
}
