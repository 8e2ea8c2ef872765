/*
 * Lists the lowpass filter topologies the app offers. Each constant pairs a localised display name
 * with two factories: getCircuit builds a fresh calculator object and getComponents returns the
 * schematic element list from a static method on that calculator's class. The icons, note sections
 * and tool list are shared by every constant, so only the two factory methods differ per entry.
 * The label is looked up through TheApp.getStringById when the enum class is initialised, so the
 * string lookup must already work the first time any constant is touched.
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

/** Filters and Related Circuits. */
public enum LowpassTopology implements Schematic, IndexRange {  // Category:Lowpass
    /**
     * Each getCircuit call uses new, so every caller gets its own calculator with id 1 and no
     * state is shared between two requests for the same topology.
     */
    LowpassOnePoleRC(R.string.FltTpgLPRC) {
        @Override public CircuitComponent getCircuit() {        return new filter.LowpassOnePoleRC(1);   }
        // The schematic list comes from a static method and needs no calculator instance, so a
        // drawing can be built before or without calling getCircuit.
        @Override public ArrayList       getComponents() {      return filter.LowpassOnePoleRC.buildComponents();  }
    },
    LowpassTwoPoleRLC(R.string.FltTpgLPRLC) {
        @Override public CircuitComponent getCircuit() {        return new LowpassRlcFilter(1);   }
        @Override public ArrayList       getComponents() {      return LowpassRlcFilter.createSchematic();  }
    },
    LowpassLC(R.string.FltTpgLPLC) {
        @Override public CircuitComponent getCircuit() {        return new LowpassLcFilter(1);   }
        @Override public ArrayList        getComponents() {     return LowpassLcFilter.baseSchematic();  }
    },
    LowpassEllipticLC(R.string.FltTpgLPLCElliptic) {
        @Override public CircuitComponent getCircuit() {        return new LowpassEllipticLcFilter(1);   }
        @Override public ArrayList        getComponents() {     return LowpassEllipticLcFilter.defaultElements();  }
    },
    LowpassOnePoleInv(R.string.FltTpgLPI) {
        @Override public CircuitComponent getCircuit() {        return new filter.LowpassOnePoleInv(1);   }
        @Override public ArrayList        getComponents() {     return filter.LowpassOnePoleInv.defaultLayout();  }
    },
    LowpassOnePoleNonInv(R.string.FltTpgLPNI) {
        @Override public CircuitComponent getCircuit() {        return new filter.LowpassOnePoleNonInv(1);   }
        @Override public ArrayList        getComponents() {     return filter.LowpassOnePoleNonInv.defaultLayout();  }
    },
    LowpassOnePoleFD(R.string.FltTpgLPFD) {
        @Override public CircuitComponent getCircuit() {        return new LowpassOnePoleFilter(1);   }
        @Override public ArrayList       getComponents() {      return LowpassOnePoleFilter.buildSchematicShapes();  }
    },
    LowpassTwoPoleMultipleFeedback(R.string.FltTpgLPMF) {
        @Override public CircuitComponent getCircuit() {        return new LowpassTwoPoleMfbFilter(1);   }
        @Override public ArrayList       getComponents() {      return LowpassTwoPoleMfbFilter.createLayoutItems();  }
    },
    LowpassTwoPoleMultipleFeedbackDiff(R.string.FltTpgLPMFDI) {
        @Override public CircuitComponent getCircuit() {        return new LowpassMfbDiffFilter(1);   }
        @Override public ArrayList       getComponents() {      return LowpassMfbDiffFilter.buildSchematic();  }
    },
    LowpassTwoPoleMultipleFeedbackFullyDiff(R.string.FltTpgLPMFFD) {
        @Override public CircuitComponent getCircuit() {        return new filter.LowpassMfbFilter(1);   }
        @Override public ArrayList        getComponents() {     return filter.LowpassMfbFilter.schematicParts();  }
    },
    LowpassTwoPoleInTheLoop(R.string.FltTpgLPIL) {
        // Unlike most entries, the calculator here is also given this constant, because the class
        // receives the topology as a constructor argument rather than being tied to a single one.
        @Override public CircuitComponent getCircuit() {        return new SecondOrderFilter(LowpassTopology.LowpassTwoPoleInTheLoop,1);   }
        @Override public ArrayList       getComponents() {      return SecondOrderFilter.schematicParts();  }
    },
    LowpassTwoPoleInTheLoopFullyDiff(R.string.FltTpgLPILFD) {
        // The fully differential variant likewise hands its own constant to a shared-style
        // constructor together with the id 1.
        @Override public CircuitComponent getCircuit() {        return new SallenKeyFilter(LowpassTopology.LowpassTwoPoleInTheLoopFullyDiff,1);   }
        @Override public ArrayList       getComponents() {      return SallenKeyFilter.buildSchematic();  }
    },
    LowpassTwoPoleSallenKey(R.string.FltTpgLPSK) {
        @Override public CircuitComponent getCircuit() {        return new TwoPoleLowpass(1);   }
        @Override public ArrayList       getComponents() {      return TwoPoleLowpass.layoutHighGain();  }
    },
    LowpassTwoPoleZeroOffset(R.string.FltTpgLPZO) {
        @Override public CircuitComponent getCircuit() {        return new LowpassTwoPoleFilter(1);   }
        @Override public ArrayList       getComponents() {      return LowpassTwoPoleFilter.createParts();  }
    },
    LowpassThreePoleMultipleFeedback(R.string.FltTpgLPMF3) {
        // Several entries use the multi-line method layout instead of one-liners; the behaviour is
        // the same, a new calculator with id 1 and a static schematic builder.
        @Override
        public CircuitComponent getCircuit() {
            return new MultipleFeedbackLowpass(1);
        }

        @Override
        public ArrayList getComponents() {
            return MultipleFeedbackLowpass.createSchematicElements();
        }
    },
    LowpassThreePoleMultipleFeedbackFullyDiff(R.string.FltTpgLPMFFD3) {
        @Override public CircuitComponent getCircuit() {        return new ThreePoleLowpassMfb(1);   }
        @Override public ArrayList       getComponents() {      return ThreePoleLowpassMfb.defaultParts();  }
    },
    LowpassThreePoleInTheLoop(R.string.FltTpgLPIL3) {
        @Override
        public CircuitComponent getCircuit() {
            return new ThreePoleLowpassFilter(1);
        }

        @Override
        public ArrayList getComponents() {
            return ThreePoleLowpassFilter.buildLayout();
        }
    },
    LowpassThreePoleInTheLoopFullyDiff(R.string.FltTpgLPILFD3) {
        @Override
        public CircuitComponent getCircuit() {
            return new ThreePoleLowpassFilter2(1);
        }

        @Override
        public ArrayList getComponents() {
            return ThreePoleLowpassFilter2.buildSchematic();
        }
    },
    LowpassThreePoleSallenKey(R.string.FltTpgLPSK3) {
        @Override public CircuitComponent getCircuit() {        return new ThreePoleSallenKeyFilter(1);   }
        @Override public ArrayList       getComponents() {      return ThreePoleSallenKeyFilter.schematicLayout();  }
    },
    LowpassThreePoleElliptic(R.string.FltTpgLPEMF3) {
        @Override
        public CircuitComponent getCircuit() {
            return new EllipticLowpassThreePole(1);
        }

        @Override
        public ArrayList getComponents() {
            return EllipticLowpassThreePole.createElements();
        }
    },

