/*
 * Series LC resonance calculator: it shows four small filter schematics whose labels hold
 * capacitance, inductance, both reactances, resonant frequency, impedance and Q, and below them a
 * plot of the four filter responses. Tapping a label fills selectedElement and opens a property
 * dialog. On OK, onClick passes the edited value to setValue, which recomputes the related
 * quantities, and then rebuilds the labels and the plot. mode and previousMode remember which of
 * F, C, L and Z the user set last, so that the two most recent choices stay fixed and the others
 * are derived. resetState needs schematicView and plotView to exist, so onCreateView creates them
 * before calling it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.ResonanceParam;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.ChartView;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class ResonanceFragment
        extends BaseCircuitFragment
        implements SchematicView.SchematicListener, View.OnClickListener
{

    private double frequency;         // Hz
    private double capacitance;       // Farad
    private double inductance;        // Henry
    /**
     * Dimensionless; it only changes the plot, never the component values.
     */
    private double quality;
    /**
     * Both reactances are magnitudes in ohms at the current frequency.
     */
    private double capacitorReactance;
    private double inductorReactance;
    private double impedance;

    private SchematicView schematicView = null;
    private ChartView plotView = null;
    private ComponentValue selectedElement = null;
    /**
     * Meanings of mode: 0 means nothing set since reset, 1 means C set last, 2 means L set last, 3
     * means F set last, and 4 means Z set last. previousMode holds the value mode had before the
     * latest change of mode.
     */
    private int previousMode = 0;
    private int mode = 0;


    /**
     * The labels here must match the schematic labels and the keys handled in setValue and
     * onElementTapped.
     */
    private ArrayList buildElementList()
    {
        // The display rows are formatted from the current fields, so this list must be rebuilt
        // after every setValue or reset.
        ArrayList elements = new ArrayList();
        elements.add(new ComponentValue(null, "C", 4, capacitance, capacitance));
        elements.add(new ComponentValue(null, "L", 7, inductance, inductance));
        elements.add(new ComponentValue(null, "ZC", -49, String.format(">|ZC| = %s", UnitFormatter.formatOhms(capacitorReactance))));
        elements.add(new ComponentValue(null, "ZL", -49, String.format(">|ZL| = %s", UnitFormatter.formatOhms(inductorReactance))));
        elements.add(new ComponentValue(null, "F", -49, TheApp.formatString(
                R.string.CalcSchResonantF1, UnitFormatter.formatHertz(frequency))));
        elements.add(new ComponentValue(null, "Z", -49, TheApp.formatString(
                R.string.CalcSchZ1, UnitFormatter.formatOhms(impedance))));
        elements.add(new ComponentValue(null, "Q", -49, TheApp.formatString(
                R.string.CalcSchQ1, UnitFormatter.formatNumber(quality))));
        return elements;
    }


    /**
     * The frequency axis covers about two decades on each side of resonance, rounded to powers of
     * ten, with a floor of 0.01 Hz. For example, 1 MHz gives 1e4 to 1e8 Hz.
     */
    private void updatePlot()
    {
        // Plot

        double freqMin = Math.max(0.01, Math.pow(10.0, Math.round(Math.log10(frequency / 100.0))));
        double freqMax = Math.pow(10.0, Math.round(Math.log10(frequency * 100.0)));

        final double ln2 = Math.log(2);
        double lnmax = Math.log(freqMax) / ln2;
        double lnmin = Math.log(freqMin) / ln2;

        // There are 199 steps, so the 200 samples are evenly spaced on a log scale, with the last
        // one landing exactly on freqMax. Base-2 logs give the same spacing as any other base.
        double lnincr = (lnmax - lnmin) / 199.0;

        double LC = inductance * capacitance;
        // Z0 = sqrt(LC)/Q. Combined with w, it forms the damping term w/(w0·Q) of the second-order
        // denominator, where w0 = 1/sqrt(LC).
        double Z0 = Math.sqrt(LC) / quality;

        ArrayList<ChartView.Sample> plotData = new ArrayList<ChartView.Sample>(200);
        for (int i = 0; i < 200; i++)
        {
            double freq = Math.exp((lnmin + i * lnincr) * ln2);
            double w = 2.0 * Math.PI * freq;

            // The shared denominator is r + j·i_ = 1 − (w/w0)² + j·w/(w0·Q). The four numerators
            // 1, −(w/w0)², j·w/(w0·Q) and r give the low-pass, high-pass, band-pass and band-stop
            // responses.
            double r = 1.0 - w * w * LC;
            double i_ = w * Z0;

            Complex voutput = new Complex(1.0, 0.0);
            // Each numerator is divided by the same r + j·i_ before its magnitude is taken. At
            // resonance r is 0, so low-pass and high-pass equal Q, band-pass equals 1, and
            // band-stop equals 0.
            voutput.divide(r, i_);

            Complex houtput = new Complex(-w * w * LC, 0.0);
            houtput.divide(r, i_);

            Complex doutput = new Complex(0.0, 1.0 * i_);
            doutput.divide(r, i_);

            Complex routput = new Complex(r, 0.0);
            routput.divide(r, i_);

            // 0        LP
            // 1        HP
            // 2        BP
            // 3        BS
            plotData.add(new ChartView.Sample(
                freq,
                new double[]{
                    voutput.magnitude(),
                    houtput.magnitude(),
                    doutput.magnitude(),
                    routput.magnitude()}));
        }

        plotView.clearAnnotations();
        // The line at 1/√2 marks the −3 dB level. With the default Q of 1/√2, the low-pass curve
        // crosses it exactly at resonance.
        plotView.addHorizontalLine(
                -1,
                1.0 / Math.sqrt(2.0));
        plotView.addLegend(
                new String[]{
                        TheApp.getStringById(R.string.CalcLblLP),
                        TheApp.getStringById(R.string.CalcLblHP),
                        TheApp.getStringById(R.string.CalcLblBP),
                        TheApp.getStringById(R.string.CalcLblBS)},
                1);
        plotView.setData(plotData,
                4,
                5,
                null, 0.0,
                UnitFormatter::formatHertz, UnitFormatter::formatNumber);
    }

    private void updateImpedance()
    {
        // sqrt(L/C) is the characteristic impedance, where |ZL| = |ZC|. The defaults give
        // sqrt(7.958e-6 / 3.183e-9), which is about 50 Ω.
        impedance = Math.sqrt(inductance / capacitance);
    }

    private void updateInductance()
    {
        double w = 2.0 * Math.PI * frequency;
        // From f = 1/(2π·sqrt(LC)), solved for L with f and C held fixed. updateCapacitance is the
        // same formula solved for C.
        inductance = 1.0 / (w * w * capacitance);
    }

    private void updateCapacitance()
    {
        double w = 2.0 * Math.PI * frequency;
        capacitance = 1.0 / (w * w * inductance);
    }

    private void updateInductorReactance()
    {
        inductorReactance = 2.0 * Math.PI * frequency * inductance;
    }

    private void updateCapacitorReactance()
    {
        capacitorReactance = 1.0 / (2.0 * Math.PI * frequency * capacitance);
    }

    private void updateFrequency()
    {
        frequency = 1.0 / (2.0 * Math.PI * Math.sqrt(inductance * capacitance));
    }

    private void setValue(String elementName, double value, Object extra)
            throws AnalysisException
    {
        // The check comes before any field changes, so a rejected value leaves the whole state as
        // it was.
        if (value <= 0)
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, elementName));

        switch (elementName)
        {
            case "F":
                frequency = value;
                // F is held, and the switch picks the partner quantity to keep. After C (1), L is
                // derived. After L (2), C is derived. After Z (4), both come from L = Z/(2πf) and
                // C = 1/(2πf·Z). From mode 0, C is treated as the partner.
                switch (mode)
                {
                    case 0:
                    {
                        mode = 1;
                        updateInductance();
                        updateImpedance();
                        break;
                    }
                    case 1:
                    {
                        updateInductance();
                        updateImpedance();
                        break;
                    }
                    case 2:
                    {
                        updateCapacitance();
                        updateImpedance();
                        break;
                    }
                    case 3:
                    {
                        // F was also the last value set, so the earlier partner kept in
                        // previousMode stays fixed. The method returns early, so mode and
                        // previousMode keep their values and the pair is not lost.
                        switch (previousMode)
                        {
                            case 1:
                            {
                                updateInductance();
                                updateImpedance();
                                break;
                            }
                            case 2:
                            {
                                updateCapacitance();
                                updateImpedance();
                                break;
                            }
                            case 4:
                            {
                                inductance = impedance / (2.0 * Math.PI * value);
                                capacitance = 1.0 / (2.0 * Math.PI * value * impedance);
                                break;
                            }
                        }
                        updateCapacitorReactance();
                        updateInductorReactance();
                        return;
                    }
                    case 4:
                    {
                        inductance = impedance / (2.0 * Math.PI * value);
                        capacitance = 1.0 / (2.0 * Math.PI * value * impedance);
                        break;
                    }
                }
                updateCapacitorReactance();
                updateInductorReactance();
                // previousMode takes the quantity set before this one, so the next change to a
                // different quantity keeps both of them.
                previousMode = mode;
                mode = 3;
                break;

            case "Q":
                // Only the Q entry hands extra on; it is cast to ResonanceParam so the entered
                // value can be converted into a quality factor.
                quality = ResonanceParam.Quality.convert(value, (ResonanceParam)extra);
                break;

            case "C":
                capacitance = value;
                // C is held, and the partner chosen decides what is derived. After L (2), the
                // frequency is recomputed. After F (3), L is recomputed. After Z (4), L = Z²·C.
                // From mode 0, L is the assumed partner.
                switch (mode)
                {
                    case 0:
                    {
                        mode = 2;
                        updateFrequency();
                        updateImpedance();
                        break;
                    }
                    case 1:
                    {
                        switch (previousMode)
                        {
                            case 2:
                            {
                                updateFrequency();
                                updateImpedance();
                                break;
                            }
                            case 3:
                            {
                                updateInductance();
                                updateImpedance();
                                break;
                            }
                            case 4:
                            {
                                // From Z = sqrt(L/C), giving L = Z²·C. For example, 50 Ω and 3.183
                                // nF give about 7.96 µH.
                                inductance = impedance * impedance * value;
                                updateFrequency();
                                break;
                            }
                        }
                        updateCapacitorReactance();
                        updateInductorReactance();
                        return;
                    }
                    case 2:
                    {
                        updateFrequency();
                        updateImpedance();
                        break;
                    }
                    case 3:
                    {
                        updateInductance();
                        updateImpedance();
                        break;
                    }
                    case 4:
                    {
                        inductance = impedance * impedance * value;
                        updateFrequency();
                        break;
                    }
                }
                updateCapacitorReactance();
                updateInductorReactance();
                previousMode = mode;
                mode = 1;
                break;

            case "L":
                inductance = value;
                // This mirrors the C branch with the two components swapped: C stays fixed after C
                // or mode 0, is recomputed from F after F, and is derived from Z after Z.
                switch (mode)
                {
                    case 0:
                    {
                        mode = 1;
                        updateFrequency();
                        updateImpedance();
                        break;
                    }
                    case 1:
                    {
                        updateFrequency();
                        updateImpedance();
                        break;
                    }
                    case 2:
                    {
                        switch (previousMode)
                        {
                            case 1:
                            {
                                updateFrequency();
                                updateImpedance();
                                break;
                            }
                            case 3:
                            {
                                updateCapacitance();
                                updateImpedance();
                                break;
                            }
                            case 4:
                            {
                                // From Z = sqrt(L/C), giving C = L/Z².
                                capacitance = value / (impedance * impedance);
                                updateFrequency();
                                break;
                            }
                        }
                        updateCapacitorReactance();
                        updateInductorReactance();
                        return;
                    }
                    case 3:
                    {
                        updateCapacitance();
                        updateImpedance();
                        break;
                    }
                    case 4:
                    {
                        capacitance = value / (impedance * impedance);
                        updateFrequency();
                        break;
                    }
                }
                updateCapacitorReactance();
                updateInductorReactance();
                previousMode = mode;
                mode = 2;
                break;

            case "Z":
                impedance = value;
                // Z is held. The partner kept with it is C (modes 0 and 1), L (mode 2) or F (mode
                // 3). Whichever is not held is derived, using Z = sqrt(L/C) and f =
                // 1/(2π·sqrt(LC)).
                switch (mode)
                {
                    case 0:
                    {
                        mode = 1;
                        inductance = impedance * impedance * capacitance;
                        updateFrequency();
                        break;
                    }
                    case 1:
                    {
                        inductance = impedance * impedance * capacitance;
                        updateFrequency();
                        break;
                    }
                    case 2:
                    {
                        capacitance = inductance / (impedance * impedance);
                        updateFrequency();
                        break;
                    }
                    case 3:
                    {
                        // With f and Z fixed, XL = XC = Z at resonance, so L = Z/(2πf) and C =
                        // 1/(2πf·Z).
                        inductance = impedance  / (2.0 * Math.PI * frequency);
                        capacitance = 1.0 / (2.0 * Math.PI * frequency * impedance);
                        break;
                    }
                    case 4:
                    {
                        switch (previousMode)
                        {
                            case 1:
                            {
                                inductance = impedance * impedance * capacitance;
                                updateFrequency();
                                break;
                            }
                            case 2:
                            {
                                capacitance = inductance / (impedance * impedance);
                                updateFrequency();
                                break;
                            }
                            case 3:
                            {
                                inductance = impedance  / (2.0 * Math.PI * frequency);
                                capacitance = 1.0 / (2.0 * Math.PI * frequency * impedance);
                                break;
                            }
                        }
                        updateCapacitorReactance();
                        updateInductorReactance();
                        return;
                    }
                }
                updateCapacitorReactance();
                updateInductorReactance();
                previousMode = mode;
                mode = 4;
                break;

            case "ZL":
                inductorReactance = value;
                // A reactance entry keeps the frequency. It sets one component from its reactance
                // and the other from resonance. It does not touch mode, so the next F, C, L or Z
                // entry still uses the earlier pair.
                inductance = inductorReactance  / (2.0 * Math.PI * frequency);
                updateCapacitance();
                updateCapacitorReactance();
                updateImpedance();
                break;

            case "ZC":
                capacitorReactance = value;
                capacitance = 1.0 / (2.0 * Math.PI * frequency * capacitorReactance);
                updateInductance();
                updateInductorReactance();
                updateImpedance();
                break;

            default:
                break;
        }
    }

    @Override
    final void resetState()
    {
        // Defaults of 1 MHz and 3183 pF give L ≈ 7.96 µH. Both reactances and the impedance then
        // come out at about 50 Ω, and Q = 1/√2 gives a maximally flat (Butterworth) response.
        mode = 0;
        previousMode = 0;
        frequency = 1e6; // Hz
        capacitance = 3183e-12; // Farad
        quality = 1.0 / (Math.sqrt(2));
        // Order matters here: the reactances and the impedance read the inductance, so it must be
        // computed first.
        updateInductance();
        updateCapacitorReactance();
        updateInductorReactance();
        updateImpedance();
        schematicView.setValues(buildElementList(), 0);
        schematicView.invalidate();
        updatePlot();
    }

    // SchematicView.SchematicListener:

    @Override
    public final void onSelectionChanged(int selectionLength)
    {
        // nothing to do
    }

    @Override
    public final void onElementTapped(int mouseButton, SchematicElement element)
    {
        // Unknown labels leave selectedElement untouched, so the dialog opens only when one of the
        // keys below matched or a value was already pending.
        if (element instanceof Labeled)
        {
            Labeled labeled = (Labeled)element;
            String name = labeled.getLabel();
            switch (name)
            {
                case "F":
                    selectedElement = new ComponentValue(null, name, -18, frequency, frequency);
                    break;

                case "C":
                    selectedElement = new ComponentValue(null, name, 4, capacitance, capacitance);
                    break;

                case "L":
                    selectedElement = new ComponentValue(null, name, 7, inductance, inductance);
                    break;

                case "Q":
                    selectedElement = new ComponentValue(null, name, -29, quality, ResonanceParam.Quality);
                    break;

                case "ZL":
                    selectedElement = new ComponentValue(null, name, -3, inductorReactance, inductorReactance);
                    break;

                case "ZC":
                    selectedElement = new ComponentValue(null, name, -3, capacitorReactance, capacitorReactance);
                    break;

                case "Z":
                    selectedElement = new ComponentValue(null, name, -3, impedance, impedance);
                    break;

                default:
                    break;
            }
            // The dialog reports back through onClick, because this fragment is passed as its
            // listener.
            if (selectedElement != null)
            {
                PropertyDialog.show(getActivity(), this, false, selectedElement, null, null, null);
            }
        }
    }

    @Override
    public final void onClick(View dialog)
    {
        // The edited value is applied only for the OK button. Every click, including cancel, ends
        // by clearing the selection.
        if (dialog.getId() == R.string.BtnPropOkId)
        {
            if (selectedElement != null)
            {
                try
                {
                    // If setValue throws, the labels and the plot are not redrawn and the error
                    // text is shown instead. The state itself is unchanged, because setValue
                    // validates before writing.
                    setValue(selectedElement.name, selectedElement.primaryValue, selectedElement.extraRows);
                    schematicView.setValues(buildElementList(), 0);
                    schematicView.invalidate();
                    updatePlot();
                }
                catch (AnalysisException ex)
                {
                    UiHelper.showErrorText(getActivity(), ex.getMessage());
                }
            }
        }
        selectedElement = null;
    }

    // Fragment:

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState)
    {
        Activity hostActivity = getActivity();

        plotView = new ChartView(hostActivity);

        ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();
        // Four small filter sketches, each marked with a coloured line in the colour of its plot
        // series: low-pass in series 0, high-pass in series 1, band-stop in series 3 and band-pass
        // in series 2. This matches the legend order LP, HP, BP, BS.
        schematic.add(new Component(25, 325, SchematicElement.INDUCTOR, "L", 0f, 20f, 25f, 20f));
        schematic.add(new Component(150, 275, SchematicElement.CAPACITOR_VERTICAL, "C", -25f, 0f, -10f, -45f, 1));
        schematic.add(new Component(150, 225, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{150, 150, 175}, new float[]{300, 325, 325}));
        schematic.add(new Junction(0, 325));
        schematic.add(new Junction(150, 325));
        schematic.add(new Junction(175, 325));
        schematic.add(new Polyline(plotView.seriesColor(0), 7, new float[]{25, 75}, new float[]{275, 275}));

        schematic.add(new Component(450, 300, SchematicElement.INDUCTOR_VERTICAL, "L", -25f, -50f, -10f, -75f, 1));
        schematic.add(new Component(375, 325, SchematicElement.CAPACITOR, "C", -15f, 10f, 30f, 10f));
        schematic.add(new Component(450, 175, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{425, 475}, new float[]{325, 325}));
        schematic.add(new Junction(350, 325));
        schematic.add(new Junction(450, 325));
        schematic.add(new Junction(475, 325));
        schematic.add(new Polyline(plotView.seriesColor(1), 7, new float[]{350, 400}, new float[]{275, 275}));

        schematic.add(new Component(25, 150, SchematicElement.INDUCTOR, "L", 0f, 20f, 25f, 20f));
        schematic.add(new Component(25, 100, SchematicElement.CAPACITOR, "C", -15f, 10f, 30f, 10f));
        schematic.add(new Polyline(new float[]{0, 0}, new float[]{100, 150}));
        schematic.add(new Polyline(new float[]{50, 150, 150}, new float[]{100, 100, 150}));
        schematic.add(new Junction(0, 125));
        schematic.add(new Junction(150, 125));
        schematic.add(new Polyline(plotView.seriesColor(3), 7, new float[]{75, 125}, new float[]{85, 85}));

        schematic.add(new Component(225, 100, SchematicElement.INDUCTOR, "L", 0f, 20f, 25f, 20f));
        schematic.add(new Component(375, 100, SchematicElement.CAPACITOR, "C", -15f, 10f, 30f, 10f));
        schematic.add(new Polyline(new float[]{425, 475}, new float[]{100, 100}));
        schematic.add(new Junction(200, 100));
        schematic.add(new Junction(475, 100));
        schematic.add(new Polyline(plotView.seriesColor(2), 7, new float[]{300, 350}, new float[]{85, 85}));

        // These label texts are the keys that onElementTapped and setValue recognise, and
        // buildElementList supplies the values shown for them.
        schematic.add(new TextLabel("ZL", 200, 250));
        schematic.add(new TextLabel("ZC", 200, 200));
        schematic.add(new TextLabel("F", 225, 375, 2));
        schematic.add(new TextLabel("Z", 225, 50, 2));
        schematic.add(new TextLabel("Q", 225, 15, 2));

        // The schematic view has to exist before resetState runs, because resetState pushes values
        // into it.
        schematicView = new SchematicView(hostActivity, this, true);
        schematicView.setSchematic(schematic);
        resetState();

        LinearLayout content = new LinearLayout(hostActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 for both children splits the screen evenly between the schematic
        // and the plot.
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        content.addView(schematicView, equal);
        content.addView(plotView, equal);

        Window window = getActivity().getWindow();
        // ADJUST_NOTHING stops the soft keyboard from resizing or panning the window, so the
        // layout keeps its size while the dialog is edited.
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return content;
    }

}
