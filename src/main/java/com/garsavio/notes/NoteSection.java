/*
 * Lists every note topic the notes screen can show. Each constant pairs a title string, resolved
 * once when the enum loads, with two overrides. createFragment builds the page, and getContent
 * supplies the child labels listed under the topic, often from a static method of that same
 * fragment class. An empty content array marks a topic with no sub-entries. toString returns the
 * title, which the list uses as the group text.
 */
package com.garsavio.notes;

import android.app.Fragment;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

@SuppressWarnings({ "SpellCheckingInspection", "unused" })
public enum NoteSection implements calc2.IndexRange
{
	// Each constant body overrides both abstract methods. Adding a topic means supplying a title
	// resource plus both methods.
	Components(R.string.NoteComponents)
	{
		Fragment createFragment()
		{
			return new SchematicFragment();
		}

		@Override public String[] getContent()
		{
			return SchematicFragment.getCategoryNames();
		}
	},
	ConversionFactors(R.string.NoteConversionFactors)
	{
		Fragment createFragment()
		{
			return new NoteFragment();
		}

		@Override public String[] getContent()
		{
			return NoteFragment.getSubTitles();
		}
	},
	FactorGBW(R.string.NoteFactorGBW)
	{
		Fragment createFragment()
		{
			return new FactorGbwNoteFragment();
		}

		// No children, so the notes list opens this topic directly on a group click instead of
		// expanding it.
		@Override public String[] getContent()
		{
			return new String[] { };
		}
	},
	Stability(R.string.NoteAmpStability)
	{
		Fragment createFragment()
		{
			return new CircuitNotesFragment();
		}

		@Override public String[] getContent()
		{
			return CircuitNotesFragment.getNoteTitles();
		}
	},
	EffectNegativeFeedbackOnHarmonics(R.string.NoteEffectNFBOnHarmonics)
	{
		Fragment createFragment()
		{
			return new DistortionPlotFragment();
		}

		// Empty, like FactorGBW: the topic opens straight away with a null sub-entry name.
		@Override public String[] getContent()
		{
			return new String[] { };
		}
	},
	OpAmpFlickerNoise(R.string.NoteOpAmpFlickerNoise)
	{
		Fragment createFragment()
		{
			return new NoiseFragment();
		}

		@Override public String[] getContent()
		{
			return new String[] { };
		}
	},
	OpAmpBoost(R.string.NoteOpAmpBoost)
	{
		Fragment createFragment()
		{
			return new SchematicExampleFragment();
		}

		@Override public String[] getContent()
		{
			return SchematicExampleFragment.getBoostTitles();
		}
	},
	DCServo(R.string.NoteDCServo)
	{
		Fragment createFragment()
		{
			return new DcServoFragment();
		}

		@Override public String[] getContent()
		{
			return DcServoFragment.getVariantLabels();
		}
	},
	OpAmpTips(R.string.NoteOpAmpTips)
	{
		Fragment createFragment()
		{
			return new SchematicExamplesFragment();
		}

		@Override public String[] getContent()
		{
			return SchematicExamplesFragment.getNoteTitles();
		}
	},
	OpAmpTipsAudio(R.string.NoteOpAmpTipsAudio)
	{
		Fragment createFragment()
		{
			return new AudioTipsFragment();
		}

		@Override public String[] getContent()
		{
			return AudioTipsFragment.getNoteTexts();
		}
	},
	OpAmpTipsMath(R.string.NoteOpAmpTipsMath)
	{
		Fragment createFragment()
		{
			return new CircuitExampleFragment();
		}

		@Override public String[] getContent()
		{
			return CircuitExampleFragment.getSubTitles();
		}
	},
	BridgeCircuits(R.string.NoteBridges)
	{
		Fragment createFragment()
		{
			return new BridgeFragment();
		}

		@Override public String[] getContent()
		{
			return BridgeFragment.noteTitles();
		}
	},
	Tips(R.string.NoteTips)
	{
		Fragment createFragment()
		{
			return new CircuitExamplesFragment();
		}

		@Override public String[] getContent()
		{
			return CircuitExamplesFragment.getNoteTitles();
		}
	},
	PowerTips(R.string.NotePwrTips)
	{
		Fragment createFragment()
		{
			return new PowerTipsFragment();
		}

		@Override public String[] getContent()
		{
			return PowerTipsFragment.exampleNames();
		}
	},
	VoltConvDuty(R.string.NoteVoltConvDuty)
	{
		Fragment createFragment()
		{
			return new DutyFragment();
		}

		@Override public String[] getContent()
		{
			return DutyFragment.dutyLabels();
		}
	},
	CriticalPathDCDC(R.string.NoteHotLoopsDCDC)
	{
		Fragment createFragment()
		{
			return new ConverterTopologyFragment();
		}

		@Override public String[] getContent()
		{
			return ConverterTopologyFragment.getNoteTitles();
		}
	},
	CompensatorConfigs(R.string.NoteCompConfigs)
	{
		Fragment createFragment()
		{
			return new CompensatorWizardFragment();
		}

		@Override public String[] getContent()
		{
			return CompensatorWizardFragment.getTypeNames();
		}
	},
	CompensationTypeII(R.string.NoteCompII)
	{
		Fragment createFragment()
		{
			return new CompensationNoteFragment();
		}

		@Override public String[] getContent()
		{
			return CompensationNoteFragment.getSubtitles();
		}
	},
	Oscillators(R.string.NoteOsc)
	{
		Fragment createFragment()
		{
			return new OscillatorFragment();
		}

		@Override public String[] getContent()
		{
			return OscillatorFragment.getTypeLabels();
		}
	},
	Connections(R.string.NoteConnections)
	{
		Fragment createFragment()
		{
			return new SchematicNoteFragment();
		}

		@Override public String[] getContent()
		{
			return SchematicNoteFragment.getConnectionLabels();
		}
	},
	Surges(R.string.NoteSurges)
	{
		Fragment createFragment()
		{
			return new SurgeSchematicFragment();
		}

		@Override public String[] getContent()
		{
			return SurgeSchematicFragment.getSurgeNames();
		}
	},
	PcbCopper(R.string.NotePcbCopper)
	{
		Fragment createFragment()
		{
			return new ThicknessWizardFragment();
		}

		@Override public String[] getContent()
		{
			return ThicknessWizardFragment.layerNames();
		}
	},
	Isolation(R.string.NoteIsolation)
	{
		Fragment createFragment()
		{
			return new IsolationNoteFragment();
		}

		@Override public String[] getContent()
		{
			return IsolationNoteFragment.getCategoryNames();
		}
	},
	TransmissionLine(R.string.NoteTrLine)
	{
		Fragment createFragment()
		{
			return new TransLineFragment();
		}

		@Override public String[] getContent()
		{
			return TransLineFragment.getLineTypeNames();
		}
	},
	HighSpeedLayout(R.string.NoteHighSpeedLayout)
	{
		Fragment createFragment()
		{
			return new NoteSchematicFragment();
		}

		@Override public String[] getContent()
		{
			return NoteSchematicFragment.getNoteTexts();
		}
	},
	ShortDistProtocols(R.string.NoteShortDistProtocols)
	{
		Fragment createFragment()
		{
			return new ProtocolFragment();
		}

		@Override public String[] getContent()
		{
			return ProtocolFragment.getProtocolNames();
		}
	},
	Flux(R.string.NoteFlux)
	{
		Fragment createFragment()
		{
			return new FluxNoteFragment();
		}

		// Shares its labels with the spinner in FluxNoteFragment, so a child label here matches
		// one of that fragment's page titles.
		@Override public String[] getContent()
		{
			return FluxNoteFragment.getPageTitles();
		}
	};


	// Looked up through TheApp when the enum class initializes, so string resources must be
	// reachable by then. The text does not follow a later locale change.
	private final String title;

	NoteSection(final int titleResId)
	{
		this.title = TheApp.getStringById(titleResId);
	}

	// Only these three sections are shown in the list, in this order. The list's "note" argument
	// is an index into this array, not into values().
	public static NoteSection[] getDefaultNotes()
	{
		return new NoteSection[] {Components, FactorGBW, Stability};
	}

	// Package-private, so only code in this package builds the page for a section.
	abstract Fragment createFragment();

	// Min and max both return the same drawable id, giving every section a one-value range.
	@Override public final int getMinIndex()
	{
		return R.drawable.ico_notes;
	}

	@Override public final int getMaxIndex()
	{
		return R.drawable.ico_notes;
	}

	// Never expected to be null: the list adapter reads its length to decide between expanding the
	// group and opening the note.
	public abstract String[] getContent();

	@Override public final String toString()
	{
		return title;
	}
}
