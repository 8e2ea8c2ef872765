/*
 * Lists the op-amp math circuits on offer, each paired with a preview schematic and a factory for
 * its calculator. Every constant overrides getComponents to return a layout list and getCircuit to
 * return a new CircuitComponent built with index 1, while the label, icons, note sections and
 * measurement tools are shared by all. NonInvSumAmplifier and NonInvIntegrator hand back the
 * classes whose constructors pass those same constants to their superclass.
 */
package app.integrator;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

public enum OpAmpTopology implements Schematic, IndexRange
{
	/**
	 * getComponents yields the schematic drawn for the topology, and getCircuit builds a new
	 * calculator instance on every call.
	 */
	InvSumAmplifier (R.string.MathInvSum)
	{
		@Override
		public ArrayList getComponents()
		{
			return SummingAmplifier.buildBasicComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new SummingAmplifier (1);
		}
	},
	/**
	 * The preview shows two inputs, while the display computed by NonInvSumAmpPart grows with the
	 * number of gains entered.
	 */
	NonInvSumAmplifier (R.string.MathNonInvSum)
	{
		@Override
		public ArrayList getComponents()
		{
			return NonInvSumAmpPart.createSchematic();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new NonInvSumAmpPart (1);
		}
	},
	AdderSubtractor (R.string.MathAdderSubtractor)
	{
		@Override
		public ArrayList getComponents()
		{
			return SummingAmpCircuit.buildLayoutOne();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new SummingAmpCircuit (1);
		}
	},
	WeightedCurrSummator (R.string.MathWeightedCurrSum)
	{
		@Override
		public ArrayList getComponents()
		{
			return WeightedCurrentSummator.CreateSchematic();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new WeightedCurrentSummator (1);
		}
	},
	RangeConverter (R.string.MathRangeConv)
	{
		@Override
		public ArrayList getComponents()
		{
			return OpAmpCircuit.sampleLayout();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new OpAmpCircuit (1);
		}
	},
	InvCompWithHyst (R.string.MathInvCompWithHyst)
	{
		@Override
		public ArrayList getComponents()
		{
			return InvertingComparatorWithHysteresis.buildPushPullLayout();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new InvertingComparatorWithHysteresis (1);
		}
	},
	InvIntegrator (R.string.MathInvIntegrator)
	{
		@Override
		public ArrayList getComponents()
		{
			return Integrator.buildBasicComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new Integrator (1);
		}
	},
	/**
	 * The preview and the computed display are the same fixed layout, since
	 * NonInvIntegratorPart.getDisplayItems also returns createDefaultLayout.
	 */
	NonInvIntegrator (R.string.MathNonInvIntegrator)
	{
		@Override
		public ArrayList getComponents()
		{
			return NonInvIntegratorPart.createDefaultLayout();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new NonInvIntegratorPart (1);
		}
	},
	DebooIntegrator (R.string.MathDebooIntegrator)
	{
		@Override
		public ArrayList getComponents()
		{
			return DebooIntegratorCircuit.createComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new DebooIntegratorCircuit (1);
		}
	},
	DoubleIntegrator (R.string.MathDoubleIntegrator)
	{
		@Override
		public ArrayList getComponents()
		{
			return DoubleIntegratorCircuit.createComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new DoubleIntegratorCircuit (1);
		}
	},
	
	RightHalfPlaneZero (R.string.MathRHPZ)
	{
		@Override
		public ArrayList getComponents()
		{
			return ActiveFilter.createLayout();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new ActiveFilter (1);
		}
	},
	ActiveHalfWaveRectifier (R.string.MathActiveHalfWaveRect)
	{
		@Override
		public ArrayList getComponents()
		{
			return HalfWaveRectifier.buildComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new HalfWaveRectifier (1);
		}
	},
	ActiveFullWaveRectifier (R.string.MathActiveFullWaveRect)
	{
		@Override
		public ArrayList getComponents()
		{
			return FullWaveRectifier.buildComponents();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new FullWaveRectifier (1);
		}
	},
	SingleSupplyHalfAndFullWaveRectifier (R.string.MathSSHalfFullWaveRect)
	{
		@Override
		public ArrayList getComponents()
		{
			return SingleSupplyRectifier.createLayout();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new SingleSupplyRectifier (1);
		}
	};
	
	
	/**
	 * Resolved from the string resources once, when each constant is created, and returned by
	 * toString.
	 */
	private final String label;
	
	
	private OpAmpTopology (int titleId)
	{
		this.label = TheApp.getStringById (titleId);
	}
	
	
	/**
	 * Returns a drawable resource id rather than a numeric bound; getMaxIndex returns another
	 * drawable id.
	 */
	@Override
	public int getMinIndex()
	{
		return R.drawable.ico_math;
	}
	
	@Override
	public int getMaxIndex()
	{
		return R.drawable.ico_math_color48;
	}
		
	@Override
	public NoteSection[] getNotes()
	{
		// A new array is built on each call, so a caller changing it affects no other call; the
		// same sections apply to every topology.
		return new NoteSection[]
		{
			NoteSection.OpAmpTipsMath, NoteSection.OpAmpTips, NoteSection.FactorGBW,
			NoteSection.Stability, NoteSection.OpAmpFlickerNoise, NoteSection.ConversionFactors,
		};
	}
	
	@Override
	public String toString()
	{
		return label;
	}
	
	@Override
	public CircuitTool[] getMeasurements()
	{
		// As with getNotes, one tool list serves every constant and is rebuilt on each call.
		return new CircuitTool[]
		{
			CircuitTool.SlewRate, CircuitTool.OpAmpSelectForNoise,
			CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum,
			
			CircuitTool.CompoundRes, CircuitTool.CompoundCap,
			CircuitTool.CompoundInd,

			CircuitTool.Ratio,
			
			CircuitTool.PassiveRC, CircuitTool.OvershootLowpassFlt,
			CircuitTool.LowpassFltParams
		};
	}
}
