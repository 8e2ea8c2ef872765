package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

/** Fragment for calculating Yagi-Uda antenna dimensions.
 */
public final class YagiFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{

    /** Input fields. */
    private EditText frequencyField = null;
    private EditText elementCountField = null;
    private EditText elementDiameterField = null;
    private EditText boomDiameterField = null;

    /** Spinners for input fields. */
    private Spinner unitSpinner;
    private Spinner mountingSpinner;

    /** Schematic view. */
    private SchematicView schematicView = null;

    /** Store the currently selected unit. */
    private LengthUnit2 currentUnit;

    /** Return the currently selected units.
     * @return Currently selected length units.
     */
    private LengthUnit2 selectedUnit()
    {
        // The adapter is built from LengthUnit2.values(), so every item is a LengthUnit2.
        return (LengthUnit2) unitSpinner.getSelectedItem();
    }

    /** Convert the displayed field values to the currently selected units. */
    private void convertFields()
    {
        LengthUnit2 newUnit = selectedUnit();
        try
        {
            // Converts from the unit the text was entered in to the newly selected one. Frequency
            // and element count are not lengths and keep their text.
            elementDiameterField.setText(UnitFormatter.formatNumber(newUnit.convert(UnitFormatter.parseValue(elementDiameterField.getText().toString()), currentUnit)));
        }
        catch (NumberFormatException ex)
        {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        try
        {
            boomDiameterField.setText   (UnitFormatter.formatNumber(newUnit.convert(UnitFormatter.parseValue(boomDiameterField   .getText().toString()), currentUnit)));
        }
        catch (NumberFormatException ex)
        {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        // Updated even after a parse failure, so the next conversion starts from the newly
        // selected unit.
        currentUnit = newUnit;
    }

    /** Spacings between neighbouring elements, in wavelengths. The last value repeats for further elements. */
    private static final double[] elementSpacings =
    {
        0.200,
        0.075,
        0.180,
        0.215,
        0.250,
        0.280,
        0.300,
        0.315,
        0.330,
        0.345,
        0.360,
        0.375,
        0.390,
        0.400,
        0.400
    };

    /** Director length fit coefficients, five per row, ordered by director diameter in wavelengths. */
    private static final double[] fitCoefficients =
    {
      // diameter, b,       c,       d,       e
        0.001, 0.4711, 0.018  , 0.08398, 0.965,
        0.003, 0.4620, 0.01941, 0.08543, 0.9697,
        0.005, 0.4538, 0.02117, 0.09510, 1.007,
        0.007, 0.4491, 0.02274, 0.08801, 0.9004,
        0.010, 0.4421, 0.02396, 0.10270, 1.038,
        0.015, 0.4358, 0.02558, 0.11490, 1.034,
        0.020, 0.4268, 0.02614, 0.11120, 1.036
    };


    /** Calculate the Yagi antenna dimensions and update the schematic. */
    private void calculate()
    {
        try
        {
            // Parse the fields.
            final double frequencyM     = UnitFormatter.parseValue(frequencyField     .getText().toString());
            // Truncates, so "5.9" becomes 5 elements.
            final int    elementCount   = (int) UnitFormatter.parseValue(elementCountField   .getText().toString());
            final double elementDiaEdit = UnitFormatter.parseValue(elementDiameterField.getText().toString());
            // Positions 0 and 1 become 1 and 2, which take the boom correction. Position 2, the
            // default, becomes 3, which takes none.
            final int    mountingIndex  = mountingSpinner.getSelectedItemPosition() + 1;
            final double boomDiaEdit    = UnitFormatter.parseValue(boomDiameterField   .getText().toString());

            // Save the currently selected units.
            currentUnit = selectedUnit();

            // Construct the schematic, converting dimensions from selected units to millimeters.
            showSchematic(buildYagiSchematic(frequencyM, elementCount, LengthUnit2.mm.convert(elementDiaEdit, currentUnit), LengthUnit2.mm.convert(elementDiaEdit, currentUnit), mountingIndex, LengthUnit2.mm.convert(boomDiaEdit, currentUnit)));
        }
        catch (AnalysisException | NumberFormatException ex)
        {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
    }

    /** Build a schematic of a Yagi antenna.
     * @param frequency          Proposed operating frequency, MHz.
     * @param elementCount       Number of elements in the array.
     * @param elementDiameterMM  Diameter of the driven element, mm.
     * @param directorDiameterMM Diameter of the director elements, mm.
     * @param mountingIndex      1-based index of the selected boom mounting type.
     * @param boomDiameterMM     Diameter of the boom, mm.
     * @return                   Yagi antenna schematic at the correct scale.
     * @throws AnalysisException An input is out of range.
     */
    private ArrayList buildYagiSchematic(final double frequency, final int elementCount, final double elementDiameterMM, final double directorDiameterMM, final int mountingIndex, final double boomDiameterMM)
            throws AnalysisException
    {
        // Check limits.
        if (frequency <= 0)
        {
            throw new AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1
                ,UnitFormatter.formatHertz(0.0)
            ));
        }
        if (elementCount < 5 || elementCount > 100)
        {
            throw new AnalysisException(TheApp.getStringById(R.string.YagiExElements));
        }

        // Wavelength from the speed of light in km/s and the frequency in MHz.
        final double wavelengthMM = 299792.458 / frequency;
        // At 430 MHz: 697.2 mm / 75 ≈ 9.30 mm, shown in the gap label.
        final double concOffsetMM = wavelengthMM / 75;
        final double wavelengthIN = wavelengthMM / 25.4;

        // Check boom range.
        double realBoomDiam;
        double booms = 0.0;
        if (mountingIndex < 3) // Not plastic.
        {
            realBoomDiam = boomDiameterMM / wavelengthMM;
            // The boom diameter is in wavelengths here. The upper limit of 0.06 is about 41.8 mm
            // at 430 MHz.
            if (realBoomDiam <= 0 || realBoomDiam > 0.06)
            {
                throw new AnalysisException(TheApp.formatString(R.string.YagiExBoomDiaOffRange2
                    ,UnitFormatter.formatWithUnit(wavelengthMM * 0.06, LengthUnit2.mm  )
                    ,UnitFormatter.formatWithUnit(wavelengthIN * 0.06, LengthUnit2.inch)
                ));
            }
            // Find boom correction.
            booms = 733 * realBoomDiam * (0.055 - realBoomDiam) - 504 * realBoomDiam * (0.030 - realBoomDiam);
            if (mountingIndex == 2)  // Insulated.
            {
                // Halved before the second multiplication by realBoomDiam.
                booms *= 0.5;
            }
        }
        else // Plastic.
        {
            realBoomDiam = boomDiameterMM;
        }
        // For plastic mounting booms is still 0, so the product stays 0 whatever realBoomDiam
        // holds. Example for metal mounting at 0.02 wavelengths: 733*0.02*0.035 - 504*0.02*0.01 ≈
        // 0.412, times 0.02 gives about 0.0082.
        booms *= realBoomDiam;

        final double drivenElementDiameter = elementDiameterMM / wavelengthMM;
        // The range 0.001 to 0.02 wavelengths matches the first and last fitCoefficients rows. At
        // 430 MHz this is about 0.70 to 13.9 mm.
        if (drivenElementDiameter < 0.001 || drivenElementDiameter > 0.02)
        {
            throw new AnalysisException(TheApp.formatString(R.string.YagiExDrivenDiaOffRange4
                ,UnitFormatter.formatWithUnit(wavelengthMM * 0.001, LengthUnit2.mm  )
                ,UnitFormatter.formatWithUnit(wavelengthMM * 0.020, LengthUnit2.mm  )
                ,UnitFormatter.formatWithUnit(wavelengthIN * 0.001, LengthUnit2.inch)
                ,UnitFormatter.formatWithUnit(wavelengthIN * 0.020, LengthUnit2.inch)
            ));
        }

        final double directorElementDiameter = directorDiameterMM / wavelengthMM;
        if (directorElementDiameter < 0.001 || directorElementDiameter > 0.02)
        {
            throw new AnalysisException(TheApp.formatString(R.string.YagiExDirectorDiaOffRange4
                ,UnitFormatter.formatWithUnit(wavelengthMM * 0.001, LengthUnit2.mm  )
                ,UnitFormatter.formatWithUnit(wavelengthMM * 0.020, LengthUnit2.mm  )
                ,UnitFormatter.formatWithUnit(wavelengthIN * 0.001, LengthUnit2.inch)
                ,UnitFormatter.formatWithUnit(wavelengthIN * 0.020, LengthUnit2.inch)
            ));
        }

        // For N elements there are N-1 positions (driven element and directors, measured from the
        // reflector at 0) and N-2 director lengths. The lower limit of 5 keeps both arrays
        // non-empty.
        final int arrayAxis = elementCount - 1;
        final double drivLengths[] = new double[elementCount - 2];

        // Element positions from the reflector, in wavelengths.
        final double positionsWL[] = new double[arrayAxis];
        for (int i = 0; i < arrayAxis; ++i)
        {
            // Past the 15th spacing the last entry, 0.400, is reused for every further element.
            final double spacing = elementSpacings[i < elementSpacings.length ? i : elementSpacings.length - 1];
            positionsWL[i] = i == 0 ? spacing : positionsWL[i - 1] + spacing;
        }

        // Find gain.
        final double gdbi = 11.35 + 3.39 * Math.log(positionsWL[elementCount - 2]);

        // Find the director half lengths from the fit coefficients, interpolating linearly between rows.
        for (int i = 0; i < fitCoefficients.length; i += 5)
        {
            // Get fitting coefficients.
            final double a = fitCoefficients[i];
            final double b = fitCoefficients[i + 1];
            final double c = fitCoefficients[i + 2];
            final double d = fitCoefficients[i + 3];
            final double e = fitCoefficients[i + 4];

            // Only an exact floating-point match skips interpolation. A diameter of exactly 0.020
            // lands here, because no row lies above it.
            if (a == directorElementDiameter) // Found value without interpolation.
            {
                for (int j = 1; j < arrayAxis; ++j)
                {
                    // j numbers the directors from 1, so Math.log(j) is 0 for the first director.
                    drivLengths[j - 1] = (b - Math.log(j) * c) * (1.0 - Math.exp(-e * j) * d) + booms;
                }
                break;
            }
            if (a > directorElementDiameter) // Found approximate value with interpolation.
            {
                // i is at least 5 here. The first row's diameter 0.001 equals the lower limit
                // checked above, so row 0 either matches exactly or lies below the director
                // diameter.
                final double a1 = fitCoefficients[i - 5]; // Lower fit coefficients.
                final double b1 = fitCoefficients[i - 4];
                final double c1 = fitCoefficients[i - 3];
                final double d1 = fitCoefficients[i - 2];
                final double e1 = fitCoefficients[i - 1];

                // Position of the diameter between the two rows.
                final double lambda = (directorElementDiameter - a1) / (a - a1);

                for (int j = 1; j < arrayAxis; ++j)
                {
                    final double lower = (b1 - Math.log(j) * c1) * (1.0 - Math.exp(-e1 * j) * d1);
                    final double upper = (b  - Math.log(j) * c ) * (1.0 - Math.exp(-e  * j) * d );

                    drivLengths[j - 1] = lower + (upper - lower) * lambda + booms;
                }
                break;
            }
        }

        // Reflector and driven element lengths, in half wavelengths.
        final double reflectorLength = booms + (-20.0 / (Math.log(2.0 / directorElementDiameter) * 186.8769 - 320.0) + 1.0) * 0.5;
        // Example with 0.00717: (0.4777 - 0.0075 + 1.0763 * 0.43363) / 2 ≈ 0.468. Times a 348.6 mm
        // half wavelength at 430 MHz, that is about 163 mm per side.
        final double elemLength = (0.4777 - 1.0522 * drivenElementDiameter + Math.pow(drivenElementDiameter, -0.014891) * 0.43363) / 2.0;

        final ArrayList schematic = new ArrayList<>();
        // Cast to float, so the half wavelength keeps only single precision.
        final double halfWavelengthMM = (float) (149896.229 / frequency);
        // Maps the second spacing entry (0.075), measured against the half wavelength, to 30
        // drawing units. At 430 MHz this is 30 / 26.1 mm ≈ 1.15 units per mm.
        final float scale = (float) (30.0 / (elementSpacings[1] * halfWavelengthMM));
        final float reflectorHalfLenMM = (float) (reflectorLength * halfWavelengthMM);
        final float reflectorHalfLenPx = scale * reflectorHalfLenMM;
        // The boom's x position is never below 300, which leaves room on the left for the element
        // half lengths and labels.
        final float boomX = Math.max(300.0f, (float) elementSpacings[elementSpacings.length - 1] * scale);
        final float boomDiaPx = scale * (float) boomDiameterMM;
        final float directorDiaMM = (float) directorDiameterMM;
        final float directorElementDiameterPx = scale * directorDiaMM;
        final float reflectorEndPx = reflectorHalfLenPx + boomX;

        // Vertical step between the text rows, which are stacked at negative y above the
        // reflector.
        final float LINE = 25.0f;

        // Text alignments used: 1, 2 and 8.
        // Draw the reflector.
        schematic.add(new Polyline(SchematicElement.WIRE, directorElementDiameterPx, new float[] {boomX - reflectorHalfLenPx, reflectorEndPx}, new float[] {0.0f, 0.0f}));
        // The reflector is drawn and labelled as twice the computed half length.
        final float reflectorLenMM = reflectorHalfLenMM + reflectorHalfLenMM;
        schematic.add(new TextLabel(reflectorEndPx + boomDiaPx, 0.0f, String.format("%s = %s", UnitFormatter.formatWithUnit(reflectorLenMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(reflectorLenMM / 25.4f, LengthUnit2.inch)), 8));

        // Draw the driven element and the directors.
        float prevPosMM = 0.0f;
        for (int i = 0; i < arrayAxis; ++i)
        {
            final float posMM = (float) (positionsWL[i] * wavelengthMM);
            final float sepMM = posMM - prevPosMM;
            final float posPx = scale * posMM;
            // Midpoint between this element and the previous one, where the spacing label goes.
            // For i == 0 the previous position is the reflector at 0.
            final float midPx = (0.5f * sepMM + prevPosMM) * scale;
            final float halfLenMM;
            final float halfLenPx;
            if (i == 0) // Driven element.
            {
                halfLenMM = (float) (elemLength * halfWavelengthMM);
                halfLenPx = scale * halfLenMM;
                schematic.add(new Polyline(SchematicElement.WIRE, (float) elementDiameterMM * scale, new float[] {boomX - halfLenPx, boomX + halfLenPx}, new float[] {posPx, posPx}));
            }
            else // Directors.
            {
                halfLenMM = (float) (drivLengths[i - 1] * halfWavelengthMM);
                halfLenPx = scale * halfLenMM;
                schematic.add(new Polyline(SchematicElement.WIRE, directorElementDiameterPx, new float[] {boomX - halfLenPx, boomX + halfLenPx}, new float[] {posPx, posPx}));
            }

            // Spacing from the previous element, position along the boom and element length.
            schematic.add(new TextLabel(boomX + boomDiaPx, midPx, String.format("%s = %s", UnitFormatter.formatWithUnit(sepMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(sepMM / 25.4f, LengthUnit2.inch)), 8));
            schematic.add(new TextLabel(boomX - boomDiaPx, posPx - LINE, String.format("%s = %s", UnitFormatter.formatWithUnit(posMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(posMM / 25.4f, LengthUnit2.inch)), 1));
            final float elemLenMM = halfLenMM + halfLenMM;
            schematic.add(new TextLabel(halfLenPx + boomX + boomDiaPx, posPx, String.format("%s = %s", UnitFormatter.formatWithUnit(elemLenMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(elemLenMM / 25.4f, LengthUnit2.inch)), 8));
            prevPosMM = posMM;
        }

        // Draw the boom and mark the feed point of the driven element.
        schematic.add(new Polyline(SchematicElement.WIRE, boomDiaPx, new float[] {boomX, boomX}, new float[] {0.0f, scale * prevPosMM}));
        // The feed point sits on the driven element, the first position.
        final float feedPointPx = (float) (positionsWL[0] * wavelengthMM) * scale;
        schematic.add(new Ellipse(boomX, feedPointPx, boomDiaPx, 0xFFB00000 /* dark red */));
        // The second value is the same gain less 2.15 dB.
        schematic.add(new TextLabel(boomX, scale * (prevPosMM + directorDiaMM), getString(R.string.AntYagiGain2, UnitFormatter.formatNumber(gdbi), UnitFormatter.formatNumber(gdbi - 2.15)), 2));

        // Find vertical and horizontal beam angles and the stacking distances from the gain.
        final double beamRatio = Math.exp(gdbi * -0.264152) * 4.03306 + 1.0;
        // thetaE * thetaH always equals 37632 / G and thetaH / thetaE equals beamRatio, where G is
        // the linear gain. At 9.99 dBi this gives about 54 and 70 degrees.
        final double thetaE = Math.sqrt(37632.0 / (Math.pow(10.0, gdbi / 10.0) * beamRatio));
        final double thetaH = Math.sqrt(beamRatio * 37632.0 / Math.pow(10.0, gdbi / 10.0));
        // atan(1) / 90 equals π/360, giving the half angle in radians. The resulting spacing is in
        // wavelengths and is scaled by wavelengthMM or wavelengthIN when displayed.
        final double sigE = 1.0 / (Math.sin(thetaE * Math.atan(1.0) / 90.0) * 2.0);
        final double sigH = 1.0 / (Math.sin(thetaH * Math.atan(1.0) / 90.0) * 2.0);

        // 0.003 wavelengths is about 2.09 mm at 430 MHz.
        schematic.add(new TextLabel(boomX, -LINE, getString(R.string.AntYagiTolerance2, UnitFormatter.formatWithUnit(wavelengthMM * 0.003, LengthUnit2.mm), UnitFormatter.formatWithUnit(wavelengthIN * 0.003, LengthUnit2.inch)), 2));
        schematic.add(new TextLabel(boomX, -2 * LINE, getString(R.string.AntYagiGap2, UnitFormatter.formatWithUnit(concOffsetMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(concOffsetMM / 25.4, LengthUnit2.inch)), 2));
        schematic.add(new TextLabel(boomX, -3 * LINE, getString(R.string.AntYagiBeam2, UnitFormatter.formatDegrees(thetaE), UnitFormatter.formatDegrees(thetaH)), 2));
        schematic.add(new TextLabel(boomX, -4 * LINE, getString(R.string.AntYagiStack), 2));
        schematic.add(new TextLabel(boomX, -5 * LINE, getString(R.string.AntYagiStackE2, UnitFormatter.formatWithUnit(sigE * wavelengthMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(sigE * wavelengthIN, LengthUnit2.inch)), 2));
        schematic.add(new TextLabel(boomX, -6 * LINE, getString(R.string.AntYagiStackH2, UnitFormatter.formatWithUnit(sigH * wavelengthMM, LengthUnit2.mm), UnitFormatter.formatWithUnit(sigH * wavelengthIN, LengthUnit2.inch)), 2));

        return schematic;
    }

    /** Display a schematic of the antenna.
     * @param schematic The schematic
     */
    private void showSchematic(ArrayList schematic)
    {
        schematicView.setSchematic(schematic);
        schematicView.invalidate();
    }

    /** Fill the inputs with default values and calculate. */
    @Override
    final void resetState()
    {
        frequencyField.setText   ("430");
        elementCountField.setText("5");
        // Defaults are given in millimetres and converted to whatever unit the spinner shows.
        elementDiameterField.setText(UnitFormatter.formatNumber(selectedUnit().convert(5.0, LengthUnit2.mm)));
        boomDiameterField.setText   (UnitFormatter.formatNumber(selectedUnit().convert(15.0, LengthUnit2.mm)));
        // Also records the selected unit in currentUnit, which later unit conversions start from.
        calculate();
    }

    // Implement the OnClickListener interface.
    /** Called when a view is clicked. */
    @Override
    public final void onClick(final View v)
    {
        calculate();
        UiHelper.hideKeyboard(getActivity());
    }

    /** Create the view and controls now that its context is valid. */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Nothing from savedInstanceState to retrieve.
        final Activity parent = getActivity();

        // Controls.
        frequencyField      = UiHelper.createInputEdit(parent, 1);
        elementCountField   = UiHelper.createInputEdit(parent, 1);
        elementDiameterField= UiHelper.createInputEdit(parent, 2);
        boomDiameterField   = UiHelper.createInputEdit(parent, 3);

        unitSpinner = new Spinner(parent);
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(parent, LengthUnit2.values()));
        unitSpinner.setSelected(false);
        unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false); // No delayed calc when selection changes.

        mountingSpinner = new Spinner(parent);
        mountingSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(parent, getResources().getStringArray(R.array.CalcLblYagiBoomMounting)));
        mountingSpinner.setSelected(false);
        mountingSpinner.setSelection(2, false); // No delayed calc when selection changes.

        // Construct Yagi-Uda schematic.
        schematicView = new SchematicView(parent, null, true);

        // Initialize controls with data.
        resetState();

        // Layouts creating a column.
        final  LinearLayout topLayout = new LinearLayout(parent);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Input fields - row 1.
        final LinearLayout layout0 = new LinearLayout(parent);
        layout0.setGravity(Gravity.CENTER_VERTICAL);
        layout0.addView(UiHelper.createRightTextRes(parent, R.string.CalcLblFreqM));
        layout0.addView(frequencyField   , rowParams);
        layout0.addView(UiHelper.createRightTextRes(parent, R.string.CalcLblElmNum));
        layout0.addView(elementCountField, rowParams);
        topLayout.addView(layout0);

        // Input fields - row 2.
        final LinearLayout layout1 = new LinearLayout(parent);
        layout1.setGravity(Gravity.CENTER_VERTICAL);
        layout1.addView(UiHelper.createRightTextRes(parent, R.string.CalcLblElmDiameter));
        layout1.addView(elementDiameterField, rowParams);
        layout1.addView(UiHelper.createRightTextRes(parent, R.string.CalcLblBoomDiameter));
        layout1.addView(boomDiameterField, rowParams);
        layout1.addView(unitSpinner);
        topLayout.addView(layout1, topParams);

        // Command row.
        final LinearLayout layout2 = new LinearLayout(parent);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        layout2.addView(mountingSpinner, rowParams);
        final Button computeButton = new Button(parent);
        computeButton.setText(R.string.CalcBtnCompute);
        layout2.addView(computeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        topLayout.addView(layout2, topParams);

        // Schematic diagram.
        topLayout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Set listeners last, so they aren't called during construction.
        computeButton.setOnClickListener  (this);
        // Only the unit spinner has a listener. A new mounting choice takes effect on the next
        // Compute.
        unitSpinner.setOnItemSelectedListener(this);

        // The keyboard then overlays the window instead of resizing it. This applies to the whole
        // activity window, not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return topLayout;
    }

    // Implement the OnItemSelectedListener interface.
    /** Respond to changing unit spinner selection.
     * @param parent Spinner raising the event.
     * @param view   View raising the event.
     * @param pos    0-based position in the spinner.
     * @param id     Id of the selected item.
     */
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {convertFields();}

    /** Do nothing if the selection is cleared.
     * @param parent Spinner raising the event.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent)
    {
    }
}
