/*
 * Lists the gyrator designs the program offers. Each constant pairs a design with a builder for
 * its schematic element list and a factory for its calculator, always created with id 1. The label
 * lookup, the two drawable ids, the notes and the measurement tools are shared by every design.
 */
package gyrator;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

/**
 * Any of the supported gyrator designs.
 */
public enum GyratorType implements Schematic, IndexRange
{
	ObvevioTwoOpAmpL(R.string.ObvevioTwoOpAmpL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return GyratorCircuit.schematicAntoniou1();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new GyratorCircuit(1);
		}
	},
	ObvevioOneOpAmpL(R.string.ObvevioOneOpAmpL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return GyratorOneOpAmpCircuit.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new GyratorOneOpAmpCircuit(1);
		}
	},
	ObvevioRL(R.string.ObvevioRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return GyratorRL.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new GyratorRL(1);
		}
	},
	ObvevioFloatingRL(R.string.ObvevioFloatingRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return GyratorFloatingRL.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new GyratorFloatingRL(1);
		}
	},
	/**
	 * The calculator passes this constant back to its superclass, and its sample list is the one
	 * built in the FDNR class.
	 */
	FreqDependentNegRes(R.string.FreqDependentNegRes)
	{
		@Override
		public final ArrayList getComponents()
		{
			return FreqDependentNegResGyrator.createSampleCircuit();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new FreqDependentNegResGyrator(1);
		}
	},
	NegImpConverter(R.string.NegImpConv)
	{
		@Override
		public final ArrayList getComponents()
		{
			return NegImpConverterCircuit.schematicList();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new NegImpConverterCircuit(1);
		}
	};


	/**
	 * Looked up once from the string resource when the enum class initializes, so TheApp must be
	 * able to resolve strings by then; toString returns it.
	 */
	private final String label;


	GyratorType(int stringResourceId)
	{
		label = TheApp.getStringById(stringResourceId);
	}


	/**
	 * Both index methods return drawable resource ids, the same pair for every design.
	 */
	@Override
	public final int getMinIndex()
	{
		return R.drawable.ico_imp_conv;
	}


	@Override
	public final int getMaxIndex()
	{
		return R.drawable.ico_imp_conv_color48;
	}


	@Override
	public final NoteSection[] getNotes()
	{
		// Builds a new array on each call, so one caller changing it does not affect another.
		return new NoteSection[] {
				NoteSection.OpAmpTips,
				NoteSection.OpAmpTipsAudio,
				NoteSection.FactorGBW,
				NoteSection.Stability
		};
	}


	@Override
	public final CircuitTool[] getMeasurements()
	{
		// The same six tools for every design, in a new array each call.
		return new CircuitTool[] {
				CircuitTool.SlewRate,
				CircuitTool.OpAmpSelectForNoise,
				CircuitTool.ResThermalNoise,
				CircuitTool.IncoherentSum,
				CircuitTool.CompoundRes,
				CircuitTool.CompoundCap
		};
	}


	@Override
	public final String toString()
	{
		return label;
	}
}
