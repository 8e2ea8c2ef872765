/*
 * Shows one of ten worked circuit notes as a drawn schematic, chosen through a spinner or stepped
 * with previous and next buttons. onCreateView builds the spinner from getNoteTexts, the two
 * buttons and the schematic view, attaches this fragment as listener, then selects the note named
 * by the "sub" argument. Each selection change, whether from the spinner or from onClick, reaches
 * onItemSelected, which maps the position to one static builder and hands its freshly built part
 * list to the schematic view. The two view fields are the only instance state, and getSelectedKey
 * and getSelectedLabel read the same spinner position for the base class.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

/**
 * Fragment that lists worked circuit notes in a spinner, with previous and next buttons, above a
 * schematic of the chosen note. Each note has a static builder that returns a new list of
 * components, wires, junction dots and text labels in schematic coordinates.
 */
public final class AudioTipsFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    // Lookup keys of the notes, in the same order as the spinner entries
    private static final String[] EXAMPLE_KEYS = {"activeinimp", "bootrailcmdist", "jfetmuteblock", "volctrl", "tonectrl2", "tonectrl3", "tonebalctrl", "eq", "eqoct", "lpfgic"};
    /**
     * Both views are created in onCreateView and are null before it runs. Every method that reads
     * them relies on the view tree already existing.
     */
    private ui2.SchematicView schematicView = null;
    /**
     * The spinner's current position decides which note is drawn, which key getSelectedKey returns
     * and where onClick steps from; nothing else stores the selection.
     */
    private Spinner spinnerExamples = null;

    /**
     * Series-shunt JFET mute around an op amp. Values are given in base units: 1e5 ohms is 100 kΩ,
     * 4.7e3 is 4.7 kΩ, 4.7e-5 farads is 47 µF and 2.2e-11 is 22 pF.
     */
    private static ArrayList buildJFetMuteCircuit() {
        // A raw ArrayList that mixes Component, Polyline, Junction and TextLabel objects; the
        // whole list goes back to onItemSelected, which passes it to setSchematic.
        ArrayList schWires = new ArrayList();
        // Each Component takes a position and an element kind, then a name with one offset pair
        // and a value text with another. For U1 the value text is a localized string rather than a
        // formatted number.
        schWires.add(new schematic.Component(400f, 175f, schematic.SchematicElement.OPAMP, "U1", 40f, -10f, TheApp.getStringById(R.string.LblFetOA), 0f, -200f));
        // Q1 and Q2 are both J112 parts but use two different JFET symbols, NJFET_LYING and
        // NJFET_SHORT, drawn at different positions.
        schWires.add(new schematic.Component(275f, 175f, schematic.SchematicElement.NJFET_LYING, "Q1", 10f, -30f, "J112", 10f, -50f));
        schWires.add(new schematic.Component(225f, 75f, schematic.SchematicElement.NJFET_SHORT, "Q2", 35f, 20f, "J112", 35f, 0f));
        // R1 and R2 share the 100 kΩ value; the value text comes from formatOhms, so it follows
        // that formatter's unit prefixes.
        schWires.add(new schematic.Component(225f, 200f, schematic.SchematicElement.RESISTOR, "R1", -25f, 20f, calc2.UnitFormatter.formatOhms(1e5), 10f, 20f));
        schWires.add(new schematic.Component(125f, 75f, schematic.SchematicElement.RESISTOR, "R2", 0f, -35f, calc2.UnitFormatter.formatOhms(1e5), 0f, -55f));
        schWires.add(new schematic.Component(175f, 150f, schematic.SchematicElement.RESISTOR, "R3", 0f, 20f, calc2.UnitFormatter.formatOhms(4.7e3), 0f, -35f));
        schWires.add(new schematic.Component(475f, 200f, schematic.SchematicElement.RESISTOR, "R4", 0f, 20f, calc2.UnitFormatter.formatOhms(4.7e3), 0f, -35f));
        // 4.7e4 ohms is 47 kΩ, ten times the 4.7 kΩ of R3 and R4.
        schWires.add(new schematic.Component(475f, 50f, schematic.SchematicElement.RESISTOR, "R5", 0f, 20f, calc2.UnitFormatter.formatOhms(4.7e4), 0f, -35f));
        // C1 takes one more integer argument, 2, than the resistors above, and C3 takes the same
        // one further down; keep it if the line is copied.
        schWires.add(new schematic.Component(100f, 150f, schematic.SchematicElement.CAPACITOR, "C1", 0f, 25f, calc2.UnitFormatter.formatFarads(4.7e-5), 12f, -45f, 2));
        schWires.add(new schematic.Component(250f, 25f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, calc2.UnitFormatter.formatFarads(4.7e-5), 10f, -45f));
        schWires.add(new schematic.Component(375f, 250f, schematic.SchematicElement.CAPACITOR, "C3", -30f, 10f, calc2.UnitFormatter.formatFarads(2.2e-11), 25f, 10f));
        // A ground symbol takes only its position and kind, with no name or value text.
        schWires.add(new schematic.Component(250f, -25f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(350f, 100f, schematic.SchematicElement.GROUND));
        // A polyline takes its x and y coordinates as parallel arrays of equal length. For
        // example, {0, 75} with {150, 150} is one horizontal segment at y 150, from x 0 to x 75.
        schWires.add(new schematic.Polyline(new float[] {0f, 75f}, new float[] {150f, 150f}));
        // The lower control line runs at y 200 from x 0 to x 200; its level label is placed at y
        // 210 just beside it.
        schWires.add(new schematic.Polyline(new float[] {0f, 200f}, new float[] {200f, 200f}));
        // The upper control line runs at y 75 from x 0 to x 100; its level label is placed at y 85
        // beside it.
        schWires.add(new schematic.Polyline(new float[] {0f, 100f}, new float[] {75f, 75f}));
        schWires.add(new schematic.Polyline(new float[] {300f, 325f}, new float[] {200f, 200f}));
        schWires.add(new schematic.Polyline(new float[] {550f, 600f}, new float[] {150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {350f, 350f}, new float[] {150f, 250f}));
        schWires.add(new schematic.Polyline(new float[] {350f, 450f}, new float[] {200f, 200f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 450f}, new float[] {50f, 50f}));
        // Three points give two segments: (425, 250) to (550, 250), then up to (550, 50). The
        // junctions at (550, 125) and (550, 150) both lie on that vertical leg.
        schWires.add(new schematic.Polyline(new float[] {425f, 550f, 550f}, new float[] {250f, 250f, 50f}));
        // Junction dots sit on points where wires meet. For example, (250, 50) lies on the wire
        // from x 250 to 450 at y 50. If a wire is moved, its dot must move with it, or the dot is
        // left off the net.
        schWires.add(new schematic.Junction(250f, 50f));
        schWires.add(new schematic.Junction(250f, 150f));
        schWires.add(new schematic.Junction(350f, 150f));
        // (350, 200) lies both on the vertical wire at x 350, from y 150 to 250, and on the wire
        // from x 350 to 450 at y 200.
        schWires.add(new schematic.Junction(350f, 200f));
        schWires.add(new schematic.Junction(550f, 125f));
        // (550, 150) is where the output stub from x 550 to 600 at y 150 leaves the vertical leg
        // of the three-point wire.
        schWires.add(new schematic.Junction(550f, 150f));
        // The two control lines carry opposite level pairs, 0 V / −10 V and −10 V / 0 V, so in
        // each state they are driven in opposition.
        schWires.add(new schematic.TextLabel(0f, 210f, calc2.UnitFormatter.formatVolts(0.0) + " / " + calc2.UnitFormatter.formatVolts(-10.0)));
        schWires.add(new schematic.TextLabel(0f, 85f, calc2.UnitFormatter.formatVolts(-10.0) + " / " + calc2.UnitFormatter.formatVolts(0.0)));
        // Each call returns a new list, so callers may hand it on without sharing it with any
        // other selection.
        return schWires;
    }

    /**
     * Active input impedance circuit. No component values are drawn, so the bottom ratio label is
     * the only thing that ties the resistors together.
     */
    private static ArrayList buildActiveInImpCircuit() {
        // Three op amps, four resistors, two grounds and eight junctions make up this note; none
        // carries a value string.
        ArrayList schWires = new ArrayList();
        schWires.add(new schematic.Component(475f, 175f, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 80f, -10f));
        // U2 and U3 use the OP_AMP_ALT symbol with an extra integer argument of 1, and their
        // offsets differ from U1's mirrored symbol.
        schWires.add(new schematic.Component(225f, -100f, schematic.SchematicElement.OP_AMP_ALT, "U2", -80f, -10f, TheApp.getStringById(R.string.LblOA), -40f, -100f, 1));
        schWires.add(new schematic.Component(525f, -75f, schematic.SchematicElement.OP_AMP_ALT, "U3", -80f, -10f, TheApp.getStringById(R.string.LblOA), -40f, -100f, 1));
        // This Component overload takes the name and two offset pairs but no value text. R1.1 at y
        // 125 and R1.2 at y 25 stack in the same column at x 75.
        schWires.add(new schematic.Component(75f, 125f, schematic.SchematicElement.RESISTOR_VERTICAL, "R1.1", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(75f, 25f, schematic.SchematicElement.RESISTOR_VERTICAL, "R1.2", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(350f, 50f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(550f, 50f, schematic.SchematicElement.RESISTOR, "R3", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(200f, -50f, schematic.SchematicElement.RESISTOR, "R4", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(300f, -125f, schematic.SchematicElement.RESISTOR, "R5", 0f, 20f, 0f, -35f));
        // The input wire runs at y 150 from x 0 to x 425; the junctions at (75, 150) and (275,
        // 150) both lie on it.
        schWires.add(new schematic.Polyline(new float[] {0f, 425f}, new float[] {150f, 150f}));
        // Five points give four segments: up x 275 from y 150 to 0, right to x 625, down to y
        // −150, then back left to x 575. The junction at (275, 150) is its starting point.
        schWires.add(new schematic.Polyline(new float[] {275f, 275f, 625f, 625f, 575f}, new float[] {150f, 0f, 0f, -150f, -150f}));
        schWires.add(new schematic.Polyline(new float[] {375f, 375f, 575f, 575f}, new float[] {-125f, -50f, -50f, -100f}));
        // This wire goes from (75, −150) up to (75, −50) and right to (175, −50); the junction at
        // (75, −50) marks its corner.
        schWires.add(new schematic.Polyline(new float[] {75f, 75f, 175f}, new float[] {-150f, -50f, -50f}));
        // The vertical wire at x 275 runs from y −125 to −50; its top end carries the junction at
        // (275, −125), with the ground symbol placed at y −175.
        schWires.add(new schematic.Polyline(new float[] {275f, 275f}, new float[] {-125f, -50f}));
        schWires.add(new schematic.Polyline(new float[] {425f, 425f, 525f}, new float[] {100f, 50f, 50f}));
        schWires.add(new schematic.Polyline(new float[] {625f, 625f, 675f}, new float[] {50f, 125f, 125f}));
        // GROUND and GROUND_LEFT are two different ground symbol kinds.
        schWires.add(new schematic.Component(275f, -175f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(325f, 50f, schematic.SchematicElement.GROUND_LEFT));
        schWires.add(new schematic.Junction(75f, -50f));
        schWires.add(new schematic.Junction(75f, 50f));
        schWires.add(new schematic.Junction(75f, 150f));
        schWires.add(new schematic.Junction(275f, 150f));
        schWires.add(new schematic.Junction(275f, -125f));
        schWires.add(new schematic.Junction(375f, -125f));
        schWires.add(new schematic.Junction(425f, 50f));
        schWires.add(new schematic.Junction(625f, 125f));
        // TextLabel also has an overload with a trailing integer; "Rin" passes 1 and the
        // virtual-ground label below passes 8.
        schWires.add(new schematic.TextLabel(55f, 100f, "Rin", 1));
        // This label sits at y 50, beside the junction at (75, 50) that lies between R1.1 and
        // R1.2.
        schWires.add(new schematic.TextLabel(85f, 50f, TheApp.getStringById(R.string.NoteSchVirtualGnd), 8));
        // Worked case: R1.2 = 2 × R1.1 requires R4 = 2 × R5.
        schWires.add(new schematic.TextLabel(75f, -250f, "R1.2 / R1.1 = R4 / R5"));
        return schWires;
    }

    /**
     * Volume control. The labels |1 − X| and |X| beside VR1 show its wiper splitting it into
     * fractions 1 − X and X.
     */
    private static ArrayList buildVolumeControlCircuit() {
        // Two op amps, a potentiometer, two resistors and a ground form this drawing; only VR1 has
        // value text.
        ArrayList schWires = new ArrayList();
        schWires.add(new schematic.Component(150f, 100f, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        schWires.add(new schematic.Component(450f, 75f, schematic.SchematicElement.OPAMP, "U2", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        // VR1's value text is a localized string rather than a formatted resistance.
        schWires.add(new schematic.Component(75f, 150f, schematic.SchematicElement.POTENTIOMETER, "VR1", -25f, 20f, TheApp.getStringById(R.string.NoteSchVarLinear), 20f, 20f));
        // R1 and R2 carry no values; the relation between them appears only in the formula labels
        // below.
        schWires.add(new schematic.Component(325f, 50f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(400f, 125f, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(400f, 0f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {0f, 50f}, new float[] {150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {100f, 100f}, new float[] {75f, 100f}));
        // Four points give three segments: from (100, 25) down to y −25, right to x 300, then up
        // to the junction at (300, 50).
        schWires.add(new schematic.Polyline(new float[] {100f, 100f, 300f, 300f}, new float[] {25f, -25f, -25f, 50f}));
        // This wire at y 150 runs from x 150 to x 650; the junctions at (400, 150) and (600, 150)
        // lie on it.
        schWires.add(new schematic.Polyline(new float[] {150f, 650f}, new float[] {150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {600f, 600f}, new float[] {25f, 150f}));
        schWires.add(new schematic.Junction(300f, 50f));
        schWires.add(new schematic.Junction(400f, 50f));
        schWires.add(new schematic.Junction(400f, 150f));
        schWires.add(new schematic.Junction(600f, 150f));
        // The two fraction labels sit at x 90 and x 110, on either side of the wiper wire at x
        // 100.
        schWires.add(new schematic.TextLabel(90f, 100f, "|1 − X|", 1));
        schWires.add(new schematic.TextLabel(110f, 100f, "|X|"));
        // Worked case: with a 100 kΩ VR1 and R1 = R2, the minimum input impedance is 100 kΩ × 1/2
        // = 50 kΩ. The maximum is VR1 itself.
        schWires.add(new schematic.TextLabel(50f, -75f, TheApp.formatString(R.string.NoteSchZinMin, "VR1 × R1 / (R1 + R2)")));
        schWires.add(new schematic.TextLabel(50f, -100f, TheApp.formatString(R.string.NoteSchZinMax, "VR1")));
        // The B label is a plain string and is not localized.
        schWires.add(new schematic.TextLabel(350f, -75f, "B = R2 / R1"));
        // Worked gain from this label: with B = R2 / R1 = 10 and X = 0.5, X / [(1 − X) − 1/B] =
        // 0.5 / 0.4 = 1.25.
        schWires.add(new schematic.TextLabel(350f, -100f, TheApp.formatString(R.string.NoteSchGain1, "X / [(1 − X) − 1 / B]")));
        return schWires;
    }

    /**
     * Two-band tone control. The band capacitors differ tenfold: C1 and C2 are 3.3e-8 (33 nF), C3
     * and C4 are 3.3e-9 (3.3 nF), and C5 is 1e-11 (10 pF). The two text labels mark the low and
     * high sections.
     */
    private static ArrayList buildToneControl2Circuit() {
        // This builder holds one op amp, two potentiometers, four resistors, five capacitors and a
        // ground.
        ArrayList schWires = new ArrayList();
        schWires.add(new schematic.Component(275f, -25f, schematic.SchematicElement.OPAMP, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        // The value text is the literal "B" followed by the formatted 100 kΩ; VR2 below uses the
        // same text.
        schWires.add(new schematic.Component(200f, 275f, schematic.SchematicElement.POTENTIOMETER, "VR1", -25f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 20f, 20f));
        schWires.add(new schematic.Component(300f, 150f, schematic.SchematicElement.POTENTIOMETER, "VR2", -25f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 20f, 20f));
        schWires.add(new schematic.Component(75f, 275f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, calc2.UnitFormatter.formatOhms(1e4), 0f, -35f));
        schWires.add(new schematic.Component(375f, 275f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, calc2.UnitFormatter.formatOhms(1e4), 0f, -35f));
        // R6 is 1e4 (10 kΩ) and R7 below is 3.3e3 (3.3 kΩ).
        schWires.add(new schematic.Component(225f, 75f, schematic.SchematicElement.RESISTOR_VERTICAL, "R6", 20f, -20f, calc2.UnitFormatter.formatOhms(1e4), 20f, -40f));
        schWires.add(new schematic.Component(325f, 75f, schematic.SchematicElement.RESISTOR_VERTICAL, "R7", 20f, -20f, calc2.UnitFormatter.formatOhms(3.3e3), 20f, -40f));
        schWires.add(new schematic.Component(175f, 225f, schematic.SchematicElement.CAPACITOR, "C1", -25f, -25f, calc2.UnitFormatter.formatFarads(3.3e-8), -25f, -45f));
        schWires.add(new schematic.Component(300f, 225f, schematic.SchematicElement.CAPACITOR, "C2", -25f, -25f, calc2.UnitFormatter.formatFarads(3.3e-8), 30f, -25f));
        schWires.add(new schematic.Component(75f, 150f, schematic.SchematicElement.CAPACITOR, "C3", 30f, 10f, calc2.UnitFormatter.formatFarads(3.3e-9), 30f, -25f));
        schWires.add(new schematic.Component(400f, 150f, schematic.SchematicElement.CAPACITOR, "C4", -25f, -25f, calc2.UnitFormatter.formatFarads(3.3e-9), -25f, -45f));
        // C5 carries the extra integer argument 1.
        schWires.add(new schematic.Component(400f, 0f, schematic.SchematicElement.CAPACITOR, "C5", -40f, 10f, calc2.UnitFormatter.formatFarads(1e-11), -10f, -25f, 1));
        schWires.add(new schematic.Component(225f, -100f, schematic.SchematicElement.GROUND));
        // Three points: from (0, 150) right to (50, 150), then up to y 275; the junction at (50,
        // 150) is its corner.
        schWires.add(new schematic.Polyline(new float[] {0f, 50f, 50f}, new float[] {150f, 150f, 275f}));
        schWires.add(new schematic.Polyline(new float[] {450f, 500f}, new float[] {150f, 150f}));
        // From (425, −75) right to x 450, then up to y 275. The junctions at (450, 0) and (450,
        // 150) lie on the vertical leg, and the output stub at y 150 starts there.
        schWires.add(new schematic.Polyline(new float[] {425f, 450f, 450f}, new float[] {-75f, -75f, 275f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 150f, 200f}, new float[] {225f, 275f, 275f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 275f}, new float[] {225f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {275f, 350f, 350f}, new float[] {275f, 275f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 225f}, new float[] {100f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {125f, 275f}, new float[] {150f, 150f}));
        // From (225, −50) up to (225, 0) and right to x 375; the junctions at (225, 0) and (325,
        // 0) both lie on it.
        schWires.add(new schematic.Polyline(new float[] {225f, 225f, 375f}, new float[] {-50f, 0f, 0f}));
        schWires.add(new schematic.Junction(50f, 150f));
        schWires.add(new schematic.Junction(150f, 275f));
        schWires.add(new schematic.Junction(225f, 0f));
        schWires.add(new schematic.Junction(225f, 225f));
        schWires.add(new schematic.Junction(325f, 0f));
        schWires.add(new schematic.Junction(350f, 275f));
        schWires.add(new schematic.Junction(450f, 0f));
        schWires.add(new schematic.Junction(450f, 150f));
        // The low label is placed at (275, 250) and the high label at (250, 100), each beside its
        // section.
        schWires.add(new schematic.TextLabel(275f, 250f, TheApp.getStringById(R.string.NoteSchToneLow)));
        schWires.add(new schematic.TextLabel(250f, 100f, TheApp.getStringById(R.string.NoteSchToneHigh)));
        return schWires;
    }

    /**
     * Bootstrapped supply rails. The supply symbols show ±15 V, while the short STYLE_SUPPLY_PIN
     * stubs at U1 are labelled ±10 V further down. Q1 and Q2 carry part numbers as their value
     * text.
     */
    private static ArrayList buildBootstrapRailsCircuit() {
        // Unlike the other builders, this one starts with wires and places parts among them.
        ArrayList schWires = new ArrayList();
        // This Polyline overload names the element kind, here WIRE, before the arrays. The two
        // stubs at x 300 end at y 75 and −75, where junctions sit.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {300f, 300f}, new float[] {25f, 75f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {300f, 300f}, new float[] {-25f, -75f}));
        // U1 at (250, 50) has its name and value offsets both at x −50.
        schWires.add(new schematic.Component(250f, 50f, schematic.SchematicElement.OPAMP, "U1", -50f, 0f, TheApp.getStringById(R.string.LblOA), -50f, -125f));
        // The same pair of stubs is repeated at x 625 for U2; their outer ends, y 0 and −150, are
        // where the supply terminals sit.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {625f, 625f}, new float[] {0f, -50f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {625f, 625f}, new float[] {-100f, -150f}));
        schWires.add(new schematic.Component(675f, -25f, schematic.SchematicElement.OP_AMP_ALT, "U2", -135f, 5f, TheApp.getStringById(R.string.LblOA), -140f, -20f));
        // Parts come in mirrored pairs: the one at positive y goes with the +Vs terminal at y 225,
        // its counterpart with −Vs at y −175, as Q1 at y 175 pairs with Q2 at y −125.
        schWires.add(new schematic.Component(325f, 175f, schematic.SchematicElement.NPN_MIRRORED, "Q1", 10f, 10f, "MPSA42", 10f, -25f));
        schWires.add(new schematic.Component(325f, -125f, schematic.SchematicElement.PNP_MIRRORED, "Q2", 10f, 10f, "MPSA92", 10f, -25f));
        // 1e-6 farads is 1 µF; C1 and C2 both pass the extra integer 2.
        schWires.add(new schematic.Component(250f, 225f, schematic.SchematicElement.CAPACITOR, "C1", 0f, -45f, calc2.UnitFormatter.formatFarads(1e-6), 10f, -65f, 2));
        schWires.add(new schematic.Component(250f, -175f, schematic.SchematicElement.CAPACITOR, "C2", 0f, 45f, calc2.UnitFormatter.formatFarads(1e-6), 10f, 25f, 2));
        // 1e-5 farads is 10 µF, shared by C3, C4 and C5.
        schWires.add(new schematic.Component(425f, -25f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C3", -50f, -20f, calc2.UnitFormatter.formatFarads(1e-5), -60f, -40f));
        schWires.add(new schematic.Component(525f, 175f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C4", 10f, 0f, calc2.UnitFormatter.formatFarads(1e-5), 10f, -40f));
        schWires.add(new schematic.Component(525f, -100f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C5", 10f, 0f, calc2.UnitFormatter.formatFarads(1e-5), 10f, -40f));
        schWires.add(new schematic.Component(100f, 100f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(200f, 100f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        // R3 and R4 are 1e4 (10 kΩ); R5 and R6 further down are 2.2e4 (22 kΩ).
        schWires.add(new schematic.Component(350f, 225f, schematic.SchematicElement.RESISTOR, "R3", 0f, 20f, calc2.UnitFormatter.formatOhms(1e4), 30f, 20f));
        schWires.add(new schematic.Component(350f, -175f, schematic.SchematicElement.RESISTOR, "R4", 0f, -35f, calc2.UnitFormatter.formatOhms(1e4), 30f, -35f));
        schWires.add(new schematic.Component(475f, 200f, schematic.SchematicElement.RESISTOR_VERTICAL, "R5", -25f, 35f, calc2.UnitFormatter.formatOhms(2.2e4), 10f, 35f));
        schWires.add(new schematic.Component(475f, -100f, schematic.SchematicElement.RESISTOR_VERTICAL, "R6", -25f, -100f, calc2.UnitFormatter.formatOhms(2.2e4), 10f, -100f));
        // 4.7e1 ohms is 47 Ω.
        schWires.add(new schematic.Component(625f, 100f, schematic.SchematicElement.RESISTOR, "R7", 0f, 40f, calc2.UnitFormatter.formatOhms(4.7e1), 0f, 20f));
        // For this resistor both the name and the value are localized strings, not a designator
        // and a number.
        schWires.add(new schematic.Component(25f, -25f, schematic.SchematicElement.RESISTOR, TheApp.getStringById(R.string.NoteSchZout), 0f, 20f, TheApp.getStringById(R.string.NoteSchZhigh), 0f, -35f));
        schWires.add(new schematic.Component(75f, 100f, schematic.SchematicElement.GROUND_LEFT));
        schWires.add(new schematic.Component(225f, 225f, schematic.SchematicElement.GROUND_LEFT));
        schWires.add(new schematic.Component(225f, -175f, schematic.SchematicElement.GROUND_LEFT));
        // This TERMINAL overload adds a lead direction, LEAD_DOWN or LEAD_UP, after the kind;
        // formatSignedVolts gives the rail value with its sign.
        schWires.add(new schematic.Component(300f, 225f, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vs", -20f, 50f, calc2.UnitFormatter.formatSignedVolts(15.0), -25f, 30f));
        schWires.add(new schematic.Component(300f, -175f, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_UP, "−Vs", -20f, -65f, calc2.UnitFormatter.formatSignedVolts(-15.0), -25f, -45f));
        schWires.add(new schematic.Component(625f, 0f, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vs", -20f, 50f, calc2.UnitFormatter.formatSignedVolts(15.0), -25f, 30f));
        schWires.add(new schematic.Component(625f, -150f, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_UP, "−Vs", -20f, -65f, calc2.UnitFormatter.formatSignedVolts(-15.0), -25f, -45f));
        // The wire at y −25 from x 100 to 200 carries the junction at (175, −25), where the long
        // loop below begins.
        schWires.add(new schematic.Polyline(new float[] {100f, 200f}, new float[] {-25f, -25f}));
        // Four points give three segments: down x 175 to y −250, right to x 725, then up to y
        // −100.
        schWires.add(new schematic.Polyline(new float[] {175f, 175f, 725f, 725f}, new float[] {-25f, -250f, -250f, -100f}));
        schWires.add(new schematic.Polyline(new float[] {175f, 175f, 200f}, new float[] {100f, 25f, 25f}));
        // The wire at y 100 from x 275 to 600 passes the junction at (400, 100), where the
        // vertical wire up from y 0 meets it.
        schWires.add(new schematic.Polyline(new float[] {275f, 600f}, new float[] {100f, 100f}));
        schWires.add(new schematic.Polyline(new float[] {400f, 400f}, new float[] {0f, 100f}));
        schWires.add(new schematic.Polyline(new float[] {350f, 425f, 425f, 525f, 525f}, new float[] {175f, 175f, 225f, 225f, 200f}));
        schWires.add(new schematic.Polyline(new float[] {300f, 425f}, new float[] {-75f, -75f}));
        // Seven points give six segments, crossing x 475 and x 525 before ending at (725, −50).
        schWires.add(new schematic.Polyline(new float[] {525f, 475f, 475f, 525f, 525f, 725f, 725f}, new float[] {125f, 125f, -75f, -75f, 75f, 75f, -50f}));
        schWires.add(new schematic.Polyline(new float[] {300f, 300f, 425f, 425f}, new float[] {125f, 75f, 75f, -25f}));
        schWires.add(new schematic.Polyline(new float[] {300f, 325f}, new float[] {225f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {300f, 325f}, new float[] {-175f, -175f}));
        // The junctions at (425, −175) and (475, −175) both lie on this wire's horizontal run at y
        // −175.
        schWires.add(new schematic.Polyline(new float[] {350f, 425f, 425f, 525f, 525f}, new float[] {-125f, -125f, -175f, -175f, -150f}));
        // This output stub at y 100 runs from x 700 to 750, right of R7.
        schWires.add(new schematic.Polyline(new float[] {700f, 750f}, new float[] {100f, 100f}));
        schWires.add(new schematic.Junction(175f, -25f));
        schWires.add(new schematic.Junction(175f, 100f));
        schWires.add(new schematic.Junction(300f, 225f));
        schWires.add(new schematic.Junction(300f, -175f));
        schWires.add(new schematic.Junction(300f, -75f));
        schWires.add(new schematic.Junction(300f, 75f));
        schWires.add(new schematic.Junction(400f, 100f));
        schWires.add(new schematic.Junction(425f, 225f));
        schWires.add(new schematic.Junction(425f, -175f));
        schWires.add(new schematic.Junction(475f, -175f));
        schWires.add(new schematic.Junction(475f, -75f));
        schWires.add(new schematic.Junction(475f, 125f));
        schWires.add(new schematic.Junction(475f, 225f));
        schWires.add(new schematic.Junction(525f, -75f));
        // These ±10 V labels sit at x 310, beside U1's supply pins, apart from the ±15 V rail
        // symbols at y 225 and −175.
        schWires.add(new schematic.TextLabel(schematic.SchematicElement.WIRE, 310f, 30f, calc2.UnitFormatter.formatSignedVolts(10.0)));
        schWires.add(new schematic.TextLabel(schematic.SchematicElement.WIRE, 310f, -45f, calc2.UnitFormatter.formatSignedVolts(-10.0)));
        // Worked case: with R1 = R2, the gain in this label is 1 + 1 = 2.
        schWires.add(new schematic.TextLabel(100f, -275f, TheApp.formatString(R.string.NoteSchGain1, "1 + R2 / R1")));
        return schWires;
    }

    /**
     * Graphic equalizer with a single band section drawn. The stacked frames numbered 1, 2 and N
     * stand for further copies of the framed section. R1 and R2 are 3e3 (3 kΩ), and VR1 is 1e4 (10
     * kΩ).
     */
    private static ArrayList buildEqualizerCircuit() {
        // This builder draws frames and their numbers first, then the single band section inside
        // the first frame.
        ArrayList schWires = new ArrayList();
        // Five points close a rectangle, the last point repeating the first, from x 100 to 275 and
        // y −330 to 125.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {100f, 100f, 275f, 275f, 100f}, new float[] {-330f, 125f, 125f, -330f, -330f}));
        // Each further frame is an open three-sided strip 25 units tall, hung from the bottom edge
        // of the one above: −330 to −355, then −355 to −380.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {100f, 100f, 275f, 275f}, new float[] {-330f, -355f, -355f, -330f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {100f, 100f, 275f, 275f}, new float[] {-355f, -380f, -380f, -355f}));
        // Each number is placed 5 units above the lower edge of its strip: −325 in the main frame,
        // −350 and −375 in the two strips.
        schWires.add(new schematic.TextLabel(150f, -325f, "1"));
        schWires.add(new schematic.TextLabel(150f, -350f, "2"));
        schWires.add(new schematic.TextLabel(150f, -375f, "N"));
        schWires.add(new schematic.Component(300f, 175f, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        // POTENTIOMETER_REVERSED is a separate symbol kind from POTENTIOMETER; its name and value
        // offsets are both at x −100.
        schWires.add(new schematic.Component(225f, 100f, schematic.SchematicElement.POTENTIOMETER_REVERSED, "VR1", -100f, -30f, "B" + calc2.UnitFormatter.formatOhms(1e4), -100f, -50f));
        schWires.add(new schematic.Component(75f, 150f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, calc2.UnitFormatter.formatOhms(3e3), 30f, 20f));
        // 47e1 ohms is 470 Ω.
        schWires.add(new schematic.Component(200f, -50f, schematic.SchematicElement.RESISTOR_VERTICAL, "R11", 20f, -20f, calc2.UnitFormatter.formatOhms(47e1), 20f, -40f));
        schWires.add(new schematic.Component(375f, 50f, schematic.SchematicElement.RESISTOR, "R2", 0f, -35f, calc2.UnitFormatter.formatOhms(3e3), 30f, -35f));
        // C11 and L11 carry no values; R11, C11 and L11 stack in column x 200 above the ground at
        // y −275.
        schWires.add(new schematic.Component(200f, 25f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C11", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(200f, -150f, schematic.SchematicElement.INDUCTOR_VERTICAL, "L11", 20f, -50f, 20f, -75f));
        schWires.add(new schematic.Component(200f, -275f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {0f, 50f}, new float[] {150f, 150f}));
        // From (450, 50) up to (450, 150) and right to x 500; the junction at (450, 125) lies on
        // the vertical leg.
        schWires.add(new schematic.Polyline(new float[] {450f, 450f, 500f}, new float[] {50f, 150f, 150f}));
        // From (150, 100) up to (150, 150) and right to x 250; the junction at (150, 150) is its
        // corner.
        schWires.add(new schematic.Polyline(new float[] {150f, 150f, 250f}, new float[] {100f, 150f, 150f}));
        // From (250, 100) down to (250, 50) and right to x 350; the junction at (250, 100) is its
        // start.
        schWires.add(new schematic.Polyline(new float[] {250f, 250f, 350f}, new float[] {100f, 50f, 50f}));
        schWires.add(new schematic.Junction(150f, 150f));
        schWires.add(new schematic.Junction(250f, 100f));
        schWires.add(new schematic.Junction(450f, 125f));
        return schWires;
    }

    /**
     * The drawing has three rows, top to bottom at y 800, 625 and 450. The top row is a passive LC
     * low-pass. The middle row is the same network with every impedance scaled by 1/s: L1 and L2
     * become R1 and R2, C1 becomes the "C1 s²" element, and the load R1 becomes C2. This is why
     * names repeat across rows. The bottom row builds that element with two op amps, which is what
     * the method name calls GIC. Component values are left off.
     */
    private static ArrayList buildLowPassGicCircuit() {
        ArrayList schWires = new ArrayList();
        // Top row, at y 800.
        schWires.add(new schematic.Component(125f, 800f, schematic.SchematicElement.INDUCTOR, "L1", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(375f, 800f, schematic.SchematicElement.INDUCTOR, "L2", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(300f, 750f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(500f, 775f, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(300f, 700f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(500f, 700f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {50f, 100f}, new float[] {800f, 800f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 350f}, new float[] {800f, 800f}));
        // A short vertical wire at x 300 from y 775 to 800 joins C1 to the row at the junction at
        // (300, 800).
        schWires.add(new schematic.Polyline(new float[] {300f, 300f}, new float[] {775f, 800f}));
        schWires.add(new schematic.Polyline(new float[] {500f, 575f}, new float[] {800f, 800f}));
        schWires.add(new schematic.Junction(300f, 800f));
        schWires.add(new schematic.Junction(500f, 800f));
        // Middle row, at y 625.
        schWires.add(new schematic.Component(150f, 625f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(400f, 625f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        // The FDNR symbol is named with the text "C1 s²" and drawn between the two resistors.
        schWires.add(new schematic.Component(300f, 600f, schematic.SchematicElement.FDNR, "C1 s²", 30f, -30f, 30f, -50f));
        schWires.add(new schematic.Component(500f, 575f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(300f, 525f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(500f, 525f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {50f, 125f}, new float[] {625f, 625f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 375f}, new float[] {625f, 625f}));
        schWires.add(new schematic.Polyline(new float[] {475f, 575f}, new float[] {625f, 625f}));
        // A vertical wire at x 500 from y 600 to 625 joins C2 to the row at the junction at (500,
        // 625).
        schWires.add(new schematic.Polyline(new float[] {500f, 500f}, new float[] {600f, 625f}));
        schWires.add(new schematic.Junction(300f, 625f));
        schWires.add(new schematic.Junction(500f, 625f));
        // Bottom row, at y 450; its R1, R2 and C2 repeat those of the middle row.
        schWires.add(new schematic.Component(150f, 450f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(400f, 450f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        schWires.add(new schematic.Component(500f, 425f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(425f, 325f, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        schWires.add(new schematic.Component(200f, 275f, schematic.SchematicElement.OP_AMP_ALT, "U2", -80f, -10f, TheApp.getStringById(R.string.LblOA), -40f, -100f, 1));
        // Five parts stack in column x 300: R11 at y 425, R12 at 325, C13 at 225, R14 at 150 and
        // C15 at 50, with ground at y 0. The junctions at x 300 mark the taps between them.
        schWires.add(new schematic.Component(300f, 425f, schematic.SchematicElement.RESISTOR_VERTICAL, "R11", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(300f, 325f, schematic.SchematicElement.RESISTOR_VERTICAL, "R12", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(300f, 150f, schematic.SchematicElement.RESISTOR_VERTICAL, "R14", 20f, -20f, 20f, -40f));
        schWires.add(new schematic.Component(300f, 225f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C13", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(300f, 50f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C15", 10f, 0f, 10f, -45f));
        schWires.add(new schematic.Component(300f, 0f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(500f, 375f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {50f, 125f}, new float[] {450f, 450f}));
        // From (225, 450) right to (375, 450), then down to y 300; the junction at (375, 450) is
        // its corner.
        schWires.add(new schematic.Polyline(new float[] {225f, 375f, 375f}, new float[] {450f, 450f, 300f}));
        schWires.add(new schematic.Polyline(new float[] {475f, 575f}, new float[] {450f, 450f}));
        // From (50, 225) up to (50, 350) and right to the junction at (300, 350).
        schWires.add(new schematic.Polyline(new float[] {50f, 50f, 300f}, new float[] {225f, 350f, 350f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 375f}, new float[] {250f, 250f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 250f, 300f}, new float[] {200f, 75f, 75f}));
        // From the junction at (300, 175) right to x 575, then up to y 275.
        schWires.add(new schematic.Polyline(new float[] {300f, 575f, 575f}, new float[] {175f, 175f, 275f}));
        schWires.add(new schematic.Junction(300f, 75f));
        schWires.add(new schematic.Junction(300f, 175f));
        schWires.add(new schematic.Junction(300f, 250f));
        schWires.add(new schematic.Junction(300f, 350f));
        schWires.add(new schematic.Junction(300f, 450f));
        schWires.add(new schematic.Junction(375f, 450f));
        schWires.add(new schematic.Junction(500f, 450f));
        // Each arrow is drawn as two polylines, a vertical shaft and a chevron whose tip (175,
        // 675) is an end of the shaft. Only the first arrow carries the "× 1/s" label.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.ARROW, new float[] {175f, 175f}, new float[] {675f, 725f}));
        // The chevron runs (150, 700) to (175, 675) to (200, 700), its middle point the lower
        // shaft end.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.ARROW, new float[] {150f, 175f, 200f}, new float[] {700f, 675f, 700f}));
        schWires.add(new schematic.TextLabel(185f, 710f, "× 1/s"));
        // The second arrow, between the middle and bottom rows, repeats the shape 175 units lower,
        // with its tip at (175, 500).
        schWires.add(new schematic.Polyline(schematic.SchematicElement.ARROW, new float[] {175f, 175f}, new float[] {500f, 550f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.ARROW, new float[] {150f, 175f, 200f}, new float[] {525f, 500f, 525f}));
        return schWires;
    }

    /**
     * Octave equalizer, framed and numbered the same way as buildEqualizerCircuit. The two
     * resistors named R1 are equal at 1e4 (10 kΩ), and the two named R2 are equal at 1e6 (1 MΩ).
     * Each pair flanks VR1 (100 kΩ) at x 75 and x 325.
     */
    private static ArrayList buildOctaveEqualizerCircuit() {
        // This builder has the same frame, strip and number pattern as buildEqualizerCircuit, with
        // the main frame spanning x 25 to 425.
        ArrayList schWires = new ArrayList();
        // Closed main frame from y −130 to 275; the two strips below step down to −155 and −180.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {25f, 25f, 425f, 425f, 25f}, new float[] {-130f, 275f, 275f, -130f, -130f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {25f, 25f, 425f, 425f}, new float[] {-130f, -155f, -155f, -130f}));
        schWires.add(new schematic.Polyline(schematic.SchematicElement.FRAME, new float[] {25f, 25f, 425f, 425f}, new float[] {-155f, -180f, -180f, -155f}));
        schWires.add(new schematic.TextLabel(150f, -125f, "1"));
        schWires.add(new schematic.TextLabel(150f, -150f, "2"));
        schWires.add(new schematic.TextLabel(150f, -175f, "N"));
        schWires.add(new schematic.Component(250f, 0f, schematic.SchematicElement.OPAMP, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        // VR1 uses the same "B" plus 100 kΩ value text as the tone controls.
        schWires.add(new schematic.Component(175f, 150f, schematic.SchematicElement.POTENTIOMETER, "VR1", -15f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 30f, 20f));
        schWires.add(new schematic.Component(75f, 150f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, calc2.UnitFormatter.formatOhms(1e4), 0f, -35f));
        schWires.add(new schematic.Component(325f, 150f, schematic.SchematicElement.RESISTOR, "R1", -10f, 20f, calc2.UnitFormatter.formatOhms(1e4), 20f, 20f));
        schWires.add(new schematic.Component(75f, 25f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, calc2.UnitFormatter.formatOhms(1e6), 0f, -35f));
        schWires.add(new schematic.Component(325f, 25f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, calc2.UnitFormatter.formatOhms(1e6), 0f, -35f));
        // C1 and C2 carry no values.
        schWires.add(new schematic.Component(175f, 225f, schematic.SchematicElement.CAPACITOR, "C1", -25f, 10f, 30f, 10f));
        schWires.add(new schematic.Component(200f, 75f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -40f));
        schWires.add(new schematic.Component(200f, -75f, schematic.SchematicElement.GROUND));
        // From (0, 150) right to the junction at (50, 150), then down to y 25.
        schWires.add(new schematic.Polyline(new float[] {0f, 50f, 50f}, new float[] {150f, 150f, 25f}));
        // From (400, −50) up to (400, 150) and right to x 450; the junctions at (400, 25) and
        // (400, 150) lie on it.
        schWires.add(new schematic.Polyline(new float[] {400f, 400f, 450f}, new float[] {-50f, 150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 150f}, new float[] {150f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 300f}, new float[] {150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 275f, 275f}, new float[] {225f, 225f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 300f}, new float[] {25f, 25f}));
        // The vertical wire at x 200 runs from y −25 to 25, linking the ground at y −75 to the
        // junction at (200, 25) on the wire at y 25.
        schWires.add(new schematic.Polyline(new float[] {200f, 200f}, new float[] {-25f, 25f}));
        schWires.add(new schematic.Junction(50f, 150f));
        schWires.add(new schematic.Junction(150f, 150f));
        schWires.add(new schematic.Junction(200f, 25f));
        schWires.add(new schematic.Junction(275f, 150f));
        schWires.add(new schematic.Junction(400f, 25f));
        schWires.add(new schematic.Junction(400f, 150f));
        return schWires;
    }

    /**
     * These texts set the spinner positions, so their order must match EXAMPLE_KEYS and the cases
     * of onItemSelected. All three hold ten entries, and adding a note means adding it to all
     * three at the same index.
     */
    static String [] getNoteTexts() {
        // Each call looks the strings up again and returns a new array.
        return new String [] {
                TheApp.getStringById(R.string.NoteActiveInImp),
                TheApp.getStringById(R.string.NoteBootstrapRailsReduceCMDist),
                TheApp.getStringById(R.string.NoteSeriesShuntJFetMute),
                TheApp.getStringById(R.string.NoteBaxandallActiveVolCtrl),
                TheApp.getStringById(R.string.NoteBaxandallToneCtrl),
                TheApp.getStringById(R.string.NoteToneCtrl),
                TheApp.getStringById(R.string.NoteToneBalCtrl),
                TheApp.getStringById(R.string.NoteEqGraphicObvevio),
                TheApp.getStringById(R.string.NoteEqOctave),
                TheApp.getStringById(R.string.NoteLPFGIC),
        };
    }

    /**
     * The spinner position is used directly as an index into EXAMPLE_KEYS. This needs onCreateView
     * to have run and a current selection; with no selection the position is
     * AdapterView.INVALID_POSITION (-1), which is not a valid index.
     */
    @Override
    final String getSelectedKey() {
        // For example, position 2 returns "jfetmuteblock", and case 2 of onItemSelected draws
        // buildJFetMuteCircuit for it.
        return EXAMPLE_KEYS[spinnerExamples.getSelectedItemPosition()];
    }

    /**
     * Returns the displayed text for the current position; at position 0 that is the
     * NoteActiveInImp string.
     */
    @Override
    final String getSelectedLabel() {
        // The adapter is built from the String array returned by getNoteTexts(), and this cast
        // expects a String back.
        return (String)spinnerExamples.getSelectedItem();
    }

    /**
     * The buttons are told apart by the drawable ids passed to createToolbarButton in
     * onCreateView, so these cases must use the same ids. Nothing here touches the schematic; the
     * selection change reaches onItemSelected, and that redraws it.
     */
    @Override
    public void onClick(View button) {
        // The new position, computed from the current one and wrapped into 0 to getCount() − 1.
        int nSel;
        switch(button.getId()) {
            case R.drawable.ico_wizard_prev:
                // Position 0 gives −1 here, which the wrap below turns into the last position.
                nSel = spinnerExamples.getSelectedItemPosition() - 1;
                // Previous wraps around: with ten notes, stepping back from position 0 lands on 9.
                if(nSel < 0)
                    nSel = spinnerExamples.getCount() - 1;
                // Passing false as the second argument selects without animating.
                spinnerExamples.setSelection(nSel, false);
                break;
            case R.drawable.ico_wizard_next:
                nSel = spinnerExamples.getSelectedItemPosition() + 1;
                // Next wraps around: with ten notes, stepping on from position 9 lands on 0.
                if(nSel >= spinnerExamples.getCount())
                    nSel = 0;
                spinnerExamples.setSelection(nSel, false);
                break;
            // Clicks from any other view change nothing.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity is the context for every view built below.
        Activity context = getActivity();
        // Each run creates new views and overwrites both fields, so later calls read the newest
        // view tree.
        spinnerExamples = new Spinner(context);
        // The adapter is built from getNoteTexts(), and its positionOf is used below to turn the
        // "sub" argument into a position.
        DutyFragmentBase.DutyAdapter adapter = new DutyFragmentBase.DutyAdapter(context, getNoteTexts());
        spinnerExamples.setAdapter(adapter);
        schematicView = new ui2.SchematicView(context, null, false);

        // Vertical root: the toolbar row above, the schematic below; this is the view returned.
        LinearLayout imageBox = new LinearLayout(context);
        imageBox.setOrientation(LinearLayout.VERTICAL);

        // A LinearLayout is horizontal unless told otherwise, so the spinner and both buttons sit
        // in one row.
        LinearLayout layoutSpinners = new LinearLayout(context);
        // A width of 0 with weight 1 lets the spinner take whatever width the two buttons leave.
        layoutSpinners.addView(spinnerExamples, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        // Both buttons get this fragment as click listener, so their clicks reach onClick with the
        // drawable ids as view ids.
        layoutSpinners.addView(ui2.UiHelper.createToolbarButton(
                context, R.drawable.ico_wizard_prev, this));
        layoutSpinners.addView(ui2.UiHelper.createToolbarButton(
                context, R.drawable.ico_wizard_next, this));
        // The toolbar row fills the width and is only as tall as its content.
        imageBox.addView(layoutSpinners, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the schematic all the height below the toolbar row.
        imageBox.addView(schematicView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // The listener is attached before the initial selection, so that selection is delivered to
        // onItemSelected and the schematic gets filled.
        spinnerExamples.setOnItemSelectedListener(this);
        // The fragment needs an arguments bundle holding "sub". If no arguments were set,
        // getArguments() returns null and this line throws.
        spinnerExamples.setSelection(adapter.positionOf(getArguments().getString("sub")));
        // The spinner and schematic view are held in fields; only the root goes back to the
        // caller.
        return imageBox;
    }

    /**
     * The position indexes the same order as EXAMPLE_KEYS and getNoteTexts(), so moving a builder
     * to another case shows the wrong drawing under a note's title. Each call builds a new part
     * list, so a drawing never shares parts with an earlier selection. A position outside 0 to 9
     * leaves the current drawing in place.
     */
    @Override
    public final void onItemSelected(AdapterView view, View selView, int nSelected, long id) {
        ui2.SchematicView target;
        switch (nSelected) {
            // Each case matches EXAMPLE_KEYS at the same index: 0 "activeinimp", 1
            // "bootrailcmdist", 2 "jfetmuteblock", 3 "volctrl" and 4 "tonectrl2".
            case 0:
                target = schematicView;
                target.setSchematic(buildActiveInImpCircuit());
                break;
            case 1:
                target = schematicView;
                target.setSchematic(buildBootstrapRailsCircuit());
                break;
            case 2:
                target = schematicView;
                target.setSchematic(buildJFetMuteCircuit());
                break;
            case 3:
                target = schematicView;
                target.setSchematic(buildVolumeControlCircuit());
                break;
            case 4:
                target = schematicView;
                target.setSchematic(buildToneControl2Circuit());
                break;
            // 5 "tonectrl3", 6 "tonebalctrl", 7 "eq", 8 "eqoct" and 9 "lpfgic"; the builders here
            // are defined in a different order from these cases.
            case 5:
                target = schematicView;
                target.setSchematic(buildToneControl3Circuit());
                break;
            case 6:
                target = schematicView;
                target.setSchematic(buildToneBalanceCircuit());
                break;
            case 7:
                target = schematicView;
                target.setSchematic(buildEqualizerCircuit());
                break;
            case 8:
                target = schematicView;
                target.setSchematic(buildOctaveEqualizerCircuit());
                break;
            case 9:
                target = schematicView;
                target.setSchematic(buildLowPassGicCircuit());
                break;
            // Any other position leaves the schematic view's current drawing untouched.
            default:
                break;
        }
    }

    /**
     * With nothing selected the last drawing stays on screen.
     */
    @Override
    public final void onNothingSelected(AdapterView view) {
    }

    /**
     * Tone balance control. R1 and R2 are 1.5e4 (15 kΩ), R3 and R4 are 3.9e3 (3.9 kΩ), C1 and C2
     * are 33 nF, and C3 is 22 pF. The curved arrow around x 160 to 175, with the label beside it,
     * marks the direction that boosts low frequencies.
     */
    private static ArrayList buildToneBalanceCircuit() {
        // One op amp, one potentiometer, four resistors, three capacitors and a ground, plus the
        // tilt label and an arrow.
        ArrayList schWires = new ArrayList();
        schWires.add(new schematic.Component(250f, 75f, schematic.SchematicElement.OPAMP, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        schWires.add(new schematic.Component(175f, 150f, schematic.SchematicElement.POTENTIOMETER, "VR1", -15f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 30f, 20f));
        schWires.add(new schematic.Component(75f, 275f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, calc2.UnitFormatter.formatOhms(1.5e4), 0f, -35f));
        schWires.add(new schematic.Component(325f, 225f, schematic.SchematicElement.RESISTOR, "R2", -10f, 20f, calc2.UnitFormatter.formatOhms(1.5e4), 20f, 20f));
        schWires.add(new schematic.Component(75f, 150f, schematic.SchematicElement.RESISTOR, "R3", 0f, 20f, calc2.UnitFormatter.formatOhms(3.9e3), 0f, -35f));
        schWires.add(new schematic.Component(325f, 150f, schematic.SchematicElement.RESISTOR, "R4", -10f, 20f, calc2.UnitFormatter.formatOhms(3.9e3), 20f, 20f));
        schWires.add(new schematic.Component(175f, 275f, schematic.SchematicElement.CAPACITOR, "C1", -25f, 10f, calc2.UnitFormatter.formatFarads(3.3e-8), 30f, 10f));
        schWires.add(new schematic.Component(175f, 225f, schematic.SchematicElement.CAPACITOR, "C2", -25f, 10f, calc2.UnitFormatter.formatFarads(3.3e-8), 30f, 10f));
        // C3 is 2.2e-11 (22 pF) and carries the extra integer 2.
        schWires.add(new schematic.Component(350f, 100f, schematic.SchematicElement.CAPACITOR, "C3", -25f, 10f, calc2.UnitFormatter.formatFarads(2.2e-11), 12f, -40f, 2));
        schWires.add(new schematic.Component(200f, 0f, schematic.SchematicElement.GROUND));
        // From (0, 150) right to the junction at (50, 150), then up to y 275.
        schWires.add(new schematic.Polyline(new float[] {0f, 50f, 50f}, new float[] {150f, 150f, 275f}));
        // The vertical wire at x 400 from y 25 to 225 carries the junctions at (400, 100) and
        // (400, 150); the output stub at y 150 leaves from the latter.
        schWires.add(new schematic.Polyline(new float[] {400f, 400f}, new float[] {25f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {400f, 450f}, new float[] {150f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 150f}, new float[] {150f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 275f, 275f}, new float[] {275f, 275f, 150f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 300f}, new float[] {225f, 225f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 300f}, new float[] {150f, 150f}));
        // From (200, 50) up to the junction at (200, 100), then right to x 325 toward C3.
        schWires.add(new schematic.Polyline(new float[] {200f, 200f, 325f}, new float[] {50f, 100f, 100f}));
        schWires.add(new schematic.Junction(50f, 150f));
        schWires.add(new schematic.Junction(150f, 150f));
        schWires.add(new schematic.Junction(200f, 100f));
        schWires.add(new schematic.Junction(275f, 150f));
        schWires.add(new schematic.Junction(400f, 100f));
        schWires.add(new schematic.Junction(400f, 150f));
        schWires.add(new schematic.TextLabel(240f, 125f, TheApp.getStringById(R.string.NoteSchTilt)));
        // Three points bow left from (175, 55) through (160, 75) to (175, 95), drawn with the
        // ARROW kind.
        schWires.add(new schematic.Polyline(schematic.SchematicElement.ARROW, new float[] {175f, 160f, 175f}, new float[] {55f, 75f, 95f}));
        // This label at (150, 75) sits just left of the arrow's middle point and passes the extra
        // integer 9.
        schWires.add(new schematic.TextLabel(150f, 75f, TheApp.getStringById(R.string.NoteSchBoostLF), 9));
        return schWires;
    }

    /**
     * Three-band tone control. The three text labels mark VR1, VR2 and VR3 as low, mid and high,
     * and VR3 uses the mirrored pot symbol. Values: C1 is 22 nF, C2 3.3 nF, C3 8.2 nF, C4 1 nF and
     * C5 10 pF.
     */
    private static ArrayList buildToneControl3Circuit() {
        // One op amp, three potentiometers, eight resistors, five capacitors and two grounds.
        ArrayList schWires = new ArrayList();
        schWires.add(new schematic.Component(325f, 75f, schematic.SchematicElement.OPAMP, "U1", 40f, -10f, TheApp.getStringById(R.string.LblOA), 40f, -100f));
        schWires.add(new schematic.Component(250f, 400f, schematic.SchematicElement.POTENTIOMETER, "VR1", -25f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 20f, 20f));
        // The leading plus sign on 30f changes nothing; the value is the same as 30f.
        schWires.add(new schematic.Component(175f, 275f, schematic.SchematicElement.POTENTIOMETER, "VR2", +30f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 110f, 20f));
        // VR3 at (75, −75) sits at the bottom of the drawing, below the op amp at y 75.
        schWires.add(new schematic.Component(75f, -75f, schematic.SchematicElement.POTENTIOMETER_MIRRORED, "VR3", +60f, 20f, "B" + calc2.UnitFormatter.formatOhms(1e5), 110f, 20f));
        schWires.add(new schematic.Component(75f, 450f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, calc2.UnitFormatter.formatOhms(1.5e4), 0f, -35f));
        schWires.add(new schematic.Component(400f, 450f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, calc2.UnitFormatter.formatOhms(1.5e4), 0f, -35f));
        schWires.add(new schematic.Component(75f, 325f, schematic.SchematicElement.RESISTOR, "R3", 0f, 20f, calc2.UnitFormatter.formatOhms(3.9e3), 0f, -35f));
        schWires.add(new schematic.Component(400f, 325f, schematic.SchematicElement.RESISTOR, "R4", 0f, 20f, calc2.UnitFormatter.formatOhms(3.9e3), 0f, -35f));
        // R5 is 1.5e4 (15 kΩ), R6 4.7e4 (47 kΩ), R7 4.7e3 (4.7 kΩ) and R8 1e4 (10 kΩ).
        schWires.add(new schematic.Component(125f, 225f, schematic.SchematicElement.RESISTOR, "R5", 0f, 20f, calc2.UnitFormatter.formatOhms(1.5e4), 0f, -35f));
        schWires.add(new schematic.Component(275f, 225f, schematic.SchematicElement.RESISTOR_VERTICAL, "R6", 20f, -20f, calc2.UnitFormatter.formatOhms(4.7e4), 20f, -40f));
        schWires.add(new schematic.Component(200f, 125f, schematic.SchematicElement.RESISTOR_VERTICAL, "R7", 20f, -20f, calc2.UnitFormatter.formatOhms(4.7e3), 20f, -40f));
        schWires.add(new schematic.Component(125f, 50f, schematic.SchematicElement.RESISTOR, "R8", 0f, 20f, calc2.UnitFormatter.formatOhms(1e4), 0f, -35f));
        schWires.add(new schematic.Component(175f, 450f, schematic.SchematicElement.CAPACITOR, "C1", -25f, 10f, calc2.UnitFormatter.formatFarads(2.2e-8), 30f, 10f));
        schWires.add(new schematic.Component(175f, 325f, schematic.SchematicElement.CAPACITOR, "C2", -25f, 10f, calc2.UnitFormatter.formatFarads(3.3e-9), 30f, 10f));
        schWires.add(new schematic.Component(200f, 200f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C3", 10f, 0f, calc2.UnitFormatter.formatFarads(8.2e-9), 10f, -45f));
        schWires.add(new schematic.Component(100f, 25f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C4", -35f, 0f, calc2.UnitFormatter.formatFarads(1e-9), -10f, -40f, 1));
        schWires.add(new schematic.Component(425f, 150f, schematic.SchematicElement.CAPACITOR, "C5", -40f, 10f, calc2.UnitFormatter.formatFarads(1e-11), -10f, -25f, 1));
        schWires.add(new schematic.Component(100f, 225f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Component(275f, 0f, schematic.SchematicElement.GROUND));
        schWires.add(new schematic.Polyline(new float[] {0f, 50f}, new float[] {150f, 150f}));
        // The vertical wire at x 50 runs from y −75 to 450, with junctions at y 150 and 325 along
        // it.
        schWires.add(new schematic.Polyline(new float[] {50f, 50f}, new float[] {-75f, 450f}));
        schWires.add(new schematic.Polyline(new float[] {475f, 525f}, new float[] {150f, 150f}));
        // From (150, −75) right to x 475, then up to y 450; the junctions at (475, 25), (475, 150)
        // and (475, 325) lie on the vertical leg.
        schWires.add(new schematic.Polyline(new float[] {150f, 475f, 475f}, new float[] {-75f, -75f, 450f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 150f, 225f}, new float[] {450f, 400f, 400f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 375f, 375f, 325f}, new float[] {450f, 450f, 400f, 400f}));
        schWires.add(new schematic.Polyline(new float[] {150f, 150f}, new float[] {275f, 325f}));
        schWires.add(new schematic.Polyline(new float[] {225f, 375f}, new float[] {325f, 325f}));
        schWires.add(new schematic.Polyline(new float[] {250f, 250f}, new float[] {275f, 325f}));
        schWires.add(new schematic.Polyline(new float[] {275f, 275f}, new float[] {250f, 350f}));
        // Four points give three segments: right from (200, 50) to x 275, up to y 150, then right
        // to x 400. The junctions at (200, 50), (275, 50) and (275, 150) lie on it.
        schWires.add(new schematic.Polyline(new float[] {200f, 275f, 275f, 400f}, new float[] {50f, 50f, 150f, 150f}));
        schWires.add(new schematic.Junction(50f, 150f));
        schWires.add(new schematic.Junction(50f, 325f));
        schWires.add(new schematic.Junction(150f, 325f));
        schWires.add(new schematic.Junction(150f, 450f));
        schWires.add(new schematic.Junction(200f, 50f));
        schWires.add(new schematic.Junction(200f, 225f));
        schWires.add(new schematic.Junction(250f, 325f));
        schWires.add(new schematic.Junction(275f, 50f));
        schWires.add(new schematic.Junction(275f, 150f));
        schWires.add(new schematic.Junction(375f, 450f));
        schWires.add(new schematic.Junction(475f, 25f));
        schWires.add(new schematic.Junction(475f, 150f));
        schWires.add(new schematic.Junction(475f, 325f));
        // The low, mid and high labels sit at y 350, 250 and −25, each near the potentiometer of
        // its band.
        schWires.add(new schematic.TextLabel(300f, 350f, TheApp.getStringById(R.string.NoteSchToneLow)));
        schWires.add(new schematic.TextLabel(300f, 250f, TheApp.getStringById(R.string.NoteSchToneMid)));
        schWires.add(new schematic.TextLabel(125f, -25f, TheApp.getStringById(R.string.NoteSchToneHigh)));
        return schWires;
    }
}
