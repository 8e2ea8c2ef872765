/*
 * Lists the amplifier circuits the app offers, pairing each with a builder for its schematic parts
 * and a factory for its calculation object. Each constant overrides getComponents and getCircuit
 * by delegating to static builders and constructors of its matching class. The icon ids, note
 * sections and tools come from shared enum members and are the same for all constants; only the
 * label differs. Labels are resolved when the enum class is initialised, so string lookup through
 * TheApp must work by then.
 */
package amplifier2;

import calc2.CircuitComponent;
import calc2.Schematic;
import calc2.IndexRange;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

public enum AmplifierType implements Schematic, IndexRange {
	/**
	 * Each constant passes the string resource id of its display name; getCircuit uses new, so
	 * every call returns a separate circuit object.
	 */
	InvAmplifier(R.string.AmpInv) {
		@Override
		public final ArrayList getComponents() {return InvertingAmplifier.buildSchematic();};
		@Override
		public final CircuitComponent getCircuit() {return new InvertingAmplifier(1);};
		}, 
	InvAmplifierTFeedback(R.string.AmpInvT) {
		@Override
		public final ArrayList getComponents() {return amplifier2.InvAmplifier.defaultComponents();};
		@Override
		public final CircuitComponent getCircuit() {return new InvAmplifier(1);};
		},
	NonInvAmplifier(R.string.AmpNonInv) {
		@Override
		public final ArrayList getComponents() {return amplifier2.NonInvAmplifier.defaultComponents();};
		@Override
		public final CircuitComponent getCircuit() {return new NonInvAmplifier(1);};
		}, 
	FloatingInAmplifier(R.string.AmpFloatingIn) {
		@Override
		public final ArrayList getComponents() {return amplifier2.FloatingInAmplifier.getShapes();};
		@Override
		public final CircuitComponent getCircuit() {return new FloatingInAmplifier(1);};
		}, 
	DiffInDiffOutAmplifier(R.string.AmpDiffInDiffOut) {
		@Override
		public final ArrayList getComponents() {return DifferentialInOutAmplifier.createComponents();};
		@Override
		public final CircuitComponent getCircuit() {return new DifferentialInOutAmplifier(1);};
		}, 
	TwoOpAmpInstrAmpl(R.string.AmpTwoOpAmpInstrAmpl) {
		@Override
		public final ArrayList getComponents() {return TwoOpAmpInstrAmp.createSchematicElements();};
		@Override
		public final CircuitComponent getCircuit() {return new TwoOpAmpInstrAmp(1);};
		}, 
	HighCMInstrAmpl(R.string.AmpHighCMInstrAmpl) {
		@Override
		public final ArrayList getComponents() {return HighCmInstrAmp.createSchematic();};
		@Override
		public final CircuitComponent getCircuit() {return new HighCmInstrAmp(1);};
		}, 
	FullyDiffAmplifier(R.string.AmpFD) {
		@Override
		public final ArrayList getComponents() {return FullyDiffAmplifierElement.buildSchematic();};
		@Override
		public final CircuitComponent getCircuit() {return new FullyDiffAmplifierElement(1);};
		}, 
	SingleEndInFullyDiffAmplifier(R.string.AmpSEFD) {
		@Override
		public final ArrayList getComponents() {return SingleEndAmplifier.buildSchematic();};
		@Override
		public final CircuitComponent getCircuit() {return new SingleEndAmplifier(1);};
		},
	DiffAmplifier(R.string.AmpDiff) {
		@Override
		public final ArrayList getComponents() {return DiffAmplifierPart.createParts();};
		@Override
		public final CircuitComponent getCircuit() {return new DiffAmplifierPart(1);};
		},
	EqualInputImpedanceDiffAmplifier(R.string.AmpEqInDiff) {
		@Override
		public final ArrayList getComponents(){return EqualInputImpedanceDiffAmp.createSchematicItems();};
		@Override
		public final CircuitComponent getCircuit() {return new EqualInputImpedanceDiffAmp(1);};
		},
	ActivePhaseErrorCompensation(R.string.AmpActivePhaseErrorCompensation) {
		@Override
		public final ArrayList getComponents() {return ActivePhaseErrorCompensationAmplifier.createComponents();};
		@Override
		public final CircuitComponent getCircuit() {return new ActivePhaseErrorCompensationAmplifier(1);};
		},
	BootstrappingOpAmp(R.string.AmpBootstrapping) {
		@Override
		public final ArrayList getComponents() {return BootstrappingOpAmpModel.buildSchematicParts();};
		@Override
		public final CircuitComponent getCircuit() {return new BootstrappingOpAmpModel(1);};
		};

	private final String label;

	/**
	 * Runs once per constant during class initialisation, and toString returns the looked-up text.
	 */
	AmplifierType(int id) {
        label = TheApp.getStringById(id);
    }

	/**
	 * Both bounds are fixed drawable ids shared by every constant rather than values derived per
	 * amplifier.
	 */
	@Override
	public final int getMinIndex() {
		return R.drawable.ico_amp;
		}

	@Override
	public final int getMaxIndex() {
		return R.drawable.ico_amp_color48;
		}
	
	/**
	 * Returns the localised name, so code that prints a constant through toString shows that text
	 * instead of the constant's identifier.
	 */
	@Override
	public final String toString() {
		return label;
		}

	/**
	 * Builds a new array on each call, so a caller may change it without affecting later calls;
	 * every amplifier gets the same twelve sections.
	 */
	@Override
	public final NoteSection[] getNotes() {
		return new NoteSection[] {
				NoteSection.ConversionFactors,
				NoteSection.FactorGBW,
				NoteSection.Stability,
				NoteSection.EffectNegativeFeedbackOnHarmonics,
				NoteSection.OpAmpFlickerNoise,
				NoteSection.OpAmpBoost,
				NoteSection.DCServo,
				NoteSection.OpAmpTips,
				NoteSection.OpAmpTipsAudio,
				NoteSection.Tips,
				NoteSection.BridgeCircuits,
				NoteSection.Connections
				};
	}
	
	/**
	 * Also a fresh array per call, holding the same ten tools for every constant.
	 */
	@Override
	public final CircuitTool[] getMeasurements() {
		return new CircuitTool[] {
			CircuitTool.SlewRate,
			CircuitTool.OpAmpSelectForNoise,
			CircuitTool.MultistageAmp,
			CircuitTool.TransistorBJT,
			CircuitTool.ResThermalNoise,
			CircuitTool.IncoherentSum,
			CircuitTool.CompoundRes,
			CircuitTool.Ratio,
			CircuitTool.LinearizationTermistor,
			CircuitTool.StarDelta
			};
	}
}
