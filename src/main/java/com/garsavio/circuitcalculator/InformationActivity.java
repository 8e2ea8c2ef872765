/*
 * Shows a circuit's input parameters and computed outputs, either for the whole circuit or for one
 * stage picked in a spinner. onCreate reads the Circuit and a starting stage from the intent,
 * builds the toolbar, the spinner and a scrolling content area, and selects the starting entry.
 * Each selection goes to onItemSelected, which gets circuit.getStage for that position and passes
 * the stage's context map and secondary items to showInfo. showInfo then rebuilds the content as
 * two two-column tables.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;

import com.garsavio.circuitcalculator.demo.R;

import ui2.UiHelper;

import java.util.ArrayList;

public final class InformationActivity extends Activity
    implements
    View.OnClickListener,
    AdapterView.OnItemSelectedListener
{
    private Circuit circuit;
    /**
     * Starts as the stage index from the intent and then holds the spinner position.
     */
    private int stage;
    private LinearLayout contentLayout;

    /**
     * Replaces all content with a title and an input table built from inPrm, whose values must be
     * Message objects shown as text and payload string. An output table built from outPrm follows,
     * and its elements must be InfoRow objects. Input rows follow the map's key-set order.
     */
    private void showInfo(String title, DataMap inPrm, ArrayList outPrm)
    {
        TextView tView;
        contentLayout.removeAllViews();
        tView = UiHelper.createHeaderText(this, title);
        contentLayout.addView(tView);
        contentLayout.addView(UiHelper.createSeparator(this));
        tView = UiHelper.createHeaderText(
            this,
            getString(R.string.TtlInParams)
        );
        contentLayout.addView(tView);
        // One params object serves both cells: width 0 with weight 1 gives each column half the
        // row, with 2-pixel side margins.
        final TableRow.LayoutParams bHalfMargin;
        bHalfMargin = new TableRow.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1
        );
        bHalfMargin.setMargins(2, 0, 2, 0);
        TableLayout tbl;
        tbl = new TableLayout(this);
        tbl.setStretchAllColumns(true);
        for (Object keyId : inPrm.keySet()) {
            final Message pEntry;
            pEntry = (Message)inPrm.get(keyId);
            TableRow tRow;
            tRow = createRow(
                pEntry.text,
                pEntry.payload.toString(),
                bHalfMargin
            );
            tbl.addView(tRow);
        }
        contentLayout.addView(tbl);
        tView = UiHelper.createHeaderText(
            this,
            getString(R.string.TtlOutParams)
        );
        contentLayout.addView(tView);
        tbl = new TableLayout(this);
        tbl.setStretchAllColumns(true);
        for (Object outEntry_ : outPrm) {
            InfoRow outEntry;
            outEntry = (InfoRow)outEntry_;
            TableRow tRow;
            tRow = createRow(
                outEntry.label,
                outEntry.value,
                bHalfMargin
            );
            tbl.addView(tRow);
        }
        contentLayout.addView(tbl);
    }

    /**
     * The name cell is bold and right-aligned and gets a trailing colon; the value cell is
     * centered.
     */
    private TableRow createRow(
        String fName,
        String fValue,
        TableRow.LayoutParams lParams
    )
    {
        final TableRow rView;
        rView = new TableRow(this);
        TextView tView;
        tView = new TextView(this);
        tView.setText(fName + ':');
        tView.setGravity(Gravity.END);
        tView.setTypeface(null, Typeface.BOLD);
        rView.addView(tView, lParams);
        tView = new TextView(this);
        tView.setText(fValue);
        tView.setGravity(Gravity.CENTER);
        rView.addView(tView, lParams);
        return rView;
    }

    @Override
    public void onClick(View view)
    {
        int resourceId;
        resourceId = view.getId();
        switch (resourceId) {
            default: break;
            case R.drawable.ico_help: {
                final String helpFPath;
                // The circuit type's name selects the help file, and "in" selects the anchor
                // within it.
                helpFPath = circuit.type.name();
                final String helpAnchor;
                helpAnchor = "in";
                UiHelper.showHelpDialog(this, helpFPath, helpAnchor);
                break;
            }
            case R.drawable.ico_return: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Получаем сведения об указанном каскаде:
        Intent intent;
        intent = getIntent();
        circuit = (Circuit)(intent.getSerializableExtra("circuit"));
        // Defaults to -1 when no stage is given, which selects the circuit entry below.
        stage = intent.getIntExtra("stage", -1);
        final LinearLayout.LayoutParams parent;
        parent = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Создаём выпадающий список каскадов:
        Spinner spinner;
        spinner = new Spinner(this);
        final int cCount;
        cCount = circuit.getLastIndex();
        final String[] items;
        // There is one entry for the whole circuit, plus one per stage when getLastIndex is above
        // 1. A getLastIndex of 3 gives four entries (the circuit, then cascades 1 to 3); a value
        // of 1 or less gives only the circuit entry.
        items = new String[(cCount > 1) ? (cCount + 1) : 1];
        items[0] = getString(R.string.SchLblCircuitInfo);
        for (int ix = 1; ix < items.length; ++ix) {
            items[ix] = getString(R.string.SchLblCascadeInfo)
                + ' '
                + Integer.toString(ix);
        }
        SpinnerAdapter sAdapter;
        sAdapter = UiHelper.createSpinnerAdapterArray(this, items);
        spinner.setAdapter(sAdapter);
        spinner.setOnItemSelectedListener(this);
        // Создаём главный элемент интерфейса:
        final LinearLayout mainLayout;
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Создаём панель кнопок:
        final LinearLayout pnlLayout;
        pnlLayout = new LinearLayout(this);
        // Создаём кнопку возврата:
        View wButton;
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_return, this
        );
        pnlLayout.addView(wButton);
        // Отображаем заголовок:
        final TextView tView;
        tView = new TextView(this);
        tView.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
        tView.setText(R.string.TtlInfo);
        tView.setGravity(Gravity.CENTER);
        pnlLayout.addView(
            tView, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            )
        );
        // Создаём кнопку "Помощь":
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_help, this
        );
        pnlLayout.addView(wButton);
        mainLayout.addView(pnlLayout, parent);
        mainLayout.addView(spinner, parent);
        // Создаём прокручиваемый элемент интерфейса:
        final ScrollView sView;
        sView = new ScrollView(this);
        sView.addView(contentLayout);
        // Reuses the main layout's MATCH_PARENT params, so the scroll view takes the rest of the
        // screen.
        mainLayout.addView(sView, mainLayout.getLayoutParams());
        // Отображаем главный экран:
        setContentView(mainLayout);
        // Установка элемента списка:
        spinner.setSelection(Math.min(stage + 1, items.length - 1));
    }

    /**
     * The component's type becomes the title, its context map the inputs, and
     * getSecondaryItems(false) the outputs.
     */
    @Override
    public void onItemSelected(
        AdapterView<?> parent,
        View view,
        int position,
        long id
    )
    {
        // From here on, stage holds the spinner position, so 0 asks getStage for the
        // circuit-level entry.
        stage = position;
        CircuitComponent component = circuit.getStage(stage);
        showInfo(
            component.type.toString(),
            component.getContext(),
            component.getSecondaryItems(false)
        );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
