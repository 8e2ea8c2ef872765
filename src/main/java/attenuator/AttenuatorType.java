/*
 * Lists the attenuator circuits the app offers, each constant pairing a circuit model with the
 * schematic drawing it is shown with. getCircuit builds a new model on each call, and
 * getComponents builds a new part list from the matching class's static layout builder. The label
 * comes from each constant's own string resource. The icon pair, note sections and measurement
 * tools are the same for all six constants.
 */
package attenuator;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

public enum AttenuatorType implements Schematic, IndexRange {

    ResDivider(R.string.AttResDivider) {
        @Override
        public final CircuitComponent getCircuit() {
            return new ResDividerAttenuator(1);
        }

        @Override
        public final ArrayList getComponents() {
            return ResDividerAttenuator.buildLayout();
        }
    },

    PIRaltatec(R.string.AttPIAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new PiAttenuator(1);
        }

        @Override
        public final ArrayList getComponents() {
            return PiAttenuator.singleEndedShapes();
        }
    },

    TRaltatec(R.string.AttTAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new TAttenuator(1);
        }

        @Override
        public final ArrayList getComponents() {
            return TAttenuator.singleEndedDrawing();
        }
    },

    /**
     * The drawing returned here is the single-ended one. Once a connection mode is set, the
     * model's own getDisplayItems chooses between single-ended and balanced.
     */
    BridgetTRaltatec(R.string.AttBridgetTAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new BridgetTAttenuatorModel(1);
        }

        @Override
        public final ArrayList getComponents() {
            return BridgetTAttenuatorModel.singleEndedLayout();
        }
    },

    ResLogAttLadder(R.string.AttLogAtt) {
        @Override
        public final CircuitComponent getCircuit() {
            return new LogAttenuatorLadder(1);
        }

        @Override
        public final ArrayList getComponents() {
            return LogAttenuatorLadder.ladderShapes();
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
            return attenuator.LedLevelMeter.createSchematicParts();
        }
    };

    private final String label;

    /**
     * The label is looked up once, when the enum class initialises, so TheApp must already resolve
     * string resources at that point. toString keeps returning that text afterwards.
     */
    AttenuatorType(final int resource) {
        this.label = TheApp.getStringById(resource);
    }

    /**
     * Both bounds are drawable resource identifiers, and they are the same for every constant.
     */
    @Override
    public final int getMinIndex() {
        return R.drawable.ico_raltatec;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_raltatec_color48;
    }

    @Override
    public final NoteSection[] getNotes() {
        // A fresh array is built on each call, so changes one caller makes to it do not reach
        // other callers.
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
