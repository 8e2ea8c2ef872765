package obvevio;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

/**
 * Any of the supported Obvevio designs.
 */
public enum ObvevioType implements Schematic, IndexRange
{
	/**
	 * Each constant pairs a schematic builder with a new circuit, always created with id 1.
	 */
	ObvevioTwoOpAmpL(R.string.ObvevioTwoOpAmpL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return ObvevioCircuit.schematicAntoniou1();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new ObvevioCircuit(1);
		}
	},
	ObvevioOneOpAmpL(R.string.ObvevioOneOpAmpL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return ObvevioOneOpAmpCircuit.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new ObvevioOneOpAmpCircuit(1);
		}
	},
	ObvevioRL(R.string.ObvevioRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			// Inside this enum the bare name ObvevioRL resolves to the constant rather than the
			// class, so the static call needs the package-qualified name.
			return obvevio.ObvevioRL.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new ObvevioRL(1);
		}
	},
	ObvevioFloatingRL(R.string.ObvevioFloatingRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			// Qualified for the same reason: the bare name would mean the enum constant.
			return obvevio.ObvevioFloatingRL.buildSchematic();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new ObvevioFloatingRL(1);
		}
	},
	FreqDependentNegRes(R.string.FreqDependentNegRes)
	{
		@Override
		public final ArrayList getComponents()
		{
			return FreqDependentNegResObvevio.createSampleCircuit();
		}


		@Override
		public final CircuitComponent getCircuit()
		{
			return new FreqDependentNegResObvevio(1);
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


	private final String label;


	/**
	 * The label is looked up once, when the enum class initializes, so TheApp must be able to
	 * resolve strings before any constant is first used.
	 */
	ObvevioType(int stringResourceId)
	{
		label = TheApp.getStringById(stringResourceId);
	}


	/**
	 * Every type returns the same pair of drawable ids.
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
		// A new array on each call, so a caller may modify it without affecting other callers.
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
