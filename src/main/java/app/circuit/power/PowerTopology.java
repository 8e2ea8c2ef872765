/*
 * Lists the power-supply circuits the app can build. Each constant supplies its drawing from a
 * static method of its circuit class and a new circuit instance with template index 1. Every
 * constant shares one label, icon, notes and tools setup. The label is resolved through TheApp
 * when the enum initializes and is returned by toString. getNotes and getMeasurements give the
 * same sections and tools for every constant.
 */
package app.circuit.power;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import java.util.ArrayList;

/**
 * Schematics of common topologies of power converters.
 */
public enum PowerTopology implements Schematic, IndexRange
{
	FeedbackResistorDivider(R.string.PwrFeedbackResDiv)
	{
		@Override
		public final ArrayList getComponents()
		{
			return DcDcFeedbackDivider.buildSchematicParts();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new DcDcFeedbackDivider(1);
		}
	},
	AdjFeedbackResistorDivider(R.string.PwrAdjFeedbackResDiv)
	{
		@Override
		public final ArrayList getComponents()
		{
			return AdjFeedbackDivider.buildSchematic();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new AdjFeedbackDivider(1);
		}
	},
	FeedbackResistorDividerFloatingRegulator(R.string.PwrFeedbackResDivFloatingReg)
	{
		@Override
		public final ArrayList getComponents()
		{
			return FeedbackDividerRegulator.buildSchematicShapes();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new FeedbackDividerRegulator(1);
		}
	},
	ZenerDiode(R.string.PwrZener)
	{
		@Override
		public final ArrayList getComponents()
		{
			return ZenerRegulator.buildDiagram();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new ZenerRegulator(1);
		}
	},
	/**
	 * ParallelPowerConverter passes this constant to its superclass, linking the circuit back to
	 * its topology.
	 */
	ParallelPwrConv(R.string.PwrParallelPwrConv)
	{
		@Override
		public final ArrayList getComponents()
		{
			return ParallelPowerConverter.buildComponents();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			// Returns a fresh circuit on each call, so state set by calculate or computeTable is
			// not shared between callers.
			return new ParallelPowerConverter(1);
		}
	},
	InputDampedFilterRC(R.string.PwrInDampedFltRC)
	{
		@Override
		public final ArrayList getComponents()
		{
			return DampedInputFilter.defaultGraphics();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new DampedInputFilter(1);
		}
	},
	InputDampedFilterParallelRL(R.string.PwrInDampedFltPRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return ParallelRLInputFilter.buildSymbols();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new ParallelRLInputFilter(1);
		}
	},
	InputDampedFilterSeriesRL(R.string.PwrInDampedFltSRL)
	{
		@Override
		public final ArrayList getComponents()
		{
			return InputDampedFilter.buildSchematicShapes();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new InputDampedFilter(1);
		}
	},
	SecondStageDampedFilter(R.string.PwrSecondStageDampedFilter)
	{
		@Override
		public final ArrayList getComponents()
		{
			return DampedFilterStage.buildDiagram();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new DampedFilterStage(1);
		}
	},
	BjtCapacitanceMultiplier(R.string.PwrBjtCapacitanceMultiplier)
	{
		@Override
		public final ArrayList getComponents()
		{
			return BjtAttenuator.buildSchematic();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new BjtAttenuator(1);
		}
	},
	VoltageMultiplier(R.string.PwrVoltageMultiplier)
	{
		@Override
		public final ArrayList getComponents()
		{
			// Qualified: the simple name refers to this enum constant here
			return app.circuit.power.VoltageMultiplier.buildSchematicA();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			// In a new expression the name can only mean a type, so it reaches the class here
			// without qualification.
			return new VoltageMultiplier(1);
		}
	},
	FoldbackCurrentLimiting(R.string.PwrFoldbackCurrLimit)
	{
		@Override
		public final ArrayList getComponents()
		{
			return FoldbackCurrentLimiter.buildSchematicParts();
		}

		@Override
		public final CircuitComponent getCircuit()
		{
			return new FoldbackCurrentLimiter(1);
		}
	};

	/**
	 * Resolved once per constant, so a string looked up later through TheApp would not change it.
	 */
	private final String label;

	PowerTopology(int labelId)
	{
		// This runs during enum initialization, so TheApp must already resolve string ids when
		// PowerTopology is first used.
		label = TheApp.getStringById(labelId);
	}
	/**
	 * Both IndexRange methods return drawable resource ids: the plain power icon here and the
	 * 48-unit color icon below.
	 */
	@Override
	public final int getMinIndex() { return R.drawable.ico_power; }
	@Override
	public final int getMaxIndex() { return R.drawable.ico_power_color48; }
	@Override
	public final NoteSection[] getNotes()
	{
		// A new array is built on each call, so a caller that edits it changes no other caller's
		// copy.
		return new NoteSection[] {NoteSection.Components, NoteSection.PowerTips,
				NoteSection.Surges, NoteSection.PcbCopper, NoteSection.Isolation, NoteSection.Stability,
				NoteSection.ConversionFactors};
	}
	@Override
	public final String toString() { return label; }
	@Override
	public final CircuitTool[] getMeasurements()
	{
		// These are the same tools for every topology, again in a new array on each call.
		return new CircuitTool[] {CircuitTool.IndVoltSecond, CircuitTool.CapAmpereSecond, CircuitTool.CompoundRes,
				CircuitTool.CompoundCap, CircuitTool.CompoundInd, CircuitTool.CoupledInd,
				CircuitTool.OvershootLowpassFlt, CircuitTool.LowpassFltParams, CircuitTool.DutyToTime,
				CircuitTool.UnresonantGateDriving, CircuitTool.SnubberRC, CircuitTool.FlybackSnubberRCD,
				CircuitTool.ForwardSnubberRCD, CircuitTool.RmsMeanAndLosses, CircuitTool.BulkCap,
				CircuitTool.CapCurrentSharing, CircuitTool.LedResistor, CircuitTool.TraceTemperature,
				CircuitTool.PlanarInductor};
	}
}
