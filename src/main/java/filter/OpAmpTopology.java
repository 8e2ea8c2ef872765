/*
 * Lists op-amp filter topologies as Schematic choices; its single constant, InvAdder, supplies
 * InvAdderFilter's drawing and a new InvAdderFilter(1), with a label taken from string resources.
 */
package filter;

import calc2.CircuitComponent;
import calc2.Schematic;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

enum OpAmpTopology implements Schematic {
	InvAdder(R.string.FltTpgInvAdd) {
		@Override
		public final ArrayList getComponents() {
			return InvAdderFilter.schematicComponents();
		}

		@Override
		public final CircuitComponent getCircuit() {
			return new InvAdderFilter(1);
		}
	};
	private final String label;

	OpAmpTopology(int id) {
		label = TheApp.getStringById(id);
	}

	/**
	 * Notes and measurements are null for every constant.
	 */
	@Override
	public final NoteSection[] getNotes() {
		return null;
	}

	@Override
	public final String toString() {
		return label;
	}

	@Override
	public final CircuitTool[] getMeasurements() {
		return null;
	}
}
