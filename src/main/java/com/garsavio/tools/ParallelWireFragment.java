/*
 * Computes two-wire line geometry and impedance in an Android fragment. Three toggles choose
 * whether impedance, conductor diameter or wire spacing is computed, and the remaining fields plus
 * the dielectric constant are typed in. Typing into a focused field updates the stored value
 * through afterTextChanged, then recalculate applies the cosh-based formulas and writes the result
 * into the locked field. A separate spaceOutput view shows the gap between the wires (spacing
 * minus diameter). recalculate, resetState and the unit switch all refresh it. The updating flag
 * blocks the text watcher while code rewrites fields, and onCreateView must run before anything
 * else because it builds every widget.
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
import android.view.WindowManager;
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
import schematic.Ellipse;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public class ParallelWireFragment extends BaseCircuitFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
    
    //impedance of free space in ohms
	private static final double sqrtConstant = Math.sqrt(141925.72931376213);
    
    //user input
    private EditText dielectricInput;
    /**
     * Each input pairs with the toggle of the same name. While that toggle is checked, the field
     * is read-only and holds the result.
     */
    private EditText impedanceInput;
    private EditText spacingInput;
    /**
     * Plain TextView showing spacing minus conductor diameter. Its value is never stored back into
     * spacing or condDiameter.
     */
    private TextView spaceOutput;
    private EditText condDiameterInput;
    
    /**
     * After the toggle handler has run, exactly one of these is checked, and that one is
     * unclickable.
     */
    private ToggleButton impedanceToggle;
    private ToggleButton spacingToggle;
    private ToggleButton condDiameterToggle;
    
    //number input flags
    private int inputType = 0;
    
    //control variables
    private double impedance = 75;
    private double condDiameter = 1.016;
    /**
     * The gap shown in spaceOutput is spacing minus one full diameter; with the defaults, 1.221 −
     * 1.016 = 0.205.
     */
    private double spacing = 1.221;
    private double dielectricConstant = 1;
    /**
     * True while code rewrites field text, so afterTextChanged ignores those edits.
     */
    private boolean updating = false;
    /**
     * Set by the radio handler and read by resetState to pick the default lengths.
     */
    private boolean milMode = false;
    
    @Override
    final void resetState()
    {
    	impedance = 75;
    	dielectricConstant = 1;
    	condDiameter = milMode ? 40 : 1.016;
    	spacing = milMode ? 48.07 : 1.221;
    	
    	// Raised so the rewrites below are not treated as input if resetState runs after the text
    	// watchers are attached.
    	updating  = true;
    	
    	dielectricInput.setText(UnitFormatter.formatNumber(dielectricConstant));
    	impedanceInput.setText(UnitFormatter.formatNumber(impedance));
    	condDiameterInput.setText(UnitFormatter.formatNumber(condDiameter));
    	spacingInput.setText(UnitFormatter.formatNumber(spacing));
    	// The gap for the default pair, kept consistent with the two lengths just written.
    	spaceOutput.setText(UnitFormatter.formatNumber(spacing - condDiameter));
    	
    	// Fires the toggle handler when impedanceToggle was unchecked, which locks impedanceInput
    	// as the result field.
    	impedanceToggle.setChecked(true);
    	updating = false;
    	
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Listeners are detached so the setChecked calls below do not re-enter this handler.
        spacingToggle.setOnCheckedChangeListener(null);
        impedanceToggle.setOnCheckedChangeListener(null);
        condDiameterToggle.setOnCheckedChangeListener(null);
        
        // A toggle is checked only if it is the one just pressed, regardless of isChecked; making
        // it unclickable keeps one toggle selected.
        spacingToggle.setChecked(!(buttonView != spacingToggle));
        spacingToggle.setClickable(buttonView != spacingToggle);
        if(buttonView != spacingToggle){
        	spacingInput.setInputType(inputType);
        	// spaceOutput takes the same editable or read-only state as spacingInput.
        	spaceOutput.setInputType(inputType);
        }else{
        	spacingInput.setKeyListener(null);
        	spaceOutput.setKeyListener(null);
        }
        
        impedanceToggle.setChecked(!(buttonView != impedanceToggle));
        impedanceToggle.setClickable(buttonView != impedanceToggle);
        if(buttonView != impedanceToggle){
        	impedanceInput.setInputType(inputType);
        }else{
        	impedanceInput.setKeyListener(null);
        }
        
        condDiameterToggle.setChecked(!(buttonView != condDiameterToggle));
        condDiameterToggle.setClickable(buttonView != condDiameterToggle);
        if(buttonView != condDiameterToggle){
        	condDiameterInput.setInputType(inputType);
        }else{
        	condDiameterInput.setKeyListener(null);
        }
        
        // Listeners are reattached only after all three toggles are settled.
        spacingToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDiameterToggle.setOnCheckedChangeListener(this);
        
    }
    
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
    	// Raised so the setText calls in readMm and readMil are not read back as input.
    	updating = true;
    	switch(checkedId)
    	{
    		case R.string.LblMm:
    			milMode = false;
    			spacing = readMm(spacingInput);
        		// The gap is converted too, so it stays in the same unit as the lengths. Its
        		// return value is not kept because the gap is derived.
        		readMm(spaceOutput);
    			condDiameter = readMm(condDiameterInput);
    			break;
    		case R.string.LblMil:
    			milMode = true;
    			spacing = readMil(spacingInput);
        		readMil(spaceOutput);
    			condDiameter = readMil(condDiameterInput);
    			break;

    	}
    	updating = false;
    }
    
    /**
     * Takes a TextView so it also serves spaceOutput. It parses the text, passes it through
     * UnitFormatter.inchesToMetres, writes the result back and returns it, or returns 0 on any
     * exception.
     */
    private static double readMm(final TextView tb)
    {
    	try
    	{
        	double mm = UnitFormatter.inchesToMetres(UnitFormatter.parseValue(tb.getText().toString()));
        	tb.setText(UnitFormatter.formatNumber(mm));
        	// selectAll exists only on EditText, so spaceOutput skips it.
        	if(tb.isFocused() && tb instanceof EditText){
        		((EditText)tb).selectAll();
        	}
        	return mm;
    	}
    	catch(final Exception e){
    		return 0;
    	}
    }
    
    /**
     * Same steps as readMm, but through UnitFormatter.metresToInches.
     */
    private static double readMil(final TextView tb)
    {
    	try
    	{
    		double mil = UnitFormatter.metresToInches(UnitFormatter.parseValue(tb.getText().toString()));
    		tb.setText(UnitFormatter.formatNumber(mil));
        	if(tb.isFocused() && tb instanceof EditText){
        		((EditText)tb).selectAll();
        	}
    		return mil;
    	}
    	catch(final Exception e){
    		return 0;
    	}
    }
    
    @Override
    public final void afterTextChanged(final Editable s)
    {
        // Set during resets and unit switching; those rewrites must not be read as new input.
        if(updating)
        	return;
        
        try
        {
        	// Only the focused field counts as user input, so results written by recalculate into
        	// other fields do not start another pass.
        	if(s == impedanceInput.getEditableText() && impedanceInput.isFocused())
        	{
        		// If parseValue throws NumberFormatException, the assignment and recalculate are
        		// skipped and the old value stays.
        		impedance = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        	else if(s == condDiameterInput.getEditableText() && condDiameterInput.isFocused())
        	{
        		condDiameter = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        	else if(s == spacingInput.getEditableText() && spacingInput.isFocused())
        	{
        		spacing = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        	else if(s == dielectricInput.getEditableText() && dielectricInput.isFocused())
        	{
        		dielectricConstant = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        }
        catch(NumberFormatException ex)
        {
        	
        }
    }
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
    /**
     * Recomputes the quantity whose toggle is checked and builds message, the new gap text for
     * spaceOutput. Any invalid input or result blanks the computed field and leaves message empty,
     * which clears the gap display too.
     */
    private void recalculate()
    {
    	String message = "";
        if(impedanceToggle.isChecked())
        {
            // spacing > condDiameter keeps the arcCosh argument 2(D/d)² − 1 above 1; for example,
            // D = d would give exactly 1.
            if(condDiameter > 0 && spacing > condDiameter && dielectricConstant > 0){
                final double Z = impedanceFromGeometry(spacing,condDiameter,dielectricConstant);
                if(Z > 0){
                    impedance = Z;
                    impedanceInput.setText( UnitFormatter.formatNumber( Z ) );
                    message = UnitFormatter.formatNumber( spacing - condDiameter);
                }else{
                    impedanceInput.setText("");
                }
            }else{
                impedanceInput.setText("");
            }
        }
        else if(condDiameterToggle.isChecked())
        {
            if(spacing > 0 && dielectricConstant > 0 && impedance > 0){
                // Because cosh is at least 1, the factor sqrt(2 / (cosh + 1)) is at most 1, so the
                // result cannot exceed the spacing; the check below also rejects equality.
                final double d = diameterFromImpedance(impedance,spacing,dielectricConstant);
                if(d > 0 && d < spacing){
                    condDiameter = d;
                    condDiameterInput.setText(UnitFormatter.formatNumber(d));
                    message = UnitFormatter.formatNumber(spacing-d);
                }else{
                    condDiameterInput.setText("");
                }
            }else{
                condDiameterInput.setText("");
            }
        }
        else if(spacingToggle.isChecked())
        {
            if(condDiameter > 0 && dielectricConstant > 0 && impedance > 0){
            	final double d = spacingFromImpedance(impedance,condDiameter,dielectricConstant);
            	if(d > 0 && (d-condDiameter) > 0){
	            	spacing = d;
	                spacingInput.setText( UnitFormatter.formatNumber( d ) );
	                message = UnitFormatter.formatNumber(d-condDiameter);
            	}else{
            		spacingInput.setText("");
            	}
            }else{
                spacingInput.setText("");
            }
        }
        else
        {
            // No toggle is checked, so nothing was computed and spaceOutput keeps its current
            // text.
            return;
        }
        spaceOutput.setText(message);
    }
    
   
    /**
     * Inverse of impedanceFromGeometry for the diameter. With k = 2π·√Er·Z / sqrtConstant, cosh k
     * = 2(D/d)² − 1, so d = D·sqrt(2 / (cosh k + 1)). Here parameter D is the spacing.
     */
    private static final double diameterFromImpedance(final double Z, final double D, final double Er)
    {
        return D * Math.sqrt( 2 / ( Math.cosh( Math.sqrt(Er) * 2 * Math.PI * Z / sqrtConstant ) + 1 ) );
    }
    
    /**
     * The same relation solved for the spacing: D = d·sqrt((cosh k + 1) / 2), which is at least d.
     */
    private static final double spacingFromImpedance(final double Z, final double d, final double Er)
    {
        return d * Math.sqrt( ( Math.cosh( Math.sqrt(Er) * 2 * Math.PI * Z / sqrtConstant ) + 1 ) / 2 );
    }
    
    /**
     * The argument (D² + D² − d²)/d² equals 2(D/d)² − 1. With the defaults D = 1.221 and d =
     * 1.016, D/d ≈ 1.2018, so the argument is about 1.8885. Only the ratio matters, so any one
     * length unit works.
     */
    private static final double impedanceFromGeometry(final double D, final double d, final double Er)
    {
        return sqrtConstant * UnitFormatter.arcCosh(( D*D + D*D -  d*d)/(d*d))/(2*Math.PI * Math.sqrt(Er));
    }
    
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final Context context = getActivity();
		// Matches the mm radio button checked below, so resetState picks the defaults for that
		// unit.
		milMode = false;
		
        final RadioGroup rGroup = new RadioGroup(context);
        rGroup.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton mmBtn = new RadioButton(context);
        mmBtn.setText(R.string.LblMm);
        mmBtn.setChecked(true);
        // The string resource id doubles as the view id, which the radio handler switches on.
        mmBtn.setId(R.string.LblMm);
        rGroup.addView(mmBtn);
        final RadioButton milBtn = new RadioButton(context);
        milBtn.setText(R.string.LblMil);
        milBtn.setId(R.string.LblMil);
        rGroup.addView(milBtn);
        
        dielectricInput = UiHelper.createInputEdit(context,1);
        impedanceInput = UiHelper.createInputEdit(context,2);
        spacingInput = UiHelper.createInputEdit(context,3);
        // spaceOutput is a plain TextView rather than an input edit, and it gets no text watcher.
        spaceOutput = new TextView(context);
        condDiameterInput = UiHelper.createInputEdit(context,4);
        
        // Captured before any field is made read-only; the toggle handler uses it to make fields
        // editable again.
        inputType = impedanceInput.getInputType();
        
        spacingToggle = createWireToggle(context);
    	impedanceToggle = createWireToggle(context);
    	condDiameterToggle = createWireToggle(context);
       
        // Toggle listeners go on before resetState so that its impedanceToggle.setChecked(true)
        // runs the toggle handler; text and radio listeners go on after it.
        spacingToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDiameterToggle.setOnCheckedChangeListener(this);
        
        resetState();
        rGroup.setOnCheckedChangeListener(this);
        dielectricInput.addTextChangedListener(this);
        impedanceInput.addTextChangedListener(this);
        spacingInput.addTextChangedListener(this);
        condDiameterInput.addTextChangedListener(this);
        
		final LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        final LinearLayout optionLayout = new LinearLayout(context);
        optionLayout.addView(rGroup,optionLayoutParams);
        
        final TableLayout table = new TableLayout(context);
        final TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
        final int m = (int) dpToPx(context,2);
        rowParams.setMargins(m, 0, m, 0);
        final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        final TableRow row1 = new TableRow(context);
        
        TextView labelLeft = new TextView(context);
        labelLeft.setText(R.string.CalcLblImp);
        labelLeft.setGravity(Gravity.END);
        row1.addView(labelLeft);
        
        row1.addView(impedanceToggle,rowParams);
        row1.addView(impedanceInput,cellParams);
        
        labelLeft = new TextView(context);
        labelLeft.setText(R.string.CalcLblDielectricConst);
        labelLeft.setGravity(Gravity.END);
        row1.addView(labelLeft);
        
        row1.addView(dielectricInput,cellParams);
        table.addView(row1);
        
        final TableRow row2 = new TableRow(context);
        labelLeft = new TextView(context);
        labelLeft.setText(R.string.CalcLblCondD);
        labelLeft.setGravity(Gravity.END);
        row2.addView(labelLeft);
        row2.addView(condDiameterToggle,rowParams);
        row2.addView(condDiameterInput,cellParams);
        table.addView(row2);
        
        final TableRow row3 = new TableRow(context);
        labelLeft = new TextView(context);
        labelLeft.setText(R.string.CalcLblDistanceD);
        labelLeft.setGravity(Gravity.END);
        row3.addView(labelLeft);
        row3.addView(spacingToggle,rowParams);
        row3.addView(spacingInput,cellParams);
        labelLeft = new TextView(context);
        labelLeft.setText(R.string.CalcLblSpace);
        labelLeft.setGravity(Gravity.END);
        row3.addView(labelLeft);
        // The gap value sits in the last column of the spacing row, centred in its cell.
        spaceOutput.setGravity(Gravity.CENTER_HORIZONTAL);
        row3.addView(spaceOutput,cellParams);
        table.addView(row3);
        
        final LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        final ViewGroup.LayoutParams matchWrap = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        mainLayout.addView(optionLayout,matchWrap);
        mainLayout.addView(table,matchWrap);
        
        final SchematicView preview = new SchematicView(context,null,false);
        final ArrayList<SchematicElement> last = new ArrayList<SchematicElement>();
        // Set once here: two wire cross-sections with d, D and S dimensions and an εr label. The
        // drawing does not follow the inputs.
        last.add(new Ellipse(25,25,25,25,0,360,0xFFB06020,0xFF7E433F,3));
        last.add(new Ellipse(125,25,25,25,0,360,0xFFB06020,0xFF7E433F,3));
        last.add(new Dimension(null,3,"d",0,50,125,175));
        last.add(new Dimension(null,1,"D",25,125,50,75));
        last.add(new Dimension(null,1,"S",50,100,25,-25));
        last.add(new TextLabel(75, 25, "\u03B5"+"r",2));
        preview.setSchematic(last);
        
        final ViewGroup.LayoutParams previewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, context.getResources().getDisplayMetrics()));
        mainLayout.addView(preview,previewParams);
        mainLayout.setTag(this);
        
        // The root layout takes focus, so no input field is focused at first and afterTextChanged
        // ignores text until the user enters a field.
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.requestFocus();
        
        // Resizes the window for the on-screen keyboard instead of letting the keyboard cover the
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
		return mainLayout;
	}
	
}
