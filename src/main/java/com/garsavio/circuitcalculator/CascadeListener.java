package com.garsavio.circuitcalculator;

/** Receives the choice of ResetDialog: 0 means all cascades, k means cascade k. */
interface CascadeListener {
	void onCascadeSelected(int cascade);
}
