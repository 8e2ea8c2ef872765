/*
 * Lists the lumped-element matching and RF network calculators as enum constants that also act as
 * Schematic descriptors. Each constant pairs a static factory for its starting schematic items
 * with a new calculator built with id 1. The shared members give every constant the same icon
 * pair, note sections and tool list, plus a label read once from string resources. A calculator
 * receives its own constant back through its constructor: WilkinsonDivider passes
 * LumpedWilkinsonDivider to its superclass, so the type and the calculator refer to each other.
 */
package matching;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

/**
 * values() and ordinal() follow declaration order, so reordering constants changes both for any
 * code that uses them.
 */
public enum LumpedNetworkType
        implements Schematic, IndexRange {
    /**
     * Each constant body overrides two methods. getComponents returns the drawing shown before any
     * calculation. getCircuit builds a new calculator on every call, so separate callers never
     * share part values or inputs.
     */
    ImpMatchingResistiveL(R.string.ImpMatchRes) {
        @Override
        public final ArrayList getComponents() {
            return ResistiveMatching.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ResistiveMatching(1);
        }
    },
    ImpMatchingReactiveL(R.string.ImpMatchL) {
        @Override
        public final ArrayList getComponents() {
            return ReactiveMatching.layoutLpShunt();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ReactiveMatching(1);
        }
    },
    ImpMatchingReactivePI(R.string.ImpMatchPI) {
        @Override
        public final ArrayList getComponents() {
            return ReactivePiMatching.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ReactivePiMatching(1);
        }
    },
    ImpMatchingReactiveT(R.string.ImpMatchT) {
        @Override
        public final ArrayList getComponents() {
            return ImpedanceMatchingReactive.layoutLowpass();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ImpedanceMatchingReactive(1);
        }
    },
    LumpedBalun(R.string.ImpMatchBalun) {
        @Override
        public final ArrayList getComponents() {
            return LumpedBalunMatch.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new LumpedBalunMatch(1);
        }
    },
    /**
     * The items returned here are the one-stage, equal-split drawing. Once a ratio other than 1 is
     * entered, the calculator swaps in a wider two-stage drawing through its own getDisplayItems.
     */
    LumpedWilkinsonDivider(R.string.ImpLumpedWilkinsonDivider) {
        @Override
        public final ArrayList getComponents() {
            return WilkinsonDivider.defaultLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new WilkinsonDivider(1);
        }
    },
    LumpedBranchlineCoupler(R.string.ImpLumpedBranchlineCoupler) {
        @Override
        public final ArrayList getComponents() {
            return LumpedBranchlineMatch.createLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new LumpedBranchlineMatch(1);
        }
    },
    LumpedRatRaceCoupler(R.string.ImpLumpedRatRaceCoupler) {
        @Override
        public final ArrayList getComponents() {
            return RatRaceCoupler.createSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new RatRaceCoupler(1);
        }
    },
    LumpedDirectionalCoupler(R.string.ImpLumpedDirectionalCoupler) {
        @Override
        public final ArrayList getComponents() {
            return DirectionalCouplerMatch.buildLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new DirectionalCouplerMatch(1);
        }
    },
    LumpedPhaseShifter(R.string.ImpLumpedPhaseShifter) {
        @Override
        public final ArrayList getComponents() {
            return PhaseShifterMatch.phaseShifterLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new PhaseShifterMatch(1);
        }
    };

    /**
     * Holds the resolved text of the resource id and stays fixed for the life of the constant.
     * toString returns it, so any list that renders constants through toString shows this text.
     */
    private final String label;

    /**
     * Runs once per constant when the enum class initializes, so the lookup through TheApp happens
     * at that moment and is never repeated.
     */
    LumpedNetworkType(int resId) {
        this.label = TheApp.getStringById(resId);
    }

    /**
     * Both index methods return drawable resource ids rather than numeric bounds. This one returns
     * the plain icon and the next returns the coloured variant, identical for every constant.
     */
    @Override
    public final int getMinIndex() {
        return R.drawable.ico_matching;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_matching_color48;
    }

    /**
     * Builds a new array on every call, so a caller may reorder or overwrite it without affecting
     * other constants or later calls.
     */
    @Override
    public final NoteSection[] getNotes() {
        return new NoteSection[]{
                NoteSection.TransmissionLine, NoteSection.Tips, NoteSection.HighSpeedLayout,
                NoteSection.PcbCopper, NoteSection.ConversionFactors
        };
    }

    @Override
    public final String toString() {
        return label;
    }

    /**
     * Returns the same list for every constant and, as with getNotes, a fresh array per call. A
     * tool added here is offered beside all ten network types.
     */
    @Override
    public final CircuitTool[] getMeasurements() {
        return new CircuitTool[]{
                CircuitTool.Wavelength, CircuitTool.BestReflectionCoefficient, CircuitTool.ZobelNetwork,
                CircuitTool.ImpMatchWithTransmissionLine, CircuitTool.ReflectionLosses, CircuitTool.CoaxCableLosses,
                CircuitTool.NortonPiTL, CircuitTool.RichardsTransformation, CircuitTool.KurodaIdentities,
                CircuitTool.DipoleTransformation, CircuitTool.ImpRoundCoaxCable, CircuitTool.ImpParallelWires,
                CircuitTool.ImpSurfaceMicrostrip, CircuitTool.ImpCenteredStrip,
                CircuitTool.DiffImpEdgeCoupledSurfaceMicrostrip, CircuitTool.DiffImpCoplanarStrips,
                CircuitTool.DiffImpEdgeCoupledCenteredStrips, CircuitTool.MicrostripMiter, CircuitTool.StitchVias,
                CircuitTool.ShieldResonances, CircuitTool.PlanarInductor, CircuitTool.Cap,
                CircuitTool.AirCoreInductor, CircuitTool.HalfWaveDipoleAntenna, CircuitTool.FoldedDipoleAntenna,
                CircuitTool.GroundPlaneAntenna, CircuitTool.JAntenna, CircuitTool.SlimJimAntenna,
                CircuitTool.DisconeAntenna, CircuitTool.HelicalAntenna, CircuitTool.HornAntenna, CircuitTool.Cantenna
        };
    }

}
