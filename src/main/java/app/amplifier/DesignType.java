/*
 * Lists designs as enum constants that each override only the preview and circuit factories;
 * label, icons, notes and tools come from final methods, so every constant shares them.
 */
package app.amplifier;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

/**
 * Catalog of the other designs. Each constant supplies its preview schematic and a fresh circuit
 * with id 1.
 */
public enum DesignType implements Schematic, IndexRange {
    AmplitudeEqualization(R.string.AmpEqInAmp) {
        @Override
        public final ArrayList getComponents() {
            return AmplitudeEqualizer.buildNarrowLayout();
        }

        @Override
        public final CircuitComponent getCircuit() {
            return new AmplitudeEqualizer(1);
        }
    };

    private final String label;

    DesignType(int id) {
        // Runs when the enum class is initialized, so TheApp must resolve strings before
        // DesignType is first used; the label is fixed from then on.
        label = TheApp.getStringById(id);
    }

    @Override
    public final int getMinIndex() {
        // The index range is given as two drawable resource ids.
        return R.drawable.ico_mof;
    }

    @Override
    public final int getMaxIndex() {
        return R.drawable.ico_mof_color48;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final NoteSection[] getNotes() {
        // A new array is built on each call, so a caller changing it affects no one else.
        return new NoteSection[]{NoteSection.Components, NoteSection.ConversionFactors, NoteSection.TransmissionLine};
    }

    @Override
    public final CircuitTool[] getMeasurements() {
        return new CircuitTool[]{CircuitTool.CompoundRes, CircuitTool.CompoundCap, CircuitTool.CompoundInd, CircuitTool.PassiveLC};
    }
}
