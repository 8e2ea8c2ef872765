/*
 * A component list that also supplies its circuit, note sections and measurement tools.
 */
package calc2;

import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

public interface Schematic extends ComponentList {
    CircuitComponent getCircuit();

    NoteSection[] getNotes();

    CircuitTool[] getMeasurements();
}
