/*
 * Converts between the settings of an analog-to-digital converter: a resolution in bits and its
 * ideal quantization SNR in dB, a reference voltage, an input voltage scaled by the unit picked in
 * the spinner, and the output code shown as grouped decimal and as spaced hex. One TextWatcher
 * method, afterTextChanged, serves all six edit fields and acts only on the field that has focus,
 * so text the code writes into other fields does not feed back. Voltage-side edits go through
 * updateOutputs to recompute the code. Code-side edits go through formatBits and updateFromVoltage
 * to recompute the voltage. The checkbox and spinner listeners also rerun updateOutputs.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import calc2.Tolerance;
import calc2.UnitFormatter;
import ui2.UiHelper;

public final class AdcFragment extends BaseCircuitFragment implements
        TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Upper-case digits, indexed by the low nibble of the value in formatBits.
     */
    private static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    /**
     * About 6.02 dB per bit; with DB_OFFSET of about 1.76 dB this gives the SNR shown beside the
     * resolution, e.g. 24 bits gives 6.0206 × 24 + 1.7609 ≈ 146.25 dB, the 146.3 set by
     * resetState.
     */
    private static final double DB_PER_BIT = 20 * Math.log10(2);
    private static final double DB_OFFSET = 20 * Math.log10(Math.sqrt(1.5));

    private EditText resolutionField;
    private EditText referenceField;
    private EditText refVoltageField;
    private EditText inputVoltageField;
    private EditText decimalField;
    private EditText hexField;
    private CheckBox signedCheckBox;
    private Spinner spinner;
    /**
     * Built in onCreateView; updateOutputs and the hex handler format through it, so neither may
     * run before the view exists.
     */
    private DecimalFormat decimalFormat = null;

    /**
     * Recomputes the decimal and hex code from the input voltage. A positive bits argument is used
     * as given, while zero or less makes it reread the resolution field. Any unparsable or
     * out-of-range input ends in the catch, which blanks both outputs rather than leaving a stale
     * code.
     */
    private void updateOutputs(int bits)
    {
        try
        {
            // at most 62 bits so that the shifted ranges fit in a long
            if (bits <= 0)
                bits = Math.min(62, (int)UnitFormatter.parseValue(resolutionField.getText().toString()));

            double refVoltage = UnitFormatter.parseValue(refVoltageField.getText().toString());

            // Rejects a resolution below 1 and a reference that is zero, negative or NaN; the
            // negated form !(x > 0) also catches NaN, which x <= 0 would let through.
            if (bits <= 0 || !(refVoltage > 0))
                throw new NumberFormatException();

            boolean signed = signedCheckBox.isChecked();
            // The typed number is multiplied by the factor of the unit selected in the spinner
            // before it is compared with the reference.
            double inputVoltage = UnitFormatter.parseScaledValue(inputVoltageField.getText().toString(), ((Tolerance)spinner.getSelectedItem()).getFactor());

            if (signed)
            {
                // Signed codes span ±refVoltage/2, because the ratio is scaled by 2^bits rather
                // than 2^(bits-1) and then clamped to the two's complement range. For 8 bits and a
                // 5 V reference, 2.5 V gives 128, which is clamped to 127, and -2.5 V gives -128.
                // The cast truncates toward zero, so -1 V gives (long)(-51.2) = -51.
                final double maxBitsPow2 = 1L << bits;
                long value = Math.max(-(1L << (bits - 1)), Math.min((1L << (bits - 1)) - 1, (long)(maxBitsPow2 * (inputVoltage / refVoltage))));
                decimalField.setText(decimalFormat.format(value));
                hexField.setText(formatBits(value, bits));
            }
            else
            {
                // Unsigned input is first held to 0..refVoltage. At full scale the product reaches
                // 2^bits, which the min on the next lines pulls back to the largest code, e.g.
                // with 8 bits and a 5 V reference, 5 V gives 256, which becomes 255, and 2.5 V
                // gives 128.
                inputVoltage = Math.max(0, Math.min(refVoltage, inputVoltage));
                final double maxBitsPow2 = 1L << bits;
                long value = Math.min((1L << bits) - 1, (long)(maxBitsPow2 * (inputVoltage / refVoltage)));
                decimalField.setText(decimalFormat.format(value));
                hexField.setText(formatBits(value, bits));
            }
        }
        catch(NumberFormatException e)
        {
            decimalField.setText("");
            hexField.setText("");
        }
    }

    /**
     * Inverse of updateOutputs: the inputVoltage parameter is a code, and the result, code ×
     * refVoltage / 2^bits, is written into the input voltage field. Nothing is written when the
     * bit count or the reference is not positive. A failure to parse the reference escapes to the
     * caller, whose catch blanks the dependent fields.
     */
    private void updateFromVoltage(int inputBits, double inputVoltage)
    {
        double refVoltage = UnitFormatter.parseValue(refVoltageField.getText().toString());
        if (inputBits > 0 && refVoltage > 0)
        {
            if (signedCheckBox.isChecked())
            {
                // Clamped to ±refVoltage/2, matching the signed range of updateOutputs, e.g. 8
                // bits, 5 V reference and code -64 give -1.25 V.
                final double bitsPow2 = 1L << inputBits;
                double bitVoltage = refVoltage / 2.0d;
                double outputVoltage = Math.max(-bitVoltage, Math.min(bitVoltage, (inputVoltage * refVoltage) / bitsPow2));
                inputVoltageField.setText(UnitFormatter.formatVolts(outputVoltage));
            }
            else
            {
                // Clamped to 0..refVoltage, e.g. 8 bits, 5 V reference and code 128 give 2.5 V.
                final double bitsPow2 = 1L << inputBits;
                double bitVoltage = Math.max(0.0d, Math.min(refVoltage, (inputVoltage * refVoltage) / bitsPow2));
                inputVoltageField.setText(UnitFormatter.formatVolts(bitVoltage));
            }
        }
    }

    /**
     * Renders the low bits of value as ceil(bits/4) hex digits, grouped in pairs from the right
     * with a space between pairs, e.g. 0x5A3 with 12 bits gives "5 A3". The 24-char buffer fits
     * the widest case: 62 bits gives 16 digits and 8 spaces, and the leftmost space is then
     * dropped.
     */
    private static String formatBits(long value, int bits)
    {
        // Masking keeps only the low bits, so a negative signed code shows as its two's
        // complement, e.g. -1 with 8 bits becomes FF.
        value &= (1l << bits) - 1;
        boolean skipSpace = false;
        char[] text = new char[24];
        int outOffset = text.length;
        while (true)
        {
            // Digits are written from the end of the buffer backwards, least significant first,
            // and the loop writes at least one digit before it tests the bit count.
            text[--outOffset] = HEX_DIGITS[(int)(value & 0xf)];
            if (skipSpace)
                text[--outOffset] = ' ';
            bits -= 4;
            if (bits <= 0)
                break;
            skipSpace = !skipSpace;
            value >>>= 4;
        }
        // A space is written before the digit it precedes, so an even digit count leaves a leading
        // space, which is skipped here.
        if (text[outOffset] == ' ')
            ++outOffset;
        return new String(text, outOffset, text.length - outOffset);
    }

    /**
     * Restores the default inputs and preselects millivolts as the input unit. The output texts
     * are set directly here, not computed. onCreateView calls this before it registers the
     * listeners, so these texts do not reach afterTextChanged.
     */
    @Override
    final void resetState()
    {
        resolutionField.setText("24");
        referenceField.setText("146.3");
        refVoltageField.setText("5");
        inputVoltageField.setText("2.5");
        decimalField.setText("8 388");
        hexField.setText("00 20 C4");
        signedCheckBox.setChecked(false);
        spinner.setSelected(false);
        spinner.setSelection(Tolerance.mV.ordinal(), false);
    }

    /**
     * Dispatches on which field's Editable changed and on that field having focus. Text set by
     * code into an unfocused field is ignored, which stops the fields from updating each other in
     * a loop.
     */
    @Override
    public final void afterTextChanged(Editable s)
    {
        if (s == resolutionField.getEditableText() && resolutionField.isFocused())
        {
            // Stays -1 if the text does not parse; updateOutputs then rereads the field, fails
            // again and blanks the code.
            int inputBits = -1;
            try
            {
                inputBits = Math.min(62, (int)UnitFormatter.parseValue(s.toString()));
                // ideal quantization SNR = 20*log10(2^bits*sqrt(1.5))
                referenceField.setText(UnitFormatter.formatNumber(DB_PER_BIT * inputBits + DB_OFFSET));
            }
            catch(NumberFormatException e)
            {
            }
            updateOutputs(inputBits);
        }
        else if (s == referenceField.getEditableText() && referenceField.isFocused())
        {
            try
            {
                double dbReference = UnitFormatter.parseValue(s.toString());
                // Inverts the SNR formula and rounds the bit count up, e.g. 100 dB gives (100 -
                // 1.76) / 6.02 ≈ 16.32, so 17 bits. The resolution field is written before
                // updateOutputs rereads it.
                resolutionField.setText(Integer.toString((int)Math.ceil((dbReference - DB_OFFSET) / DB_PER_BIT)));
            }
            catch(NumberFormatException e)
            {
            }
            updateOutputs(-1);
        }
        else if (s == refVoltageField.getEditableText() && refVoltageField.isFocused())
        {
            // A new reference or input voltage changes only the code; bits are reread from the
            // field.
            updateOutputs(-1);
        }
        else if (s == inputVoltageField.getEditableText() && inputVoltageField.isFocused())
        {
            updateOutputs(-1);
        }
        else if (s == decimalField.getEditableText() && decimalField.isFocused())
        {
            try
            {
                int bits = Math.min(62, (int)UnitFormatter.parseValue(resolutionField.getText().toString()));
                // Spaces are the grouping separator of decimalFormat, as in "8 388 608", and are
                // removed before parsing; an empty field throws and blanks hex and voltage.
                double value = Double.parseDouble(s.toString().replaceAll(" ", ""));
                // A fractional entry is truncated by the cast for the hex display, while the
                // unrounded number goes to updateFromVoltage.
                hexField.setText(formatBits((long)value, bits));
                updateFromVoltage(bits, value);
            }
            catch(NumberFormatException e)
            {
                hexField.setText("");
                inputVoltageField.setText("");
            }
        }
        else if (s == hexField.getEditableText() && hexField.isFocused())
        {
            try
            {
                int bits = Math.min(62, (int)UnitFormatter.parseValue(resolutionField.getText().toString()));
                // Hex is read as two's complement when signed and as non-negative otherwise;
                // updateFromVoltage caps the voltage of codes out of range.
                long code = Long.parseLong(s.toString().replaceAll(" ", ""), 16);
                // Only codes that have the sign bit set and fit in the bit width are
                // reinterpreted. With 8 bits signed, "FF" is 255, which is at least 128 and below
                // 256, so it becomes -1, while "1FF" stays 511.
                if (signedCheckBox.isChecked() && bits > 0 && code >= (1L << (bits - 1)) && code < (1L << bits))
                    code -= 1L << bits;
                double value = code;
                decimalField.setText(decimalFormat.format(value));
                updateFromVoltage(bits, value);
            }
            catch(NumberFormatException e)
            {
                decimalField.setText("");
                inputVoltageField.setText("");
            }
        }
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
     * Switching between signed and unsigned changes both the clamping range and the hex encoding,
     * so the code is recomputed from the voltage.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateOutputs(-1);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity mainActivity = getActivity();
        // Grouping by three with a space separator shows 8388608 as "8 388 608"; the decimal
        // handler strips these spaces when it reads the field back.
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setGroupingSeparator(' ');
        decimalFormat = new DecimalFormat("###,##0", s);
        decimalFormat.setGroupingSize(3);

        resolutionField = UiHelper.createInputEdit(mainActivity, 1);
        referenceField = UiHelper.createInputEdit(mainActivity, 2);
        refVoltageField = UiHelper.createInputEdit(mainActivity, 3);
        inputVoltageField = UiHelper.createInputEdit(mainActivity, 4);
        decimalField =  UiHelper.createInputEdit(mainActivity, 5);
        hexField =  UiHelper.createInputEdit(mainActivity, 6);
        signedCheckBox = new CheckBox(mainActivity);
        signedCheckBox.setText(R.string.CalcLblSigned);
        spinner = new Spinner(mainActivity);
        spinner.setAdapter(UiHelper.createSpinnerAdapterArray(mainActivity, Tolerance.values()));

        // convenience hints
        resolutionField.setHint("≤ 62");
        refVoltageField.setHint("> 0");

        // Comes after every field and the spinner exist, since resetState writes to them, and
        // before the listeners are registered.
        resetState();

        resolutionField.addTextChangedListener(this);
        referenceField.addTextChangedListener(this);
        refVoltageField.addTextChangedListener(this);
        inputVoltageField.addTextChangedListener(this);
        decimalField.addTextChangedListener(this);
        hexField.addTextChangedListener(this);
        signedCheckBox.setOnCheckedChangeListener(this);
        spinner.setOnItemSelectedListener(this);

        LinearLayout layout = new LinearLayout(mainActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the edit fields in a row share the leftover width
        // equally.
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ViewGroup.LayoutParams trlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout hl = new LinearLayout(mainActivity);
        TextView label = new TextView(mainActivity);
        label.setText(R.string.CalcLblResolution);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        hl.addView(label);
        hl.addView(resolutionField, vlp);
        hl.addView(referenceField, vlp);
        hl.addView(signedCheckBox);
        layout.addView(hl);

        hl = new LinearLayout(mainActivity);
        label = new TextView(mainActivity);
        label.setText(R.string.CalcLblRefV);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        hl.addView(label);
        hl.addView(refVoltageField, vlp);
        label = new TextView(mainActivity);
        label.setText(R.string.CalcLblInV);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        hl.addView(label);
        hl.addView(inputVoltageField, vlp);
        hl.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(hl);

        TableLayout l3 = new TableLayout(mainActivity);
        l3.addView(BaseCircuitFragment.createLabelledRow(mainActivity, R.string.CalcLblDecimal, decimalField), trlp);
        l3.addView(BaseCircuitFragment.createLabelledRow(mainActivity, R.string.CalcLblHex, hexField), trlp);
        layout.addView(l3);

        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(layout, trlp);
        // The container requests focus on creation, so no edit field starts focused and
        // afterTextChanged ignores changes until the user focuses a field.
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return linearLayout;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Picking a unit recomputes the outputs and moves focus to the input voltage it scales.
        if (parent == spinner)
        {
            updateOutputs(-1);
            focusAndSelectAll(inputVoltageField);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
