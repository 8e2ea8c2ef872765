/*
 * Enumerates the circuit calculators and gives each constant three things: a display label, a list
 * icon and a factory for its screen. Each constant's label is resolved once through TheApp when
 * the enum is initialized, and toString returns it. getMaxIndex supplies the icon drawable, and
 * createFragment builds a new Fragment. getFeaturedTools picks the subset that ToolListFragment
 * lists, and ToolListFragment passes the tapped constant to ToolsActivity.showCalc. getMinIndex
 * returns one shared drawable, since no constant overrides it.
 */
package com.garsavio.tools;

import android.app.Fragment;

import calc2.IndexRange;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
 * Every constant has its own class body, so getClass() on a constant returns an anonymous subclass
 * while getDeclaringClass() returns CircuitTool. createFragment is abstract, so a new constant
 * compiles only if its body overrides it; each constant shown here also overrides getMaxIndex.
 */
public enum CircuitTool implements IndexRange {

    /**
     * First constant, ordinal 0. It is not in getFeaturedTools, so the list in ToolListFragment
     * does not show it.
     */
    ThreePointEstimation(R.string.ToolThreePoint) {
        // Returns the drawable resource that ToolAdapter draws at the left of this tool's row;
        // every other constant follows the same pattern with its own resource.
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_time_management;
        }