    /**
     * This is the last constant, so the semicolon after its body must stay when entries are added
     * or reordered, or the fields and methods below stop compiling.
     */
    LowpassFourPoleMultipleFeedback(R.string.FltTpgLPMF4) {
        @Override
        public CircuitComponent getCircuit() {
            return new LowpassFourPoleMfb(1);
        }

        @Override
        public ArrayList getComponents() {
            return LowpassFourPoleMfb.buildSchematic();
        }
    };

    // Field
    /** Filter Type Name. */
    private final String label;

    // Methods
    LowpassTopology(int id) {
        // Resolved once per constant when the enum is initialised, so a later change of locale is
        // not reflected in the stored label.
        this.label = TheApp.getStringById(id);
    }

    /** Return Icon Index for ImageView. */
    @Override
    public final int getMinIndex() {
        // The IndexRange bounds are used to carry two drawable resource ids, not a numeric range;
        // every lowpass topology shows the same pair.
        return R.drawable.ico_lpf;
    }

    @Override
    public final int getMaxIndex() {
        // Returns the second drawable id, paired with getMinIndex and the same for every constant.
        return R.drawable.ico_lpf_color48;
    }

    @Override
    public final NoteSection[] getNotes() {
        // A new array is built on each call, so a caller may change it without affecting others;
        // all lowpass topologies list the same four sections in this order.
        return new NoteSection[]{NoteSection.ConversionFactors, NoteSection.OpAmpTipsAudio,
                NoteSection.FactorGBW, NoteSection.Stability};
    }

    @Override
    public final String toString() {
        // Returning the stored label means anything that shows a constant through toString, such
        // as a list adapter, displays the localised name instead of the Java constant name.
        return label;
    }

    /** Return CircuitTools associated with this Topology. **/
    @Override
    public final CircuitTool[] getMeasurements() {
        // The tool list is rebuilt on each call and is identical for every constant; the order
        // here is the order in which the tools are returned to the caller.
        return new CircuitTool[] {CircuitTool.PassiveLC, CircuitTool.PassiveRC, CircuitTool.OvershootLowpassFlt,
                CircuitTool.LowpassFltParams, CircuitTool.DipoleTransformation, CircuitTool.NortonPiTL, CircuitTool.RichardsTransformation, CircuitTool.KurodaIdentities,
                CircuitTool.SlewRate, CircuitTool.OpAmpSelectForNoise, CircuitTool.MultistageAmp,
                CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum, CircuitTool.SplitterC, CircuitTool.PlanarInductor,
                CircuitTool.Cap, CircuitTool.CoupledInd,
                CircuitTool.CompoundRes, CircuitTool.CompoundCap, CircuitTool.CompoundInd};
    }

}
