/*
 * Lists the eight bandpass filter topologies, each tying a display label to a schematic layout and
 * a circuit object. Every constant's label is looked up once from a string resource when the enum
 * initializes. getComponents hands off to a static layout factory on the matching filter class,
 * and getCircuit builds a new instance of that same class with argument 1. The icon ids, note
 * sections and tool list come from methods shared by all constants, so they are the same for every
 * topology.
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

public enum BandpassFilterType implements Schematic, IndexRange {
    BandpassRC(R.string.FltTpgBPRC) {
        @Override
        public ArrayList getComponents() {
            // Within each constant, both methods refer to the same filter class: a static factory
            // for the drawing, and a constructor for the working object.
            return BandpassRcFilter.createLayout();
        }

        @Override
        public CircuitComponent getCircuit() {
            // A new object is built on every call rather than cached in the constant, so callers
            // do not get the same instance back.
            return new BandpassRcFilter(1);
        }
    },
    BandpassLC(R.string.FltTpgBPLC) {
        @Override
        public ArrayList getComponents() {
            return BandpassLcFilter.defaultLayout();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new BandpassLcFilter(1);
        }
    },
    BandpassEllipticLC(R.string.FltTpgBPLCElliptic) {
        @Override
        public ArrayList getComponents() {
            return EllipticBandpassFilter.buildDefaultLayout();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new EllipticBandpassFilter(1);
        }
    },
    BandpassDirectCoupledResonatorLC(R.string.FltTpgBPResonatorLC) {
        @Override
        public ArrayList getComponents() {
            return BandpassResonatorFilter.directCoupledLayout();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new BandpassResonatorFilter(1);
        }
    },
    BandpassTwoPoleMultipleFeedback(R.string.FltTpgBPMF) {
        @Override
        public ArrayList getComponents() {
            return BandpassMfbFilter.layoutComponents();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new BandpassMfbFilter(1);
        }
    },
    BandpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgBPMFFD) {
        @Override
        public ArrayList getComponents() {
            return BandpassMfbFilter2.defaultComponents();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new BandpassMfbFilter2(1);
        }
    },
    BandpassTwoPoleSallenKey(R.string.FltTpgBPSK) {
        @Override
        public ArrayList getComponents() {
            return BandpassSallenKeyFilter.schematic();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new BandpassSallenKeyFilter(1);
        }
    },
    BandpassFourPoleMultipleFeedback(R.string.FltTpgBPMF4) {
        @Override
        public ArrayList getComponents() {
            return MfbBandpassFilter.buildParts();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new MfbBandpassFilter(1);
        }
    };

    /**
     * Resolved once in the constructor, so toString keeps the text of the locale that was active
     * when the enum class was first initialized.
     */
    private final String label;

    BandpassFilterType(int labelId) {
        label = TheApp.getStringById(labelId);
    }

    @Override
    public final int getMinIndex() {
        // Returns a drawable resource id rather than a numeric bound; the pair of methods hands
        // back the two bandpass icon resources.
        return R.drawable.ico_bpf;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_bpf_color48;
    }

    @Override
    public NoteSection[] getNotes() {
        // A new array is built on every call, so a caller that edits the result does not change
        // what later callers receive; every constant gets the same five sections.
        return new NoteSection[]{NoteSection.ConversionFactors, NoteSection.FactorGBW, NoteSection.Stability, NoteSection.OpAmpFlickerNoise, NoteSection.OpAmpTipsAudio};
    }

    @Override
    public String toString() {
        // Returning the resolved label makes the constant print as its localized name instead of
        // its identifier.
        return label;
    }

    @Override
    public CircuitTool[] getMeasurements() {
        // Like getNotes, this builds a fresh array of the same sixteen tools for every constant.
        return new CircuitTool[]{CircuitTool.PassiveLC, CircuitTool.DipoleTransformation, CircuitTool.NortonPiTL, CircuitTool.RichardsTransformation, CircuitTool.KurodaIdentities, CircuitTool.SlewRate, CircuitTool.OpAmpSelectForNoise, CircuitTool.MultistageAmp, CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum, CircuitTool.PlanarInductor, CircuitTool.Cap, CircuitTool.CoupledInd, CircuitTool.CompoundRes, CircuitTool.CompoundCap, CircuitTool.CompoundInd};
    }
}
