/*
 * Models a cascade of 2 to 10 amplifier stages on a paged schematic and keeps its gains, voltages,
 * noise and intercept points consistent when any one value is edited. Choosing a stage count
 * rebuilds the Stage array and the pages, and resetState then fills in defaults. A tap on a
 * labelled element copies the current value into pendingEdit and opens PropertyDialog. On OK,
 * applyEdit changes the shared fields and reruns the cascade updates, and refreshSheet redraws
 * every page from buildResultRows. Page 0 holds the totals and the source, and stage k is shown on
 * page k.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.ConversionKind;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.DashedLine;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

//-----------------------------------------------------------------------------
// Calculator for a chain of amplifier stages: gain, noise and intercept point
public final class MultiAmpFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener
  {
	//-----------------------------------------------------------------------------
	private static final class Stage
	  {
		/**
		 * Per-stage state: gain is a linear voltage ratio, shown in dB through ratioToDb20. iip3
		 * is the output-referred intercept point in dB, which an OIPn edit stores directly.
		 * outputVoltage is the source amplitude times the gains up to and including this stage.
		 * noiseFigure is a linear factor and noiseVoltage is in volts.
		 */
		private double
				gain = 0,
				iip3 = 0,
				outputVoltage = 0,
				noiseFigure = 0,
				noiseVoltage = 0;

		// If gainFixed is false then the gain of this stage can be automatically recalculated
		private boolean gainFixed = false;
	  }

	//-----------------------------------------------------------------------------
	private double
			overallGain = 4,
			sourceAmplitude = 1E-3,
			inputIip3 = 0,
			noiseFigure = 0,
			noiseVoltage = 0;
	/**
	 * Number of stages, set from the stage-count spinner as its position plus 2; stages is rebuilt
	 * with this length at the same time, and the sheet then has stageCount + 1 pages.
	 */
	private int stageCount = 0;
	/**
	 * Null until the first stage-count selection; the update, edit and reset methods index into
	 * it, so they rely on that selection having happened.
	 */
	private Stage[] stages = null;

	private SchematicView sheet;
	private Spinner stageCountSpinner;
	private Spinner noiseSpinner;
	/**
	 * Unit in which noise-figure edits were last entered; stored noise figures stay as factors and
	 * are converted to this unit only for the editor.
	 */
	private ConversionKind calcMode = ConversionKind.Factor;

	/**
	 * The value opened in PropertyDialog by a tap; onClick applies it on OK and clears it on both
	 * OK and Cancel.
	 */
	private ComponentValue pendingEdit = null;

	//-----------------------------------------------------------------------------
	@Override
	public void onSelectionChanged(int schematic)
	  {
	  }

	//-----------------------------------------------------------------------------
	// Builds the schematic pages: the overview page followed by one page per stage
	private ArrayList buildSheets(int stageCount)
	  {
		float stageWidth = 75;
		float stageHeight = 150;
		// stageSpacing only places the output stub on page 0, at stageCount times this distance.
		float stageSpacing = stageWidth + 200;

		// The amplifier symbol shared by all stages
		SchematicElement[] stage = {
			new Polyline(SchematicElement.WIRE, new float[] { -stageWidth, 0 }, new float[] { 0, 0 }),      // Input wire
			new Polyline(SchematicElement.WIRE, new float[] { 125, 200 }, new float[] { 0, 0 }), // Output wire
			new DashedLine(SchematicElement.FILL, SchematicElement.FRAME,
			               new float[] { 0, 0, 125, 0 }, new float[] { stageHeight / 3, -stageHeight / 3, 0, stageHeight / 3 })     // Amplifier triangle
		};

		ArrayList list = new ArrayList ();  // The resulting array of pages

		// Create the first page (input signal)
		{
			ArrayList rows = new ArrayList (2);
			rows.add (new TextLabel ("G", stageWidth, 310));           // Overall gain
			rows.add (new TextLabel ("S", 50, -70));    // Overall noise
			rows.add (new TextLabel ("I", 50, -100));             // Overall intercept point
			rows.add (new Polyline (new float[] { -50, 0 }, new float[] { stageHeight, stageHeight }));
			rows.add (new TextLabel ("Vin", -50, stageHeight + 10));
			// The stub's x position grows with stageCount, so the pages have to be rebuilt
			// whenever the count changes.
			rows.add (new Polyline (new float[] { stageCount * stageSpacing, stageCount * stageSpacing + 50 }, new float[] { stageHeight, stageHeight }));
			rows.add (new TextLabel (stageWidth, 275, TheApp.getStringById (R.string.MultiAmpSchMsg)));
			list.add (rows);
		  }

		// Create pages with sub-amplifiers
		for (int i = 1; i <= stageCount; i++)
			list.add (buildStageRows (stage, i, stageWidth, stageHeight));

		return list;
	  }

	//-----------------------------------------------------------------------------
	// Creates the schematic page of one stage
	private ArrayList buildStageRows (SchematicElement[] stage, int i, float stageWidth, float stageHeight)
	  {
		// Stage numbers here are 1-based; A, U, N, IIPn. and OIPn. get this number appended, and
		// parseStageIndex turns it back into a 0-based array index.
		String iStr = Integer.toString (i);
		ArrayList rows = new ArrayList ();
		// The same symbol array is passed to every stage's Component.
		rows.add (new Component (
				stageWidth, stageHeight,       // X-Y position
				stage,                                  // Schematic entry
				"A" + iStr,                             // The name (which is passed to the callback)
				75, 40,
				0, 70,
				new Component.ComponentLabel[] { new Component.ComponentLabel (TheApp.getStringById (R.string.MultiAmpSchGain), 0, 95, 0) })); // Gain
		// The X label shows a check mark when this stage's gain is fixed; buildResultRows fills it
		// in.
		rows.add (new TextLabel ("X", stageWidth + 25, stageHeight, 8));
		rows.add (new TextLabel ("U" + iStr, stageWidth + 135, stageHeight + 10));
		rows.add (new Component (
				stageWidth - 40, stageHeight - 100,
				"N" + iStr,
				new Component.ComponentLabel[] { new Component.ComponentLabel (TheApp.getStringById (R.string.MultiAmpSchNoise), 0, 25, 0) })); // Noise
		rows.add (new TextLabel ("IIPn." + iStr, stageWidth - 40, stageHeight - 140));  // Input intercept point
		rows.add (new TextLabel ("OIPn." + iStr, stageWidth - 40, stageHeight - 170));  // Output intercept point
		return rows;
	  }

	//-----------------------------------------------------------------------------
	// Converts a power level in dB to a linear ratio
	private static double dbToRatio (double db)
	  {
		// Power dB to ratio: 10 dB gives 10, and 3 dB gives about 2.
		return Math.pow (10, db / 10);
	  }

	//-----------------------------------------------------------------------------
	// Converts a linear power ratio to dB
	private static double ratioToDb (double ratio)
	  {
		// Inverse of dbToRatio; a ratio of 0 gives negative infinity, and a negative ratio gives
		// NaN.
		return 10 * Math.log10 (ratio);
	  }

	//-----------------------------------------------------------------------------
	// Calculates the cascaded intercept point of all stages in dB
	private void updateInputIip3()
	  {
		// Starts from the first stage's intercept point as a linear ratio. Each later stage scales
		// the running value by that stage's gain squared, then combines it with the stage's own
		// intercept point as a reciprocal sum, so the smaller term dominates.
		double ip = dbToRatio (stages[0].iip3);

		for (int i = 1; i < stageCount; ++i)
		  {
			Stage a = stages[i];
			// Example with two stages of gain 2 and iip3 10 dB: ip starts at 10, then 1 / (1/40 +
			// 1/10) = 8, which is stored as about 9.03 dB.
			ip = 1 / (1 / (ip * a.gain * a.gain) + 1 / dbToRatio (a.iip3));
		  }
		inputIip3 = ratioToDb (ip);       // Store in dB
	  }

	//-----------------------------------------------------------------------------
	private void updateNoiseFigure()
	  {
		// Cascades the linear noise factors: each later stage adds (F - 1) divided by the product
		// of the squared gains of all stages before it, and the total is stored in dB.
		double n1 = stages[0].noiseFigure;

		double pGr = 1;
		for (int i = 1; i < stageCount; ++i)
		  {
			double gr = stages[i - 1].gain;
			pGr *= gr * gr;
			// Example with two stages of factor 2 and gain 2: 2 + (2 - 1) / 4 = 2.25.
			n1 += (stages[i].noiseFigure - 1) / pGr;
		  }
		noiseFigure = UnitFormatter.ratioToDb (n1);       // Store in dB
	  }

	//-----------------------------------------------------------------------------
	private void updateNoiseVoltage()
	  {
		// Combines the voltages as a root-sum-square: the running total is multiplied by the
		// current stage's gain and added in quadrature to that stage's own noiseVoltage. The first
		// stage's value is taken as it stands.
		double nV = stages[0].noiseVoltage;
		for (int i = 1; i < stageCount; ++i)
		  {
			double gr = stages[i].gain;
			// Example with two stages of 1E-6 V and gain 2: sqrt((2E-6)^2 + (1E-6)^2) is about
			// 2.24E-6 V.
			nV = Math.sqrt ((nV * gr) * (nV * gr) + stages[i].noiseVoltage * stages[i].noiseVoltage);
		  }
		noiseVoltage = nV;
	  }

	//-----------------------------------------------------------------------------
	// Formats the circuit parameters of all sub-amplifiers
	private ArrayList buildResultRows ()
	  {
		// Returns stageCount + 1 lists of ComponentValue, indexed like the pages from buildSheets;
		// refreshSheet passes list i to page i.
		ArrayList ret = new ArrayList ();

		boolean isNoiseFigure;

		// Generate the first page for the input signal
		{
		  ArrayList rows = new ArrayList ();

		  // Gain is a voltage ratio, so its dB value uses the 20 log form; ovGainDb is also
		  // subtracted from inputIip3 below.
		  double ovGainDb = UnitFormatter.ratioToDb20 (overallGain);
		  String s = TheApp.formatString (R.string.MultiAmpSchOvGain2, UnitFormatter.formatNumber (overallGain), UnitFormatter.formatDb (ovGainDb));
		  rows.add (new ComponentValue (null, "G", -49, s));

		  // The mode is read once here and reused for every stage page, so all pages show the same
		  // noise form.
		  isNoiseFigure = isNoiseFigureMode ();
		  if (isNoiseFigure)
			{
			  // The overall noiseFigure is stored in dB, so it is shown directly and also
			  // converted back to a power ratio and a noise temperature.
			  String rear = TheApp.formatString (R.string.MultiAmpSchOvNoiseFig3,
			                                     UnitFormatter.formatDb (noiseFigure),
			                                     UnitFormatter.formatNumber (UnitFormatter.dbToPowerRatio (noiseFigure)),
			                                     UnitFormatter.formatKelvin (UnitFormatter.noiseFigureDbToKelvin (noiseFigure)));
			  rows.add (new ComponentValue (null, "S", -49, rear));
			}
		  else
			{
			  String rear = TheApp.formatString (R.string.MultiAmpSchOvNoiseV2,
			                                     UnitFormatter.formatVolts (noiseVoltage),
			                                     UnitFormatter.formatDb (UnitFormatter.voltsToDbRef (noiseVoltage)));
			  rows.add (new ComponentValue (null, "S", -49, rear));
			}

		  // Shows the overall intercept point twice: once as inputIip3 less the overall gain in
		  // dB, and once as inputIip3 as stored.
		  s = TheApp.formatString (R.string.MultiAmpSchOvIP2,
								   UnitFormatter.formatDb (inputIip3 - ovGainDb),
								   UnitFormatter.formatDb (inputIip3));
		  rows.add (new ComponentValue (null, "I", -49, s));

		  s = UnitFormatter.formatVolts (sourceAmplitude);
		  rows.add (new ComponentValue (null, "Vin", -49, s));

		  ret.add (rows);
		}

		// Generate next pages for each sub-amplifier
		for (int i = 0; i < stageCount; ++i)
		  {
			ArrayList rows = new ArrayList ();

			String ix = Integer.toString (i + 1);
			Stage a = stages[i];

			// Gain
			String s = TheApp.formatString (R.string.SchGain2, UnitFormatter.formatNumber (a.gain), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (a.gain)));
			rows.add (new ComponentValue (null, "A" + ix, -49, s));

			// Output voltage
			s = UnitFormatter.formatVolts (a.outputVoltage);
			rows.add (new ComponentValue (null, "U" + ix, -49, s));

			// Whether the gain is fixed
			s = a.gainFixed ? "\u2713" : "";
			// Fills the X label that buildStageRows places on each stage page.
			rows.add (new ComponentValue (null, "X", -49, s));

			if (isNoiseFigure)
			  {
				// Stage noise figures are stored as factors, so their dB form is derived here,
				// unlike the overall value.
				s = TheApp.formatString (R.string.MultiAmpSchNoise3,
				                         UnitFormatter.formatDb (UnitFormatter.ratioToDb (a.noiseFigure)),
				                         UnitFormatter.formatNumber (a.noiseFigure),
				                         UnitFormatter.formatKelvin (UnitFormatter.noiseFactorToKelvin (a.noiseFigure)));
				rows.add (new ComponentValue (null, "N" + ix, -49, s));
			  }
			else
			  {
				s = TheApp.formatString (R.string.MultiAmpSchNoise2, UnitFormatter.formatVolts (a.noiseVoltage), UnitFormatter.formatDb (UnitFormatter.voltsToDbRef (a.noiseVoltage)));
				rows.add (new ComponentValue (null, "N" + ix, -49, s));
			  }

			// The input-referred value is the stored output-referred iip3 minus the stage gain in
			// dB, and applyEdit adds the gain back on an IIPn edit. Example: 10 dB at gain 2
			// (about 6.02 dB) shows about 3.98 dB.
			double iipn = a.iip3 - UnitFormatter.ratioToDb20 (a.gain);
			s = TheApp.formatString (R.string.MultiAmpSchIIP1, UnitFormatter.formatDb (iipn));
			rows.add (new ComponentValue (null, "IIPn." + ix, -49, s));        // Input intercept point

			s = TheApp.formatString (R.string.MultiAmpSchOIP1, UnitFormatter.formatDb (a.iip3));
			rows.add (new ComponentValue (null, "OIPn." + ix, -49, s));        // Output intercept point

			ret.add (rows);
		  }

		return ret;
	  }

	//-----------------------------------------------------------------------------
	private boolean isNoiseFigureMode ()
	  {
		// Position 0 is the noise-figure entry of noiseSpinner; any other position selects the
		// noise-voltage form.
		return noiseSpinner.getSelectedItemPosition () == 0;
	  }

	//-----------------------------------------------------------------------------
	// Parses the 1-based stage number that starts at exStartPos.
	// Returns the 0-based index; throws NumberFormatException if it is out of range.
	private int parseStageIndex (String propertyId, int exStartPos)
	  {
		// Example: "A3" with exStartPos 1 parses "3" and returns 2. A non-numeric suffix also
		// throws NumberFormatException, which each applyEdit branch catches and ignores, so the
		// edit is dropped without a message.
		int ret = Integer.parseInt (propertyId.substring (exStartPos)) - 1;
		if (ret < 0 || ret >= stageCount)
			throw new NumberFormatException ("Index is out of the range: " + ret);
		return ret;
	  }

	//-----------------------------------------------------------------------------
	private void setOverallGain (double value)
	  {
		// Splits the overall gain evenly as the stageCount-th root, clears every fixed flag and
		// recomputes the output voltages. Example: gain 4 over 2 stages gives 2 each, so a 1E-3 V
		// source yields 2E-3 V and 4E-3 V. Noise and intercept results are not touched, so callers
		// run the update methods afterwards.
		overallGain = value;
		double locGain = Math.pow (value, 1 / (double)stageCount);
		double outVolt = sourceAmplitude;
		for (Stage a : stages)
		  {
			a.gain = locGain;
			a.gainFixed = false;
			outVolt *= locGain;
			a.outputVoltage = outVolt;
		  }
	  }

	//-----------------------------------------------------------------------------
	// Applies an edited value to the property with the given id
	private void applyEdit (String propertyId, double value, Object info) throws AnalysisException
	  {
		// Each branch updates only what its change affects. Every branch parses the stage number
		// before it changes any state, so a bad or out-of-range number leaves the state as it was.
		switch (propertyId)
		  {
			case "G":
			  {
				// The new overall gain
				setOverallGain (value);
				// All three cascades depend on the stage gains, so they are recomputed after the split.
				updateNoiseFigure ();
				updateNoiseVoltage ();
				updateInputIip3 ();
				break;
			  }

			case "Vin":
			  {
				// Only the output voltages change, because gains, noise and intercept points do
				// not depend on the source amplitude.
				sourceAmplitude = value;
				double outVolt = sourceAmplitude;
				for (Stage a : stages)
				  {
					outVolt *= a.gain;
					a.outputVoltage = outVolt;
				  }
				break;
			  }

			default:
			  {
				if (propertyId.startsWith ("A"))
				  {
					try
					  {
						int index = parseStageIndex (propertyId, 1);
						// A value of 0 only releases the fixed flag. It returns without
						// redistributing gains or rerunning the updates.
						if (value == 0)
						  {
							stages[index].gainFixed = false;
							return;
						  }

						stages[index].gain = value;
						stages[index].gainFixed = true;

						// Remaining stages for automatic fitting
						int gstages = 0;

						// The product of gains that can't be changed
						double pGain = 1;

						// pGain becomes the product of the fixed gains, including the one just
						// set, and gstages counts the stages left to fit.
						for (int i = 0; i < stages.length; ++i)
							if (stages[i].gainFixed || i == index)
								pGain *= stages[i].gain;
							else
								++gstages;

						// With every stage fixed, the goal cannot be met, so overallGain is taken
						// from the product of the gains instead.
						if (gstages == 0)
						  {
							// All gains are fixed, so the overall gain follows from them
							pGain = 1;
							for (Stage a : stages)
							  {
								pGain *= a.gain;
								a.outputVoltage = sourceAmplitude * pGain;
							  }
							overallGain = pGain;
						  }
						else
						  {
							// Distribute the remaining gain between the stages that are not fixed.
							// locGoal is the goal (overall) gain.
							double locGoal = overallGain;
							// Each free stage gets the gstages-th root of what the fixed gains
							// leave of the goal. Example: three stages, overall gain 8, A1 set to
							// 4: the remaining 8 / 4 = 2 is shared by two stages, about 1.414
							// each.
							double locGain = Math.pow (locGoal / pGain, 1 / (double)gstages);
							double locVoltage = sourceAmplitude;

							for (Stage a : stages)
							  {
								// Fixed stages keep their gain, but their output voltage is still
								// recomputed because an earlier stage may have changed.
								if (!a.gainFixed)
									a.gain = locGain;
								locVoltage *= a.gain;
								a.outputVoltage = locVoltage;
							  }
						  }

						// Gains changed, so all three cascades are recomputed.
						updateNoiseFigure ();
						updateNoiseVoltage ();
						updateInputIip3 ();
					  }
					catch (NumberFormatException ignored) { }
					break;
				  }

				if (propertyId.startsWith ("U"))
				  {
					try
					  {
						int index = parseStageIndex (propertyId, 1);

						// The new output voltage of this stage
						stages[index].outputVoltage = value;

						// Propagate the voltage to the following stages
						double outVolt = value;
						// Later stages scale forward from the new voltage by their own gains.
						for (int i = index + 1; i < stageCount; ++i)
						  {
							Stage a = stages[i];
							outVolt *= a.gain;
							a.outputVoltage = outVolt;
						  }

						// Recalculate the voltages of the preceding stages and the source
						while (--index >= 0)
						  {
							Stage a = stages[index];
							// Earlier stages and the source are found backwards by dividing by the
							// following stage's gain, so editing a voltage changes the source
							// amplitude rather than any gain. Example: two stages of gain 2 with
							// U2 set to 8E-3 V give U1 = 4E-3 V and a source of 2E-3 V.
							value = a.outputVoltage = value / stages[index + 1].gain;
						  }
						sourceAmplitude = value / stages[0].gain;
					  }
					catch (NumberFormatException ignored) { }
					break;
				  }

				if (propertyId.startsWith ("N"))
				  {
					try
					  {
						// Zero or negative values are rejected before the index is parsed; the
						// AnalysisException is not caught here and reaches onClick, which shows
						// its message.
						if (value <= 0)
						  {
							String s = TheApp.formatString (R.string.SchExMustGreaterThan1, UnitFormatter.formatDb (0));
							throw new AnalysisException (s);
						  }
						int index = parseStageIndex (propertyId, 1);
						if (isNoiseFigureMode ())
						  {
							// info is the editor's unit choice: it is remembered in calcMode, and
							// the value is converted to a linear factor for storage.
							calcMode = (ConversionKind)info;
							stages[index].noiseFigure = ConversionKind.Factor.convert (value, calcMode);
							updateNoiseFigure ();
						  }
						else
						  {
							// In noise-voltage mode only the voltage cascade is recomputed; noise
							// figures stay as they were.
							stages[index].noiseVoltage = value;
							updateNoiseVoltage ();
						  }
					  }
					catch (NumberFormatException ignored) { }
					break;
				  }

				if (propertyId.startsWith ("IIPn."))
				  {
					try
					  {
						int index = parseStageIndex (propertyId, 5);
						// Convert the input-referred value to the output-referred one
						Stage a = stages[index];
						// Example: entering 3.98 dB on a stage of gain 2 stores about 10 dB.
						a.iip3 = value + UnitFormatter.ratioToDb20 (a.gain);
						updateInputIip3 ();
					  }
					catch (NumberFormatException ignored) { }
					break;
				  }

				if (propertyId.startsWith ("OIPn."))
				  {
					try
					  {
						int index = parseStageIndex (propertyId, 5);
						// The output-referred IP
						stages[index].iip3 = value;
						updateInputIip3 ();
					  }
					catch (NumberFormatException ignored) { }
					break;
				  }
				// Ids matching none of the prefixes are ignored.
				break;
			  }
		  }
	  }

	//-----------------------------------------------------------------------------
	// Formats and refreshes data in the schematic
	private void refreshSheet ()
	  {
		// Rebuilds all value rows from the current state, so stages and the pages have to exist
		// first.
		ArrayList sheets = buildResultRows ();
		// Covers stageCount + 1 pages: page 0 plus one per stage.
		for (int i = 0; i <= stageCount; ++i)
			sheet.setValues ((ArrayList)sheets.get (i), i);
		sheet.invalidate ();
	  }

	//-----------------------------------------------------------------------------
	// Handles a tap on an element of the schematic
	@Override
	public void onElementTapped (int index, SchematicElement schematicElement)
	  {
		// Prepare the value to be edited for the tapped element
		if (schematicElement instanceof Labeled)
		  {
			// The element's label is the same id that applyEdit switches on.
			String elementId = ((Labeled)schematicElement).getLabel ();

			if (elementId.startsWith ("A"))
			  {
				// index is the page the tap came from; page k shows stage k, so stage values come
				// from stages[index - 1].
				Stage a = stages[index - 1];
				// The edit carries the label as its name, so OK routes it back through applyEdit.
				pendingEdit = new ComponentValue (
						null, elementId, "A" + Integer.toString (index), -26, a.gain, a.gain);
			  }
			else if (elementId.startsWith ("N"))
			  {
				// In noise-figure mode, the stored factor is converted to calcMode for editing.
				// calcMode travels with the edit so that applyEdit can convert the answer back.
				Stage a = stages[index - 1];
				if (isNoiseFigureMode ())
					pendingEdit = new ComponentValue (
							null, elementId, "N" + Integer.toString (index), -42, calcMode.convert (a.noiseFigure, ConversionKind.Factor), calcMode);
				else
					pendingEdit = new ComponentValue (
							null, elementId, "N" + Integer.toString (index), -11, a.noiseVoltage);
			  }
			else if (elementId.startsWith ("U"))
			  {
				Stage a = stages[index - 1];
				pendingEdit = new ComponentValue (null, elementId, -11, a.outputVoltage, a.outputVoltage);
			  }
			else if (elementId.startsWith ("IIPn."))
			  {
				// Calculate the input-referred IP
				Stage a = stages[index - 1];
				pendingEdit = new ComponentValue (
						null, elementId, -31, a.iip3 - UnitFormatter.ratioToDb20 (a.gain), a.iip3 - UnitFormatter.ratioToDb20 (a.gain));
			  }
			else if (elementId.startsWith ("OIPn."))
			  {
				Stage a = stages[index - 1];
				pendingEdit = new ComponentValue (
						null, elementId, -31, a.iip3, a.iip3);
			  }
			else if (elementId.equals ("G"))
			  {
				pendingEdit = new ComponentValue (
						null, elementId, TheApp.getStringById (R.string.MultiAmpLblOvGain), -26, overallGain, overallGain);
			  }
			else if (elementId.equals ("Vin"))
			  {
				pendingEdit = new ComponentValue (null, elementId, -11, sourceAmplitude, sourceAmplitude);
			  }
		  }

		// The dialog reports back through this fragment's onClick with the OK or Cancel id.
		if (pendingEdit != null)
			// Show a most suitable editor
			PropertyDialog.show (getActivity (), this, false, pendingEdit, null, null, null);
	  }

	//-----------------------------------------------------------------------------
	// Resets all parameters to their defaults and re-plots the sheet
	@Override
	final void resetState ()
	  {
		// sourceAmplitude has to be set before setOverallGain, which derives the output voltages
		// from it.
		overallGain = 4;
		sourceAmplitude = 1E-3;

		setOverallGain (4);
		// Stage defaults are written after the gain split, so the cascades below see the new gains
		// and the new stage values together.
		for (Stage a : stages)
		  {
			a.noiseFigure = 1.259;
			a.noiseVoltage = 1E-6;
			a.iip3 = 10;
		  }

		// All three cascades run once every stage value is in place; then both the values and the
		// drawing are refreshed.
		updateNoiseFigure ();
		updateNoiseVoltage ();
		updateInputIip3 ();
		refreshSheet ();
		sheet.refresh ();
	  }

	//-----------------------------------------------------------------------------
	// Handles the reset button and the buttons of the property dialog
	@Override
	public void onClick (View view)
	  {
		// Cases compare view ids against resource ids. The OK case applies the edit and falls
		// through to Cancel, so pendingEdit is cleared in both cases, even when the edit fails.
		switch (view.getId ())
		  {
			case R.drawable.ico_reset:
				resetState ();
				break;

			case R.string.BtnPropOkId:
			  {
				if (pendingEdit != null)
				  {
					try
					  {
						// extraRows is passed as applyEdit's info, which the noise-figure branch
						// casts to ConversionKind.
						applyEdit (pendingEdit.name, pendingEdit.primaryValue, pendingEdit.extraRows);
						refreshSheet ();
					  }
					catch (AnalysisException e)
					  {
						// On failure the sheet is not refreshed, and the error text is shown
						// instead.
						UiHelper.showErrorText (view.getContext (), e.getMessage ());
					  }
				  }
				//FALLTHRU
			  }
			case R.string.BtnPropCancelId:
				pendingEdit = null;     // Destroy the temporary value
				break;
		  }
	  }

	//-----------------------------------------------------------------------------
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	  {
		final Activity activity = getActivity ();

		// Create the root
		LinearLayout root = new LinearLayout (activity);
		root.setOrientation (LinearLayout.VERTICAL);

		// Weights 1 and 2 give the noise spinner twice the spare width of the stage-count spinner.
		LinearLayout.LayoutParams lparleft = new LinearLayout.LayoutParams (0,
		                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout.LayoutParams lparnoise = new LinearLayout.LayoutParams (0,
		                                                                     LinearLayout.LayoutParams.WRAP_CONTENT, 2);

		// Add a row with two spinners
		LinearLayout row = new LinearLayout (activity);
		row.setGravity (Gravity.CENTER_VERTICAL);

		stageCountSpinner = new Spinner (activity);
		// Entries start at 2, so onItemSelected maps position i to i + 2 stages.
		stageCountSpinner.setAdapter (UiHelper.createSpinnerAdapterArray (activity, new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "10" }));
		row.addView (UiHelper.createRightTextRes (activity, R.string.CalcLblStageCount));
		row.addView (stageCountSpinner, lparleft);

		noiseSpinner = new Spinner (activity);
		noiseSpinner.setAdapter (UiHelper.createSpinnerAdapterArray (activity,
		                                                    new String[] { getString (R.string.CalcLblNoiseNF), getString (R.string.CalcLblNoiseV) }));
		row.addView (UiHelper.createRightTextRes (activity, R.string.CalcLblNoise));
		row.addView (noiseSpinner, lparnoise);

		root.addView (row, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The sheet is created before the spinner listeners are attached, because a selection
		// rebuilds the sheet's pages.
		sheet = new SchematicView (activity, this, true);
		root.addView (sheet, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		stageCountSpinner.setOnItemSelectedListener (this);
		noiseSpinner.setOnItemSelectedListener (this);

		// Neither resize nor pan the layout when the virtual keyboard is shown
		getActivity ().getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return root;
	  }

	//-----------------------------------------------------------------------------
	// Handles spinner selection changes
	@Override
	public void onItemSelected (AdapterView adapterView, View view, int i, long l)
	  {
		// A new count discards all stage values: fresh Stage objects are built, and resetState
		// refills the defaults. A noise-form change only reformats, and the stored values are
		// kept.
		if (adapterView == stageCountSpinner)
		  {
			// The stage count has changed - re-render the sheet
			stageCount = i + 2;

			// Re-construct the array of "stages"
			stages = new Stage[stageCount];
			for (int k = 0; k < stages.length; ++k)
				stages[k] = new Stage ();

			// Old pages are cleared before the new set is installed.
			sheet.clear ();
			ArrayList sheets = buildSheets (stageCount);

			// Page 0 is set first, then pages 1..stageCount are added. refreshSheet's setValues
			// relies on these pages existing.
			sheet.setSchematic ((ArrayList)sheets.get (0));
			for (int k = 1; k <= stageCount; ++k)
				sheet.addSheet ((ArrayList)sheets.get (k));
			// resetState has to come after the pages exist, because it ends with refreshSheet.
			resetState ();
		  }
		else if (adapterView == noiseSpinner)
			refreshSheet ();
	  }

	//-----------------------------------------------------------------------------
	@Override
	public void onNothingSelected (AdapterView adapterView)
	  {
	  }
  }
