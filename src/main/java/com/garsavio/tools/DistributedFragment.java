package com.garsavio.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.AnalysisException;
import calc2.ComponentList;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.KurodaAdapter;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.TypeSpinner;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * This class calculates distributed (transmission line) equivalents of lumped capacitors and inductors
 */
public final class DistributedFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
    // This enum is used to provide a label for the transformation type combo box
    private enum SchematicType implements ComponentList
    {
        /**
         * Declaration order is the order shown in the type spinner. Each constant's getComponents
         * builds a fresh element list from the matching static builder.
         */
        CapacitanceInductance(R.string.CalcLblDistributedCapInd)
                {
                        @Override
                        public ArrayList getComponents()
                        {
                                return buildCapIndSchematic();
                        }
                },
        SteppedImpedance(R.string.CalcLblDistributedStepped)
                {
                        @Override
                        public ArrayList getComponents()
                        {
                                return buildSteppedSchematic();
                        }
                },
        Coupled1(R.string.CalcLblDistributedCoupled1)
                {
                        @Override
                        public ArrayList getComponents()
                        {
                                return buildCoupled1Schematic();
                        }
                },
        Coupled2(R.string.CalcLblDistributedCoupled2)
                {
                        @Override
                        public ArrayList getComponents()
                        {
                                return buildCoupled2Schematic();
                        }
                },
        Coupled3(R.string.CalcLblDistributedCoupled3)
                {
                        @Override
                        public ArrayList getComponents()
                        {
                                return buildCoupled3Schematic();
                        }
                };

        // Constructor. Initialize the label
        SchematicType(final int reference)
        {
                // The label is read once, when the enum is first initialized, so TheApp must
                // already resolve string resources by then.
                label = TheApp.getStringById(reference);
        }

        // The label to display
        private final String label;

        // This gets the label to display in the selector
        @Override
        public String toString()
        {
                return label;
        }
    }

    // The schematic view control. It will handle the graphical view of the circuit and will communicate events to
    // the fragment
    private SchematicView schematic;

    // This is the spinner for the available transformation types
    private TypeSpinner typeSelector;

    // The electrical length in degrees at center frequency
    private double electricalLength;

    // The characteristic impedance at the center frequency, ohms
    private double impedance;

    // Components values
    private double capacitance1, capacitance2, inductance1, inductance2, capacitorImpedance1, capacitorImpedance2;
    /**
     * All five layouts share these fields. resetState rewrites only the fields the selected layout
     * uses, so the others keep whatever an earlier layout left.
     */
    private double inductorImpedance1, inductorImpedance2, tleLength1, tleLength2;

    // Used to cache the component being edited
    private ComponentValue pendingProperty = null;

    // Used to build the values shown in the schematic view, depending on the selected type
    private ArrayList buildSchematicParts()
    {
        // First build the array list
        final ArrayList schematicParts = new ArrayList<>();

        // Characteristic impedance
        final String impedanceText = TheApp.formatString(R.string.CalcSchDistributedImp, UnitFormatter.formatResistance(impedance));
        // Every layout has a "Z" label, so this entry is added for all types.
        schematicParts.add(new ComponentValue(null, "Z", -49, impedanceText));

        // Add the remaining components
        switch((SchematicType) typeSelector.getSelectedItem())
        {
                // The default branch serves both CapacitanceInductance and SteppedImpedance. Of
                // the parts named here, the stepped layout has only C1, L1, ZC1 and ZL1, besides
                // the E, W and Z labels.
                default:
                        // Electrical length
                        final String lengthText = TheApp.formatString(R.string.CalcSchDistributedElectricalLength1, UnitFormatter.formatDegrees(electricalLength));
                        schematicParts.add(new ComponentValue(null, "E", -49, lengthText));

                        // Wavelength
                        final String wavelengthText = TheApp.formatString(R.string.CalcSchDistributedWavelength1,
                                         UnitFormatter.formatNumber(wavelengthFraction()));
                        // W shows the same stored length as E; for example, 45 degrees appears as
                        // 0.125.
                        schematicParts.add(new ComponentValue(null, "W", -49, wavelengthText));

                        // Capacitors
                        schematicParts.add(new ComponentValue(null, "C1", 4, capacitance1, capacitance1));
                        schematicParts.add(new ComponentValue(null, "C2", 4, capacitance2, capacitance2));
                        schematicParts.add(new ComponentValue(null, "ZC1", 1, capacitorImpedance1, capacitorImpedance1));
                        schematicParts.add(new ComponentValue(null, "ZC2", 1, capacitorImpedance2, capacitorImpedance2));

                        // Inductors
                        schematicParts.add(new ComponentValue(null, "L1", 7, inductance1, inductance1));
                        schematicParts.add(new ComponentValue(null, "ZL1", 1, inductorImpedance1, inductorImpedance1));
                        schematicParts.add(new ComponentValue(null, "L2", 7, inductance2, inductance2));
                        schematicParts.add(new ComponentValue(null, "ZL2", 1, inductorImpedance2, inductorImpedance2));
                        break;
                case Coupled1:
                        // Line and inductor
                        schematicParts.add(new ComponentValue(null, "TLE1", 1, tleLength1, tleLength1));
                        schematicParts.add(new ComponentValue(null, "L1", 7, inductance1, inductance1));

                        // First stage z for Z1
                        double oddImpedance = evenImpedanceCoupled1();
                        double evenImpedance = evenImpedanceCoupled1Stage2();
                        schematicParts.add(new ComponentValue(null, "Z1", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));

                        // Rest of the components
                        schematicParts.add(new ComponentValue(null, "C2", 4, capacitance2, capacitance2));
                        schematicParts.add(new ComponentValue(null, "L2", 7, inductance2, inductance2));

                        // Second stage z for Z2
                        oddImpedance = oddImpedanceCoupled1();
                        evenImpedance = evenImpedanceStage2();
                        schematicParts.add(new ComponentValue(null, "Z2", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));
                        break;
                case Coupled2:
                        // First stage z for Z1
                        schematicParts.add(new ComponentValue(null, "TLE1", 1, tleLength1, tleLength1));
                        schematicParts.add(new ComponentValue(null, "C1", 4, capacitance1, capacitance1));
                        schematicParts.add(new ComponentValue(null, "C2", 4, capacitance2, capacitance2));
                        oddImpedance = impedanceFromCapacitance2();
                        evenImpedance = evenImpedanceCoupled2();
                        schematicParts.add(new ComponentValue(null, "Z1", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));

                        // Rest of the components
                        schematicParts.add(new ComponentValue(null, "TLE2", 1, tleLength2, tleLength2));
                        schematicParts.add(new ComponentValue(null, "L1", 7, inductance1, inductance1));
                        schematicParts.add(new ComponentValue(null, "L2", 7, inductance2, inductance2));

                        // Second stage z for Z2
                        oddImpedance = oddImpedanceCoupled2();
                        evenImpedance = evenImpedanceCoupled2Stage2();
                        schematicParts.add(new ComponentValue(null, "Z2", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));
                        break;
                case Coupled3:
                        // First stage Z for Z1
                        schematicParts.add(new ComponentValue(null, "C1", 4, capacitance1, capacitance1));
                        schematicParts.add(new ComponentValue(null, "C2", 4, capacitance2, capacitance2));
                        oddImpedance = impedanceFromCapacitance1();
                        evenImpedance = evenImpedanceCoupled3();
                        schematicParts.add(new ComponentValue(null, "Z1", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));

                        // Rest of the components
                        schematicParts.add(new ComponentValue(null, "L1", 7, inductance1, inductance1));
                        schematicParts.add(new ComponentValue(null, "L2", 7, inductance2, inductance2));

                        // Second stage Z for Z2
                        oddImpedance = oddImpedanceCoupled3();
                        evenImpedance = evenImpedanceCoupled3Stage2();
                        schematicParts.add(new ComponentValue(null, "Z2", -49, "")
                                        .addRow(TheApp.getStringById(R.string.ICZeven), "Ze: " + UnitFormatter.formatOhms(evenImpedance))
                                        .addRow(TheApp.getStringById(R.string.ICZodd), "Zo: " + UnitFormatter.formatOhms(oddImpedance)));
                        break;
        }

        return schematicParts;
    }

    // This will build the schematic components for cap/ind networks
    private static ArrayList buildCapIndSchematic()
    {
        final ArrayList components = new ArrayList<>();

        // Build the shapes for the circuit
        final SchematicElement[] tleShape = buildDistributedShapes();
        // Four rows are stacked at y 500, 325 to 375, 250 and 0. Lumped parts sit in x 0 to 200
        // and their stub equivalents in x 250 to 450, joined by arrows from 200 to 250.
        final SchematicElement[] capacitorShape = buildCoupledShapes1();
        final SchematicElement[] inductorShape = buildCoupledShapes2();

        // At label
        final String frequencyLabel = TheApp.getStringById(R.string.CalcSchDistributedAt);
        components.add(new TextLabel(0f, 525f, frequencyLabel));

        // Wavelength and electrical length
        components.add(new TextLabel("W", 450f, 565f, 1));
        components.add(new TextLabel("E", 450f, 525f, 1));

        // Characteristic impedance
        components.add(new TextLabel("Z", 0f, 565f));

        // Shunt capacitor C1
        components.add(new Component(100f, 475f, SchematicElement.CAPACITOR_VERTICAL, "C1", 10f, 0f, 10f, -40f));
        components.add(new Component(100f, 425f, SchematicElement.GROUND));
        components.add(new Polyline(new float[] { 0f, 200f }, new float[] { 500f, 500f }));
        components.add(new Junction(0f, 500f));
        components.add(new Junction(100f, 500f));
        components.add(new Junction(200f, 500f));

        // Stub equivalent of C1
        components.add(new Component(350f, 475f, tleShape, "ZC1", 20f, -25f, 20f, -50f));
        components.add(new Polyline(new float[] { 250f, 450f }, new float[] { 500f, 500f }));
        components.add(new Junction(250f, 500f));
        components.add(new Junction(350f, 500f));
        components.add(new Junction(450f, 500f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 200f, 250f }, new float[] { 450f, 450f }).setArrows(0, 2));

        // Series capacitor C2
        components.add(new Component(75f, 325f, SchematicElement.CAPACITOR, "C2", -30f, 10f, -30f, -40f));
        components.add(new Polyline(new float[] { 0f, 50f }, new float[] { 325f, 325f }));
        components.add(new Polyline(new float[] { 125f, 200f }, new float[] { 325f, 325f }));
        components.add(new Junction(0f, 325f));
        components.add(new Junction(200f, 325f));

        // Stub equivalent of C2
        components.add(new Component(325f, 350f, capacitorShape, "ZC2", 35f, -25f, 35f, -50f));
        components.add(new Polyline(new float[] { 250f, 325f }, new float[] { 375f, 375f }));
        components.add(new Polyline(new float[] { 350f, 450f }, new float[] { 375f, 375f }));
        components.add(new Junction(250f, 375f));
        components.add(new Junction(450f, 375f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 200f, 250f }, new float[] { 350f, 350f }).setArrows(0, 2));

        // Shunt inductor L1
        components.add(new Component(100f, 225f, SchematicElement.INDUCTOR_VERTICAL, "L1", 25f, -50f, 25f, -75f));
        components.add(new Component(100f, 100f, SchematicElement.GROUND));
        components.add(new Polyline(new float[] { 0f, 200f }, new float[] { 250f, 250f }));
        components.add(new Junction(0f, 250f));
        components.add(new Junction(100f, 250f));
        components.add(new Junction(200f, 250f));

        // Stub equivalent of L1
        components.add(new Component(350f, 225f, tleShape, "ZL1", 20f, -25f, 20f, -50f));
        components.add(new Component(350f, 150f, SchematicElement.GROUND));
        components.add(new Polyline(new float[] { 250f, 450f }, new float[] { 250f, 250f }));
        components.add(new Junction(250f, 250f));
        components.add(new Junction(350f, 250f));
        components.add(new Junction(450f, 250f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 200f, 250f }, new float[] { 200f, 200f }).setArrows(0, 2));

        // Series inductor L2
        components.add(new Component(50f, 0f, SchematicElement.INDUCTOR, "L2", 0f, 20f, 35f, 20f));
        components.add(new Polyline(new float[] { 0f, 25f }, new float[] { 0f, 0f }));
        components.add(new Polyline(new float[] { 175f, 200f }, new float[] { 0f, 0f }));
        components.add(new Junction(0f, 0f));
        components.add(new Junction(200f, 0f));

        // Stub equivalent of L2
        components.add(new Component(325f, 25f, inductorShape, "ZL2", 35f, 25f, 35f, 0f));
        components.add(new Polyline(new float[] { 250f, 325f }, new float[] { 0f, 0f }));
        components.add(new Polyline(new float[] { 350f, 450f }, new float[] { 0f, 0f }));
        components.add(new Junction(250f, 0f));
        components.add(new Junction(450f, 0f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 200f, 250f }, new float[] { 50f, 50f }).setArrows(0, 2));
        return components;
    }

    // This will build the schematic components for stepped impedance
    private static ArrayList buildSteppedSchematic()
    {
        final ArrayList components = new ArrayList<>();

        // Build the shapes for the circuit
        final SchematicElement[] capacitorStubShape = buildStubShapeA();
        final SchematicElement[] inductorStubShape = buildStubShapeB();

        // At label
        final String frequencyLabel = TheApp.getStringById(R.string.CalcSchDistributedAt);
        components.add(new TextLabel(0f, 225f, frequencyLabel));

        // Length
        components.add(new TextLabel("E", 500f, 225f, 1));
        components.add(new TextLabel("W", 500f, 175f, 1));

        // Center impedance
        components.add(new TextLabel("Z", 400f, -30f));

        // Capacitor
        components.add(new Component(25f, 75f, SchematicElement.CAPACITOR_VERTICAL, "C1", 10f, 0f, 10f, -40f));

        // Inductor
        components.add(new Component(50f, 150f, SchematicElement.INDUCTOR, "L1", 0f, 20f, 35f, 20f));

        // Wire from input to inductor and capacitor
        components.add(new Polyline(new float[] { 0f, 25f, 25f }, new float[] { 150f, 150f, 100f }));

        // Wire from inductor to output
        components.add(new Polyline(new float[] { 175f, 200f }, new float[] { 150f, 150f }));

        // Ground wire
        components.add(new Polyline(new float[] { 0f, 200f }, new float[] { 0f, 0f }));

        // Wire from capacitor to ground
        components.add(new Polyline(new float[] { 25f, 25f }, new float[] { 0f, 25f }));

        // Junction points where wires intersect
        components.add(new Junction(0f, 0f));
        components.add(new Junction(0f, 150f));
        components.add(new Junction(25f, 0f));
        components.add(new Junction(25f, 150f));
        components.add(new Junction(200f, 0f));
        components.add(new Junction(200f, 150f));

        // First impedance stub
        components.add(new Component(300f, 75f, capacitorStubShape, "ZC1", 10f, 60f, 10f, -75f));

        // Second impedance stub
        components.add(new Component(400f, 75f, inductorStubShape, "ZL1", 10f, 20f, 10f, -35f));

        // Impedance stub boxes
        components.add(new Rectangle(SchematicElement.FRAME, 290f, 55f, 300f, 95f));
        // The two sections are 100 wide, placed at x = 300 and x = 400, so together they span 300
        // to 500. These boxes cap each end and are 40 tall around the y = 75 axis.
        components.add(new Rectangle(SchematicElement.FRAME, 500f, 55f, 510f, 95f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 200f, 250f }, new float[] { 75f, 75f }).setArrows(0, 2));
        return components;
    }

    // Wide (low impedance) line section
    private static SchematicElement[] buildStubShapeA()
    {
        // This section is drawn from y -50 to 50, five times the height of the narrow section in
        // buildStubShapeB.
        final float width = 100f;
        final float capacitorHeight = 50f;
        return new SchematicElement[]
               {
                       new Rectangle(SchematicElement.FRAME, 0f, -capacitorHeight, width, capacitorHeight)
               };
    }

    // Narrow (high impedance) line section
    private static SchematicElement[] buildStubShapeB()
    {
        final float width = 100f;
        final float inductorHeight = 10f;
        return new SchematicElement[]
               {
                       new Rectangle(SchematicElement.FRAME, 0f, -inductorHeight, width, inductorHeight)
               };
    }

    // This will build the schematic components for coupled TLE 1
    private static ArrayList buildCoupled1Schematic()
    {
        final ArrayList components = new ArrayList<>();

        // TLE generic shape
        final SchematicElement[] tleShape = buildTleShapes();

        // Coupled lines generic shape
        final SchematicElement[] impedanceShape = buildCoupledShapes3();

        // At label
        final String frequencyLabel = TheApp.getStringById(R.string.CalcSchDistributedAt);
        components.add(new TextLabel(0f, 300f, frequencyLabel));

        // Center impedance
        components.add(new TextLabel("Z", 350f, 300f));

        // Line TLE1
        components.add(new Component(25f, 250f, tleShape, "TLE1", 0f, 20f, 0f, -65f));

        // Series inductor L1
        components.add(new Component(125f, 250f, SchematicElement.INDUCTOR, "L1", 0f, 20f, 35f, 20f));

        // Return wire
        components.add(new Polyline(new float[] { 100f, 250f }, new float[] { 225f, 225f }));

        // Input and output junctions
        components.add(new Junction(0f, 250f));
        components.add(new Junction(250f, 250f));

        // Coupled lines Z1
        components.add(new Component(375f, 250f, impedanceShape, "Z1", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Ground
        components.add(new Component(350f, 225f, SchematicElement.GROUND));

        // Junctions by Z1
        components.add(new Junction(350f, 250f));
        components.add(new Junction(500f, 250f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 250f, 250f }).setArrows(0, 2));

        // Input network capacitor - C2
        components.add(new Component(25f, 75f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -40f));

        // Input network inductor - L2
        components.add(new Component(150f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20f, -50f, 20f, -75f));

        // Wire from input to capacitor
        components.add(new Polyline(new float[] { 0f, 25f, 25f }, new float[] { 150f, 150f, 100f }));

        // Wire to the output
        components.add(new Polyline(new float[] { 150f, 250f }, new float[] { 150f, 150f }));

        // Ground wire
        components.add(new Polyline(new float[] { 0f, 250f }, new float[] { 0f, 0f }));

        // Wire from capacitor to ground
        components.add(new Polyline(new float[] { 25f, 25f }, new float[] { 0f, 25f }));

        // Junction points
        components.add(new Junction(0f, 150f));
        components.add(new Junction(25f, 0f));
        components.add(new Junction(150f, 0f));
        components.add(new Junction(250f, 150f));

        // Coupled lines Z2
        components.add(new Component(375f, 75f, impedanceShape, "Z2", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Ground
        components.add(new Component(350f, 50f, SchematicElement.GROUND));

        // Junctions by Z2
        components.add(new Junction(350f, 75f));
        components.add(new Junction(500f, 50f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 75f, 75f }).setArrows(0, 2));
        return components;
    }

    // This will build the schematic components for coupled TLE 2
    private static ArrayList buildCoupled2Schematic()
    {
        final ArrayList components = new ArrayList<>();

        // TLE generic shape
        final SchematicElement[] tleShape = buildTleShapes();

        // Coupled lines generic shape
        final SchematicElement[] impedanceShape = buildCoupledShapes3();

        // At label
        final String frequencyLabel = TheApp.getStringById(R.string.CalcSchDistributedAt);
        components.add(new TextLabel(0f, 325f, frequencyLabel));

        // Center impedance
        components.add(new TextLabel("Z", 350f, 325f));

        // Line TLE1 with series capacitor C1
        components.add(new Component(100f, 250f, tleShape,
                                     "TLE1", -35f, 20f, 20f, 20f));
        components.add(new Component(25f, 250f, SchematicElement.CAPACITOR, "C1", 0f, 30f, 12f, -50f, 2));

        // Series capacitor C2
        components.add(new Component(200f, 250f, SchematicElement.CAPACITOR, "C2", 0f, 30f, 12f, -50f, 2));

        // Return wires
        components.add(new Polyline(new float[] { 0f, 75f }, new float[] { 225f, 225f }));
        components.add(new Polyline(new float[] { 175f, 250f }, new float[] { 225f, 225f }));

        // Input and output junctions
        components.add(new Junction(0f, 250f));
        components.add(new Junction(250f, 250f));

        // Coupled lines Z1
        components.add(new Component(375f, 250f, impedanceShape, "Z1", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Junction by Z1
        components.add(new Junction(350f, 250f));

        // Junction by Z1
        components.add(new Junction(500f, 225f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 250f, 250f }).setArrows(0, 2));

        // TLE - TLE2
        components.add(new Component(100f, 150f, tleShape,
                                     "TLE2", -35f, 20f, 20f, 20f));

        // Shunt inductor, first
        components.add(new Component(25f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L1", 20f, -50f, 60f, -50f));

        // Shunt inductor, second
        components.add(new Component(200f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20f, -75f, -35f, -75f, 1));

        // Wires from input and output to the line
        components.add(new Polyline(new float[] { 0f, 75f }, new float[] { 150f, 150f }));
        components.add(new Polyline(new float[] { 175f, 250f }, new float[] { 150f, 150f }));

        // Wires from the line ends through the inductors
        components.add(new Polyline(new float[] { 0f, 75f, 75f }, new float[] { 0f, 0f, 125f }));
        components.add(new Polyline(new float[] { 175f, 175f, 250f }, new float[] { 125f, 0f, 0f }));

        // Junction points
        components.add(new Junction(0f, 150f));
        components.add(new Junction(25f, 0f));
        components.add(new Junction(25f, 150f));
        components.add(new Junction(200f, 0f));
        components.add(new Junction(200f, 150f));
        components.add(new Junction(250f, 150f));

        // Coupled lines Z2
        components.add(new Component(375f, 75f, impedanceShape, "Z2", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Ground
        components.add(new Component(350f, 50f, SchematicElement.GROUND));

        // End marker on the other side of Z2
        components.add(new Component(500f, 75f, SchematicElement.TERMINAL));

        // Junction by Z2
        components.add(new Junction(350f, 75f));

        // Junction by Z2
        components.add(new Junction(500f, 50f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 75f, 75f }).setArrows(0, 2));
        return components;
    }

    // This will build the schematic components for coupled L3
    private static ArrayList buildCoupled3Schematic()
    {
        final ArrayList components = new ArrayList<>();

        // Coupled lines generic shape
        final SchematicElement[] impedanceShape = buildCoupledShapes3();

        // At label
        final String frequencyLabel = TheApp.getStringById(R.string.CalcSchDistributedAt);
        components.add(new TextLabel(0f, 375f, frequencyLabel));

        // Center impedance
        components.add(new TextLabel("Z", 350f, 350f));

        // Series capacitor - C1
        components.add(new Component(25f, 300f, SchematicElement.CAPACITOR, "C1", 0f, 30f, 12f, -50f, 2));

        // Shunt capacitor - C2
        components.add(new Component(125f, 275f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, -40f, 10f, -75f));

        // Series capacitor - C1
        components.add(new Component(200f, 300f, SchematicElement.CAPACITOR, "C1", 0f, 30f, 12f, -50f, 2));

        // Wire between the series capacitors, return wire
        components.add(new Polyline(new float[] { 75f, 175f }, new float[] { 300f, 300f }));
        components.add(new Polyline(new float[] { 0f, 250f }, new float[] { 225f, 225f }));

        // Junction points
        components.add(new Junction(0f, 300f));
        components.add(new Junction(125f, 300f));
        components.add(new Junction(125f, 225f));
        components.add(new Junction(250f, 300f));

        // Coupled lines Z1
        components.add(new Component(375f, 275f, impedanceShape, "Z1", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Junctions by Z1 (two junctions)
        components.add(new Junction(350f, 250f));
        components.add(new Junction(350f, 275f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 275f, 275f }).setArrows(0, 2));

        // Input shunt inductor
        components.add(new Component(50f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L1", 25f, -25f, 25f, -50f));

        // Series inductor
        components.add(new Component(75f, 150f, SchematicElement.INDUCTOR, "L2", 0f, 20f, 35f, 20f));

        // Output shunt inductor
        components.add(new Component(200f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L1", -30f, -75f, -10f, -100f, 1));

        // Wires from input and output to the series inductor
        components.add(new Polyline(new float[] { 0f, 50f }, new float[] { 150f, 150f }));
        components.add(new Polyline(new float[] { 200f, 250f }, new float[] { 150f, 150f }));

        // Wire to ground
        components.add(new Polyline(new float[] { 0f, 250f }, new float[] { 0f, 0f }));

        // Junction
        components.add(new Junction(0f, 150f));
        components.add(new Junction(50f, 0f));
        components.add(new Junction(50f, 150f));
        components.add(new Junction(200f, 0f));
        components.add(new Junction(200f, 150f));
        components.add(new Junction(250f, 150f));

        // Coupled lines Z2
        components.add(new Component(375f, 75f, impedanceShape, "Z2", 0f, 20f, 0f, -50f,
                                     new Component.ComponentLabel[]
                                     {
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZeven), 0f, -60f),
                                             new Component.ComponentLabel(TheApp.getStringById(R.string.ICZodd), 0f, -85f)
                                     }));

        // Ground
        components.add(new Component(500f, 50f, SchematicElement.GROUND));

        // End marker on the other side of Z2
        components.add(new Component(500f, 75f, SchematicElement.TERMINAL));

        // Two junctions by Z2
        components.add(new Junction(350f, 75f));
        components.add(new Junction(350f, 50f));

        // Arrow to the equivalent
        components.add(new ArrowLine(SchematicElement.ARROW, 3f, new float[] { 275f, 325f }, new float[] { 75f, 75f }).setArrows(0, 2));

        return components;
    }

    // Gets the wavelength fraction value
    private double wavelengthFraction()
    {
        // Example: 45 degrees gives 0.125, and 22.5 degrees gives 0.0625.
        return electricalLength / 360d;
    }

    // Sets the values for capacitance/inductance calculations. This will verify supplied values and
    // throw an exception if there is an error
    private void setCapIndValue(final String name, final double value) throws AnalysisException
    {
        // First validate the value for positivity
        if(value <= 0d)
        {
                final String message = TheApp.formatString(R.string.SchExInvalidVal1, name);
                throw new AnalysisException(message);
        }

        // Then verify against the possible values
        switch(name)
        {
                case "C1":
                        capacitance1 = value;
                        // Capacitor stub impedance is Z · tan(E) / C, the same formula used in
                        // updateCapIndImpedances, so both must change together. Example: Z = 50, E
                        // = 45 and C1 = 2 give 25 ohms.
                        capacitorImpedance1 = impedance * Math.tan(Math.toRadians(electricalLength)) / capacitance1;
                        break;
                case "C2":
                        capacitance2 = value;
                        capacitorImpedance2 = impedance * Math.tan(Math.toRadians(electricalLength)) / capacitance2;
                        break;
                case "L1":
                        inductance1 = value;
                        // Inductor stub impedance is Z · L / tan(E), which needs tan(E) to be
                        // nonzero. Example: Z = 50, E = 30 degrees and L1 = 1 give 50 / 0.5774 ≈
                        // 86.6 ohms.
                        inductorImpedance1 = impedance * value / Math.tan(Math.toRadians(electricalLength));
                        break;
                case "L2":
                        inductance2 = value;
                        inductorImpedance2 = impedance * value / Math.tan(Math.toRadians(electricalLength));
                        break;
                case "E":
                        // tan(E) in the stub formulas grows without bound as E nears 90 degrees,
                        // and E ≤ 0 is rejected above. Keeping 0 < E < 90 holds tan finite and
                        // positive, so the inductor formulas never divide by zero. Both checks run
                        // before the assignment, so a rejected value leaves the length unchanged.
                        if(value >= 90d)
                        {
                                final String message = TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatDegrees(90d));
                                throw new AnalysisException(message);
                        }

                        // Set the value
                        electricalLength = value;

                        // Cycle impedance
                        updateCapIndImpedances(electricalLength);
                        break;
                case "W":
                        // 0.25 wavelength is 0.25 · 360 = 90 degrees, the same bound as E
                        // expressed in wavelengths. The value 0.25 itself is rejected.
                        if(value >= 0.25d)
                        {
                                final String message = TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatNumber(0.25));
                                throw new AnalysisException(message);
                        }

                        // Set the value
                        electricalLength = wavelengthsToDegrees(value);

                        // Cycle impedance
                        updateCapIndImpedances(electricalLength);
                        break;
                case "Z":
                        // Set the value
                        impedance = value;

                        // Cycle impedance
                        updateCapIndImpedances(electricalLength);
                        break;
        }
    }

    // Sets the value if validation passes
    private void setCoupled1Value(final String name, final double value) throws AnalysisException
    {
        // Run the value through validation
        if(value <= 0d)
        {
                final String message = TheApp.formatString(R.string.SchExInvalidVal1, name);
                throw new AnalysisException(message);
        }

        // The product of L2 and C2 must not be below 1
        switch(name)
        {
                case "Z":
                        impedance = value;
                        break;
                case "L1":
                        inductance1 = value;
                        break;
                case "C2":
                        // For positive values, L2·C2 ≥ 1 is the same as L2 − 1/C2 ≥ 0, which is
                        // the term oddImpedanceCoupled1 takes the square root of. A smaller
                        // product would make that root NaN. The check runs before the assignment,
                        // so a rejected value leaves C2 unchanged.
                        if((inductance2 * value) < 1d)
                        {
                                throw new AnalysisException(TheApp.getStringById(R.string.CalcSchDistributedLC));
                        }

                        // Set the value
                        capacitance2 = value;
                        break;
                case "TLE1":
                        tleLength1 = value;
                        break;
                case "L2":
                        // This is the same rule checked from the other side, against the C2
                        // already stored. Because it reads capacitance2, C2 must hold a positive
                        // value before L2 can be set, and resetState assigns it directly for that
                        // reason.
                        if((capacitance2 * value) < 1d)
                        {
                                throw new AnalysisException(TheApp.getStringById(R.string.CalcSchDistributedLC));
                        }

                        // Set the value
                        inductance2 = value;
                        break;
        }
    }

    // Sets the value if validation passes
    private void setCoupled2Value(final String name, final double value) throws AnalysisException
    {
        // Run the value through validation
        if(value <= 0d)
        {
                final String message = TheApp.formatString(R.string.SchExInvalidVal1, name);
                throw new AnalysisException(message);
        }

        // Both capacitors and both inductors share one value
        switch(name)
        {
                case "Z":
                        impedance = value;
                        break;
                case "L1":
                case "L2":
                        inductance1 = value;
                        inductance2 = value;
                        break;
                case "C1":
                case "C2":
                        capacitance1 = value;
                        capacitance2 = value;
                        break;
                case "TLE1":
                        tleLength1 = value;
                        break;
                case "TLE2":
                        tleLength2 = value;
                        break;
        }
    }

    // Sets the value if validation passes
    private void setCoupled3Value(final String name, final double value) throws AnalysisException
    {
        // Run the value through validation
        if(value <= 0d)
        {
                final String message = TheApp.formatString(R.string.SchExInvalidVal1, name);
                throw new AnalysisException(message);
        }

        // Store the value
        switch(name)
        {
                case "Z":
                        impedance = value;
                        break;
                case "L1":
                        inductance1 = value;
                        break;
                case "L2":
                        inductance2 = value;
                        break;
                case "C1":
                        capacitance1 = value;
                        break;
                case "C2":
                        capacitance2 = value;
                        break;
        }
    }

    // Sets the values for stepped impedance calculations. This will verify supplied values and
    // throw an exception if there is an error
    private void setSteppedValue(final String name, final double value) throws AnalysisException
    {
        // First validate the value for positivity
        if(value <= 0d)
        {
                final String message = TheApp.formatString(R.string.SchExInvalidVal1, name);
                throw new AnalysisException(message);
        }

        // Then verify against the possible values
        switch(name)
        {
                case "C1":
                {
                        // Calculate the low impedance section
                        capacitance1 = value;
                        // This is Z · C · E in radians, where π / 180 converts from degrees; it
                        // must match updateSteppedImpedances. Example: Z = 50, E = 22.5 and C1 = 1
                        // give 50 · 0.3927 ≈ 19.63 ohms.
                        capacitorImpedance1 = impedance * electricalLength * value * Math.PI / 180d;
                        break;
                }
                case "L1":
                {
                        // Calculate the high impedance section
                        inductance1 = value;
                        // 57.29577951308232 is 180 / π, so this is Z · L / E in radians, and E
                        // must be above zero for the division. Example: Z = 50, E = 22.5 and L1 =
                        // 1 give ≈ 127.32 ohms.
                        inductorImpedance1 = impedance * 57.29577951308232d * value / electricalLength;
                        break;
                }
                case "E":
                {
                        // Stepped sections accept up to and including 45 degrees, whereas the
                        // cap/ind limit excludes 90.
                        if(value > 45d)
                        {
                                final String message = TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatDegrees(45d));
                                throw new AnalysisException(message);
                        }

                        // Set the value
                        electricalLength = value;

                        // Cycle impedance
                        updateSteppedImpedances(electricalLength);
                        break;
                }
                case "W":
                {
                        // 0.125 · 360 = 45 degrees, which matches the E limit above. The value
                        // 0.125 itself is accepted.
                        if(value > 0.125d)
                        {
                                final String message = TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatNumber(0.125d));
                                throw new AnalysisException(message);
                        }

                        // Set the value
                        electricalLength = wavelengthsToDegrees(value);

                        // Cycle impedance
                        updateSteppedImpedances(electricalLength);
                        break;
                }
                case "Z":
                {
                        // Set the value
                        impedance = value;

                        // Cycle impedance
                        updateSteppedImpedances(electricalLength);
                        break;
                }
        }
    }

    // Recalculates all stub impedances of the capacitance/inductance network
    private void updateCapIndImpedances(final double electricalLength)
    {
        // This divides by capacitance1 and capacitance2, so both must already be positive whenever
        // E, W or Z changes. resetState sets all four C and L fields to 1 for this layout.
        capacitorImpedance1 = impedance * Math.tan(Math.toRadians(electricalLength)) / capacitance1;
        capacitorImpedance2 = impedance * Math.tan(Math.toRadians(electricalLength)) / capacitance2;
        inductorImpedance1 = impedance * inductance1 / Math.tan(Math.toRadians(electricalLength));
        inductorImpedance2 = impedance * inductance2 / Math.tan(Math.toRadians(electricalLength));
    }

    // Recalculates both section impedances of the stepped impedance network
    private void updateSteppedImpedances(final double electricalLength)
    {
        // This recomputes both sections from the stored C1 and L1, which resetState sets for this
        // layout before E, W or Z can be edited.
        capacitorImpedance1 = impedance * electricalLength * capacitance1 * Math.PI / 180d;
        inductorImpedance1 = impedance * 57.29577951308232d * inductance1 / electricalLength;
    }

    // Resets the values for the selected type
    @Override
    void resetState()
    {
        // Reset the characteristic impedance
        impedance = 50d;

        // Calculate required values
        try
        {
                // The type of network impacts the default values that will be set. The inductor/capacitor network code
                // will set the electrical length to 45 degrees. This corresponds to a 1/8 wavelength. The
                // stepped impedance network will set the electrical length to 22.5 degrees
                switch((SchematicType) typeSelector.getSelectedItem())
                {
                        // impedance and electricalLength must hold their final values before the C
                        // and L setters run, because each setter computes its stub impedance from
                        // both at that moment. With Z = 50 and 45 degrees, tan is 1, so all four
                        // stub impedances come out at 50 ohms. Every default below passes its
                        // setter's checks; a throw would end the case early, leave the later
                        // fields unset, and be swallowed by the catch.
                        case CapacitanceInductance:
                                // One eighth of a wavelength
                                electricalLength = 45d;

                                // Set capacitor and inductor to 1
                                setCapIndValue("C1", 1d);
                                setCapIndValue("C2", 1d);
                                setCapIndValue("L1", 1d);
                                setCapIndValue("L2", 1d);
                                break;
                        // The same ordering rule applies here. With Z = 50 and 22.5 degrees, C1 =
                        // 1 gives about 19.63 ohms and L1 = 1 gives about 127.32 ohms.
                        case SteppedImpedance:
                                electricalLength = 22.5d;
                                setSteppedValue("C1", 1d);
                                setSteppedValue("L1", 1d);
                                break;
                        // C2 is assigned directly rather than through setCoupled1Value, because
                        // that check multiplies by the current L2, which may still be 0 or left
                        // over from another layout. Storing C2 first lets the L2 call pass its
                        // check, since 1·1 = 1 is not below 1.
                        case Coupled1:
                                tleLength1 = 1d;
                                setCoupled1Value("L1", 1d);
                                capacitance2 = 1d;
                                setCoupled1Value("L2", 1d);
                                break;
                        // Each setCoupled2Value call below writes both fields of its pair, so the
                        // direct assignments before it are overwritten with the same value.
                        case Coupled2:
                                tleLength1 = 1d;
                                inductance1 = 1d;
                                setCoupled2Value("L2", 1d);
                                tleLength2 = 1d;
                                capacitance1 = 1d;
                                setCoupled2Value("C2", 1d);
                                break;
                        case Coupled3:
                                capacitance1 = 1d;
                                setCoupled3Value("C2", 1d);
                                inductance1 = 1d;
                                setCoupled3Value("L2", 1d);
                                break;
                }
        }
        catch(final AnalysisException ex)
        {
                // Ignore
        }

        // Show the values
        schematic.setValues(buildSchematicParts(), 0);
        schematic.invalidate();
    }

    //region Interface Members

    // Generate a new ComponentValue object for the tapped part
    @Override
    public void onElementTapped(@SuppressWarnings("UnusedParameters") final int index, final SchematicElement component)
    {
        // Check for property component
        if(component instanceof TextLabel)
        {
                final String name = ((TextLabel) component).name;
                switch(name)
                {
                        case "E":
                                // E and W both edit electricalLength. W is offered as a fraction
                                // and converted back with wavelengthsToDegrees when it is saved.
                                pendingProperty = new ComponentValue(null, name, TheApp.getStringById(R.string.TtlElectricalLength), -30, electricalLength, electricalLength);
                                break;
                        case "W":
                                final double wavelength = wavelengthFraction();
                                pendingProperty = new ComponentValue(null, name, TheApp.getStringById(R.string.TtlWavelength), -28, wavelength, wavelength);
                                break;
                        case "Z":
                                pendingProperty = new ComponentValue(null, name, -3, impedance, impedance);
                                break;
                }
        }

        // Labels or parts with names not listed here, such as the "At" label, Z1, Z2, ZC1 or ZL2,
        // leave pendingProperty as it was. Because onClick always clears it, no dialog opens for
        // them.
        if(component instanceof Component)
        {
                final String name = ((Component) component).getLabel();
                switch(name)
                {
                        case "C1":
                                pendingProperty = new ComponentValue(null, name, 4, capacitance1, capacitance1);
                                break;
                        case "C2":
                                pendingProperty = new ComponentValue(null, name, 4, capacitance2, capacitance2);
                                break;
                        case "L1":
                                pendingProperty = new ComponentValue(null, name, 7, inductance1, inductance1);
                                break;
                        case "L2":
                                pendingProperty = new ComponentValue(null, name, 7, inductance2, inductance2);
                                break;
                        case "TLE1":
                                pendingProperty = new ComponentValue(null, name, -3, tleLength1, tleLength1);
                                break;
                        case "TLE2":
                                pendingProperty = new ComponentValue(null, name, -3, tleLength2, tleLength2);
                                break;
                }
        }

        // See if the component was selected
        if(pendingProperty != null)
        {
                // Show a dialog so that we can edit it
                PropertyDialog.show(getActivity(), this, false, pendingProperty, null, null, null);
        }
    }

    // This is run when a selection in the transformation type spinner has been made
    @Override
    public void onItemSelected(final AdapterView parent, @SuppressWarnings("UnusedParameters") final View view, @SuppressWarnings("UnusedParameters") final int position, @SuppressWarnings("UnusedParameters") final long id)
    {
        // Show the schematic of the selected type
        switch((SchematicType) parent.getSelectedItem())
        {
                // The new layout is installed before resetState runs. resetState reads the
                // selected type and pushes that type's values into the schematic, so it must see
                // the new parts.
                case CapacitanceInductance:
                        schematic.setSchematic(buildCapIndSchematic());
                        break;
                case SteppedImpedance:
                        schematic.setSchematic(buildSteppedSchematic());
                        break;
                case Coupled1:
                        schematic.setSchematic(buildCoupled1Schematic());
                        break;
                case Coupled2:
                        schematic.setSchematic(buildCoupled2Schematic());
                        break;
                case Coupled3:
                        schematic.setSchematic(buildCoupled3Schematic());
                        break;
        }

        // Reset the state
        resetState();
    }

    // This is required for this interface
    @Override
    public void onSelectionChanged(@SuppressWarnings("UnusedParameters") final int index)
    {
        // Nothing to do
    }

    // This is required for this interface
    @Override
    public void onNothingSelected(@SuppressWarnings("UnusedParameters") final AdapterView parent)
    {
        // Nothing to do
    }

    // This saves the pending value if the user clicks OK, then updates the schematic
    @Override
    public void onClick(final View v)
    {
        // Check for the OK button
        if((v.getId() == R.string.BtnPropOkId) && (pendingProperty != null))
        {
                try
                {
                        // Set the properties
                        switch((SchematicType) typeSelector.getSelectedItem())
                        {
                                case CapacitanceInductance:
                                        // Each setter picks the field by the part name. A name the
                                        // setter does not list passes the positivity check and
                                        // changes nothing. Every setter validates before
                                        // assigning, so an AnalysisException leaves the earlier
                                        // values in place and only shows its message.
                                        setCapIndValue(pendingProperty.name, pendingProperty.primaryValue);
                                        break;
                                case SteppedImpedance:
                                        setSteppedValue(pendingProperty.name, pendingProperty.primaryValue);
                                        break;
                                case Coupled1:
                                        setCoupled1Value(pendingProperty.name, pendingProperty.primaryValue);
                                        break;
                                case Coupled2:
                                        setCoupled2Value(pendingProperty.name, pendingProperty.primaryValue);
                                        break;
                                case Coupled3:
                                        setCoupled3Value(pendingProperty.name, pendingProperty.primaryValue);
                                        break;
                        }

                        // Replace the values
                        schematic.setValues(buildSchematicParts(), 0);
                        schematic.invalidate();
                }
                catch(final AnalysisException ex)
                {
                        // Assume input problem of some kind
                        UiHelper.showErrorText(getActivity(), ex.getMessage());
                }
        }

        // Clear the pending property to prevent re-entry
        pendingProperty = null;
    }

    //endregion

    //region Lifecycle Methods

    // This is called when the configuration changes. This can occur on device rotation as well as hardware changes
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Refresh the spinner and its adapter
        typeSelector.refresh();
        ((KurodaAdapter) typeSelector.getAdapter()).refresh(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @SuppressWarnings("UnusedParameters") final ViewGroup container, @SuppressWarnings("UnusedParameters") final Bundle savedInstanceState)
    {
        // resetState below reads typeSelector and writes to schematic, so both must be built
        // before it is called.
        final Activity activity = getActivity();

        // Initialize the type selector
        typeSelector = new TypeSpinner(activity);
        // values() returns the constants in declaration order, which becomes the spinner order.
        typeSelector.setAdapter(new KurodaAdapter(SchematicType.values(), typeSelector));

        // Build the schematic view
        schematic = new SchematicView(activity, this, true);
        // The view starts on the cap/ind layout, matching the first SchematicType entry handed to
        // the adapter.
        schematic.setSchematic(buildCapIndSchematic(), 0f, 0f, 650f, 400f);

        // Build the circuit
        resetState();

        // Layout for the fragment
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Header row with the label and the type selector
        LinearLayout headerRow = new LinearLayout(activity);
        final TextView typeLabel = new TextView(activity);
        typeLabel.setText(R.string.CalcLblTransform);
        typeLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        typeLabel.setTypeface(null, Typeface.BOLD);
        headerRow.addView(typeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add the selector to the header row
        headerRow.addView(typeSelector, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // Add the header row to the layout
        layout.addView(headerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Then the main view
        layout.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Add ourselves as a listener for the spinner
        typeSelector.setOnItemSelectedListener(this);

        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // This is our layout
        return layout;
    }

    //endregion

    // Odd mode impedance of Z2 for coupled TLE 1
    private double oddImpedanceCoupled1()
    {
        // The root argument (L2 − 1/C2)·L2 stays non-negative only while L2·C2 ≥ 1, which
        // setCoupled1Value enforces. With L2/C2 above zero the root is below L2, so the result
        // stays positive and can serve as the divisor in evenImpedanceStage2. Example: Z = 50 and
        // L2 = C2 = 1 give a root of 0 and a result of 50 ohms.
        return impedance * (inductance2 - Math.sqrt((inductance2 - (1d / capacitance2)) * inductance2));
    }

    private double impedanceFromCapacitance1()
    {
        // A positive C1 keeps this finite. Example: Z = 50 gives 50 ohms at C1 = 1 and 25 ohms at
        // C1 = 2.
        return impedance / capacitance1;
    }

    // Odd mode impedance of Z1 for coupled TLE 1
    private double evenImpedanceCoupled1()
    {
        // tleLength1 is a divisor here, so TLE1 must stay above zero, which the positivity check
        // ensures. Example: with Z = 50 and TLE1 = L1 = 1, the root is √2 ≈ 1.414, the numerator
        // is 50 · 3.414 ≈ 170.7, the denominator is 2 · 2.414 + 1 ≈ 5.828, and the result is ≈
        // 29.29 ohms.
        double wrapped = Math.sqrt(inductance1 * (tleLength1 + inductance1));
        return impedance * (tleLength1 + inductance1 + wrapped) / (((inductance1 + wrapped) * 2d / tleLength1) + 1d);
    }

    private double oddImpedanceCoupled3()
    {
        // This is Z · L1 · L2 / (L2 + 2·L1). Example: Z = 50 and L1 = L2 = 1 give 50 / 3 ≈ 16.67
        // ohms.
        return impedance * (inductance1 * inductance2) / (inductance2 + inductance1 + inductance1);
    }

    private double oddImpedanceCoupled2()
    {
        // This is Z · L2 · TLE2 / (TLE2 + 2·L2). Example: Z = 50 and L2 = TLE2 = 1 give ≈ 16.67
        // ohms.
        return impedance * (inductance2 * tleLength2) / (tleLength2 + inductance2 + inductance2);
    }

    private double impedanceFromCapacitance2()
    {
        // A positive C2 keeps this finite. Example: Z = 50 gives 50 ohms at C2 = 1.
        return impedance / capacitance2;
    }

    private double evenImpedanceCoupled2()
    {
        // This is the same as Z · (2·TLE1 + 1/C2). Example: Z = 50 and C2 = TLE1 = 1 give 150
        // ohms.
        return impedance * (2d * capacitance2 * tleLength1 + 1d) / capacitance2;
    }

    // Even mode impedance of Z2 for coupled TLE 1
    private double evenImpedanceStage2()
    {
        // This divides by oddImpedanceCoupled1, which the L2·C2 ≥ 1 rule keeps above zero.
        // Example: Z = 50 and L2 = C2 = 1 give 50·1 / (1·50) = 1 ohm.
        return impedance * inductance2 / (capacitance2 * oddImpedanceCoupled1());
    }

    private double evenImpedanceCoupled1Stage2()
    {
        // This equals the numerator of evenImpedanceCoupled1. Example: Z = 50 and TLE1 = L1 = 1
        // give ≈ 170.7 ohms.
        return impedance * (tleLength1 + inductance1 + Math.sqrt(inductance1 * (tleLength1 + inductance1)));
    }

    // Even mode impedances for coupled L 3
    private double evenImpedanceCoupled3Stage2() { return impedance * inductance2;  }
    private double evenImpedanceCoupled3()
    {
        // This is the same as Z · (1/C1 + 2/C2). Example: Z = 50 and C1 = C2 = 1 give 150 ohms.
        return impedance * (capacitance2 + capacitance1 + capacitance1) / (capacitance1 * capacitance2);
    }

    // Even mode impedance of Z2 for coupled TLE 2
    private double evenImpedanceCoupled2Stage2() { return impedance * inductance2; }

    // Stub shape used for C2 in the cap/ind network
    private static SchematicElement[] buildCoupledShapes1()
    {
        // Vertical height of stub
        final float stubHeight = 50f;
        // The leads run from y 0 to 25. The left body line runs from -50 to -75 and the right one
        // from 0 to -75, while the wide segment fills 0 to -50 on the left.
        final float capacitorHeight = 75f;
        final int inductorWidth = 15;

        // Draw the shape
        return new SchematicElement[]
        {
                new Polyline(SchematicElement.WIRE, new float[] { 0f, 0f }, new float[] { 0f, 25f }),
                new Polyline(SchematicElement.WIRE, new float[] { 25f, 25f }, new float[] { 0f, 25f }),
                new Polyline(SchematicElement.FRAME, new float[] { 0f, 0f }, new float[] { -stubHeight, -capacitorHeight }),
                new Polyline(SchematicElement.FRAME, new float[] { 25f, 25f }, new float[] { 0f, -capacitorHeight }),
                new Polyline(SchematicElement.FRAME, inductorWidth, new float[] { 0f, 0f }, new float[] { 0f, -stubHeight })
        };
    }

    // Stub shape used for L2 in the cap/ind network
    private static SchematicElement[] buildCoupledShapes2()
    {
        // Vertical height of stub
        final float stubHeight = 25f;
        // The leads run from y -25 to 0. The body path goes from y 25 up to 75 on the left, across
        // to x = 25 and back down to 0, while the wide segment fills 0 to 50 on the left.
        final float capacitorHeight = 75f;
        final int inductorWidth = 15;

        // Draw the shape
        return new SchematicElement[]
        {
                new Polyline(SchematicElement.WIRE, new float[] { 0f, 0f }, new float[] { -stubHeight, 0f }),
                new Polyline(SchematicElement.WIRE, new float[] { 25f, 25f }, new float[] { -stubHeight, 0f }),
                new Polyline(SchematicElement.FRAME, new float[] { 0f, 0f, 25f, 25f }, new float[] { stubHeight, capacitorHeight, capacitorHeight, 0f }),
                new Polyline(SchematicElement.FRAME, inductorWidth, new float[] { 0f, 0f }, new float[] { 0f, stubHeight * 2f })
        };
    }

    // Coupled lines shape
    private static SchematicElement[] buildCoupledShapes3()
    {
        // Vertical height of stub
        final int stubHeight = 25;
        // Leads at y = 0 and y = -25 meet the centres of the two bars, which span -10 to 10 and
        // -35 to -15.
        final float inductorHeight = 10f;

        // Draw the shape
        return new SchematicElement[]
        {
                new Polyline(SchematicElement.WIRE, new float[] { -stubHeight, 0f }, new float[] { 0f, 0f }),
                new Polyline(SchematicElement.WIRE, new float[] { -stubHeight, 0f }, new float[] { -stubHeight, -stubHeight }),
                new Polyline(SchematicElement.WIRE, new float[] { 100f, 125f }, new float[] { 0f, 0f }),
                new Polyline(SchematicElement.WIRE, new float[] { 100f, 125f }, new float[] { -stubHeight, -stubHeight }),
                new Rectangle(SchematicElement.FRAME, 0f, -inductorHeight, 100f, inductorHeight),
                new Rectangle(SchematicElement.FRAME, 0f, -35f, 100f, -15f)
        };
    }

    // Stub shape used for C1 and L1 in the cap/ind network
    private static SchematicElement[] buildDistributedShapes()
    {
        // Vertical height of stub
        final int stubHeight = 25;
        // leadHeight is -50, so the body runs from -50 to 0, with leads from 0 to 25 above and
        // from -50 to -75 below.
        final int leadHeight = -stubHeight * 2;

        // Draw the shape
        return new SchematicElement[]
        {
                new Polyline(SchematicElement.WIRE, new float[] { 0f, 0f }, new float[] { 0f, stubHeight }),
                new Polyline(SchematicElement.WIRE, new float[] { 0f, 0f }, new float[] { leadHeight, leadHeight - stubHeight }),
                new Polyline(SchematicElement.FRAME, 15f, new float[] { 0f, 0f }, new float[] { leadHeight, 0f })
        };
    }

    // Transmission line shape
    private static SchematicElement[] buildTleShapes()
    {
        // Vertical height of stub
        final int stubHeight = 25;
        // The box from y -35 to 10 spans both lead heights, 0 and -25, on each side.
        final int tleWidth = 50;
        final int stubWidth = 25;

        // Draw the shape
        return new SchematicElement[]
        {
                new Polyline(SchematicElement.WIRE, new float[] { -stubWidth, 0f }, new float[] { 0f, 0f }),
                new Polyline(SchematicElement.WIRE, new float[] { -stubWidth, 0f }, new float[] { -stubHeight, -stubHeight }),
                new Polyline(SchematicElement.WIRE, new float[] { tleWidth, tleWidth + stubWidth }, new float[] { 0f, 0f }),
                new Polyline(SchematicElement.WIRE, new float[] { tleWidth, tleWidth + stubWidth }, new float[] { -stubHeight, -stubHeight }),
                new Rectangle(SchematicElement.FRAME, SchematicElement.FILL, 3f, 0f, -35f, tleWidth, 10f)
        };
    }

    // Converts from wavelength to electrical length
    private static double wavelengthsToDegrees(final double wavelength)
    {
        // This is the inverse of wavelengthFraction; for example, 0.125 gives 45 degrees.
        return wavelength * 360d;
    }
}
