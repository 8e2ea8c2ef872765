/*
 * Computes coaxial line geometry and impedance in an Android fragment. Three toggles choose which
 * of impedance, inner conductor diameter or shield diameter is the computed result. The other
 * fields and the dielectric constant are typed in. Typing into a focused field runs
 * afterTextChanged, which parses the text into the matching stored value and calls recalculate;
 * recalculate applies one of three static formulas and writes the result into the locked field.
 * The updating flag is shared by the unit radio handler and the text watcher, so text rewritten
 * during a unit switch is not read back as input. onCreateView must run first, since it creates
 * every widget the other methods use.
 */
package com.garsavio.tools;

import android.content.Context;
import android.graphics.Color;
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

public class CoaxialFragment extends BaseCircuitFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
    
    //impedance of free space in ohms
	private static final double sqrtConstant = Math.sqrt(141925.72931376213);
    
    //user input
    private EditText dielectricInput;
    /**
     * Each input pairs with the toggle of the same name. While that toggle is checked, the field
     * is read-only and shows the computed value.
     */
    private EditText impedanceInput;
    private EditText shieldDiameterInput;
    private EditText condDiameterInput;
    
    /**
     * After the toggle handler has run, exactly one of these three is checked. That one is also
     * made unclickable, so the user cannot clear it.
     */
    private ToggleButton impedanceToggle;
    private ToggleButton shieldToggle;
    private ToggleButton condDiameterToggle;
    
    //number input flags
    private int inputType = 0;
    
    //control variables
    private double impedance = 50;
    /**
     * Lengths are held in whichever unit the radio group selects. These starting values equal what
     * resetState picks when milMode is false.
     */
    private double condDiameter = 1.016;
    private double shieldDiameter = 3.4036;
    private double dielectricConstant = 2.1;
    /**
     * True while code rewrites field text, so afterTextChanged ignores those edits.
     */
    private boolean updating = false;
    /**
     * Set by the radio handler and read by resetState to choose which set of default lengths to
     * use.
     */
    private boolean milMode = false;
    
    @Override
    final void resetState()
    {
    	// In onCreateView this runs before the text watchers are attached, so the setText calls
    	// below do not start a recalculation.
    	impedance = 50;
    	dielectricConstant = 2.1;
    	condDiameter = milMode ? 40 : 1.016;
    	shieldDiameter = milMode ? 134 : 3.4036;
    	
    	dielectricInput.setText(UnitFormatter.formatNumber(dielectricConstant));
    	impedanceInput.setText(UnitFormatter.formatNumber(impedance));
    	condDiameterInput.setText(UnitFormatter.formatNumber(condDiameter));
    	shieldDiameterInput.setText(UnitFormatter.formatNumber(shieldDiameter));
    	
    	// Because onCreateView attaches the toggle listener first, this fires onCheckedChanged and
    	// locks impedanceInput. If impedanceToggle is already checked, CompoundButton raises no
    	// change and the state already matches.
    	impedanceToggle.setChecked(true);
    	
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Listeners are detached so the setChecked calls below do not re-enter this handler for
        // each toggle they flip.
        shieldToggle.setOnCheckedChangeListener(null);
        impedanceToggle.setOnCheckedChangeListener(null);
        condDiameterToggle.setOnCheckedChangeListener(null);
        
        // A toggle is checked only if it is the one just pressed, whatever isChecked says. This
        // keeps exactly one selected.
        shieldToggle.setChecked(!(buttonView != shieldToggle));
        shieldToggle.setClickable(buttonView != shieldToggle);
        if(buttonView != shieldToggle){
        	// Restoring the saved input type makes the field editable again. Clearing the key
        	// listener in the other branch makes it read-only while it shows the result.
        	shieldDiameterInput.setInputType(inputType);
        }else{
        	shieldDiameterInput.setKeyListener(null);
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
        
        // Listeners go back on only after all three toggles are settled.
        shieldToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDiameterToggle.setOnCheckedChangeListener(this);
        
    }
    
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
    	// Raised so the setText calls inside readMm and readMil are ignored by afterTextChanged.
    	updating = true;
    	switch(checkedId)
    	{
    		// The radio buttons use these string resource ids as their view ids, set in
    		// onCreateView. Both diameters are rewritten in place; impedance and the dielectric
    		// constant are left as they are, and recalculate is not called.
    		case R.string.LblMm:
    			milMode = false;
    			shieldDiameter = readMm(shieldDiameterInput);
    			condDiameter = readMm(condDiameterInput);
    			break;
    		case R.string.LblMil:
    			milMode = true;
    			shieldDiameter = readMil(shieldDiameterInput);
    			condDiameter = readMil(condDiameterInput);
    			break;

    	}
    	updating = false;
    }
    
    /**
     * Parses the field, passes the value through UnitFormatter.inchesToMetres, writes the result
     * back and returns it. Any exception, such as unparseable text, yields 0, which then fails the
     * positive-value checks in recalculate.
     */
    private static double readMm(final EditText tb)
    {
    	try
    	{
        	double mm = UnitFormatter.inchesToMetres(UnitFormatter.parseValue(tb.getText().toString()));
        	tb.setText(UnitFormatter.formatNumber(mm));
        	if(tb.isFocused()){
        		tb.selectAll();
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
    private static double readMil(final EditText tb)
    {
    	try
    	{
    		double mil = UnitFormatter.metresToInches(UnitFormatter.parseValue(tb.getText().toString()));
    		tb.setText(UnitFormatter.formatNumber(mil));
        	if(tb.isFocused()){
        		tb.selectAll();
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
        // Set during unit switching; those rewrites must not be read as new input.
        if(updating)
        	return;
        
        try
        {
        	// Only the focused field counts as user input, so results that recalculate writes into
        	// other fields do not start another pass. The identity test against getEditableText
        	// ties the Editable back to its field.
        	if(s == impedanceInput.getEditableText() && impedanceInput.isFocused())
        	{
        		// If parseValue throws NumberFormatException, the assignment and recalculate are
        		// skipped and the old value stays stored.
        		impedance = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        	else if(s == condDiameterInput.getEditableText() && condDiameterInput.isFocused())
        	{
        		condDiameter = UnitFormatter.parseValue(s.toString());
        		recalculate();
        	}
        	else if(s == shieldDiameterInput.getEditableText() && shieldDiameterInput.isFocused())
        	{
        		shieldDiameter = UnitFormatter.parseValue(s.toString());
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
     * Recomputes whichever quantity has its toggle checked from the other stored values. Every
     * input must be positive. A non-positive result blanks the output field instead of being
     * stored, so the stored value keeps its last valid number.
     */
    private void recalculate()
    {
        if(impedanceToggle.isChecked())
        {
            if(shieldDiameter > 0 && condDiameter > 0 && dielectricConstant > 0){
                final double Z = impedanceFromCoax(shieldDiameter,condDiameter,dielectricConstant);
                // Z is negative when the shield is smaller than the conductor and zero when they
                // are equal; for example, D = 1 and d = 2 give log(0.5) < 0.
                if(Z > 0){
                    impedance = Z;
                    impedanceInput.setText( UnitFormatter.formatNumber( Z ) );
                }else{
                    impedanceInput.setText("");
                }
            }else{
                impedanceInput.setText("");
            }
        }
        else if(condDiameterToggle.isChecked())
        {
            if(shieldDiameter > 0 && dielectricConstant > 0 && impedance > 0){
                // The exponent is negative for positive inputs, so the result lies strictly
                // between 0 and the shield diameter.
                final double d = condDiameterFromImpedance(impedance,shieldDiameter,dielectricConstant);
                if(d > 0){
                    condDiameter = d;
                    condDiameterInput.setText( UnitFormatter.formatNumber(d) );
                }else{
                    condDiameterInput.setText("");
                }
            }else{
                condDiameterInput.setText("");
            }
        }
        else if(shieldToggle.isChecked())
        {
            if(condDiameter > 0 && dielectricConstant > 0 && impedance > 0){
            	final double d = shieldDiameterFromImpedance(impedance,condDiameter,dielectricConstant);
            	if(d > 0){
	            	shieldDiameter = d;
	                shieldDiameterInput.setText( UnitFormatter.formatNumber( d ) );
            	}else{
            		shieldDiameterInput.setText("");
            	}
            }else{
                shieldDiameterInput.setText("");
            }
        }
    }
    
    /**
     * Solves impedanceFromCoax for the inner diameter. Since D/d = exp(2π·√Er·Z / sqrtConstant),
     * the inner diameter is D·exp(−that exponent). Here parameter d is the shield diameter.
     */
    private static final double condDiameterFromImpedance(final double Z, final double d, final double Er)
    {
        return d * Math.exp(Math.sqrt(Er) * -2 * Math.PI * Z / sqrtConstant);
    }
    
    /**
     * The same relation solved for the shield: D = d·exp(2π·√Er·Z / sqrtConstant). Round trip: if
     * impedanceFromCoax gives Z for D/d = e, this returns d·e.
     */
    private static final double shieldDiameterFromImpedance(final double Z, final double d, final double Er)
    {
        return d * Math.exp(Math.sqrt(Er) * 2 * Math.PI * Z / sqrtConstant);
    }
    
    /**
     * Z = sqrtConstant·ln(D/d) / (2π·√Er). With the defaults D = 3.4036, d = 1.016 and Er = 2.1:
     * D/d ≈ 3.35, ln ≈ 1.209 and 2π·√2.1 ≈ 9.105, so Z ≈ 0.1328·sqrtConstant. Only the ratio
     * matters, so both diameters can be in any one unit.
     */
    private static final double impedanceFromCoax(final double D, final double d, final double Er){
        return ( sqrtConstant * Math.log( D / d ) / (2*Math.PI * Math.sqrt(Er)));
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
        shieldDiameterInput = UiHelper.createInputEdit(context,3);
        condDiameterInput = UiHelper.createInputEdit(context,4);
        
        // Captured before any field is made read-only; the toggle handler uses it to make fields
        // editable again.
        inputType = impedanceInput.getInputType();
        
        shieldToggle = createWireToggle(context);
    	impedanceToggle = createWireToggle(context);
    	condDiameterToggle = createWireToggle(context);
       
        // Toggle listeners go on before resetState so that its impedanceToggle.setChecked(true)
        // runs the toggle handler. Text and radio listeners go on after it.
        shieldToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDiameterToggle.setOnCheckedChangeListener(this);
        
        resetState();
        rGroup.setOnCheckedChangeListener(this);
        dielectricInput.addTextChangedListener(this);
        impedanceInput.addTextChangedListener(this);
        shieldDiameterInput.addTextChangedListener(this);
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
        labelLeft.setText(R.string.CalcLblShieldD);
        labelLeft.setGravity(Gravity.END);
        row3.addView(labelLeft);
        row3.addView(shieldToggle,rowParams);
        row3.addView(shieldDiameterInput,cellParams);
        table.addView(row3);
        
        final LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        final ViewGroup.LayoutParams matchWrap = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        mainLayout.addView(optionLayout,matchWrap);
        mainLayout.addView(table,matchWrap);
        
        final SchematicView preview = new SchematicView(context,null,false);
        final ArrayList<SchematicElement> last = new ArrayList<SchematicElement>();
        // The preview is set once here: a cross-section with d and D dimensions and an εr label.
        // It does not follow the inputs.
        last.add(new Ellipse(50,50,50,50,0,360,0xFFA0A0A0,0xFF804000,7));
        last.add(new Ellipse(50,50,25,0xFF804000));
        last.add(new Dimension(null,3,"d",25,75,50,125));
        last.add(new Dimension(null,3,"D",5,95,50,175));
        last.add(new TextLabel(Color.BLACK, 7,50, "\u03B5r",8));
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
