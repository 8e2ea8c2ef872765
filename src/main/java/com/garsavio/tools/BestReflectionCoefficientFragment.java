/*
 * Computes a reflection coefficient from a band fMin..fMax, a frequency f0 inside it and a load's
 * real and imaginary parts, then derives VSWR, mismatch loss and return loss from it. An edit in
 * any of the five number fields calls updateReflection, which rereads all fields, checks them and
 * rewrites only the result view. Because the watcher never writes into the fields, it needs no
 * focus check.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import ui2.UiHelper;

public class BestReflectionCoefficientFragment extends BaseCircuitFragment implements TextWatcher
{
    private EditText fMinField;
    private EditText fMaxField;
    private EditText f0Field;
    private EditText loadRealField;
    private EditText loadImagField;
    private TextView resultView;

    /**
     * A parse error or a band that fails the check lands in the catch, which replaces the result
     * with blank lines. Worked with the resetState defaults: f0/(fMax−fMin) = 1/1.9 ≈ 0.526 and
     * |50/50| = 1, so Γ = exp(−π × 0.526) ≈ 0.191, VSWR ≈ 1.47, mismatch loss ≈ 0.16 dB and return
     * loss ≈ 14.4 dB.
     */
    private void updateReflection()
    {
        try
        {
            double f0 = UnitFormatter.parseValue(f0Field.getText().toString());
            double fMin = UnitFormatter.parseValue(fMinField.getText().toString());
            double fMax = UnitFormatter.parseValue(fMaxField.getText().toString());
            double re = UnitFormatter.parseValue(loadRealField.getText().toString());
            double im = UnitFormatter.parseValue(loadImagField.getText().toString());
            // Requires 0 < fMin < fMax with f0 inside the band; the condition is negated as a
            // whole, so NaN from any field also fails it.
            if (!(fMin > 0 && fMin < fMax && fMin <= f0 && f0 <= fMax))
                throw new NumberFormatException();

            double tan = f0 / (fMax - fMin);

            // Г = exp(-π * f0 / (fMax - fMin) / |Im / Re|)
            double reflectionCoeff = im != 0.0 ? Math.exp(-Math.PI * tan / Math.abs(im / re)) : 0.0;

            // A purely resistive load (im of 0) gives Γ = 0, so VSWR 1 and mismatch loss 0, and
            // the return loss is set to infinity instead of taking log10 of 0. A zero re with a
            // nonzero im makes |im/re| infinite and Γ = 1, so VSWR and mismatch loss come out
            // infinite without an exception.
            double vswr = (1 + reflectionCoeff) / (1 - reflectionCoeff);
            double mismatchLossDb = -10.0 * Math.log10(1 - reflectionCoeff * reflectionCoeff);
            double returnLossDb = reflectionCoeff == 0.0 ? Double.POSITIVE_INFINITY : -20.0 * Math.log10(reflectionCoeff);

            resultView.setText(getString(R.string.CalcLblBestReflectionInfo4,
                    UnitFormatter.formatNumber(reflectionCoeff),
                    UnitFormatter.formatNumber(vswr),
                    UnitFormatter.formatNumber(mismatchLossDb),
                    UnitFormatter.formatNumber(returnLossDb)
                    ));
        }
        catch(Exception e)
        {
            resultView.setText("\n\n\n");
        }
    }

    /**
     * onCreateView calls this before the watchers are attached, so it computes the result itself.
     */
    @Override
    final void resetState()
    {
        f0Field.setText("1");
        fMinField.setText("0.1");
        fMaxField.setText("2");
        loadRealField.setText("50");
        loadImagField.setText("50");
        updateReflection();
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        updateReflection();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Lays out a header row and an edit row for fMin, f0 and fMax, then another pair of rows for
     * the load's real and imaginary parts, with the result below them.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity mainActivity = getActivity();

        fMinField = UiHelper.createNumberEdit(mainActivity, 1);
        fMaxField = UiHelper.createNumberEdit(mainActivity, 2);
        f0Field = UiHelper.createNumberEdit(mainActivity, 3);
        loadRealField = UiHelper.createNumberEdit(mainActivity, 4);
        loadImagField = UiHelper.createNumberEdit(mainActivity, 5);

        resultView = UiHelper.createBorderedTextView(mainActivity);

        resetState();

        ViewGroup.LayoutParams lpWrapWidth = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout vl = new LinearLayout(mainActivity);
        vl.setOrientation(LinearLayout.VERTICAL);
        vl.setGravity(Gravity.CENTER_VERTICAL);

        TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TableRow hl;

        TableLayout l3 = new TableLayout(mainActivity);
        hl = new TableRow(mainActivity);
        hl.addView(UiHelper.createBorderedTextRes(mainActivity, R.string.CalcHdrFminM), tlp);
        hl.addView(UiHelper.createBorderedTextRes(mainActivity, R.string.CalcHdrF0M), tlp);
        hl.addView(UiHelper.createBorderedTextRes(mainActivity, R.string.CalcHdrFmaxM), tlp);
        l3.addView(hl, lpWrapWidth);
        hl = new TableRow(mainActivity);
        hl.addView(fMinField, tlp);
        hl.addView(f0Field, tlp);
        hl.addView(fMaxField, tlp);
        l3.addView(hl, lpWrapWidth);
        vl.addView(l3);

        l3 = new TableLayout(mainActivity);
        hl = new TableRow(mainActivity);
        hl.addView(UiHelper.createBorderedTextRes(mainActivity, R.string.CalcHdrLoadRe), tlp);
        hl.addView(UiHelper.createBorderedTextRes(mainActivity, R.string.CalcHdrLoadIm), tlp);
        l3.addView(hl, lpWrapWidth);
        hl = new TableRow(mainActivity);
        hl.addView(loadRealField, tlp);
        hl.addView(loadImagField, tlp);
        l3.addView(hl, lpWrapWidth);
        vl.addView(l3);

        vl.addView(resultView, lpWrapWidth);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The watchers are registered last, after resetState has filled the fields.
        fMinField.addTextChangedListener(this);
        fMaxField.addTextChangedListener(this);
        f0Field.addTextChangedListener(this);
        loadRealField.addTextChangedListener(this);
        loadImagField.addTextChangedListener(this);
        return vl;
    }
}
