/*
 * Computes one of three edge-coupled stripline quantities (impedance, trace width W or clearance
 * S) from the other inputs: dielectric height h, dielectric constant εr and trace thickness t. Six
 * edit fields feed the double fields below. afterTextChanged stores the value typed into the
 * focused field and calls solveForChecked, which recomputes the quantity whose toggle is checked
 * with solveImpedance, solveWidth or solveClearance and writes it into that quantity's edit. The
 * three toggles act as a one-of-three selector, and the selected field is made read-only. A unit
 * radio group rescales the four length fields in place while updatingInput_ silences the text
 * watcher, and onCreateView wires listeners so that resetState can fill in defaults without
 * starting a solve.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Serves as the listener for its own edits, toggles and unit radio group, so every callback below
 * reads and changes the same double fields.
 */
public final class EdgeCoupledStriplineFragment extends BaseCircuitFragment implements TextWatcher,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Input type of the edits, read once at creation; onCheckedChanged applies it again to make a
	 * field typeable after its key listener was removed.
	 */
	private int inputType_ = 0;
	/**
	 * Current values of the six quantities, with lengths in the selected unit; the formulas run
	 * only when every input they take is positive.
	 */
	private double impedance_ = 91.48;
	private double width_ = 120;
	private double clearance_ = 100;
	/**
	 * Holds the height h read from dielectric_thickness_Edit_; it is the h in every formula below.
	 */
	private double conductor_thickness_ = 100;
	private double dielectric_const_ = 4.3;
	private double trace_thickness_ = 35;
	/**
	 * Set while the unit handler rewrites the length edits, so afterTextChanged ignores those
	 * writes.
	 */
	private boolean updatingInput_ = false;
	/**
	 * True after the LblMil button is chosen; resetState picks its default set from it.
	 */
	private boolean mil_ = false;
	private ToggleButton clearance_toggle_;
	private ToggleButton impedance_toggle_;
	private ToggleButton width_toggle_;
	private EditText dielectric_thickness_Edit_;
	private EditText dielectric_constant_Edit_;
	private EditText trace_thickness_Edit_;
	private EditText impedance_Edit_;
	private EditText clearance_Edit_;
	private EditText width_Edit_;
	/**
	 * Recomputes only the quantity whose toggle is checked. If an input is not positive, or the
	 * formula returns a non-positive or NaN result (NaN > 0 is false), value stays empty, so the
	 * edit is cleared while the stored field keeps its previous number.
	 */
	private void solveForChecked(){
		double x;
		String value = "";
		if(impedance_toggle_.isChecked()){
			if(clearance_ > 0 && width_ > 0 && conductor_thickness_ > 0 && dielectric_const_ > 0 && trace_thickness_ > 0)
				if((x = solveImpedance(trace_thickness_, clearance_, conductor_thickness_, width_, dielectric_const_)) > 0) {
					impedance_ = x;
					value = calc2.UnitFormatter.formatNumber(x);
				}
			impedance_Edit_.setText(value);
		}
		else if(width_toggle_.isChecked()){
			if(clearance_ > 0 && conductor_thickness_ > 0 && dielectric_const_ > 0 && trace_thickness_ > 0 && impedance_ > 0)
				if((x = solveWidth(trace_thickness_, clearance_, conductor_thickness_, dielectric_const_, impedance_)) > 0) {
					width_ = x;
					value = calc2.UnitFormatter.formatNumber(x);
				}
			width_Edit_.setText(value);
		}
		else if(clearance_toggle_.isChecked()){
			if(width_ > 0 && conductor_thickness_ > 0 && dielectric_const_ > 0 && trace_thickness_ > 0 && impedance_ > 0)
				if((x = solveClearance(trace_thickness_, conductor_thickness_, width_, dielectric_const_, impedance_)) > 0){
					clearance_ = x;
					value = calc2.UnitFormatter.formatNumber(x);
				}
			clearance_Edit_.setText(value);
		}
	}
	
	// Inverse of solveImpedance for the clearance S
	private static double solveClearance(final double trace_thickness, final double conductor_thickness,
			final double width, final double dielectric_const, final double impedance){
		// impedance0 is the single-trace term 60·ln(4h/((0.8W + t)·2.1048670779051615))/√εr, which
		// is solveImpedance without its factor 2·(1 − 0.374·e^(−2.9S/h)).
		final double impedance0 = Math.log(4.0*conductor_thickness/((width*0.8 + trace_thickness)*2.1048670779051615))*60.0
				/Math.sqrt(dielectric_const);
		final double clearanceImpedance = impedance0 + impedance0 - impedance;
		// Solving Z = 2·Z0·(1 − 0.374·e^(−2.9S/h)) for S gives S = (h/2.9)·ln(0.748·Z0/(2Z0 − Z));
		// 187/250 is 0.748, and 10·ln(x^(1/29)) equals ln(x)/2.9. With h=200, t=35, W=40.63,
		// εr=4.3 and Z=90.01: Z0≈50.00, 2Z0 − Z≈9.997, ln(3.741)≈1.319, so S≈91. When Z > 2·Z0 the
		// pow base is negative and gives NaN. When Z ≤ 1.252·Z0, S ≤ 0. solveForChecked drops
		// both.
		return conductor_thickness*10.0*Math.log(Math.pow(187.0*impedance0/(clearanceImpedance*250.0), 0.034482758620689655));
	}

	// Inverse of solveImpedance for the width W
	private static double solveWidth(final double trace_thickness, final double clearance,
			final double conductor_thickness, final double dielectric_const, final double impedance){
		// E = e^(2.9S/h), the inverse of the decay factor used in solveImpedance.
		final double exponentTerm = Math.exp(clearance*29.0/(10.0*conductor_thickness));
		// b is the log term L = ln(4h/(2.1048670779051615·(0.8W + t))), isolated from Z =
		// (120/√εr)·L·(1 − 0.374/E); scaling by 25 turns 120E − 44.88 into 3000E − 1122.
		final double b = Math.sqrt(dielectric_const)*25.0*exponentTerm*impedance/(exponentTerm*3000.0 - 1122.0);
		// Inverting L gives W = (4h·e^(−b)/2.1048670779051615 − t)/0.8, put over the common
		// divisor 841.9468311620645 = 400·2.1048670779051615, with 1052.43… = 1.25·841.95….
		// Example: h=200, t=35, S=91, εr=4.3 and Z=90.01 give b≈1.728 and 4h·e^(−b)/2.105≈67.50,
		// so W≈40.63. A large b or a thick trace gives W ≤ 0, which the caller rejects.
		return Math.exp(-b)*(conductor_thickness*2000.0 - trace_thickness*1052.4335389525806*Math.exp(b))/841.9468311620645;
	}

	/**
	 * Z = 2·(60/√εr)·ln(4h/(2.1048670779051615·(0.8W + t)))·(1 − 0.374·e^(−2.9S/h)). With the
	 * metric defaults h=200, t=35, W=40.63, S=91 and εr=4.3: 0.8W + t = 67.50, and the log is
	 * ln(5.630)≈1.728, giving ≈50.00 per trace. Doubling gives ≈100.01, and the factor (1 −
	 * 0.374·0.2673)≈0.900 brings Z to ≈90.01, which is resetState's impedance. When 4h does not
	 * exceed the denominator the log is not positive and the caller discards the result.
	 */
	private static double solveImpedance(final double trace_thickness, final double clearance,
			final double conductor_thickness, final double width, final double dielectric_const){
		return Math.log(4.0*conductor_thickness/((width*0.8 + trace_thickness)*2.1048670779051615))*60.0
				/Math.sqrt(dielectric_const)*2.0*(1.0 - Math.exp(clearance*-2.9/conductor_thickness)*0.374);
	}
	
	/**
	 * Parses a length edit, rescales it with millimetresToInches, writes the formatted result back
	 * and returns it. A parse failure returns 0 and leaves the text as it is, so that field fails
	 * the positivity checks in solveForChecked until it is retyped. A focused edit gets its new
	 * text selected again after setText.
	 */
	private static double parseAndFormatMil(final EditText e){
		try{
			final double x = UnitFormatter.millimetresToInches(UnitFormatter.parseValue(e.getText().toString()));
			e.setText(UnitFormatter.formatNumber(x));
			if(e.isFocused()) e.selectAll();
			return x;
		}catch(final Exception ex){
			return 0;
		}
	}
	
	/**
	 * Mirrors parseAndFormatMil in the other direction with inchesToMillimetres, with the same 0
	 * result on failure.
	 */
	private static double parseAndFormatMetric(final EditText e){
		try{
			final double x = UnitFormatter.inchesToMillimetres(UnitFormatter.parseValue(e.getText().toString()));
			e.setText(UnitFormatter.formatNumber(x));
			if(e.isFocused()) e.selectAll();
			return x;
		}catch(final Exception ex){
			return 0;
		}
	}
	
	/**
	 * Restores the defaults for the current unit set and shows them; the default impedance is what
	 * solveImpedance gives for the default lengths. Checking the impedance toggle last makes
	 * impedance the solved quantity through onCheckedChanged, which fires only if that toggle was
	 * unchecked.
	 */
	@Override
	final void resetState(){
		impedance_ = 90.01;
		dielectric_const_ = 4.3;
		if(mil_){
			width_ = 1.6;
			clearance_ = 3.583;
			conductor_thickness_ = 7.874;
			trace_thickness_ = 1.378;
		}else{
			width_ = 40.63;
			clearance_ = 91;
			conductor_thickness_ = 200;
			trace_thickness_ = 35;
		}
		dielectric_thickness_Edit_.setText(UnitFormatter.formatNumber(conductor_thickness_));
		dielectric_constant_Edit_.setText(UnitFormatter.formatNumber(dielectric_const_));
		trace_thickness_Edit_.setText(UnitFormatter.formatNumber(trace_thickness_));
		impedance_Edit_.setText(UnitFormatter.formatNumber(impedance_));
		width_Edit_.setText(UnitFormatter.formatNumber(width_));
		clearance_Edit_.setText(UnitFormatter.formatNumber(clearance_));
		impedance_toggle_.setChecked(true);	
	}
	
	@Override
    public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
		// Listeners are removed first; otherwise each setChecked below would re-enter this method.
		clearance_toggle_.setOnCheckedChangeListener(null);
		impedance_toggle_.setOnCheckedChangeListener(null);
		width_toggle_.setOnCheckedChangeListener(null);
        // Only the pressed toggle ends up checked, and it is made unclickable so it cannot be
        // unchecked and leave no quantity selected.
        clearance_toggle_.setChecked(!(clearance_toggle_ != button));
        clearance_toggle_.setClickable(clearance_toggle_ != button);
        // The solved field loses its key listener so it cannot be typed in; the other fields get
        // inputType_ back, which makes them typeable again.
        if (clearance_toggle_ != button)
        	clearance_Edit_.setInputType(inputType_);
		else clearance_Edit_.setKeyListener(null);
		
        impedance_toggle_.setChecked(!(impedance_toggle_ != button));
        impedance_toggle_.setClickable(impedance_toggle_ != button);
        if (impedance_toggle_ != button)
        	impedance_Edit_.setInputType(inputType_);
		else  impedance_Edit_.setKeyListener(null);
		
        width_toggle_.setChecked(!(width_toggle_ != button));
        width_toggle_.setClickable(width_toggle_ != button);
        if (width_toggle_ != button)
        	width_Edit_.setInputType(inputType_);
		else  width_Edit_.setKeyListener(null);
		
		// Listeners are restored only after all three toggles are settled.
		clearance_toggle_.setOnCheckedChangeListener(this);
		impedance_toggle_.setOnCheckedChangeListener(this);
		width_toggle_.setOnCheckedChangeListener(this);
    }

    @Override
    public final void afterTextChanged(final Editable s){
    	// Text rewritten by the unit handler is ignored here.
    	if(updatingInput_)
    		return;
        try{
            // The Editable is matched by identity to find its edit, and only a focused edit
            // counts. Text that solveForChecked, resetState or the unit handler writes into
            // unfocused edits therefore starts no new solve. Values that are not positive keep the
            // previous number.
            if(s == impedance_Edit_.getEditableText() && impedance_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	impedance_ = x;
                	solveForChecked();
    			}
                return;
            } else if(s == width_Edit_.getEditableText() && width_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	width_ = x;
                	solveForChecked();
    			}
                return;
            } else if(s == clearance_Edit_.getEditableText() && clearance_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	clearance_ = x;
                	solveForChecked();
    			}
                return;
            } else if(s == dielectric_thickness_Edit_.getEditableText() && dielectric_thickness_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	conductor_thickness_ = x;
                	solveForChecked();
    			}
                return;
            } else if(s == dielectric_constant_Edit_.getEditableText() && dielectric_constant_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	dielectric_const_ = x;
                	solveForChecked();
    			}
                return;
            } else if(s == trace_thickness_Edit_.getEditableText() && trace_thickness_Edit_.isFocused()){
                final double x = UnitFormatter.parseValue(s.toString());
                if(x > 0){
                	trace_thickness_ = x;
                	solveForChecked();
    			}
                return;
            }
        }catch(final NumberFormatException ex){}
    }
    
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int i){
    	// Stays set during all four rewrites, so a focused edit does not feed its converted text
    	// back through afterTextChanged.
    	updatingInput_ = true;
        switch(i){
            // The cases match string resource ids because onCreateView assigns those as the radio
            // buttons' view ids. Only the four lengths are converted, and they are read from the
            // edit text; impedance and dielectric constant keep their values, and no solve runs.
            case R.string.LblMil:
            	mil_ = true;
        		clearance_ = parseAndFormatMil(clearance_Edit_);
        		conductor_thickness_ = parseAndFormatMil(dielectric_thickness_Edit_);
        		width_ = parseAndFormatMil(width_Edit_);
        		trace_thickness_ = parseAndFormatMil(trace_thickness_Edit_);
                break;
            case R.string.LblUm:
            	mil_ = false;
        		clearance_ = parseAndFormatMetric(clearance_Edit_);
        		conductor_thickness_ = parseAndFormatMetric(dielectric_thickness_Edit_);
        		width_ = parseAndFormatMetric(width_Edit_);
        		trace_thickness_ = parseAndFormatMetric(trace_thickness_Edit_);
                break;
        }
    	updatingInput_ = false;
    }
    
    @Override
    public final void beforeTextChanged(final CharSequence charsequence, final int i, final int j, final int k){}
    
    @Override
    public final void onTextChanged(final CharSequence charsequence, final int i, final int j, final int k){}

    @Override
    public final View onCreateView(final LayoutInflater layoutinflater, final ViewGroup viewgroup,
        final Bundle bundle){
    	final Context ctx = getActivity();
    	// mil_ starts false to agree with the LblUm button, which is checked below.
    	mil_ = false;
    	final RadioButton umButton;
    	final RadioGroup unitRadioGroup;
		(unitRadioGroup = new RadioGroup(ctx)).setOrientation(LinearLayout.HORIZONTAL);
		(umButton = new RadioButton(ctx)).setText(R.string.LblUm);
    	umButton.setChecked(true);
    	// The view ids are set to the label string ids so the radio handler can switch on them.
    	umButton.setId(R.string.LblUm);
    	unitRadioGroup.addView(umButton);
    	final RadioButton milButton = new RadioButton(ctx);
    	milButton.setText(R.string.LblMil);
    	milButton.setId(R.string.LblMil);
    	unitRadioGroup.addView(milButton);
    	dielectric_thickness_Edit_ = UiHelper.createInputEdit(ctx, 1);
    	dielectric_constant_Edit_ = UiHelper.createInputEdit(ctx, 2);
    	final CheckBox simpleEqBox;
    	(simpleEqBox = new CheckBox(ctx)).setText(R.string.CalcLblSimpleEq);
		simpleEqBox.setChecked(true);
		simpleEqBox.setEnabled(false);
    	trace_thickness_Edit_ = UiHelper.createInputEdit(ctx, 3);
    	impedance_Edit_ = UiHelper.createInputEdit(ctx, 4);
    	clearance_Edit_ = UiHelper.createInputEdit(ctx, 5);
    	width_Edit_ = UiHelper.createInputEdit(ctx, 6);
    	// Read before any toggle handler runs, so it holds the editable input type that
    	// onCheckedChanged restores later.
    	inputType_ = impedance_Edit_.getInputType();
    	clearance_toggle_ = createWireToggle(ctx);
    	impedance_toggle_ = createWireToggle(ctx);
    	width_toggle_ = createWireToggle(ctx);
    	// Toggle listeners are attached before resetState, so its setChecked(true) reaches
    	// onCheckedChanged and locks the impedance edit.
    	clearance_toggle_.setOnCheckedChangeListener(this);
    	
    	impedance_toggle_.setOnCheckedChangeListener(this);
		width_toggle_.setOnCheckedChangeListener(this);
        resetState();
        // The unit listener and the text watchers are attached only after resetState, so writing
        // the defaults runs no solve.
        unitRadioGroup.setOnCheckedChangeListener(this);
        dielectric_thickness_Edit_.addTextChangedListener(this);
        trace_thickness_Edit_.addTextChangedListener(this);
        dielectric_constant_Edit_.addTextChangedListener(this);
        impedance_Edit_.addTextChangedListener(this);
        clearance_Edit_.addTextChangedListener(this);
        width_Edit_.addTextChangedListener(this);
        final LinearLayout controlsHorizontalLinearLayout = new LinearLayout(ctx);
        controlsHorizontalLinearLayout.addView(unitRadioGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        controlsHorizontalLinearLayout.addView(simpleEqBox);
        final TableLayout containerTableLayout = new TableLayout(ctx);
        
        final TableRow.LayoutParams shapeElementLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int sideMargin = dpToPx(ctx, 2.0f);
        shapeElementLayoutParams.setMargins(sideMargin, 0, sideMargin, 0);
        final TableRow.LayoutParams descriptionLayoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Each of the three rows pairs a solvable quantity (label, toggle, edit) with one fixed
        // input (label, edit).
        final TableRow row = new TableRow(ctx);
    	final TextView textPrependLabel = new TextView(ctx);
		textPrependLabel.setText(R.string.CalcLblImp);
    	textPrependLabel.setGravity(Gravity.END);
    	row.addView(textPrependLabel);
    	row.addView(impedance_toggle_, shapeElementLayoutParams);
    	row.addView(impedance_Edit_, descriptionLayoutParams);
    	
    	final TextView textPrependLabel0 = new TextView(ctx);
    	textPrependLabel0.setText(R.string.CalcLblDielectricThickness);
    	textPrependLabel0.setGravity(Gravity.END);
    	row.addView(textPrependLabel0);
    	row.addView(dielectric_thickness_Edit_, descriptionLayoutParams);
    	
    	containerTableLayout.addView(row);
    	final TableRow row0 = new TableRow(ctx);
    	
    	final TextView textPrependLabel1 = new TextView(ctx);
    	textPrependLabel1.setText(R.string.CalcLblWidthW);
    	textPrependLabel1.setGravity(Gravity.END);
    	row0.addView(textPrependLabel1);
    	row0.addView(width_toggle_, shapeElementLayoutParams);
    	row0.addView(width_Edit_, descriptionLayoutParams);
    	
    	final TextView textPrependLabel2 = new TextView(ctx);
    	textPrependLabel2.setText(R.string.CalcLblDielectricConst);
    	textPrependLabel2.setGravity(Gravity.END);
    	row0.addView(textPrependLabel2);
    	row0.addView(dielectric_constant_Edit_, descriptionLayoutParams);
    	containerTableLayout.addView(row0);
    	final TableRow row1 = new TableRow(ctx);
    	
    	final TextView textPrependLabel3 = new TextView(ctx);
    	textPrependLabel3.setText(R.string.CalcLblClearanceS);
    	textPrependLabel3.setGravity(Gravity.END);
    	row1.addView(textPrependLabel3);
    	row1.addView(clearance_toggle_, shapeElementLayoutParams);
    	row1.addView(clearance_Edit_, descriptionLayoutParams);
    	
    	final TextView textPrependLabel4 = new TextView(ctx);
    	textPrependLabel4.setText(R.string.CalcLblTraceThickness);
    	textPrependLabel4.setGravity(Gravity.END);
    	row1.addView(textPrependLabel4);
    	row1.addView(trace_thickness_Edit_, descriptionLayoutParams);
    	
    	containerTableLayout.addView(row1);

        LinearLayout layout = new LinearLayout(ctx);
        
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        final ViewGroup.LayoutParams fillParentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        layout.addView(controlsHorizontalLinearLayout, fillParentParams);
        layout.addView(containerTableLayout, fillParentParams);
        
        SchematicView csv = new SchematicView(ctx, null, false);
    	final int s = TypedValue.COMPLEX_UNIT_DIP;
        
        final ArrayList<SchematicElement> list = new ArrayList<SchematicElement>();
        // Drawing: a body rectangle spanning y 0 to 90, two 50-wide traces at x 100–150 and
        // 200–250, and strips above and below. W spans one trace, S spans the gap, t spans the
        // trace height and h spans the body, and the text labels state the geometry limits.
        list.add(new Rectangle(-12619218, -8888832, 3.0f, 0.0f, 0.0f, 350.0f, 90.0f));
        list.add(new Rectangle(-3773584, -8502465, 3.0f, 100.0f, 40.0f, 150.0f, 50.0f));
        list.add(new Rectangle(-3773584, -8502465, 3.0f, 200.0f, 40.0f, 250.0f, 50.0f));
        list.add(new Rectangle(-3773584, -8502465, 3.0f, 0.0f, 90.0f, 350.0f, 100.0f));
        list.add(new Rectangle(-3773584, -8502465, 3.0f, 0.0f, -10.0f, 350.0f, 0.0f));
        list.add(new Dimension(null, 1, "S", 150.0f, 200.0f, 40.0f, 70.0f));
        list.add(new Dimension(null, 1, "W", 100.0f, 150.0f, 40.0f, 70.0f));
        list.add(new Dimension(null, 3, "t", 40.0f, 50.0f, 250.0f, 280.0f));
        list.add(new Dimension(null, 3, "h", 0.0f, 90.0f, 350.0f, 380.0f));
        
        list.add(new TextLabel(5.0f, 40.0f, "h > 4 t"));
        list.add(new TextLabel(5.0f, 15.0f, "h \u2212 t > 2 W"));
        list.add(new TextLabel(175.0f, 20.0f, "\u03B5r", 2));
        
		csv.setSchematic(list);
        // The drawing is 100 dp tall, converted to pixels with the display metrics.
        layout.addView(csv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(s, 100.0f, ctx.getResources().getDisplayMetrics())));
        layout.setTag(this);
		// The root layout takes focus so that no edit starts focused; afterTextChanged then
		// ignores text until the user focuses a field.
		layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        getActivity().getWindow().setSoftInputMode(16);
        return layout;
    }

}
