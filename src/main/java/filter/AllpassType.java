/*
 * Enumerates five allpass filter topologies. Each constant stores a display label looked up from
 * its string resource. Each constant also overrides getComponents, which returns a schematic
 * drawing list from a static builder, and getCircuit, which constructs a new circuit with argument
 * 1 on every call. The shared methods give every constant the same drawable ids, tool list and
 * note sections, building new arrays on each call, and toString returns the stored label.
 */
package filter;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

public enum AllpassType implements Schematic, IndexRange
	{
	AllpassOnePoleNonInv (R.string.FltTpgAPOPNI)
		{
		@Override
		public final ArrayList getComponents()
			{
			// The class is written with its package because, inside this enum, the bare name
			// AllpassOnePoleNonInv in a method call would resolve to the enum constant rather than
			// the class.
			return filter.AllpassOnePoleNonInv.buildSchematicElements();
			}

		@Override
		public final CircuitComponent getCircuit()
			{
			return new AllpassOnePoleNonInv (1);
			}
		},

	AllpassOnePoleInv (R.string.FltTpgAPOPI)
		{
		@Override
		public final ArrayList getComponents()
			{
			return AllpassOnePoleFilter.schematicComponents();
			}

		@Override
		public final CircuitComponent getCircuit()
			{
			return new AllpassOnePoleFilter (1);
			}
		},

	AllpassTwoPoleNonInv (R.string.FltTpgAPTPNI)
		{
		@Override
		public final ArrayList getComponents()
			{
			return AllpassTwoPole.createComponents();
			}

		@Override
		public final CircuitComponent getCircuit()
			{
			return new AllpassTwoPole (1);
			}
		},

	AllpassTwoPoleInv (R.string.FltTpgAPTPI)
		{
		@Override
		public final ArrayList getComponents()
			{
			return AllpassTwoPoleInvFilter.createComponents();
			}

		@Override
		public final CircuitComponent getCircuit()
			{
			return new AllpassTwoPoleInvFilter (1);
			}
		},

	AllpassTwoPoleMultipleFeedback (R.string.FltTpgAPTTPMF)
		{
		@Override
		public final ArrayList getComponents()
			{
			return AllpassTwoPoleMultipleFeedbackFilter.createComponents();
			}

		@Override
		public final CircuitComponent getCircuit()
			{
			return new AllpassTwoPoleMultipleFeedbackFilter (1);
			}
		},
	;

	private final String label;

	private AllpassType (int resourceId)
		{
		// The label is fetched once, while the enum constants are initialized, and toString
		// returns that stored string from then on.
		label = TheApp.getStringById (resourceId);
		}

	@Override
	public final int getMinIndex()
		{
		return R.drawable.ico_apf;
		}

	@Override
	public final int getMaxIndex()
		{
		return R.drawable.ico_apf_color48;
		}

	@Override
	public final CircuitTool [] getMeasurements()
		{
		CircuitTool [] result = new CircuitTool []
		{
		CircuitTool.SlewRate,
		CircuitTool.OpAmpSelectForNoise,
		CircuitTool.MultistageAmp,
		CircuitTool.ResThermalNoise,
		CircuitTool.IncoherentSum,
		CircuitTool.CompoundRes,
		CircuitTool.CompoundCap,
		CircuitTool.CompoundInd,
		};
		return result;
		}

	@Override
	public final NoteSection [] getNotes()
		{
		NoteSection [] sections = new NoteSection []
		{
		NoteSection.FactorGBW,
		NoteSection.Stability,
		NoteSection.OpAmpTips,
		NoteSection.OpAmpTipsAudio,
		};
		return sections;
		}

	@Override
	public final String toString()
		{
		return label;
		}
	}
