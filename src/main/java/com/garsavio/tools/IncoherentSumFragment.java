/*
 * Combines two signal levels A and B, given in dB, into a sum level S by adding their powers. It
 * shows the result on a tappable schematic together with the in-phase and opposite-phase sums.
 * Tapping A, B or S opens a property dialog. On OK, onClick passes the new value to applyValue,
 * which stores it and derives one of the other two levels; buildEntries then refreshes the five
 * labels. The fields mode and lastEdited are shared by these steps: they record which two levels
 * the user set most recently, so the third is the one that gets derived.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Ellipse;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;

public final class IncoherentSumFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener {

    private SchematicView schematicView = null;
    /**
     * Entry being edited in the open dialog; set by onElementTapped, read and then cleared by
     * onClick.
     */
    private ComponentValue selectedEntry = null;
    /**
     * Level (1 = A, 2 = B, 3 = S) the user edited before the most recent one, or 0 after reset;
     * together with mode it names the two levels that are held fixed.
     */
    private int lastEdited = 0;
    /**
     * Most recently edited level, numbered as for lastEdited; 0 after reset, where a first edit of
     * A or B derives S and a first edit of S keeps A.
     */
    private int mode = 0;
    /**
     * All three are levels in dB; S stays the power sum of A and B unless an edit cannot be met,
     * in which case the other inputs are changed.
     */
    private double levelA, levelB, levelS;

    /**
     * Converts A and B to amplitudes (dB/20) and returns 10·log10(A² + B² + 2sAB); for s = 1 this
     * equals 20·log10(A + B), for s = -1 it equals 20·log10|A − B|. Example: A = B = 0 dB gives
     * 6.02 dB for s = 1, and log10(0), which is negative infinity in Java, for s = -1.
     */
    private double directionalCorrelation(double s) {
        double A = Math.pow(10.0, levelA / 20.0);
        double B = Math.pow(10.0, levelB / 20.0);
        return Math.log10(A * A + B * B + 2 * s * A * B) * 10.0;
    }

    private ArrayList buildEntries() {
        ArrayList e = new ArrayList(5);
        String a = UnitFormatter.formatDb(levelA);
        e.add(new ComponentValue(null, "A", -49, a));
        a = UnitFormatter.formatDb(levelB);
        e.add(new ComponentValue(null, "B", -49, a));
        a = UnitFormatter.formatDb(levelS);
        e.add(new ComponentValue(null, "S", -49, a));
        a = TheApp.formatString(R.string.CalcSchDirCorr1, UnitFormatter.formatDb(directionalCorrelation(1.0)));
        e.add(new ComponentValue(null, "C", -49, a));
        a = TheApp.formatString(R.string.CalcSchInvCorr1, UnitFormatter.formatDb(directionalCorrelation(-1.0)));
        e.add(new ComponentValue(null, "I", -49, a));
        return e;
    }

    @Override
    public final void onElementTapped(int key, SchematicElement element) {
        if (element instanceof Labeled) {
            String k = ((Labeled)element).getLabel();
            switch (k) {
                case "A":
                    selectedEntry = new ComponentValue(null, k, -31, levelA, levelA);
                    break;
                case "B":
                    selectedEntry = new ComponentValue(null, k, -31, levelB, levelB);
                    break;
                case "S":
                    selectedEntry = new ComponentValue(null, k, -31, levelS, levelS);
                    break;
                default:
                    break;
            }
            if (selectedEntry != null) {
                PropertyDialog.show(getActivity(), this, false, selectedEntry, null, null, null);
            }
        }
    }

    /**
     * Linear power left for the other input when S and the given level are fixed: 10^(S/10) −
     * 10^(sub/10). Example: S = 0 dB and sub = −3 dB give 1 − 0.501 = 0.499. Zero or a negative
     * value means the given level already reaches or exceeds S.
     */
    private double powerDifference(double sub) {
        return Math.pow(10.0, levelS / 10.0) - Math.pow(10.0, sub / 10.0);
    }

    /**
     * Splits S evenly, giving each input half the power, which is S − 3.01 dB. Example: S = 0 dB
     * gives A = B = −3.01 dB.
     */
    private void equalizeLevels() {
        levelA = levelB = Math.log10(Math.pow(10.0, 0.1 * levelS) * 0.5) * 10.0;
    }

    /**
     * Keeps S and A and derives B from the remaining power; the 0.499 example above gives B =
     * −3.02 dB. When A is too large for S, a dependent call (A was just edited) recomputes S from
     * A and B instead, while an independent call (S was just edited) replaces both inputs with the
     * even split.
     */
    private void solveLevelA(boolean dependent) {
        double P = powerDifference(levelA);
        if (P > 0) {
            levelB = Math.log10(P) * 10.0;
        } else if (dependent) {
            sumPower();
        } else {
            equalizeLevels();
        }
    }

    /**
     * Mirror of solveLevelA with A and B swapped: keeps S and B and derives A.
     */
    private void solveLevelB(boolean dependent) {
        double P = powerDifference(levelB);
        if (P > 0) {
            levelA = Math.log10(P) * 10.0;
        } else if (dependent) {
            sumPower();
        } else {
            equalizeLevels();
        }
    }

    /**
     * Power sum: S = 10·log10(10^(A/10) + 10^(B/10)). Example: A = B = −115 dB gives S ≈ −111.99
     * dB.
     */
    private void sumPower() {
        levelS = Math.log10(Math.pow(10.0, levelA / 10.0) + Math.pow(10.0, levelB / 10.0)) * 10.0;
    }

    /**
     * @param name Symbolic name (A, B or S)
     * @param newValue New value in dB; the other levels are adjusted depending on mode
     */
    private void applyValue(String name, double newValue) {
        // Each case stores the new value, derives one other level and updates mode and lastEdited
        // so the edited level plus the previously edited one stay fixed. Cases that keep the same
        // mode break without touching the fields, and cases that switch mode return right away.
        switch (name) {
            case "A":
                levelA = newValue;
                switch (mode) {
                    case 1:
                        // A edited again: lastEdited tells whether B (2) or S (3) is the other
                        // fixed level.
                        switch(lastEdited) {
                            case 2:
                                sumPower();
                                break;
                            case 3:
                                solveLevelA(true);
                                break;
                        }
                        break;
                    case 3:
                        // S is kept, B follows from S and A
                        solveLevelA(true);
                        mode = 1;
                        lastEdited = 3;
                        return;
                    default:
                        // S = A + B
                        sumPower();
                        mode = 1;
                        lastEdited = 2;
                        return;
                }
                break;
            case "B":
                levelB = newValue;
                switch (mode) {
                    case 2:
                        // B edited again: A (1) or S (3) stays fixed, mirroring the A case.
                        switch(lastEdited) {
                            case 1:
                                sumPower();
                                break;
                            case 3:
                                solveLevelB(true);
                                break;
                        }
                        break;
                    case 3:
                        // S is kept, A follows from S and B
                        solveLevelB(true);
                        mode = 2;
                        lastEdited = 3;
                        return;
                    default:
                        // S = A + B
                        sumPower();
                        mode = 2;
                        lastEdited = 1;
                        return;
                }
                break;
            case "S":
                levelS = newValue;
                switch (mode) {
                    // S edited after B: B is kept and A is derived, and a B too large for S falls
                    // back to the even split.
                    case 2:
                        // B is kept, A follows from S and B
                        solveLevelB(false);
                        mode = 3;
                        lastEdited = 2;
                        return;
                    case 3:
                        // S edited again: the input that was edited before S stays fixed.
                        switch (lastEdited) {
                            case 1:
                                solveLevelA(false);
                                break;
                            case 2:
                                solveLevelB(false);
                                break;
                        }
                        break;
                    default:
                        // A is kept, B follows from S and A
                        solveLevelA(false);
                        mode = 3;
                        lastEdited = 1;
                        return;
                }
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the dialog's OK button applies the entry's primaryValue; every other click just
        // drops the selection below.
        if (v.getId() == R.string.BtnPropOkId) {
            if (selectedEntry != null) {
                applyValue(selectedEntry.name, selectedEntry.primaryValue);
                // All five entries are rebuilt because any edit also changes C and I.
                schematicView.setValues(buildEntries(), 0);
                schematicView.invalidate();
            }
        }
        selectedEntry = null;
    }

    @Override
    final void resetState() {
        // Clears the edit history so the next edit takes the default branches of applyValue, and
        // derives S from the two equal inputs (about −111.99 dB). It writes to schematicView, so
        // it can only run once onCreateView has created that view.
        mode = lastEdited = 0;
        levelA = levelB = -115.0;
        sumPower();
        schematicView.setValues(buildEntries(), 0);
        schematicView.invalidate();
    }

    @Override
    public final void onSelectionChanged(int key) {
        // do nothing
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();
        // Two input wires at heights 150 and 50 meet a summing circle, and the output leaves to
        // the right; the labels further down must use the same names as buildEntries and
        // onElementTapped.
        schematic.add(new Polyline(SchematicElement.WIRE, new float[] {100, 135}, new float[] {150, 115}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[] {100, 135}, new float[] {50, 85}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[] {225, 250}, new float[] {100, 100}));
        schematic.add(new Ellipse(175, 100, 50, 50, 0, 360,
                SchematicElement.FILL, SchematicElement.WIRE, 3));
        schematic.add(new Polyline(SchematicElement.DASHED, new float[] {150, 200}, new float[] {100, 100}));
        schematic.add(new Polyline(SchematicElement.DASHED, new float[] {175, 175}, new float[] {75, 125}));
        schematic.add(new Polyline(new float[] {0, 100}, new float[] {150, 150}));
        schematic.add(new Polyline(new float[] {0, 100}, new float[] {50, 50}));
        schematic.add(new Polyline(new float[] {250, 350}, new float[] {100, 100}));
        schematic.add(new TextLabel("A", 0, 160));
        schematic.add(new TextLabel("B", 0, 25));
        schematic.add(new TextLabel("S", 350, 110, 1));
        schematic.add(new TextLabel("C", 350, 185, 1));
        schematic.add(new TextLabel("I", 350, 0, 1));
        // This fragment is passed as the listener so taps reach onElementTapped; resetState must
        // come after this assignment and setSchematic because it writes values into schematicView.
        schematicView = new SchematicView(context, IncoherentSumFragment.this, true);
        schematicView.setSchematic(schematic);
        resetState();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return schematicView;
    }
}
