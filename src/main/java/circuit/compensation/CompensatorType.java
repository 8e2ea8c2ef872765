/*
 * Lists the compensator circuits the app offers, pairing each constant with a display string
 * resource and with the class that draws and computes that circuit. getComponents returns that
 * class's schematic parts list, and getCircuit builds a new instance of the class with the number
 * 1. The label is looked up when the enum is initialised, and toString returns it. Icons, notes
 * and measurement tools are declared final on the enum itself, so every constant shares them.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

public enum CompensatorType implements Schematic, IndexRange {
    CompensationOpAmpTypeI(R.string.PwrCompIOA) {
        @Override
        public final ArrayList getComponents() {
            // The class is named in full because here the simple name CompensationOpAmpTypeI
            // resolves to the enum constant before a method call. In the new expression below,
            // only a type can appear, so the short name works there.
            return circuit.compensation.CompensationOpAmpTypeI.baseComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            // Each call builds a new circuit object, and every constant passes 1 as its number.
            return new CompensationOpAmpTypeI(1);
        }
    },
    CompensationOTATypeI(R.string.PwrCompITA) {
        @Override
        public final ArrayList getComponents() {
            return CompensationOtaTypeI.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompensationOtaTypeI(1);
        }
    },
    CompensationOpAmpTypeIIa(R.string.PwrCompIIaOA) {
        @Override
        public final ArrayList getComponents() {
            // The full name is needed because the constant CompensationOpAmpTypeII declared below
            // would otherwise be taken instead of the class with that name.
            return circuit.compensation.CompensationOpAmpTypeII.baseComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompensationOpAmpTypeII(1);
        }
    },
    CompensationOpAmpTypeII(R.string.PwrCompIIOA) {
        @Override
        public final ArrayList getComponents() {
            return CompOpAmpTypeII.createComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompOpAmpTypeII(1);
        }
    },
    CompensationOpAmpOptoTypeII(R.string.PwrCompIIOAOpto) {
        @Override
        public final ArrayList getComponents() {
            return OptoTypeIICompensation.buildNonInvertingLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new OptoTypeIICompensation(1);
        }
    },
    CompensationOpAmpOptoPullDownTypeII(R.string.PwrCompIIOAOptoPullDown) {
        @Override
        public final ArrayList getComponents() {
            return OptoPullDownCompensator.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new OptoPullDownCompensator(1);
        }
    },
    CompensationOpAmpOptoPullDownNoFastLaneTypeII(R.string.PwrCompIIOAOptoPullDownNoFastLane) {
        @Override
        public final ArrayList getComponents() {
            return OptoPullDownCompensation.buildComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new OptoPullDownCompensation(1);
        }
    },
    CompensationOTATypeII(R.string.PwrCompIITA) {
        @Override
        public final ArrayList getComponents() {
            return CompensatedOtaModel.buildComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompensatedOtaModel(1);
        }
    },
    CompensationShuntTypeII(R.string.PwrCompIISR) {
        @Override
        public final ArrayList getComponents() {
            return ShuntTypeIICompensator.createComponents();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ShuntTypeIICompensator(1);
        }
    },
    CompensationShuntNoFastLaneTypeII(R.string.PwrCompIISRNoFast) {
        @Override
        public final ArrayList getComponents() {
            // The full name is used for the same reason: CompensationShuntTypeII is also a
            // constant here, and its own circuit is ShuntTypeIICompensator.
            return circuit.compensation.CompensationShuntTypeII.createSchematicParts();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompensationShuntTypeII(1);
        }
    },
    CompensationOpAmpTypeIII(R.string.PwrCompIIIOA) {
        @Override
        public final ArrayList getComponents() {
            return CompensationOpAmp.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new CompensationOpAmp(1);
        }
    },
    CompensationOTATypeIII(R.string.PwrCompIIITA) {
        @Override
        public final ArrayList getComponents() {
            return Type3CompensationOta.baseElements();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new Type3CompensationOta(1);
        }
    },
    CompensationShuntTypeIII(R.string.PwrCompIIISR) {
        @Override
        public final ArrayList getComponents() {
            return ShuntTypeIIICompensator.buildSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ShuntTypeIIICompensator(1);
        }
    },
    CompensationShuntNoFastLaneTypeIII(R.string.PwrCompIIISRNoFast) {
        @Override
        public final ArrayList getComponents() {
            return ShuntCompensator.createSchematic();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new ShuntCompensator(1);
        }
    };

    private final String label;

    /**
     * Enum constants are built when the enum is first initialised, so the string lookup runs then,
     * once per constant, and label keeps that text afterwards.
     */
    CompensatorType(int id) {
        this.label = TheApp.getStringById(id);
    }

    @Override
    public final int getMinIndex() {
        // Both index methods return drawable resource ids, and every constant gets the same pair.
        return R.drawable.ico_control;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_control_color48;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final NoteSection[] getNotes() {
        // Returns a new array on each call, so a caller may change it without affecting other
        // callers. The note list is the same for every compensator type.
        return new NoteSection[]{
                NoteSection.CompensatorConfigs,
                NoteSection.CompensationTypeII,
                NoteSection.FactorGBW,
                NoteSection.Stability,
                NoteSection.Isolation};
    }

    @Override
    public final CircuitTool[] getMeasurements() {
        // Follows the same pattern: a fresh array listing the same five measurement tools for
        // every constant.
        return new CircuitTool[]{
                CircuitTool.CompensationOptoDiodeMaxRes,
                CircuitTool.SlewRate,
                CircuitTool.OvershootLowpassFlt,
                CircuitTool.CompoundRes,
                CircuitTool.CompoundCap
        };
    }
}
