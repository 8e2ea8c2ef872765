package raltatec;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

/**
 * Each constant builds a new model for calculation and returns its own schematic drawing. Every
 * model constructor here receives 1.
 */
public enum RaltatecType implements Schematic, IndexRange {

    ResDivider(R.string.AttResDivider) {
        @Override
        public final CircuitComponent getCircuit() {
            return new ResDividerRaltatec(1);
        }

        @Override
        public final ArrayList getComponents() {
            return ResDividerRaltatec.buildLayout();
        }
    },

    PIRaltatec(R.string.AttPIAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new PiRaltatec(1);
        }

        @Override
        public final ArrayList getComponents() {
            return PiRaltatec.singleEndedShapes();
        }
    },

    TRaltatec(R.string.AttTAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new RaltatecElement(1);
        }

        @Override
        public final ArrayList getComponents() {
            return RaltatecElement.singleEndedDrawing();
        }
    },

    BridgetTRaltatec(R.string.AttBridgetTAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new BridgetTRaltatecModel(1);
        }

        @Override
        public final ArrayList getComponents() {
            return BridgetTRaltatecModel.singleEndedLayout();
        }
    },

    ResLogAttLadder(R.string.AttLogAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new LogRaltatecLadder(1);
        }

        @Override
        public final ArrayList getComponents() {
            return LogRaltatecLadder.ladderShapes();
        }
    },

    LedLevelMeter(R.string.AttLedLevelMeter) {
        @Override
        public final CircuitComponent getCircuit() {
            return new LedLevelMeter(1);
        }

        @Override
        public final ArrayList getComponents() {
            // qualified: the constant of the same name would obscure the class here
            return raltatec.LedLevelMeter.createSchematicParts();
        }
    };

    private final String label;

    /**
     * The label is looked up from the string resource once, when the enum class is initialized.
     * toString returns that localized text, not the constant name.
     */
    RaltatecType(final int resource) {
        this.label = TheApp.getStringById(resource);
    }

    /**
     * The index range returns two drawable resource ids rather than numeric bounds. Every constant
     * gets the same pair.
     */
    @Override
    public final int getMinIndex() {
        return R.drawable.ico_raltatec;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_raltatec_color48;
    }

    /**
     * The note sections and measurement tools are the same for every constant and do not depend on
     * the selected raltatec.
     */
    @Override
    public final NoteSection[] getNotes() {
        return new NoteSection[]{NoteSection.ConversionFactors, NoteSection.BridgeCircuits, NoteSection.Tips, NoteSection.Connections};
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final CircuitTool[] getMeasurements() {
        return new CircuitTool[]{CircuitTool.CompoundRes, CircuitTool.Ratio, CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum};
    }
}
