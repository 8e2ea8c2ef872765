/*
 * Combines three-point estimates: each task's optimistic, realistic and pessimistic values a, b, c
 * give a mean (a + 4b + c)/6 and a sigma (c − a)/6. afterTextChanged recomputes the current task
 * from the three edits. The plus button adds that task to running sums of means and variances and
 * clears the edits. updateResults shows the current task and the total and plots a normal curve
 * with its 1σ and 2σ ranges. The current task's values are kept at six times their size and
 * divided only when shown or summed.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class ThreePointFragment extends BaseCircuitFragment implements TextWatcher, View.OnClickListener{
	
	/**
	 * Tasks counted, including the one being typed; resetState sets it to 1, and each plus click
	 * adds one.
	 */
	private int taskCount_ = 0;
	private ChartView distributionChart_ = null;
	private EditText optimisticEdit_;
	private EditText pessimisticEdit_;
	private EditText realisticEdit_;
	/**
	 * Sum of the added tasks' a + 4b + c values, which is six times their summed means.
	 */
	private double accMean_ = 0;
	/**
	 * Sum of the added tasks' variances ((c − a)/6)².
	 */
	private double accSigma_ = 0;
	private ImageButton plusBtn_;
	/**
	 * The current task's a + 4b + c and c − a; both are zero while the edits hold an invalid task.
	 */
	private double taskMean_ = 0;
	private double taskSigma_ = 0;
	private TextView meanText_;
	private TextView sigmaText_;
	
	/**
	 * Variances add for independent tasks, so the total sigma is the root of the stored variances
	 * plus the current ((c − a)/6)². The default task 1, 2, 5 alone gives √(16/36) ≈ 0.667.
	 */
	private double sigma(){
		return Math.sqrt(accSigma_ + (taskSigma_ * taskSigma_)/36);
	}
	
	/**
	 * One division by six covers both terms; the defaults give 14/6 ≈ 2.333.
	 */
	private double mean(){
		return (accMean_ + taskMean_)/6;
	}
	
	/**
	 * Values below 0.0001, negatives included, are shown as 0.
	 */
	private static String formatValue(final double v){
		return UnitFormatter.formatNumber(v < 0.0001 ? 0 : v);
	}
	
	// Plots the normal distribution curve with the 1 and 2 sigma ranges
	private void plotDistribution(final double mean, final double sigma){
		// Samples 200 points from max(0, mean − 3σ) to mean + 3σ. The defaults (2.333, 0.667) give
		// 0.333 to 4.333 in steps of 4/199 ≈ 0.020.
		int KPointCount = 200;
		double eps = 1.0;
		double left = mean - 3 * sigma;
		double a = eps*sigma*sigma;
		final ArrayList<ChartView.Sample> points = new ArrayList<ChartView.Sample>(KPointCount);
		// When mean < 3σ the range starts at 0, so the step shrinks and the curve is cut off
		// rather than extended below zero.
		left = Math.max(0, left);
		double right = mean + 3 * sigma;
		double x = left;
		double step = (right - left) / (KPointCount-1);
		for(int i=0; i < KPointCount; i++){
			double dx = x - mean;
			// With eps = 1, a = σ² and y = e^(−dx²/2σ²)/√(2π), which is σ times the normal
			// density, so the peak is about 0.399 for any σ.
			double y = Math.exp(dx*dx/(-2*a)) * sigma/Math.sqrt(2*Math.PI*a);
			points.add(new ChartView.Sample(x, new double[]{y}));
			x += step;
		}
		// Old annotations are cleared so repeated calls do not stack lines. The arrow heights
		// 0.055 and 0.24 are close to the curve's height at ±2σ (0.054) and at ±σ (0.242).
		distributionChart_.clearAnnotations();
		distributionChart_.addVerticalLine(0, mean);

		double left1 = mean - sigma;
		double left2 = left1 - sigma;
		double right1 = mean + sigma;
		double right2 = right1 + sigma;
		distributionChart_.addVerticalLine(1, left2);
		distributionChart_.addVerticalLine(1, right2);
		a = 0.11/2;
		distributionChart_.addArrow(1, left2, a, right2, a);
		distributionChart_.addVerticalLine(2, left1);
		distributionChart_.addVerticalLine(2, right1);
		a = 0.48/2;
		distributionChart_.addArrow(2, left1, a, right1, a);
		distributionChart_.setData(points, 1, 16, null, 0, UnitFormatter::formatNumber, ThreePointFragment::formatValue);
	}
	
	private void updateResults(){
		final double mean = mean();
		final double sigma = sigma();
		// n counts the tasks in the total. An invalid current task adds nothing to mean and sigma,
		// so it is left out, but n never drops below 1; one plus click followed by zeroed edits
		// gives taskCount_ 2 and n 1.
		int n = taskCount_;
		if(taskMean_ <= 0 || taskSigma_ <= 0){
			n--;
			if(n < 1) n = 1;
		}
		meanText_.setText(TheApp.formatString(R.string.CalcLblThreePointInfoTask3, Integer.toString(taskCount_),
			UnitFormatter.formatNumber(taskMean_/6), UnitFormatter.formatNumber(taskSigma_/6)));
		sigmaText_.setText(TheApp.formatString(R.string.CalcLblThreePointInfoSum4, Integer.toString(n), 
			UnitFormatter.formatNumber(mean), UnitFormatter.formatNumber(sigma), UnitFormatter.formatNumber(2*sigma)));
		// The curve is redrawn only for a positive mean and sigma; otherwise the chart keeps its
		// last plot.
		if(mean > 0 && sigma > 0) plotDistribution(mean, sigma);
	}
	
	@Override
	final void resetState(){
		// Sets the current task to match the 1, 2, 5 written below (1 + 8 + 5 = 14, 5 − 1 = 4)
		// directly, because onCreateView calls this before the text watchers are attached.
		taskCount_ = 1;
		accMean_ = 0;
		accSigma_ = 0;
		taskMean_ = 14;
		taskSigma_ = 4;
		optimisticEdit_.setText("1");
		realisticEdit_.setText("2");
		pessimisticEdit_.setText("5");
		updateResults();
	}
	
	@Override
	public final void afterTextChanged(final Editable s){
		try{
			// Every change re-reads all three edits with Double.parseDouble, so empty or
			// non-numeric text makes the task invalid.
			final double a = Double.parseDouble(optimisticEdit_.getText().toString().trim());
			final double b = Double.parseDouble(realisticEdit_.getText().toString().trim());
			final double c = Double.parseDouble(pessimisticEdit_.getText().toString().trim());
			
			// A task counts only when 0 ≤ a < b < c; otherwise its values are zeroed and the plus
			// button is disabled, so an invalid task cannot be added.
			if(a >= 0 && b > a && c > b){
				taskMean_ = a + 4*b + c;
				taskSigma_ = c - a;
				plusBtn_.setEnabled(true);
			}else{
				taskMean_ = 0;
				taskSigma_ = 0;
				plusBtn_.setEnabled(false);
			}
		}catch(final NumberFormatException ex){
			taskMean_ = 0;
			taskSigma_ = 0;
			plusBtn_.setEnabled(false);
		}
		updateResults();
	}
	
	@Override
	public final void beforeTextChanged(final CharSequence charsequence, final int i, final int j, final int k){}
	
	@Override
	public final void onClick(final View view){
		// The id is compared with the drawable id passed to createToolbarButton. Writing 0 to the
		// edits then runs afterTextChanged, which ends on 0, 0, 0, an invalid task, so the button
		// is disabled and the results refresh.
		if(view.getId() == R.drawable.ico_add){
			accMean_ += taskMean_;
			accSigma_ += (taskSigma_*taskSigma_)/36;
			taskMean_ = 0;
			taskSigma_ = 0;
			taskCount_++;
			optimisticEdit_.setText("0");
			realisticEdit_.setText("0");
			pessimisticEdit_.setText("0");
		}
	}
	
	@Override
	public final void onTextChanged(final CharSequence charsequence, final int i, final int j, final int k){}
	
	@Override
	public final View onCreateView(final LayoutInflater layoutinflater, final ViewGroup viewgroup,
		final Bundle bundle){
		
		final Activity ctx = getActivity();
		
		meanText_ = UiHelper.createBorderedTextView(ctx);
		sigmaText_ = UiHelper.createBorderedTextView(ctx);
		optimisticEdit_ = UiHelper.createNumberEdit(ctx, 1);
		realisticEdit_ = UiHelper.createNumberEdit(ctx, 2);
		pessimisticEdit_ = UiHelper.createNumberEdit(ctx, 3);

		final ViewGroup.LayoutParams fillParentParams =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final TableRow.LayoutParams descriptionLayoutParams = new TableRow.LayoutParams(0,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		final TableRow.LayoutParams shapeElementLayoutParams = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			final int sideMargin = dpToPx(ctx, 2.0f);
			shapeElementLayoutParams.setMargins(sideMargin, 0, sideMargin, 0);
		
		final TableLayout optRealPessTable = new TableLayout(ctx);
		TableRow row;
		optRealPessTable.addView(row = new TableRow(ctx), fillParentParams);
		row.addView(UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrOptimistic), descriptionLayoutParams);
		row.addView(UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrRealistic),  descriptionLayoutParams);
		row.addView(UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrPessimistic), descriptionLayoutParams);

		optRealPessTable.addView(row = new TableRow(ctx), fillParentParams);
		
        row.addView(optimisticEdit_, descriptionLayoutParams);
        row.addView(realisticEdit_, descriptionLayoutParams);
        row.addView(pessimisticEdit_, descriptionLayoutParams);
        
		final LinearLayout horizontalLayout0 = new LinearLayout(ctx);
        horizontalLayout0.addView(optRealPessTable, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        horizontalLayout0.addView(plusBtn_ = UiHelper.createToolbarButton(ctx, R.drawable.ico_add, this),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
        
        distributionChart_ = new ChartView(ctx);
        LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(horizontalLayout0, fillParentParams);
        layout.addView(meanText_, fillParentParams);
        layout.addView(sigmaText_, fillParentParams);
        // Weight 1 with zero height gives the chart all the height left over.
        layout.addView(distributionChart_, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Runs after the text views and the chart exist, since updateResults writes and plots into
        // them, and before the watchers are attached.
        resetState();
        optimisticEdit_.addTextChangedListener(this);
        realisticEdit_.addTextChangedListener(this);
        pessimisticEdit_.addTextChangedListener(this);
        getActivity().getWindow().setSoftInputMode(48);
		return layout;
    }
}
