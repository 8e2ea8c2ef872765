/*
 * Lists the highpass filter topologies the app offers, each tying a display name to a preview
 * schematic and a factory for its circuit model. Every constant overrides getComponents to return
 * the static layout of its circuit class, and getCircuit to build a new instance of that class
 * with index 1, so each call yields a separate model. The name is looked up from a string resource
 * in the constructor. The icon ids, notes and tool lists come from enum-level methods and are the
 * same for every constant.
 */
package filter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

/**
 * Constants keep their declaration order in values() and ordinal(), so inserting one here shifts
 * the ordinals of all that follow it.
 */
public enum FilterTopology implements Schematic, IndexRange {

    HighpassOnePoleRC(R.string.FltTpgHPRC) {
        @Override
        public final ArrayList getComponents() {
            return filter.HighpassOnePoleRC.createSingleEndedLayout();
        }
        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassOnePoleRC(1);
        }
    },

    HighpassLC(R.string.FltTpgHPLC) {
        @Override
        public final ArrayList getComponents() {
            return HighpassLcFilter.buildDefaultLayout();
        }
        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassLcFilter(1);
        }
    },

    /**
     * The preview for this constant is a fixed layout with three through capacitors and two
     * inductor-capacitor branches. It is drawn the same whatever order and connection are later
     * chosen in the circuit's inputs. The circuit's constructor passes this constant back to its
     * superclass, linking model and topology both ways.
     */
    HighpassEllipticLC(R.string.FltTpgHPLCElliptic) {
        @Override
        public final ArrayList getComponents() {
            return EllipticHighpassLc.buildHighpassSchematic();
        }
        @Override
        public final CircuitComponent getCircuit() {
            return new EllipticHighpassLc(1);
        }
    },

    HighpassOnePoleInv(R.string.FltTpgHPI) {
        @Override
        public final ArrayList getComponents() {
            return filter.HighpassOnePoleInv.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassOnePoleInv(1);
        }
    },

    HighpassOnePoleNonInv(R.string.FltTpgHPNI) {
        @Override
        public final ArrayList getComponents() {
            return filter.HighpassOnePoleNonInv.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassOnePoleNonInv(1);
        }
    },

    HighpassOnePoleFD(R.string.FltTpgHPFD) {
        @Override
        public final ArrayList getComponents() {
            return HighpassOnePoleFd.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassOnePoleFd(1);
        }
    },

    HighpassTwoPoleMultipleFeedback(R.string.FltTpgHPMF) {
        @Override
        public final ArrayList getComponents() {
            return HighpassMfbFilter.defaultComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassMfbFilter(1);
        }
    },

    HighpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgHPMFFD) {
        @Override
        public final ArrayList getComponents() {
            return HighpassTwoPoleMfbFilter.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassTwoPoleMfbFilter(1);
        }
    },

    HighpassTwoPoleSallenKey(R.string.FltTpgHPSK) {
        @Override
        public final ArrayList getComponents() {
            return filter.HighpassTwoPoleSallenKey.createComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassTwoPoleSallenKey(1);
        }
    },


    HighpassThreePoleMultipleFeedback(R.string.FltTpgHPMF3) {
        @Override
        public final ArrayList getComponents() {
            return ThreePoleMfbHighpass.createSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ThreePoleMfbHighpass(1);
        }
    },

    HighpassThreePoleMultipleFeedbackFullyDiff(R.string.FltTpgHPMFFD3) {
        @Override
        public final ArrayList getComponents() {
            return HighpassThreePoleMfb.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassThreePoleMfb(1);
        }
    },

    HighpassThreePoleSallenKey(R.string.FltTpgHPSK3) {
        @Override
        public final ArrayList getComponents() {
            return HighpassThreePoleSallenKeyFilter.schematicLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new HighpassThreePoleSallenKeyFilter(1);
        }
    },

    /**
     * Unlike the other constants, these two overrides are not declared final, though they follow
     * the same pattern of static layout plus a new instance with index 1.
     */
    HighpassThreePoleElliptic(R.string.FltTpgHPEMF3) {
        @Override
        public ArrayList getComponents() {
            return HighpassEllipticFilter.defaultComponents();
        }

        @Override
        public CircuitComponent getCircuit() {
            return new HighpassEllipticFilter(1);
        }
    },


    HighpassFourPoleMultipleFeedback(R.string.FltTpgHPMF4) {
        @Override
        public final ArrayList getComponents() {
            return MfFourPoleHighpass.buildSchematicItems();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new MfFourPoleHighpass(1);
        }
    };


    /**
     * Resolved once, when the enum class is initialized and each constant is constructed; toString
     * keeps returning this same text afterwards.
     */
    private final String label;
    FilterTopology(int key) { label = TheApp.getStringById(key); }

    /**
     * Despite the names, both methods return drawable resource ids, a plain and a colored highpass
     * icon, not positions in a range.
     */
    @Override
    public final int getMinIndex() { return R.drawable.ico_hpf; }
    @Override
    public final int getMaxIndex() { return R.drawable.ico_hpf_color48; }


    /**
     * A new array is built on each call, so a caller may reorder or change it without affecting
     * any other caller.
     */
    @Override
    public final NoteSection [] getNotes() {
        return new NoteSection [] {
                NoteSection.ConversionFactors,
                NoteSection.FactorGBW,
                NoteSection.Stability,
                NoteSection.OpAmpFlickerNoise,
                NoteSection.OpAmpTipsAudio,
        } ;
    }


    @Override
    public final String toString() {
        return label;
    }

    
    /**
     * The tools offered alongside every highpass topology, from passive LC and RL helpers to noise
     * and compound-part calculators; like getNotes, this returns a fresh array each call.
     */
    @Override
    public final CircuitTool [] getMeasurements() {
        return new CircuitTool [] {
                CircuitTool.PassiveLC,
                CircuitTool.PassiveRL,
                CircuitTool.DipoleTransformation,
                CircuitTool.NortonPiTL,
                CircuitTool.RichardsTransformation,
                CircuitTool.KurodaIdentities,
                CircuitTool.SlewRate,
                CircuitTool.OpAmpSelectForNoise,
                CircuitTool.MultistageAmp,
                CircuitTool.ResThermalNoise,
                CircuitTool.IncoherentSum,
                CircuitTool.PlanarInductor,
                CircuitTool.Cap,
                CircuitTool.CoupledInd,
                CircuitTool.CompoundRes,
                CircuitTool.CompoundCap,
                CircuitTool.CompoundInd,
        };
    }


}
