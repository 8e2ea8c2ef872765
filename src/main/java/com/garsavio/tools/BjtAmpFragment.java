/*
 * Models a voltage-divider-biased NPN common-emitter stage as a tappable schematic. The operating
 * point lives in the double fields, and every other figure is derived from them. onCreateView
 * builds the SchematicView from createComponents and calls resetState, which loads defaults, runs
 * recalculateBias and pushes buildPropertyList into the view, so the view must exist before
 * resetState runs. Tapping a labeled element in onElementTapped stores m_selectedProperty and
 * opens PropertyDialog. Its OK button reaches onClick, which hands the value to applyProperty to
 * validate it and re-derive dependent fields, then rebuilds the list. Collector current is never
 * stored: collectorCurrent recomputes it from Rc, Vcc and Vc, or from Ve, Re and beta when Rc is
 * zero.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.TemperatureUnit;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

final public class BjtAmpFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener {

    /**
     * Upper limit for Vbe edits in applyProperty; the lower bound is any value above zero.
     */
    private static final double VBE_MAX = 3.0;

    // Temperature is kept in Kelvin.
    private double m_Temperature;
    /**
     * Current gain; base and emitter currents are derived from Ic through it, so applyProperty
     * rejects values at or below zero.
     */
    private double m_Beta;
    private double m_Vbe;
    /**
     * Supply voltage; an edit must exceed three times Vbe, and it moves Vc to mid-supply when
     * there is a collector resistor.
     */
    private double m_Vcc;
    /**
     * R1 runs from m_Vb to the base node and R2 from the base node to ground, as the formulas in
     * updateQuiescent and the RB1 and RB2 cases show.
     */
    private double m_R1;
    private double m_R2;
    private double m_Re;
    /**
     * Rc of zero is a legal state meaning no collector resistor, and several methods branch on it.
     */
    private double m_Rc;
    /**
     * Small-signal emitter resistance, kept at thermal voltage over Ic by updateSmallSignalRes,
     * except that a direct re edit instead moves Ic to match it.
     */
    private double m_re;
    /**
     * Base source resistance; it feeds only the noise figures and its own label.
     */
    private double m_Rb;
    /**
     * Derived from Re and the emitter current by updateEmitterVoltage, except on the Ic, Ve and re
     * edit paths when Rc is zero.
     */
    private double m_Ve;
    /**
     * Top of the bias divider, separate from m_Vcc; it starts equal to Vcc, but a Vcc edit leaves
     * it unchanged.
     */
    private double m_Vb;
    private double m_Vc;
    /**
     * Output swing used by distortion(); recalculateBias clamps it into range and resetDistortion
     * sets it to zero.
     */
    private double m_DistortV;
    /**
     * Early voltage, stored as a positive magnitude.
     */
    private double m_Va;

    private SchematicView m_schematic_view;
    /**
     * The value being edited in PropertyDialog: set on tap, read and cleared on OK, cleared on
     * Cancel.
     */
    private ComponentValue m_selectedProperty = null;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay; state is set later by resetState.
     */
    public BjtAmpFragment() {

        // Nothing to do.
    }

    // SchematicView.SchematicListener:

    @Override
    final public void onSelectionChanged(int p_index) {

        // nothing to do.
    }

    /**
     * Builds an editable ComponentValue for the tapped label, with the current field value as both
     * numbers, and opens the property dialog; the result comes back through onClick.
     */
    @Override
    final public void onElementTapped(int p_index, SchematicElement p_element) {

        // Elements that are not Labeled are ignored.
        if (p_element instanceof Labeled) {
            String l_label = ((Labeled) p_element).getLabel();
            switch (l_label) {
                // The dialog edits temperature in Celsius, so the Kelvin field is converted here
                // and converted back in applyProperty; 298.15 K appears as 25 °C.
                case "T":
                    double l_celsius = TemperatureUnit.Celsius.convert(m_Temperature, TemperatureUnit.Kelvin);
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -15, l_celsius, l_celsius);
                    break;
                case "Vcc":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Vcc, m_Vcc);
                    break;
                case "Vb":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Vb, m_Vb);
                    break;
                case "Vc":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Vc, m_Vc);
                    break;
                case "Ve":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Ve, m_Ve);
                    break;
                case "Vbe":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Vbe, m_Vbe);
                    break;
                // Q1 edits the transistor's beta.
                case "Q1":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -34, m_Beta, m_Beta);
                    break;
                case "RB1":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_R1, m_R1);
                    break;
                case "RB2":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_R2, m_R2);
                    break;
                case "Rc":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_Rc, m_Rc);
                    break;
                case "Re":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_Re, m_Re);
                    break;
                case "re":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_re, m_re);
                    break;
                case "Rb":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, 1, m_Rb, m_Rb);
                    break;
                case "DVc":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_DistortV, m_DistortV);
                    break;
                case "Va":
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -11, m_Va, m_Va);
                    break;
                // Ic has no field; the value is computed on the spot, 0.6 mA with the defaults:
                // (12 − 6) V / 10 kΩ.
                case "Ic":
                    double l_ic = collectorCurrent();
                    m_selectedProperty = new ComponentValue(null,
                            l_label, -12, l_ic, l_ic);

                    break;
            }

            // Labels with no case, such as Gm or THD, make no new selection.
            if (m_selectedProperty != null) {
                PropertyDialog.show(getActivity(), this, false, m_selectedProperty, null, null, null);
            }
        }
    }

    /**
     * Restores the default operating point and redraws; it runs from onCreateView and from the
     * reset button. R1, R2, re and Ve are not set here but come out of recalculateBias.
     */
    @Override
    final void resetState() {

        // Set up the initial operating point:
        m_Temperature = 298.15;
        m_Beta = 30.0;
        m_Vbe = 0.65;
        m_Vcc = 12.0;
        m_Vb = 12.0;
        m_Vc = 6.0;
        m_DistortV = 1.0;
        m_Va = 500.0;
        m_Rc = 10.0 * 1000.0;
        m_Re = 100.0;
        m_Rb = 100.0;
        // With these defaults Ic = 6 V / 10 kΩ = 0.6 mA, re ≈ 25.69 mV / 0.6 mA ≈ 42.8 Ω, Ve = 100
        // Ω × 0.62 mA = 0.062 V and the base is at 0.712 V. That gives R2 = 0.712 V / 200 µA =
        // 3.56 kΩ and R1 = 11.288 V / 220 µA ≈ 51.3 kΩ; the 1 V swing stays within its 5.35 V
        // limit.
        recalculateBias();

        // Update schematic:
        m_schematic_view.setValues(buildPropertyList(), 0);
        m_schematic_view.invalidate();
    }

    /**
     * Handles the reset button and the dialog's OK and Cancel buttons, whose view ids are resource
     * ids, so the switch compares against R values.
     */
    @Override
    final public void onClick(View p_view) {

        switch (p_view.getId()) {
            case R.drawable.ico_reset:
                resetState();
                break;
            case R.string.BtnPropOkId:

                if (m_selectedProperty != null) {

                    try {
                        String l_label = m_selectedProperty.name;
                        // The stored name is the tapped label, so it selects the matching case in
                        // applyProperty; an unmatched name changes nothing, but the list is still
                        // rebuilt.
                        applyProperty(l_label, m_selectedProperty.primaryValue);

                        // Update component display:
                        m_schematic_view.setValues(buildPropertyList(), 0);
                        m_schematic_view.invalidate();

                    } catch (AnalysisException ae) {
                        // Range errors from applyProperty carry a message with the violated limit
                        // already formatted.
                        UiHelper.showErrorText(p_view.getContext(), ae.getMessage());

                    } catch (NumberFormatException nfe) {
                        UiHelper.showErrorText(p_view.getContext(), TheApp.formatString(R.string.SchExInvalidVal1, m_selectedProperty.getDisplayName()));

                    } finally {
                        // Clearing in finally drops the selection after success and after either
                        // error, so a rejected value must be re-entered by tapping the element
                        // again.
                        m_selectedProperty = null;
                    }
                }
                break;
            case R.string.BtnPropCancelId:
                // Cancel discards the edit without touching any field.
                m_selectedProperty = null;
                break;
        }
    }

    @Override
    final public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {

        Activity l_activity = getActivity();
        // The view is built and given its elements before resetState, which calls setValues on it.
        m_schematic_view = new SchematicView(l_activity, this, true);
        m_schematic_view.setSchematic(createComponents());

        // Start from the default operating point:
        resetState();
        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return m_schematic_view;
    }

    // Private methods:

    private void applyProperty(String p_name, double p_primaryValue) throws AnalysisException {

        // Validates one edited value and throws AnalysisException, with the limit, when it is out
        // of range. Otherwise it stores the value and re-derives dependent fields. Every throw
        // comes before the first assignment, so a rejected value changes nothing, and an unknown
        // name falls through untouched.
        switch (p_name) {
            case "Vcc":

                // With Vbe at 0.65 V the supply must exceed 1.95 V.
                double l_min_supply_v = 3 * m_Vbe;

                if (p_primaryValue <= l_min_supply_v) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolts(l_min_supply_v)));
                }

                m_Vcc = p_primaryValue;

                // Collector to mid-supply when there is a collector resistor:
                m_Vc = (m_Rc > 0.0 ? 0.5 * m_Vcc : m_Vcc);

                // Ic then follows from the new Vcc − Vc across the unchanged Rc. Raising Vcc from
                // 12 to 20 V with Rc at 10 kΩ moves Vc to 10 V and Ic to 1 mA.
                recalculateBias();
                break;
            case "Vbe":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolts(0.0)));
                }

                if (p_primaryValue > VBE_MAX) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolts(VBE_MAX)));
                }

                // A new Vbe shifts the base voltage, so recalculateBias resizes the divider.
                m_Vbe = p_primaryValue;
                recalculateBias();
                break;
            case "T":

                // The limits are in Celsius because the dialog works in Celsius; absolute zero
                // itself is excluded.
                if (p_primaryValue <= -273.15) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatCelsius(-273.15)));
                }

                if (p_primaryValue > 150.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatCelsius(150.0)));
                }

                // Input is in Celsius, internal temperature is Kelvin:
                m_Temperature = TemperatureUnit.Kelvin.convert(p_primaryValue, TemperatureUnit.Celsius);
                updateSmallSignalRes(); // re follows from the new thermal voltage.
                break;
            case "Va":

                // Only zero is refused; the sign is dropped, so −200 V is stored as 200 V.
                if (p_primaryValue == 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, p_name));
                }

                m_Va = Math.abs(p_primaryValue);
                break;
            case "Ic":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatAmps(0.0)));
                }

                // With Rc present, a new Ic is met by resizing Rc for the same Vc; at defaults 1
                // mA gives Rc = 6 V / 1 mA = 6 kΩ. When Vc equals Vcc this yields Rc = 0 and the
                // else branch runs.
                m_Rc = (m_Vcc - m_Vc) / p_primaryValue;

                if (m_Rc > 0.0) {
                    recalculateBias();
                } else {

                    // Without Rc the current sets the emitter voltage:
                    m_Ve = m_Re * (p_primaryValue + p_primaryValue / m_Beta);
                    // For example, Re 100 Ω, Ic 1 mA and beta 30 give Ve = 100 Ω × 1.0333 mA ≈
                    // 0.103 V, which collectorCurrent turns back into 1 mA.
                    resetDistortion();
                }
                break;
            case "Q1":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatNumber(0.0)));
                }

                m_Beta = p_primaryValue;

                // With Rc, Ic is fixed by Vcc, Vc and Rc, so a new beta changes only the base and
                // emitter currents and what depends on them. Without Rc, Ic is Ve/(Re(1 + 1/beta))
                // and moves with beta.
                if (m_Rc > 0.0) {
                    recalculateBias();
                } else {
                    resetDistortion();
                }
                break;
            case "Rb":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0.0)));
                }

                // Rb enters only the noise figures, so nothing else is recomputed.
                m_Rb = p_primaryValue;
                break;
            case "RB1":

                // Largest R1 whose current still covers the base current, leaving zero for R2; at
                // defaults (12 − 0.712) V / 20 µA = 564.4 kΩ.
                double l_max_r1 = (m_Vb - dividerVoltage()) / dividerCurrentFor(collectorCurrent());

                if (p_primaryValue > l_max_r1) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatResistance(l_max_r1)));
                }

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0.0)));
                }

                m_R1 = p_primaryValue;

                // R2 takes the current through R1 less the base current:
                double l_v1 = dividerVoltage();
                // R2 is solved to keep the base voltage. With defaults and R1 = 47 kΩ, I1 ≈ 240.2
                // µA, I2 ≈ 220.2 µA and R2 ≈ 3.23 kΩ.
                double l_i1 = (m_Vb - l_v1) / p_primaryValue;

                double l_i2 = l_i1 - dividerCurrentFor(collectorCurrent());
                m_R2 = l_v1 / l_i2;
                break;
            case "RB2":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0.0)));
                }

                m_R2 = p_primaryValue;

                // The inverse of the RB1 case: R1 carries R2's current plus the base current. R2 =
                // 3.56 kΩ gives 200 µA + 20 µA and R1 ≈ 51.3 kΩ, the default pair.
                double l_i3 = dividerVoltage() / m_R2;
                m_R1 = (m_Vb - dividerVoltage()) / (l_i3 + dividerCurrentFor(collectorCurrent()));
                break;
            case "Rc":

                // Zero Rc is allowed only while Re is positive, since collectorCurrent then
                // divides by Re terms.
                if (p_primaryValue < 0 || (m_Re <= 0.0 && p_primaryValue == 0.0)) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(0.0)));
                }

                // Set new Rc:
                m_Rc = p_primaryValue;

                // Rc of zero puts the collector at the supply, and Ic is taken from Ve and Re from
                // then on.
                if (m_Rc <= 0.0) {

                    // Without Rc the collector sits at Vcc:
                    m_Vc = m_Vcc;

                    resetDistortion();
                } else {

                    // Collector at Vcc: move it to mid-supply and pick a new Re:
                    if (m_Vc >= m_Vcc) {

                        m_Vc = 0.5 * m_Vcc;
                        // A tenth of the new Rc: 10 kΩ gives Re = 1 kΩ.
                        m_Re = p_primaryValue * 0.1;
                        recalculateBias();
                    } else {
                        // Vc stays put and Ic becomes (Vcc − Vc)/Rc; 20 kΩ at defaults halves Ic
                        // to 0.3 mA.
                        recalculateBias();
                    }
                }
                break;
            case "Re":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0.0)));
                }

                // Re at which Ve + Vbe would reach the collector voltage, since Rc·Ic equals Vcc −
                // Vc when Rc is set. At defaults this is (6 − 0.65) V / 0.62 mA ≈ 8.63 kΩ, and the
                // new value must stay strictly below it.
                double l_max_re = (m_Vcc - m_Rc * collectorCurrent() - m_Vbe) / emitterCurrent();

                if (p_primaryValue >= l_max_re) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatResistance(l_max_re)));
                }

                m_Re = p_primaryValue;
                recalculateBias();
                break;
            case "re":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0.0)));
                }

                m_re = p_primaryValue;
                // updateSmallSignal works backwards from re to Ic, then resizes Rc or Re to
                // produce that current.
                updateSmallSignal();
                break;
            case "Ve":

                if (p_primaryValue < 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatVolts(0.0)));
                }

                // Keeps at least Vbe between emitter and collector; the defaults allow up to 6 −
                // 0.65 = 5.35 V.
                double l_max_ve = m_Vc - m_Vbe;
                if (p_primaryValue > l_max_ve) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolts(l_max_ve)));
                }

                m_Ve = p_primaryValue;

                if (m_Rc > 0.0) {

                    double l_ic = collectorCurrent();
                    double l_ie = l_ic * (1.0 + 1.0 / m_Beta);
                    // Ic is held by Rc, so Re absorbs the change: Ve = 1 V at defaults gives Re =
                    // 1 V / 0.62 mA ≈ 1.61 kΩ.
                    m_Re = m_Ve / l_ie;
                    recalculateBias();
                } else {
                    // Without Rc the new Ve changes Ic itself through collectorCurrent.
                    resetDistortion();
                }
                break;
            case "Vc":

                // Vc must lie between Vbe and Vcc inclusive.
                if (p_primaryValue < m_Vbe) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatVolts(m_Vbe)));
                }

                if (p_primaryValue > m_Vcc) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolts(m_Vcc)));
                }

                m_Vc = p_primaryValue;

                // Vc at the supply means no drop across Rc, so Rc is set to zero. Any lower Vc
                // keeps Rc and changes Ic; Vc = 4 V at defaults gives 0.8 mA.
                if (p_primaryValue >= m_Vcc) {
                    m_Rc = 0.0;
                    resetDistortion();
                } else {
                    recalculateBias();
                }
                break;
            case "Vb":

                // The divider top must stay above the base voltage Ve + Vbe, 0.712 V at defaults.
                double l_min_vb = m_Ve + m_Vbe;

                if (p_primaryValue <= l_min_vb) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolts(l_min_vb)));
                }

                // Only the divider depends on Vb; the transistor currents stay as they are.
                m_Vb = p_primaryValue;

                // Recalculate the divider for the new supply:
                updateQuiescent();
                break;
            case "DVc":

                if (p_primaryValue <= 0.0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolts(0.0)));
                }

                // The swing limit is the smaller headroom to the supply or to ground, less Vbe:
                // 5.35 V at defaults.
                double l_dv = Math.min(m_Vcc - m_Vc, m_Vc) - m_Vbe;

                if (p_primaryValue > l_dv) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolts(l_dv)));
                }

                m_DistortV = p_primaryValue;
                break;
        }
    }

    /**
     * Re-derives the bias after a change to Vcc, Vc, Rc, Re, Vbe or beta. Order matters: re and Ve
     * come from the current Ic, then updateQuiescent needs the emitter current for the base
     * voltage. When Rc is zero, Ic is computed from Ve, so updateEmitterVoltage gives back the
     * same Ve.
     */
    private void recalculateBias() {

        updateSmallSignalRes(); // re follows from Ic.
        updateEmitterVoltage();
        updateQuiescent();

        double l_dv = Math.min(m_Vcc - m_Vc, m_Vc) - m_Vbe;
        // An out-of-range swing is replaced by a fifth of the headroom, 1.07 V when the limit is
        // 5.35 V; an in-range value is kept.
        if (m_DistortV <= 0.0 || m_DistortV > l_dv) {

            // Work out a reasonable distortion and adjust as necessary:
            m_DistortV = 0.2 * l_dv;
        }
    }

    /**
     * Used on paths where Rc is zero: the divider is refitted and the swing set to zero. If Rc
     * returns, recalculateBias replaces that zero with a fifth of the headroom.
     */
    private void resetDistortion() {

        updateQuiescent();

        m_DistortV = 0.0;
    }

    /**
     * Takes a newly entered re as given and solves Ic = Vt/re, then changes Rc, or Re when Rc is
     * zero, so collectorCurrent yields that Ic. For example, re = 25 Ω at 25 °C gives Ic ≈ 1.03 mA
     * and, at defaults, Rc ≈ 5.84 kΩ.
     */
    private void updateSmallSignal() {

        // Collector current that gives the new re:
        double l_ic = thermalVoltage() / m_re;

        if (m_Rc > 0.0) {

            // Rc drops Vcc - Vc at the new current:
            double l_Rc = (m_Vcc - m_Vc) / l_ic;
            m_Rc = l_Rc;

            // Ic now follows from the new Rc, so Ve is brought in line with it.
            updateEmitterVoltage();
        } else {

            // Without Rc, Re sets the current from Ve:
            m_Re = m_Ve / (l_ic + l_ic / m_Beta);
        }

        // Without Rc, the chosen Re keeps Ve and makes Ve/(Re(1 + 1/beta)) equal the new Ic;
        // either way the divider is refitted last.
        updateQuiescent();
    }

    /**
     * Sizes the divider so R2 carries ten base currents and R1 eleven, the extra one feeding the
     * base. The base voltage comes from dividerVoltage, so Re and Ic must be current before this
     * runs.
     */
    private void updateQuiescent() {

        double l_ib = dividerCurrentFor(collectorCurrent());
        double l_v1 = dividerVoltage();

        // Divider current through R2 is ten times the base current:
        double l_r2 = l_v1 / (10.0 * l_ib);
        m_R2 = l_r2;
        m_R1 = (m_Vb - l_v1) / (11.0 * l_ib);
    }

    private void updateEmitterVoltage() {

        // Update Ve from Re and the current:
        m_Ve = m_Re * emitterCurrent();
    }

    /**
     * Sets re = Vt/Ic; an Ic of zero, as with Ve = 0 and no Rc, gives an infinite re under double
     * arithmetic.
     */
    private void updateSmallSignalRes() {

        double l_ic = collectorCurrent();
        double l_re = thermalVoltage() / l_ic;
        m_re = l_re;
    }

    /**
     * Uses the collector resistor's drop when Rc is positive. Otherwise Ve = Re·Ie and Ie = Ic(1 +
     * 1/beta) give Ic = Ve/(Re + Re/beta).
     */
    private double collectorCurrent() {

        return (m_Rc > 0.0 ? (m_Vcc - m_Vc) / m_Rc : m_Ve / (m_Re + m_Re / m_Beta));
    }

    // Base voltage:
    private double dividerVoltage() {
        // Emitter voltage is recomputed from Re and the current rather than read from m_Ve; m_Vb
        // is the divider's top, not this node.
        return m_Re * emitterCurrent() + m_Vbe;
    }

    private double dividerCurrentFor(double p_collectorCurrent) {
        // Base current; it divides by beta, which applyProperty keeps above zero.
        return p_collectorCurrent / m_Beta;
    }

    private double bleederCurrent(double p_v1) {
        // Current through R1 for a given base voltage, shown as I1: 11.288 V / 51.3 kΩ ≈ 220 µA at
        // defaults.
        return (m_Vb - p_v1) / m_R1;
    }

    private double transconductance() {
        // About 1 / 42.8 Ω ≈ 23.4 mS at defaults.
        return 1.0 / m_re;
    }

    // kT/q:
    private double thermalVoltage() {

        // Boltzmann constant over elementary charge, in SI units, times Kelvin temperature: 298.15
        // K gives about 25.69 mV.
        return m_Temperature * 1.380649e-23 / 1.602176634e-19;
    }

    /**
     * Element names are the keys shared with onElementTapped and buildPropertyList; renaming one
     * breaks the link. Polylines take x coordinates, then y coordinates, paired by index.
     */
    private static ArrayList createComponents() {

        // A raw list so Component, Polyline, Junction and TextLabel objects can share it;
        // SchematicView receives it through setSchematic.
        ArrayList ll_components_array = new ArrayList();

        // Transistor and resistors:

        ll_components_array.add(new Component(300.0f, 250.0f, SchematicElement.NPN, "Q1",
                35.0f, 10.0f, 35.0f,
                -25.0f));

        ll_components_array.add(new Component(50.0f, 375.0f, SchematicElement.RESISTOR_VERTICAL, "RB1",
                20.0f, -20.0f, 20.0f,
                -40.0f));

        ll_components_array.add(new Component(50.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "RB2",
                20.0f, -20.0f, 20.0f,
                -40.0f));

        ll_components_array.add(new Component(325.0f, 375.0f, SchematicElement.RESISTOR_VERTICAL, "Rc",
                20.0f, -20.0f, 20.0f,
                -40.0f));

        ll_components_array.add(new Component(325.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "re",
                20.0f, -20.0f, 20.0f,
                -40.0f));

        ll_components_array.add(new Component(325.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Re",
                20.0f, -20.0f, 20.0f,
                -40.0f));

        // Voltages:

        ll_components_array.add(new Component(225.0f, 150.0f, SchematicElement.VOLTAGE, "Vbe",
                -50.0f, 25.0f, -10.0f,
                -40.0f, 1));

        ll_components_array.add(new Component(500.0f, 50.0f, SchematicElement.VOLTAGE, "Ve",
                10.0f, 25.0f, 10.0f,
                -40.0f));

        ll_components_array.add(new Component(500.0f, 250.0f, SchematicElement.VOLTAGE, "Vc",
                10.0f, 25.0f, 10.0f,
                -40.0f));

        ll_components_array.add(new Component(175.0f, 350.0f, SchematicElement.VOLTAGE, "Vb",
                -30.0f, 25.0f, -10.0f,
                -40.0f, 1));

        ll_components_array.add(new Component(225.0f, 350.0f, SchematicElement.VOLTAGE, "Vcc",
                30.0f, -10.0f, 10.0f,
                -40.0f));

        // Quiescent collector current:
        ll_components_array.add(new Component(275.0f, 400.0f, SchematicElement.CURRENT, "Ic",
                -45.0f, 10.0f, 30.0f,
                10.0f));

        // Grounds:
        ll_components_array.add(new Component(50.0f, 0.0f, SchematicElement.GROUND));
        ll_components_array.add(new Component(175.0f, 300.0f, SchematicElement.GROUND));
        ll_components_array.add(new Component(225.0f, 300.0f, SchematicElement.GROUND));
        ll_components_array.add(new Component(325.0f, 0.0f, SchematicElement.GROUND));
        ll_components_array.add(new Component(500.0f, 0.0f, SchematicElement.GROUND));
        ll_components_array.add(new Component(500.0f, 200.0f, SchematicElement.GROUND));

        // Wires:
        ll_components_array.add(new Polyline(new float[]{50.0f, 175.0f}, new float[]{400.0f, 400.0f}));
        ll_components_array.add(new Polyline(new float[]{50.0f, 50.0f}, new float[]{100.0f, 300.0f}));
        ll_components_array.add(new Polyline(new float[]{50.0f, 275.0f}, new float[]{250.0f, 250.0f}));
        ll_components_array.add(new Polyline(new float[]{325.0f, 500.0f}, new float[]{300.0f, 300.0f}));
        ll_components_array.add(new Polyline(new float[]{225.0f, 225.0f}, new float[]{200.0f, 250.0f}));
        ll_components_array.add(new Polyline(new float[]{225.0f, 500.0f}, new float[]{100.0f, 100.0f}));

        // Junctions:
        ll_components_array.add(new Junction(50.0f, 250.0f));

        ll_components_array.add(new Junction(225.0f, 250.0f));

        ll_components_array.add(new Junction(325.0f, 100.0f));

        ll_components_array.add(new Junction(325.0f, 300.0f));

        // Labels:
        ll_components_array.add(new TextLabel("T", 300.0f, 445.0f, 2));
        // Gm, Ri, I1, I2, Ib, G, E, THD, N and M are display labels whose text buildPropertyList
        // supplies; none has a case in onElementTapped.
        ll_components_array.add(new TextLabel("Gm", 335.0f, 185.0f));
        ll_components_array.add(new TextLabel("Va", 300.0f, -65.0f, 2));

        // Currents:
        ll_components_array.add(new TextLabel("Ri", 60.0f, 260.0f));
        ll_components_array.add(new TextLabel("I1", 60.0f, 285.0f));
        ll_components_array.add(new TextLabel("I2", 60.0f, 0.0f));
        ll_components_array.add(new TextLabel("Ib", 215.0f, 225.0f, 1));

        ll_components_array.add(new TextLabel("G", 400.0f, 310.0f));
        ll_components_array.add(new TextLabel("E", 400.0f, 110.0f));

        // Output swing and distortion, framed:
        ll_components_array.add(new TextLabel("DVc", 400.0f, 395.0f));
        ll_components_array.add(new TextLabel("THD", 400.0f, 370.0f));

        // Closed rectangle whose five points repeat the first, spanning x 390–600 and y 360–420
        // around the DVc and THD labels.
        ll_components_array.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{390.0f, 390.0f, 600.0f, 600.0f, 390.0f}, new float[]{420.0f, 360.0f, 360.0f, 420.0f, 420.0f}));

        // Base resistance and noise, framed:
        ll_components_array.add(new TextLabel("Rb", 300.0f, -100.0f, 2));
        ll_components_array.add(new TextLabel("N", 300.0f, -125.0f, 2));
        ll_components_array.add(new TextLabel("M", 300.0f, -150.0f, 2));

        // Same closing pattern over y −160 to −75, enclosing Rb, N and M at −100, −125 and −150
        // but not Va at −65.
        ll_components_array.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{60.0f, 60.0f, 560.0f, 560.0f, 60.0f}, new float[]{-160.0f, -75.0f, -75.0f, -160.0f, -160.0f}));

        return ll_components_array;
    }

    private double emitterCurrent() {

        double l_ic = collectorCurrent();
        // Ie = Ic + Ib, 0.62 mA at defaults.
        return l_ic + l_ic / m_Beta;
    }

    private double currentThroughRe(double p_equivVt) {
        // Divides a voltage by R2; buildPropertyList passes the base voltage, so this is the R2
        // current shown as I2, 0.712 V / 3.56 kΩ = 200 µA at defaults.
        return p_equivVt / m_R2;
    }

    /**
     * Returns zero without a collector resistor. Otherwise the gain is Rc in parallel with Z0,
     * over re + Re, with a negative sign.
     */
    private double voltageGain(double p_vt) {

        double l_Rc = m_Rc;
        if (l_Rc <= 0.0) {
            return 0.0;
        }

        // Output resistance from the Early voltage, in parallel with Rc:
        double l_Z0 = (m_Va + m_Vc - m_Ve) / p_vt;
        double l_Z1 = l_Z0 * l_Rc / (l_Z0 + l_Rc);
        double l_gain = -l_Z1 / (m_re + m_Re);

        return l_gain;
    }

    private double emitterGainRatio() {

        double l_Re = m_Re;
        if (l_Re <= 0.0) {
            return 0.0;
        }

        // 100 / 142.8 ≈ 0.70 at defaults; zero when Re is not positive.
        return l_Re / (m_re + l_Re);
    }

    private double distortion() {

        double l_Rc = m_Rc;
        double l_f = 0.0;

        if (l_Rc > 0.0) {
            // At defaults 1 × 42.8 / (3 × 6 × 142.8) ≈ 0.0167, shown as about 1.67 %; zero when Rc
            // is not positive.
            l_f = (m_DistortV * m_re) / (3.0 * (m_Vcc - m_Vc) * (m_re + m_Re));
        }

        return l_f;
    }

    private double inputResistance() {

        // beta(re + Re) in parallel with R1∥R2: 4.28 kΩ ∥ 3.33 kΩ ≈ 1.87 kΩ at defaults.
        double l_Rx = (m_re + m_Re) * m_Beta;
        double l_Ry = m_R1 * m_R2 / (m_R1 + m_R2);
        double l_Ri = l_Rx * l_Ry / (l_Rx + l_Ry);

        return l_Ri;
    }

    // Input noise density: shot noise of Ic and Ib, thermal noise of Rb and of Rc referred through the gain.
    private double noiseRc(double p_ic, double p_gain) {

        // The constants are twice the elementary charge and four times the Boltzmann constant used
        // in thermalVoltage, giving √(2qI) shot and √(4kTR) thermal densities. re and Rb turn the
        // shot currents into voltages, and the Rc term is divided by the gain, whose sign vanishes
        // on squaring.
        if (m_Rc > 0.0) {

            double l_ib = dividerCurrentFor(p_ic);

            double l_collector_shot = m_re * Math.sqrt(p_ic * 3.204353268e-19);
            double l_base_shot = m_Rb * Math.sqrt(l_ib * 3.204353268e-19);
            double l_rb_thermal = Math.sqrt(m_Temperature * 5.522596e-23 * m_Rb);
            double l_rc_thermal = Math.sqrt(m_Temperature * 5.522596e-23 * m_Rc) / p_gain;

            return Math.sqrt(l_collector_shot * l_collector_shot + l_base_shot * l_base_shot
                    + l_rb_thermal * l_rb_thermal + l_rc_thermal * l_rc_thermal);
        }

        return 0.0;
    }

    // Input noise density: shot noise of Ic and Ib, thermal noise of Rb.
    private double noiseRe(double p_ic) {

        // Like noiseRc without the Rc term; zero when Re is not positive.
        if (m_Re > 0.0) {

            double l_ib = dividerCurrentFor(p_ic);

            double l_collector_shot = m_re * Math.sqrt(p_ic * 3.204353268e-19);
            double l_base_shot = m_Rb * Math.sqrt(l_ib * 3.204353268e-19);
            double l_rb_thermal = Math.sqrt(m_Temperature * 5.522596e-23 * m_Rb);

            return Math.sqrt(l_collector_shot * l_collector_shot + l_base_shot * l_base_shot
                    + l_rb_thermal * l_rb_thermal);
        }

        return 0.0;
    }

    /**
     * Builds one ComponentValue per schematic name. Editable quantities carry their number twice,
     * as on the tap path, while -49 entries carry preformatted text only. Ic is computed once and
     * reused for Ib, the gain and both noise figures.
     */
    private ArrayList buildPropertyList() {

        ArrayList<ComponentValue> l_property_list = new ArrayList<>();

        // Temperature is shown in Celsius:
        String ll_temperature_formatted = TheApp.formatString(R.string.CalcSchTemperature1,
                UnitFormatter.formatCelsius(TemperatureUnit.Celsius.convert(m_Temperature, TemperatureUnit.Kelvin)));
        l_property_list.add(new ComponentValue(null, "T", -49, ll_temperature_formatted));

        String ll_beta = UnitFormatter.formatNumber(m_Beta);
        l_property_list.add(new ComponentValue(null, "Q1", -49, ll_beta));

        String ll_transconductance = TheApp.formatString(R.string.CalcSchGm1, UnitFormatter.formatSiemens(transconductance()));
        l_property_list.add(new ComponentValue(null, "Gm", -49, ll_transconductance));

        l_property_list.add(new ComponentValue(null, "RB1", 1, m_R1, m_R1));

        l_property_list.add(new ComponentValue(null, "RB2", 1, m_R2, m_R2));

        l_property_list.add(new ComponentValue(null, "Rc", 1, m_Rc, m_Rc));

        l_property_list.add(new ComponentValue(null, "Re", 1, m_Re, m_Re));

        l_property_list.add(new ComponentValue(null, "re", 1, m_re, m_re));

        l_property_list.add(new ComponentValue(null, "Vbe", -11, m_Vbe, m_Vbe));

        l_property_list.add(new ComponentValue(null, "Ve", -11, m_Ve, m_Ve));

        l_property_list.add(new ComponentValue(null, "Vc", -11, m_Vc, m_Vc));

        l_property_list.add(new ComponentValue(null, "Vb", -11, m_Vb, m_Vb));

        l_property_list.add(new ComponentValue(null, "Vcc", -11, m_Vcc, m_Vcc));

        double Ic = collectorCurrent();
        l_property_list.add(new ComponentValue(null, "Ic", -12, Ic, Ic));

        String ll_early_voltage = TheApp.formatString(R.string.CalcSchEarly1, UnitFormatter.formatVolts(m_Va));
        l_property_list.add(new ComponentValue(null, "Va", -49, ll_early_voltage));

        String ll_input_res = UnitFormatter.formatResistance(inputResistance());
        l_property_list.add(new ComponentValue(null, "Ri", -49, ll_input_res));

        String ll_base_current = UnitFormatter.formatAmps(dividerCurrentFor(Ic));
        l_property_list.add(new ComponentValue(null, "Ib", -49, ll_base_current));

        // Base voltage shared by the I1 and I2 figures.
        double l_v1 = dividerVoltage();
        String ll_i1 = UnitFormatter.formatAmps(bleederCurrent(l_v1));
        l_property_list.add(new ComponentValue(null, "I1", -49, ll_i1));

        double Ieff = currentThroughRe(l_v1);
        String ll_i2 = UnitFormatter.formatAmps(Ieff);
        l_property_list.add(new ComponentValue(null, "I2", -49, ll_i2));

        double l_voltage_gain = voltageGain(Ic);
        String ll_voltage_gain = TheApp.formatString(R.string.CalcSchGain1, UnitFormatter.formatNumber(l_voltage_gain));
        l_property_list.add(new ComponentValue(null, "G", -49, ll_voltage_gain));

        double l_re_gain = emitterGainRatio();
        String ll_re_gain = TheApp.formatString(R.string.CalcSchGain1, UnitFormatter.formatNumber(l_re_gain));
        l_property_list.add(new ComponentValue(null, "E", -49, ll_re_gain));

        String ll_dvc = TheApp.formatString(R.string.CalcSchDVc1, UnitFormatter.formatVolts(m_DistortV));
        l_property_list.add(new ComponentValue(null, "DVc", -49, ll_dvc));

        // distortion() returns a fraction, scaled to percent for display.
        String ll_distortion = TheApp.formatString(R.string.CalcSchDistortion1, UnitFormatter.formatPercent(distortion() * 100.0));
        l_property_list.add(new ComponentValue(null, "THD", -49, ll_distortion));

        String ll_base_res = TheApp.formatString(R.string.CalcSchBaseRes1, UnitFormatter.formatResistance(m_Rb));
        l_property_list.add(new ComponentValue(null, "Rb", -49, ll_base_res));

        String ll_rc_density = TheApp.formatString(R.string.CalcSchNoiseDensityAtRc1, UnitFormatter.formatVoltsPerHertz(noiseRc(Ic, l_voltage_gain)));
        l_property_list.add(new ComponentValue(null, "N", -49, ll_rc_density));

        String ll_re_density = TheApp.formatString(R.string.CalcSchNoiseDensityAtRe1, UnitFormatter.formatVoltsPerHertz(noiseRe(Ic)));
        l_property_list.add(new ComponentValue(null, "M", -49, ll_re_density));

        return l_property_list;
    }
}
