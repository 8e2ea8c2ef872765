/*
 * Lists the two current circuits on offer, each pairing a label string resource with its own
 * schematic builder and circuit constructor. Icons, notes and tool lists are defined once on the
 * enum, so both constants return identical values; only getComponents and getCircuit differ.
 */
package current;

import app.circuit.HowlandCurrentPump;
import app.circuit.TransimpedanceAmp;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

/**
 * Catalog of current sources and current receivers. Each constant supplies its preview schematic
 * and a fresh circuit with id 1.
 */
public enum CurrentSourceReceiverType implements Schematic, IndexRange {
	ImprovedHowlandCurrentPump(R.string.CurrSrcTransconductance) {
		@Override
		public final ArrayList getComponents() {
			return HowlandCurrentPump.createBaseSchematic();
		}

		@Override
		public final CircuitComponent getCircuit() {
			return new HowlandCurrentPump(1);
		}
	},
	TransimpedanceAmplifier(R.string.CurrRcvTransimpedance) {
		@Override
		public final ArrayList getComponents() {
			return TransimpedanceAmp.createBaseSchematic();
		}

		@Override
		public final CircuitComponent getCircuit() {
			return new TransimpedanceAmp(1);
		}
	};

	private final String label;

	CurrentSourceReceiverType(int id) {
		// The string is looked up once, when the enum class initialises, and toString returns it
		// unchanged afterwards.
		label = TheApp.getStringById(id);
	}

	/**
	 * Both index methods return drawable resource ids rather than numeric bounds.
	 */
	@Override
	public final int getMinIndex() {
		return R.drawable.ico_amp;
	}

	@Override
	public final int getMaxIndex() {
		return R.drawable.ico_amp_color48;
	}

	@Override
	public final String toString() {
		return label;
	}

	/**
	 * A new array is built on every call, so a caller that changes it affects no other caller.
	 */
	@Override
	public final NoteSection[] getNotes() {
		return new NoteSection[]{NoteSection.OpAmpTips, NoteSection.OpAmpBoost, NoteSection.FactorGBW, NoteSection.Stability, NoteSection.OpAmpFlickerNoise, NoteSection.ConversionFactors};
	}

	/**
	 * Six tools, shared by both constants and returned in this order.
	 */
	@Override
	public final CircuitTool[] getMeasurements() {
		return new CircuitTool[]{CircuitTool.SlewRate, CircuitTool.OpAmpSelectForNoise, CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum, CircuitTool.CompoundRes, CircuitTool.Ratio};
	}
}