        @Override
        Fragment createFragment() {
            return new ThreePointFragment();
        }
    },
    /**
     * Featured at position 0 of the getFeaturedTools array, so it is the top row of
     * ToolListFragment and the row selected when no "calc" argument is set.
     */
    LogScale(R.string.ToolLogScale) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_log_scale;
        }

        // Like every createFragment here, this returns the concrete screen typed as
        // android.app.Fragment, so the caller needs no knowledge of the concrete class.
        @Override
        Fragment createFragment() {
            return new DecadeFragment();
        }
    },
    /**
     * Featured at position 1. Its icon differs from the plain ico_tool_amp used by
     * OpAmpSelectForNoise.
     */
    SlewRate(R.string.ToolSlewRate) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_amp_slew_rate;
        }

        @Override
        Fragment createFragment() {
            return new SlewRateFragment();
        }
    },
    OpAmpSelectForNoise(R.string.ToolOpAmpSelectForNoise) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_amp;
        }

        @Override
        Fragment createFragment() {
            return new OpAmpNoiseFragment();
        }
    },
    /**
     * Uses ico_tool_amp_multistage, the third distinct amplifier icon alongside those of SlewRate
     * and OpAmpSelectForNoise.
     */
    MultistageAmp(R.string.ToolMultistageAmp) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_amp_multistage;
        }

        @Override
        Fragment createFragment() {
            return new MultiAmpFragment();
        }
    },

    TransistorBJT(R.string.ToolTransistorBJT) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_bjt;
        }

        @Override
        Fragment createFragment() {
            return new BjtAmpFragment();
        }
    },
    ResThermalNoise(R.string.ToolResThermalNoise) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_thermal_noise;
        }

        @Override
        Fragment createFragment() {
            return new ThermalNoiseFragment();
        }
    },
    IncoherentSum(R.string.ToolIncoherentSum) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_noise_sum;
        }

        @Override
        Fragment createFragment() {
            return new IncoherentSumFragment();
        }
    },
    Jitter(R.string.ToolJitter) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_adc_jitter;
        }

        @Override
        Fragment createFragment() {
            return new JitterFragment();
        }
    },
    ADC(R.string.ToolADC) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_adc;
        }

        @Override
        Fragment createFragment() {
            return new AdcFragment();
        }
    },
    /**
     * Featured at list position 2 while its ordinal is 10, so ToolAdapter.getItemId reports 2 for
     * it; code keyed on that id must not treat it as an ordinal.
     */
    ParallelSeries(R.string.ToolParallelSeries) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_parallel_series;
        }

        @Override
        Fragment createFragment() {
            return new CircuitCalcFragment();
        }
    },
    /**
     * Featured at position 3. The featured array follows the relative order of the declarations,
     * but it is written out by hand: reordering constants here leaves the list order unchanged,
     * and only editing getFeaturedTools changes it.
     */
    CompoundRes(R.string.ToolCompoundRes) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_compound_res;
        }

        @Override
        Fragment createFragment() {
            return new CompoundResistorFragment();
        }
    },
    /**
     * Featured at position 4. CapAmpereSecond uses the same icon resource, so changing that
     * drawable changes the icon of both constants.
     */
    CompoundCap(R.string.ToolCompoundCap) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_compound_cap;
        }

        @Override
        Fragment createFragment() {
            return new CompoundCapacitorFragment();
        }
    },
    /**
     * Featured at position 5. It shares its icon resource with IndVoltSecond.
     */
    CompoundInd(R.string.ToolCompoundInd) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_compound_ind;
        }

        @Override
        Fragment createFragment() {
            return new CompoundInductorFragment();
        }
    },
    /**
     * Not featured, unlike the three compound constants just before it.
     */
    CoupledInd(R.string.ToolCoupledInd) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_coupled_ind;
        }

        @Override
        Fragment createFragment() {
            return new CoupledIndFragment();
        }
    },
    Ratio(R.string.ToolRatio) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_ratio;
        }

        @Override
        Fragment createFragment() {
            return new RatioFragment();
        }
    },
    LinearizationTermistor(R.string.ToolLinearizationTermistor) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_termistor;
        }

        @Override
        Fragment createFragment() {
            return new ThermistorCalculatorFragment();
        }
    },
    /**
     * Reuses CompoundInd's icon resource instead of having one of its own, so the two look alike
     * wherever getMaxIndex is drawn.
     */
    IndVoltSecond(R.string.ToolIndVoltSec) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_compound_ind;
        }

        @Override
        Fragment createFragment() {
            return new InductorFragment();
        }
    },
    /**
     * Reuses CompoundCap's icon resource, in the same way that IndVoltSecond borrows
     * CompoundInd's.
     */
    CapAmpereSecond(R.string.ToolCapAmpereSec) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_compound_cap;
        }

        @Override
        Fragment createFragment() {
            return new ChargeCalcFragment();
        }
    },
    SplitterC(R.string.ToolSplitterC) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_split_cap;
        }

        @Override
        Fragment createFragment() {
            return new CapacitorNetworkFragment();
        }
    },
    StarDelta(R.string.ToolStarDelta) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_start_delta;
        }

        @Override
        Fragment createFragment() {
            return new DeltaWyeFragment();
        }
    },
    DipoleTransformation(R.string.ToolDipoleTransform) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_dipole_transform;
        }

        @Override
        Fragment createFragment() {
            return new CircuitTransformFragment();
        }
    },
    NortonPiTL(R.string.ToolNortonPiTL) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_norton;
        }

        @Override
        Fragment createFragment() {
            return new NortonTransformFragment();
        }
    },
    /**
     * Shares ico_tool_kuroda with KurodaIdentities. Its label resource name differs from the
     * constant name, and only the resource decides the text that toString returns.
     */
    RichardsTransformation(R.string.ToolDistributedCircuitEq) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_kuroda;
        }

        @Override
        Fragment createFragment() {
            return new DistributedFragment();
        }
    },
    KurodaIdentities(R.string.ToolKurodaIds) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_kuroda;
        }

        @Override
        Fragment createFragment() {
            return new KurodaFragment();
        }
    },
    /**
     * Featured at position 6. It is the first of three consecutive entries that stay adjacent both
     * in the declarations and in the featured array.
     */
    PassiveLC(R.string.ToolPassiveLC) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_flt_lc;
        }

        @Override
        Fragment createFragment() {
            return new ResonanceFragment();
        }
    },
    PassiveRC(R.string.ToolPassiveRC) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_flt_rc;
        }

        @Override
        Fragment createFragment() {
            return new RcTransientFragment();
        }
    },
    /**
     * Featured at position 8, the last of that trio.
     */
    PassiveRL(R.string.ToolPassiveRL) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_flt_rl;
        }

        @Override
        Fragment createFragment() {
            return new PassiveRlFragment();
        }
    },
    OvershootLowpassFlt(R.string.ToolOvershootLPF) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_lpf_peaking;
        }

        @Override
        Fragment createFragment() {
            return new LowPassFilterFragment();
        }
    },
    LowpassFltParams(R.string.ToolLowPassFltParams) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_lpf_params;
        }

        @Override
        Fragment createFragment() {
            return new ChebyshevFragment();
        }
    },
    /**
     * Shares ico_tool_best_reflection with ZobelNetwork.
     */
    BestReflectionCoefficient(R.string.ToolBestReflection) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_best_reflection;
        }

        @Override
        Fragment createFragment() {
            return new BestReflectionCoefficientFragment();
        }
    },
    /**
     * Draws BestReflectionCoefficient's icon resource rather than one of its own.
     */
    ZobelNetwork(R.string.ToolZobelr) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_best_reflection;
        }

        @Override
        Fragment createFragment() {
            return new ZobelFragment();
        }
    },
    DutyToTime(R.string.ToolDutyToTime) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_duty;
        }

        @Override
        Fragment createFragment() {
            return new DutyCycleFragment();
        }
    },
    UnresonantGateDriving(R.string.ToolUnresonantGateDriving) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_swpwr_drv;
        }

        @Override
        Fragment createFragment() {
            return new CircuitSchematicFragment();
        }
    },
    CompensationOptoDiodeMaxRes(R.string.ToolCompensationOptoDiodeMaxRes) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pwr_opto;
        }

        @Override
        Fragment createFragment() {
            return new TransistorBiasFragment();
        }
    },
    /**
     * Uses ico_tool_snubber, which is distinct from the ico_tool_snubber_rcd shared by the two
     * constants after it.
     */
    SnubberRC(R.string.ToolSnubberRC) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_snubber;
        }

        @Override
        Fragment createFragment() {
            return new SnubberFragment();
        }
    },
    /**
     * Shares ico_tool_snubber_rcd with ForwardSnubberRCD.
     */
    FlybackSnubberRCD(R.string.ToolSnubberFlybackRCD) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_snubber_rcd;
        }

        @Override
        Fragment createFragment() {
            return new FlybackDesignFragment();
        }
    },
    ForwardSnubberRCD(R.string.ToolSnubberForwardRCD) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_snubber_rcd;
        }

        @Override
        Fragment createFragment() {
            return new ForwardSnubberFragment();
        }
    },
    /**
     * Featured at position 9.
     */
    RmsMeanAndLosses(R.string.ToolRmsMeanAndLosses) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pwr_rms;
        }

        @Override
        Fragment createFragment() {
            return new WaveformFragment();
        }
    },
    BulkCap(R.string.ToolBulkCap) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pwr_cap;
        }

        @Override
        Fragment createFragment() {
            return new BulkCapacitorFragment();
        }
    },
    CapCurrentSharing(R.string.ToolCapCurrSharing) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pwr_cap_current;
        }

        @Override
        Fragment createFragment() {
            return new DecouplingFragment();
        }
    },
    /**
     * Featured at position 10, the last featured entry and therefore the bottom row of
     * ToolListFragment.
     */
    LedResistor(R.string.ToolLedResistor) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pwr_led;
        }

        @Override
        Fragment createFragment() {
            return new ResistorCalculatorFragment();
        }
    },
    TraceTemperature(R.string.ToolTraceTemperature) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_trace_temp;
        }

        @Override
        Fragment createFragment() {
            return new TraceWidthFragment();
        }
    },
    SkinDepth(R.string.ToolSkin) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_skin;
        }

        @Override
        Fragment createFragment() {
            return new SkinEffectFragment();
        }
    },
    /**
     * From here through DiffImpEdgeCoupledCenteredStrips, each constant has its own icon resource,
     * so none of these rows borrows another's drawable.
     */
    ImpRoundCoaxCable(R.string.ToolImpRoundCoaxCable) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_coax;
        }

        @Override
        Fragment createFragment() {
            return new CoaxialFragment();
        }
    },
    ImpParallelWires(R.string.ToolImpParallelWires) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_parallel_wires;
        }

        @Override
        Fragment createFragment() {
            return new ParallelWireFragment();
        }
    },
    ImpFiveWires(R.string.ToolImpFiveWires) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_five_wires;
        }

        @Override
        Fragment createFragment() {
            return new FiveWireFragment();
        }
    },
    ImpSurfaceMicrostrip(R.string.ToolImpSurfaceMicrostrip) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_surface_microstrip;
        }

        @Override
        Fragment createFragment() {
            return new SurfaceMicrostripFragment();
        }
    },
    ImpCenteredStrip(R.string.ToolImpCenteredStrip) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_centered_stripline;
        }

        @Override
        Fragment createFragment() {
            return new StriplineFragment();
        }
    },
    DiffImpEdgeCoupledSurfaceMicrostrip(R.string.ToolDiffImpEdgeCoupledSurfaceMicrostrip) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_edge_coupled_surface_microstrips;
        }

        @Override
        Fragment createFragment() {
            return new EdgeCoupledSurfaceMicrostripFragment();
        }
    },
    DiffImpCoplanarStrips(R.string.ToolDiffImpCoplanarStrips) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_coplanar_strips;
        }

        @Override
        Fragment createFragment() {
            return new CoplanarStripsFragment();
        }
    },
    DiffImpEdgeCoupledCenteredStrips(R.string.ToolDiffImpEdgeCoupledSurfaceMicrostrip) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_edge_coupled_centered_strips;
        }

        @Override
        Fragment createFragment() {
            return new EdgeCoupledStriplineFragment();
        }
    },
    MicrostripMiter(R.string.ToolMicrostripMiter) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_miter;
        }

        @Override
        Fragment createFragment() {
            return new MicrostripMiterFragment();
        }
    },
    StitchVias(R.string.ToolStitchVias) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_stitching;
        }

        @Override
        Fragment createFragment() {
            return new StitchFragment();
        }
    },
    Wavelength(R.string.ToolWavelength) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_wavelength;
        }

        @Override
        Fragment createFragment() {
            return new WavelengthFragment();
        }
    },
    ShieldResonances(R.string.ToolShield) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_shield_resonances;
        }

        @Override
        Fragment createFragment() {
            return new PcbTraceFragment();
        }
    },
    PlanarInductor(R.string.ToolPlanarInductor) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pcb_ind;
        }

        @Override
        Fragment createFragment() {
            return new PlanarInductorFragment();
        }
    },
    /**
     * Constant names are what name() and valueOf use, while the shown text comes from the label.
     * Renaming a constant therefore breaks valueOf lookups by the old name but leaves the list
     * text unchanged.
     */
    Cap(R.string.ToolCap) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pcb_cap;
        }

        @Override
        Fragment createFragment() {
            return new PlateCapacitorFragment();
        }
    },
    PadLayout(R.string.ToolPadLayout) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_pcb_pads;
        }

        @Override
        Fragment createFragment() {
            return new PadLayoutFragment();
        }
    },
    AirCoreInductor(R.string.ToolAirCoreInductor) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_air_core_ind;
        }

        @Override
        Fragment createFragment() {
            return new AirCoilFragment();
        }
    },
    /**
     * The constants from here to Cantenna each use a distinct icon resource, and none of them is
     * featured.
     */
    HalfWaveDipoleAntenna(R.string.ToolHalfWaveDipole) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_hw_dipole;
        }

        @Override
        Fragment createFragment() {
            return new HalfWaveDipoleFragment();
        }
    },
    FoldedDipoleAntenna(R.string.ToolFoldedDipole) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_folded_dipole;
        }

        @Override
        Fragment createFragment() {
            return new FoldedDipoleFragment();
        }
    },
    GroundPlaneAntenna(R.string.ToolGndPlaneAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_gp_antenna;
        }

        @Override
        Fragment createFragment() {
            return new GroundPlaneAntennaFragment();
        }
    },
    JAntenna(R.string.ToolJAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_j_antenna;
        }

        @Override
        Fragment createFragment() {
            return new JAntennaFragment();
        }
    },
    SlimJimAntenna(R.string.ToolSlimJimAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_slim_jim_antenna;
        }

        @Override
        Fragment createFragment() {
            return new AntennaDesignFragment();
        }
    },
    YagiUdaDL6WUAntenna(R.string.ToolYagiDL6WU) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_long_yagi;
        }

        @Override
        Fragment createFragment() {
            return new YagiFragment();
        }
    },
    DisconeAntenna(R.string.ToolDisconeAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_discone_antenna;
        }

        @Override
        Fragment createFragment() {
            return new DisconeAntennaFragment();
        }
    },
    HelicalAntenna(R.string.ToolHelicalAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_helix_antenna;
        }

        @Override
        Fragment createFragment() {
            return new AntennaFragment();
        }
    },
    HornAntenna(R.string.ToolHornAntenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_horn_antenna;
        }

        @Override
        Fragment createFragment() {
            return new HornAntennaFragment();
        }
    },
    Cantenna(R.string.ToolCantenna) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_cantenna;
        }

        @Override
        Fragment createFragment() {
            return new CantennaFragment();
        }
    },

    ImpMatchWithTransmissionLine(R.string.ToolImpMatch) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_imp_match_line;
        }

        @Override
        Fragment createFragment() {
            return new ImpedanceMatchFragment();
        }
    },
    CoaxCableLosses(R.string.ToolCoaxCableLoss) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_coax_losses;
        }

        @Override
        Fragment createFragment() {
            return new CoaxLossFragment();
        }
    },
    ReflectionLosses(R.string.ToolReflectionLosses) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_reflection_losses;
        }

        @Override
        Fragment createFragment() {
            return new ReflectionLossesFragment();
        }
    },
    /**
     * Last constant, so values() ends with it. Appending new tools after it keeps the ordinals of
     * all existing constants, while inserting one earlier shifts every later ordinal by one.
     */
    FreeSpacePathLoss(R.string.ToolFreeSpacePathLoss) {
        @Override
        public int getMaxIndex() {
            return R.drawable.ico_tool_space_loss;
        }

        @Override
        Fragment createFragment() {
            return new FreeSpacePathLossFragment();
        }
    },
    /**
     * Ends the constant list. The field, constructor and methods below are shared by every
     * constant's anonymous class.
     */
    ;

    /**
     * Text resolved once per constant in the constructor. It is final, so it keeps the value read
     * at enum initialization, and a locale change after that point does not update it.
     */
    private final String label;

    /**
     * Runs once for each constant when CircuitTool is first initialized, so TheApp.getStringById
     * must already be able to resolve strings at that moment. An exception thrown here surfaces as
     * ExceptionInInitializerError, and every later use of the enum then fails with
     * NoClassDefFoundError.
     */
    CircuitTool(int labelRes) {
        label = TheApp.getStringById(labelRes);
    }

    /**
     * Builds a new array on every call, so a caller may reorder or overwrite it without affecting
     * later calls. It holds 11 constants, and its order is the row order in ToolListFragment; for
     * example, index 2 is ParallelSeries.
     */
    public static CircuitTool[] getFeaturedTools() {
        return new CircuitTool[] {
                LogScale, SlewRate,
                ParallelSeries, CompoundRes, CompoundCap, CompoundInd,
                PassiveLC, PassiveRC, PassiveRL,
                RmsMeanAndLosses, LedResistor
        };
    }

    /**
     * Returns the same ico_tools drawable for every constant because no constant body overrides
     * it, unlike getMaxIndex, which each constant supplies.
     */
    @Override
    public int getMinIndex() {
        return R.drawable.ico_tools;
    }

    /**
     * Package-private, so only code in com.garsavio.tools can create a tool's screen. Each constant's
     * override constructs a new fragment on every call, and nothing here caches or reuses an
     * instance.
     */
    abstract Fragment createFragment();

    /**
     * Final, so no constant body can override it. ToolAdapter relies on it for each row's text:
     * ParallelSeries.toString() returns the string of R.string.ToolParallelSeries, while name()
     * still returns "ParallelSeries".
     */
    @Override
    public final String toString() {
        return label;
    }
}
