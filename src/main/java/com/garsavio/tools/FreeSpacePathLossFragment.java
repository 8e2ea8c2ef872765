/*
 * Computes a free-space radio link budget and shows it as a labelled diagram. Frequency,
 * bandwidth, temperature, gains, losses and noise figure are always inputs, and the selected mode
 * picks which one of SNR, transmit power or distance is solved from the other two. recalculate
 * dispatches to one solver, and each solver also refreshes rxPower and pathLoss. Tapping a diagram
 * label opens a PropertyDialog for a ComponentValue kept in selectedItem; OK passes it through
 * applyInput, then recalculate, then buildResultRows. resetState draws through graphView, so
 * onCreateView must create the view before calling it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.ConversionKind;
import calc2.LengthUnit;
import calc2.TemperatureUnit;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Labeled;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * Free Space Path Loss calculator fragment
 */
public final class FreeSpacePathLossFragment
        extends BaseCircuitFragment
        implements SchematicView.SchematicListener, View.OnClickListener {

    /**
     * Draws the fixed diagram from buildPlotItems and the text rows from buildResultRows, and
     * reports taps back to this fragment.
     */
    private SchematicView graphView;

    /**
     * Frequency and bandwidth are in Hz, temperature in kelvin, gains and losses in dB, distance
     * in metres, powers in watts, noise figure and SNR in dB.
     */
    private double frequency;
    private double antennaTemperature;
    private double bandwidth;
    private double txGain;
    private double rxGain;
    private double atmosphericLoss;
    private double txLineLoss;
    private double rxLineLoss;
    private double distance;
    private double pathLoss;
    private double txPower;
    private double rxPower;
    private double noiseFigure;
    private double snr;

    /**
     * recalculate tests these in order; any other mode value recomputes nothing.
     */
    private static final int MODE_SNR = 1;
    private static final int MODE_PWR = 2;
    private static final int MODE_RNG = 3;

    /**
     * Holds the value being edited while a property dialog is open; OK and Cancel both reset it to
     * null.
     */
    private ComponentValue selectedItem = null;
    private int mode = MODE_SNR;
    /**
     * noiseFigure is always stored as a dB figure; this only sets the unit used to edit and
     * display it.
     */
    private ConversionKind noiseUnit = ConversionKind.Figure;
    /**
     * distance is always stored in metres; this only sets the unit used to edit and display it.
     */
    private LengthUnit distanceUnit = LengthUnit.km;

    /**
     * Power decibels to a linear ratio, 10^(db/10); for example 3 dB gives about 1.995.
     */
    private static double dbToRatio(final double db) {
        return Math.pow(10, db / 10.0);
    }

    /**
     * Inverse of dbToRatio; a ratio of 0 gives negative infinity and a negative ratio gives NaN.
     */
    private static double ratioToDb(final double ratio) {
        return 10.0 * Math.log10(ratio);
    }

    @Override
    final void resetState() {
        // Apply default values.
        frequency = 100e6;
        antennaTemperature = 293;
        bandwidth = 200000;
        txGain = 3;
        rxGain = 1;
        atmosphericLoss = 1;
        txLineLoss = 1;
        rxLineLoss = 1;
        distance = 50000;
        noiseFigure = 3;
        txPower = 5000.0;
        rxPower = 0.0;
        snr = 0;

        pathLoss = 0;

        // In SNR mode this overwrites snr. In power or range mode the 0 dB snr set above is the
        // target, and txPower or distance is overwritten.
        recalculate();

        // Update the plotted values.
        graphView.setValues(buildResultRows(), 0);
        graphView.invalidate();
    }

    /**
     * Speed of light divided by frequency; 100 MHz gives about 2.998 m.
     */
    private static double wavelength(final double frequency) {
        return 2.99792458E08 / frequency;
    }

    /**
     * The three losses are added in dB before the conversion, because adding dB multiplies ratios;
     * the defaults give 3 dB, about 1.995.
     */
    private double totalLossRatio() {
        return dbToRatio(atmosphericLoss + rxLineLoss + txLineLoss);
    }

    /**
     * Effective receive aperture G·λ²/(4π). With the defaults (1 dB, λ about 2.998 m) this is
     * 1.259 × 8.988 / 12.566, about 0.900 m².
     */
    private double receiverAperture() {
        final double wavelength = wavelength(frequency);
        final double gainRatio = dbToRatio(rxGain);
        return gainRatio * wavelength * wavelength / (4 * Math.PI);
    }

    /**
     * Noise power k·T·B in dBW plus the noise figure. With the defaults, 293 × 1.380649e-23 ×
     * 200000 is about 8.09e-16 W, or -150.9 dBW, and adding 3 dB gives about -147.9 dBW.
     */
    private double thermalNoiseDb() {
        // 1.380649e-23 J/K is the Boltzmann constant.
        return noiseFigure + ratioToDb(antennaTemperature * 1.380649e-23 * bandwidth);
    }

    /**
     * Depends only on distance and frequency, so each solver calls it last, after distance is
     * final. Subtracting the two logarithms divides d·f by c/(4π); for 50 km at 100 MHz that ratio
     * is about 2.096e5, about 106.4 dB.
     */
    private void updatePathLoss() {
        // Apply the Free-Space-Path-Loss formula (the constant is c / (4 * pi)):
        pathLoss = UnitFormatter.ratioToDb20(distance * frequency)
                - UnitFormatter.ratioToDb20(2.385672579618471E07);
    }

    /**
     * Friis equation solved for transmit power: Pt = Pr·L·4π·d² / (Gt·Ae).
     */
    private void computeTxPower() {
        final double gainRatio = dbToRatio(txGain);
        final double lossRatio = totalLossRatio();

        // SNR plus noise in dB gives the required received power in dBW, which is then converted
        // to watts.
        rxPower = dbToRatio(snr + thermalNoiseDb());

        txPower = rxPower * (lossRatio * 4.0 * Math.PI * distance * distance) / (gainRatio * receiverAperture());
        updatePathLoss();
    }

    /**
     * Friis equation forward: Pr = Pt·Gt·Ae / (L·4π·d²). With the defaults Gt and L are both 3 dB
     * and cancel, so Pr = 5000 × 0.900 / (12.566 × 2.5e9), about 1.43e-7 W or -68.4 dBW. The SNR
     * is then about -68.4 - (-147.9), roughly 79.5 dB.
     */
    private void computeSnr() {
        final double gainRatio = dbToRatio(txGain);
        final double lossRatio = totalLossRatio();

        rxPower = txPower * gainRatio * receiverAperture() / (lossRatio * (4 * Math.PI) * distance * distance);

        snr = ratioToDb(rxPower) - thermalNoiseDb();
        updatePathLoss();
    }

    /**
     * Friis equation solved for distance: d = sqrt(Pt·Gt·Ae / (L·Pr·4π)). Pr comes from the SNR
     * target, as in computeTxPower.
     */
    private void computeDistance() {
        final double gainRatio = dbToRatio(txGain);
        final double lossRatio = totalLossRatio();

        rxPower = dbToRatio(snr + thermalNoiseDb());

        distance = Math.sqrt(txPower * gainRatio * receiverAperture() / (lossRatio * rxPower * 4.0 * Math.PI));
        updatePathLoss();
    }

    /**
     * Exactly one solver runs, and it overwrites only its own output plus rxPower and pathLoss.
     */
    private void recalculate() {
        if (isSnrMode()) {
            computeSnr();
        } else if (isPowerMode()) {
            computeTxPower();
        } else if (isRangeMode()) {
            computeDistance();
        }
    }

    private boolean isRangeMode() {
        return mode == MODE_RNG;
    }

    private boolean isSnrMode() {
        return mode == MODE_SNR;
    }

    private boolean isPowerMode() {
        return mode == MODE_PWR;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Created before resetState, which needs it. The 525 width must stay equal to model_width
        // in buildPlotItems.
        graphView = new SchematicView(activity, this, true);
        graphView.setSchematic(buildPlotItems(), 0, -50, 525, 300);

        // Matches the SNR radio button, which is checked below, so the mode and the buttons agree
        // at start.
        mode = MODE_SNR;

        resetState();

        // Zero width with weight 1 makes the three buttons share the row equally.
        RadioGroup.LayoutParams varWidth = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // Sub-root layout of the Input-View
        LinearLayout resultLayout = new LinearLayout(activity);
        resultLayout.setOrientation(LinearLayout.VERTICAL);

        CompoundButton cb;

        // Selector for the quantity to be calculated.
        RadioGroup rg = new RadioGroup(activity);
        rg.setId(1);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        rg.setGravity(Gravity.CENTER_VERTICAL);

        // Mode "SNR"
        cb = createRadioButton(R.string.FSPathLossBtnSNR);
        cb.setChecked(true); // initially checked
        rg.addView(cb, varWidth);

        rg.addView(createRadioButton(R.string.FSPathLossBtnPwr), varWidth);
        rg.addView(createRadioButton(R.string.FSPathLossBtnRange), varWidth);

        // Show the radio-buttons.
        resultLayout.addView(rg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Show the graph
        resultLayout.addView(graphView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Keeps the window from resizing or panning when the keyboard appears over the dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return resultLayout;
    }

    @Override
    public final void onClick(final View button) {
        // One handler serves both the dialog's OK and Cancel buttons and the mode radio buttons,
        // told apart by view id.
        switch (button.getId()) {
            case R.string.BtnPropOkId:
                // Set value if a dialog is still open.
                if (selectedItem != null) {
                    try {
                        // applyInput throws before it assigns anything, so a rejected value leaves
                        // every field as it was and the recalculation is skipped.
                        applyInput(selectedItem.name, selectedItem.primaryValue, selectedItem.extraRows);
                        recalculate();

                        // Update the plotted values.
                        graphView.setValues(buildResultRows(), 0);
                        graphView.invalidate();
                    } catch (AnalysisException ex) {
                        UiHelper.showErrorText(button.getContext(), ex.getMessage());
                    } catch (NumberFormatException ex) {
                        UiHelper.showErrorText(button.getContext(), TheApp.formatString(R.string.SchExInvalidVal1, selectedItem.getDisplayName()));
                    }
                }
                // Falls through: the dialog is closed in any case.

            case R.string.BtnPropCancelId:
                // Reached after OK as well, so the edited item is dropped whether or not its value
                // was accepted.
                selectedItem = null;
                break;

            case R.string.FSPathLossBtnPwr:
            case R.string.FSPathLossBtnRange:
            case R.string.FSPathLossBtnSNR:
                RadioButton radioButton = (RadioButton) button;
                // The mode changes only when the tapped button ends up checked.
                if (radioButton.isChecked()) {
                    switch (button.getId()) {
                        case R.string.FSPathLossBtnPwr:
                            mode = MODE_PWR;
                            break;
                        case R.string.FSPathLossBtnRange:
                            mode = MODE_RNG;
                            break;
                        case R.string.FSPathLossBtnSNR:
                            mode = MODE_SNR;
                            break;
                    }
                }

                // Update the plotted values.
                graphView.setValues(buildResultRows(), 0);
                graphView.invalidate();

                break;
        }
    }

    /**
     * The string id is used both as the label and as the view id, and this fragment receives the
     * click.
     */
    private RadioButton createRadioButton(final int id) {
        RadioButton cb;
        cb = new RadioButton(getActivity());
        cb.setText(id);
        cb.setId(id);
        cb.setOnClickListener(this);
        return cb;
    }

    /**
     * Selection changes need no handling; only taps on elements open a dialog.
     */
    @Override
    public final void onSelectionChanged(final int selectedIndex) {
    }

    /**
     * Maps the tapped label to an editable ComponentValue. The output of the current mode (">D",
     * "S" or ">T") and labels with no case here, such as "R", "W" or "A", create no item, so no
     * dialog opens for them.
     */
    @Override
    public final void onElementTapped(final int index, final SchematicElement component) {
        // Show a dialog to change the value of the component.
        if (component instanceof Labeled) {
            Labeled labeled = (Labeled) component;
            String label = labeled.getLabel();

            double e;
            switch (label) {
                case "F":
                    e = frequency;
                    // The current value is passed twice, and the assignment to e inside the calls
                    // below does the same.
                    selectedItem = new ComponentValue(null, label, -18, e, e);
                    break;

                case "AT":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblAntTemp), -16, antennaTemperature, TemperatureUnit.Kelvin);
                    break;

                case "B":
                    e = bandwidth;
                    selectedItem = new ComponentValue(null, label, -19, e, e);
                    break;

                case ">GT":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblGT), -33, e = txGain, e);
                    break;

                case ">GR":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblGR), -33, e = rxGain, e);
                    break;

                case "AL":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblAtmLoss), -31, e = atmosphericLoss, e);
                    break;

                case ">TL":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblTL), -31, e = txLineLoss, e);
                    break;

                case ">RL":
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblRL), -31, e = rxLineLoss, e);
                    break;

                case "N":
                    // Converts the stored dB figure into the unit last chosen, so the dialog shows
                    // the value the way the row does.
                    e = noiseUnit.convert(noiseFigure, ConversionKind.Figure);
                    selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblRN), -42, e, noiseUnit);
                    break;

                case ">D":
                    if (!isRangeMode()) {
                        // Distance is converted from metres into the display unit for editing.
                        selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblRange), -37, e = distanceUnit.convert(distance, LengthUnit.m), distanceUnit);
                    }
                    break;

                case "S":
                    if (!isSnrMode()) {
                        selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblSNR), -31, e = snr, e);
                    }
                    break;

                case ">T":
                    if (!isPowerMode()) {
                        selectedItem = new ComponentValue(null, label, TheApp.getStringById(R.string.FSPathLossLblTPwr), -13, e = txPower, e);
                    }
                    break;
            }

            if (selectedItem != null) {
                PropertyDialog.show(this.getActivity(), this, false, selectedItem, null, null, null);
            }
        }
    }


    /**
     * Checks one edited value and stores it in its field, and throws AnalysisException with a
     * message before assigning if the value is out of range. param carries the unit chosen in the
     * dialog and is cast only for "AT", "N" and ">D".
     */
    private void applyInput(final String id, final double value, final Object param) throws AnalysisException {
        double taylor;
        switch (id) {
            case "F":
                if (value <= 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(0)));
                }

                frequency = value;
                break;

            case "AT":
                // The range check applies to the value after conversion to kelvin, so an entry in
                // another unit is judged by its kelvin value.
                taylor = TemperatureUnit.Kelvin.convert(value, (TemperatureUnit) param);

                if (taylor <= 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatKelvin(0)));
                }

                antennaTemperature = taylor;
                break;

            case "B":
                if (value <= 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(0)));
                }

                bandwidth = value;
                break;

            // Gains accept any dB value, including negative ones.
            case ">GT":
                txGain = value;
                break;

            case ">GR":
                rxGain = value;
                break;

            case "AL":
                // Losses may be zero (a ratio of 1) but not negative.
                if (value < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatDb(0)));
                }

                atmosphericLoss = value;
                break;

            case ">TL":
                if (value < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatDb(0)));
                }

                txLineLoss = value;
                break;

            case ">RL":
                if (value < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatDb(0)));
                }

                rxLineLoss = value;
                break;

            case "N":
                // Stored as a dB figure; the chosen unit is kept so the next dialog and the result
                // row use it.
                taylor = ConversionKind.Figure.convert(value, (ConversionKind) param);
                if (taylor < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatDb(0)));
                }

                noiseFigure = taylor;
                noiseUnit = (ConversionKind) param;
                break;

            case ">D":
                // In range mode the distance is the computed output, so an entered value is
                // ignored.
                if (!isRangeMode()) {
                    if (value <= 0) {
                        throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatWithUnit(0, LengthUnit.m)));
                    }

                    distanceUnit = (LengthUnit) param;
                    // The positive check above is made on the entered value; the value is then
                    // stored in metres.
                    distance = LengthUnit.m.convert(value, distanceUnit);
                }
                break;

            case "S":
                // Any SNR in dB is accepted, including zero or negative targets.
                if (!isSnrMode()) {
                    snr = value;
                }
                break;

            case ">T":
                if (!isPowerMode()) {
                    if (value <= 0) {
                        throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatWatts(0)));
                    }

                    txPower = value;
                }
                break;
        }
    }

    /**
     * Builds 15 display rows. Each row name matches a label used in buildPlotItems, and the value
     * the current mode computes is prefixed with a check mark.
     */
    private ArrayList buildResultRows() {
        final int resultCount = 16;
        ArrayList rows = new ArrayList(resultCount);
        String rowName;
        String rowValue;

        // 1) Frequency
        rowName = "F";
        rowValue = TheApp.formatString(R.string.FSPathLossFreq1, UnitFormatter.formatHertz(frequency));

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 2) Bandwidth
        rowName = "B";
        rowValue = TheApp.formatString(R.string.FSPathLossBand1, UnitFormatter.formatHertz(bandwidth));

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 3) Antenna temperature
        rowName = "AT";
        rowValue = TheApp.formatString(R.string.FSPathLossTemp1, UnitFormatter.formatKelvin(antennaTemperature));

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 4) TX power
        rowName = ">T";
        rowValue = UnitFormatter.formatWatts(txPower);
        if (isPowerMode()) {
            rowValue = "\u2713 " + rowValue;
        }
        // Kept as the fallback text for the noise row below.
        final String txPowerValue = rowValue;

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 5) RX Power
        rowName = "R";
        rowValue = UnitFormatter.formatWatts(rxPower);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 6) TX gain
        rowName = ">GT";
        rowValue = UnitFormatter.formatDbi(txGain);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 7) RX gain
        rowName = ">GR";
        rowValue = UnitFormatter.formatDbi(rxGain);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 8) Atmospheric loss
        rowName = "AL";
        rowValue = TheApp.formatString(R.string.FSPathLossAtmLoss1, UnitFormatter.formatDb(atmosphericLoss));

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 9) Loss in RX feeder cable
        rowName = ">RL";
        rowValue = UnitFormatter.formatDb(rxLineLoss);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 10) Loss in TX feeder cable
        rowName = ">TL";
        rowValue = UnitFormatter.formatDb(txLineLoss);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 11) Noise figure (an unlisted unit keeps the TX power text)
        rowName = "N";
        // A noise unit not listed in this switch leaves the transmit power text in this row.
        rowValue = txPowerValue;
        switch (noiseUnit) {
            case Factor:
                // Shows the figure as a linear factor; 3 dB shows as about 2.
                rowValue = TheApp.formatString(R.string.FSPathLossRnf1, UnitFormatter.formatNumber(UnitFormatter.dbToPowerRatio(noiseFigure)));
                break;
            case Figure:
                rowValue = TheApp.formatString(R.string.FSPathLossRNF1, UnitFormatter.formatDb(noiseFigure));
                break;
            case Temperature:
                // Shows the noise figure as an equivalent noise temperature in kelvin.
                rowValue = TheApp.formatString(R.string.FSPathLossRNT1, UnitFormatter.formatKelvin(UnitFormatter.noiseFigureDbToKelvin(noiseFigure)));
                break;
            default:
                break;
        }

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 12) Signal-Noise-Ratio (SNR)
        rowName = "S";
        rowValue = UnitFormatter.formatDb(this.snr);
        if (isSnrMode()) {
            rowValue = "\u2713 " + rowValue;
        }
        // The check mark goes inside the formatted string, so it sits next to the number.
        rowValue = TheApp.formatString(R.string.FSPathLossSNR1, rowValue);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 13) Wavelength of the used frequency
        rowName = "W";
        rowValue = TheApp.formatString(R.string.FSPathLossWLength1, UnitFormatter.formatMetres(wavelength(frequency)));

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 14) Calculated path loss (Without losses of Tx and RX line)
        rowName = "A";
        rowValue = UnitFormatter.formatDb(this.pathLoss);

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        // 15) Range
        rowName = ">D";
        // The stored metres are converted to the display unit chosen in the last distance edit.
        rowValue = UnitFormatter.formatConverted(distance, LengthUnit.m, distanceUnit);
        if (isRangeMode()) {
            rowValue = "\u2713 " + rowValue;
        }

        rows.add(new ComponentValue(null, rowName, -49, rowValue));

        return rows;
    }

    /**
     * Builds the static diagram: transmitter parts on the left, receiver parts placed from the
     * right edge, a distance dimension, an attenuation arrow and text labels. Each label name is
     * the key used by onElementTapped and buildResultRows.
     */
    private static ArrayList buildPlotItems() {
        final float arrowResolution = 3.0f;
        SchematicElement[] arrowTemplate = {
                // First line of arrow
                new Polyline(SchematicElement.FRAME, arrowResolution, new float[]{50, 50}, new float[]{0, 25}),
                // Arrow top
                new Rectangle(SchematicElement.WIRE, SchematicElement.FILL, arrowResolution, 0, -50, 100, 0)
        };
        // Same as arrowTemplate plus an antenna outline; it is used for the receiver.
        SchematicElement[] antenaTemplate = {
                // First line of arrow
                new Polyline(SchematicElement.FRAME, arrowResolution, new float[]{50, 50}, new float[]{0, 25}),
                // Arrow top
                new Rectangle(SchematicElement.WIRE, SchematicElement.FILL, arrowResolution, 0, -50, 100, 0),
                // Antenna
                new Polyline(SchematicElement.FILL, arrowResolution, new float[]{25, 35, 65, 75}, new float[]{-40, -10, -10, -40}),
        };
        // The two gain arcs mirror each other by the sign of the sweep angle, one for each side.
        SchematicElement[] arrowRightTemplate = {
                // First line of arrow
                new Polyline(SchematicElement.FRAME, arrowResolution, new float[]{-50, 0}, new float[]{-25, -25}),
                new Ellipse(25, -25, 25, 25, -90, -180f, SchematicElement.WIRE)
        };
        SchematicElement[] arrowLeftTemplate = {
                // First line of arrow
                new Polyline(SchematicElement.FRAME, arrowResolution, new float[]{25, 75}, new float[]{-25, -25}),
                new Ellipse(0, -25, 25, 25, -90, 180f, SchematicElement.WIRE)
        };
        // The feeder line with its loss box, shared by the transmit and receive sides.
        SchematicElement[] lineTemplate = {
                // Antenna line
                new Polyline(SchematicElement.ACCENT, new float[]{0, 0}, new float[]{-75, 0}),
                // Line box
                new Polyline(SchematicElement.FRAME, new float[]{-10, -10, 10, 10, -10}, new float[]{-65, -10, -10, -65, -65}),
        };

        // This must match the 525 width passed to setSchematic in onCreateView, because the
        // receiver-side parts are placed from this right edge.
        final float model_width = 525.0f;
        Component gt = new Component(0, 100, arrowTemplate, ">T", 10, -25, 0, -75);
        Component gtl = new Component(100, 225, arrowRightTemplate, ">GT", 20, -20, 20, -40);
        Component tl = new Component(50, 200, lineTemplate, ">TL", 20, -35, 20, -60);
        Component gr = new Component(model_width - 175, 100, antenaTemplate, "R", 10, -25, 0, -75);
        // The receive-side labels use negative offsets and a trailing 1, unlike the transmit side,
        // so their text sits on the inner side.
        Component grl = new Component(model_width - 200, 225, arrowLeftTemplate, ">GR", -35, -20, 5, -40, 1);
        Component rl = new Component(model_width - 125, 200, lineTemplate, ">RL", -55, -35, -20, -60, 1);

        Dimension dist = new Dimension(">D", 1, 125, 325, 125, 75);

        ArrowLine attenuator = new ArrowLine(SchematicElement.WIRE, new float[]{200, 250}, new float[]{215, 215}).setArrows(0, 2);


        ArrayList plotItems = new ArrayList();
        plotItems.add(gt);
        plotItems.add(gtl);
        plotItems.add(tl);
        plotItems.add(gr);
        plotItems.add(grl);
        plotItems.add(rl);

        plotItems.add(attenuator);
        plotItems.add(dist);

        plotItems.add(new TextLabel("AL", 100, 275));

        plotItems.add(new TextLabel("F", 0, 0));
        plotItems.add(new TextLabel("W", 0, -25));
        // 525 × 3 / 7 is 225, which puts the loss caption and its value "A" at the same x
        // position.
        plotItems.add(new TextLabel(model_width * 3 / 7, 50, TheApp.getStringById(R.string.FSPathLossLoss), 2));
        plotItems.add(new TextLabel("A", model_width * 3 / 7, 25, 2));
        // Placed relative to the right edge, like the other receive-side parts.
        plotItems.add(new TextLabel("AT", model_width - 75, 240, 1));

        // The noise figure, bandwidth and SNR labels are stacked in a column at x = 250.
        plotItems.add(new TextLabel("N", 250, 0));
        plotItems.add(new TextLabel("B", 250, -25));
        plotItems.add(new TextLabel("S", 250, -50));

        return plotItems;
    }
}
