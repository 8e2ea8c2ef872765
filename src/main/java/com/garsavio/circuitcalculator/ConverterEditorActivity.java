package com.garsavio.circuitcalculator;

import caldatia.RegulatorSpec;

import ui2.UiHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.demo.R;

import java.io.IOException;

/**
 * Edits one entry of a regulator database file. Started by ConverterExplorerActivity with the
 * extras "path" (the file name), and for an existing entry "name" (its part number) and
 * "converter" (its RegulatorSpec). Saving replaces that entry, or appends a new one.
 */
public final class ConverterEditorActivity extends Activity implements View.OnClickListener
{
    private String path;
    private String name;
    private EditText nameEdit;
    private EditText paramsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme and the window feature must be set before super.onCreate and setContentView.
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        final RegulatorSpec converter = (RegulatorSpec)getIntent().getSerializableExtra("converter");
        final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout pnlLayout = new LinearLayout(this);
        pnlLayout.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
        pnlLayout.addView(UiHelper.createButton(this, R.string.BtnPopSave, this));
        mainLayout.addView(pnlLayout, fillParams);
        mainLayout.addView(UiHelper.createBorderedTextRes(this, R.string.PwrInIC), fillParams);
        nameEdit = UiHelper.createInputEdit(this, 1);
        mainLayout.addView(nameEdit, fillParams);
        mainLayout.addView(UiHelper.createBorderedTextRes(this, R.string.TtlParams), fillParams);
        paramsEdit = UiHelper.createInputEdit(this, 2);
        paramsEdit.setSingleLine(false);
        paramsEdit.setHint("minF:…;maxF:…;minVin:…;maxVin:…;swI:…;swV:…;swR:…;OnTime:…;OffTime:…;Vfb:…");
        mainLayout.addView(paramsEdit, fillParams);
        // An existing entry shows its part number and the key:value list after the '='.
        if (converter != null) {
            nameEdit.setText(converter.partNumber);
            paramsEdit.setText(converter.specString.substring(converter.specString.indexOf('=') + 1));
        } else if (name != null) {
            nameEdit.setText(name);
        }
        setContentView(mainLayout);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.drawable.ico_return) {
            finish();
            return;
        }
        // The save button: the part number must be one word, and the entry must parse as a part.
        final String partNumber = nameEdit.getText().toString().trim();
        final String entry = partNumber + "=" + paramsEdit.getText().toString().trim();
        if (partNumber.isEmpty() || partNumber.indexOf(' ') >= 0 || partNumber.indexOf('=') >= 0) {
            UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
            return;
        }
        try {
            RegulatorSpec.checkEntry(entry);
            RegulatorSpec.saveEntry(path, name != null ? name : partNumber, entry);
        } catch (Exception e) {
            UiHelper.showErrorText(this, e.getMessage());
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
