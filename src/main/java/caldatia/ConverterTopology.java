/*
 * Lists the switching-converter topologies the app can design. Each constant ties a title string
 * resource to two factories: getCircuit builds a new analysis model, and getComponents returns the
 * schematic element list from a static builder on that same model class. The title is resolved
 * into label once, when the constant is built at enum initialization, so the string lookup in
 * TheApp must work before this enum is first touched. The icons, note sections and measurement
 * tools are shared by all constants, and toString supplies the display name.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

/**
 * Collection of converter topologies that are implemented in this app.
 */
public enum ConverterTopology implements Schematic, IndexRange
{
    /**
     * Adding a topology means adding a constant here with its title resource and both overrides;
     * nothing else in this enum lists the topologies.
     */
    BoostBasic(R.string.PwrBoostBasic)
    {
        // Each call constructs a fresh model, so two designs opened from the same topology never
        // share computed state; every constant in this enum passes 1 to its constructor.
        @Override
        public final CircuitComponent getCircuit() { return new BoostConverter(1); }
        // The builder is a static method of the same class that getCircuit instantiates, so the
        // drawing and the analysis stay paired per constant.
        @Override
        public final ArrayList getComponents() { return BoostConverter.baseSchematic(); }
    },
    BuckBasic(R.string.PwrBuckBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BuckConverterModel(1); }
        @Override
        public final ArrayList getComponents() { return BuckConverterModel.createSchematicComponents(); }
    },
    InvBuckBoostBasic(R.string.PwrInvBuckBoostBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new InvBuckBoostModel(1); }
        @Override
        public final ArrayList getComponents() { return InvBuckBoostModel.buildSchematic(); }
    },
    /**
     * The constant name, the title resource and the model class each use their own naming; the
     * mapping here is the only link between them.
     */
    CaldatiaBasic(R.string.PwrCaldatiaBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new SepicBasicConverter(1); }
        @Override
        public final ArrayList getComponents() { return SepicBasicConverter.buildSchematic(); }
    },
    CukBasic(R.string.PwrCukBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new CukModel(1); }
        @Override
        public final ArrayList getComponents() { return CukModel.createSchematic(); }
    },
    ZetaBasic(R.string.PwrZetaBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new ZetaBasicConverter(1); }
        @Override
        public final ArrayList getComponents() { return ZetaBasicConverter.buildSchematicLayout(); }
    },
    FlybackBasic(R.string.PwrFlybackBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new FlybackConverter(1); }
        @Override
        public final ArrayList getComponents() { return FlybackConverter.buildComponentList(); }
    },
    /**
     * ForwardBasic is backed by ForwardConverter2, while ForwardActiveClampBasic below uses
     * ForwardConverter, so check this mapping rather than the class names when editing either.
     */
    ForwardBasic(R.string.PwrForwardBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new ForwardConverter2(1); }
        @Override
        public final ArrayList getComponents() { return ForwardConverter2.buildSchematic(); }
    },
    ForwardTwoSwBasic(R.string.PwrForwardTwoSwBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new ForwardConverterModel(1); }
        @Override
        public final ArrayList getComponents() { return ForwardConverterModel.buildSchematicLayout(); }
    },
    ForwardActiveClampBasic(R.string.PwrForwardActiveClampBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new ForwardConverter(1); }
        // This topology takes its element list from buildDesignCurvesAlt rather than a method
        // named like the other schematic builders.
        @Override
        public final ArrayList getComponents() { return ForwardConverter.buildDesignCurvesAlt(); }
    },
    HalfBridgeBasic(R.string.PwrHalfBridgeBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new HalfBridgeDesign(1); }
        @Override
        public final ArrayList getComponents() { return HalfBridgeDesign.buildGraphics(); }
    },
    /**
     * The constant is PushPullBasic, but its title comes from the PwrPushPullVMBasic resource.
     */
    PushPullBasic(R.string.PwrPushPullVMBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new PushPullConverter(1); }
        @Override
        public final ArrayList getComponents() { return PushPullConverter.buildSchematicLayout(); }
    },
    FullBridgeBasic(R.string.PwrFullBridgeBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new FullBridgeConverter(1); }
        @Override
        public final ArrayList getComponents() { return FullBridgeConverter.buildSchematicShapes(); }
    },
    PhaseShiftedFullBridgeBasic(R.string.PwrPhaseShiftFullBridgeBasic)
    {
        @Override
        public final CircuitComponent getCircuit() { return new PhaseShiftConverter(1); }
        @Override
        public final ArrayList getComponents() { return PhaseShiftConverter.baseSchematic(); }
    },
    /**
     * From here on the constants use a second set of model classes, separate from the Basic ones
     * above, each with its own builder.
     */
    BoostConv(R.string.PwrBoostConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BoostConverter2(1); }
        @Override
        public final ArrayList getComponents() { return BoostConverter2.buildSchematic(); }
    },
    BoostDualConv(R.string.PwrBoostDualConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BoostDualConverter(1); }
        @Override
        public final ArrayList getComponents() { return BoostDualConverter.buildSchematic(); }
    },
    BoostConvDCM(R.string.PwrBoostConvDCM)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BoostConvDcmCircuit(1); }
        @Override
        public final ArrayList getComponents() { return BoostConvDcmCircuit.createSchematicItems(); }
    },
    BoostDualConvDCM(R.string.PwrBoostDualConvDCM)
    {
        @Override
        public final CircuitComponent getCircuit() { return new DualBoostDcm(1); }
        @Override
        public final ArrayList getComponents() { return DualBoostDcm.buildComponents(); }
    },
    BuckConv(R.string.PwrBuckConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BuckConverter(1); }
        @Override
        public final ArrayList getComponents() { return BuckConverter.buildSchematic(); }
    },
    BuckDualConv(R.string.PwrBuckDualConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new BuckDualConvTopology(1); }
        @Override
        public final ArrayList getComponents() { return BuckDualConvTopology.buildSchematic(); }
    },
    CaldatiaConv(R.string.PwrCaldatiaConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new SepicConverter(1); }
        // The SEPIC, Cuk and Zeta entries in this group draw their schematics with the uncoupled
        // builders.
        @Override
        public final ArrayList getComponents() { return SepicConverter.buildUncoupledSchematic(); }
    },
    CukConv(R.string.PwrCukConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new CukCircuit(1); }
        @Override
        public final ArrayList getComponents() { return CukCircuit.createUncoupledElements(); }
    },
    CaldatiaDualConv(R.string.PwrCaldatiaDualConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new SepicDualConverter(1); }
        @Override
        public final ArrayList getComponents() { return SepicDualConverter.buildUncoupledSchematic(); }
    },
    ZetaConv(R.string.PwrZetaConv)
    {
        @Override
        public final CircuitComponent getCircuit() { return new ZetaConverter(1); }
        @Override
        public final ArrayList getComponents() { return ZetaConverter.buildUncoupledSchematic(); }
    };


    /**
     * Display name of the topology.
     */
    private final String label;


    /**
     * Create converter topology.
     * @param rcTitle string resource id with topology name
     */
    ConverterTopology(int rcTitle)
    {
        // Resolved once, so the label keeps the language active when the enum was initialized;
        // later locale changes do not update it.
        label = TheApp.getStringById(rcTitle);
    }


    /**
     * Returns a drawable resource id rather than a numeric bound; every topology shares the same
     * pair of icons.
     */
    @Override
    public final int getMinIndex() { return R.drawable.ico_swpower; }
    /**
     * Same as getMinIndex: a drawable id shared by every constant.
     */
    @Override
    public final int getMaxIndex() { return R.drawable.ico_swpower_color48; }
    @Override
    public final NoteSection[] getNotes()
    {
        // A new array is built on each call, so a caller that reorders or edits the result does
        // not affect other callers.
        return new NoteSection[]
            {
                NoteSection.Components,
                NoteSection.VoltConvDuty,
                NoteSection.CriticalPathDCDC,
                NoteSection.PowerTips,
                NoteSection.Stability,
                NoteSection.PcbCopper,
                NoteSection.Isolation,
                NoteSection.Surges
            };
    }

    @Override
    public final String toString()
    {
        // Lists and adapters that call toString show the localized title, while name() still gives
        // the constant identifier used in code.
        return label;
    }

    @Override
    public final CircuitTool[] getMeasurements()
    {
        // As with getNotes, each call returns a new array listing the same tools for every
        // topology.
        return new CircuitTool[]
            {
                CircuitTool.CoupledInd,
                CircuitTool.OvershootLowpassFlt,
                CircuitTool.DutyToTime,
                CircuitTool.UnresonantGateDriving,
                CircuitTool.SnubberRC,
                CircuitTool.FlybackSnubberRCD,
                CircuitTool.ForwardSnubberRCD,
                CircuitTool.RmsMeanAndLosses,
                CircuitTool.BulkCap,
                CircuitTool.CapCurrentSharing,
                CircuitTool.LedResistor,
                CircuitTool.TraceTemperature,
            };
    }
}
