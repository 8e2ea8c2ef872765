/*
 * Lists the driver circuits offered; each constant holds a display label and builds its schematic
 * element list and a new circuit component with variant 1. The label is looked up once in the
 * constructor and returned by toString. The icon IDs, note sections and measurement tools are the
 * same for every constant, with a new array built on each call. InvActCapCompensationDriver and
 * ActCapCompensationFullyDiffDriver use filter classes and pass their own constant along with the
 * variant.
 */
package app.circuit.amp;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import filter.SallenKeyFilter;
import filter.SecondOrderFilter;

import java.util.ArrayList;

public enum DriverType
	implements Schematic, IndexRange
{
	/**
	 * Each constant overrides both factories: getComponents returns the drawing items from the
	 * circuit class's static builder, and getCircuit returns a new instance on each call.
	 */
	InverterFollowerDiffOutDriver(R.string.DrvInvFollowerDiff)
	{
		@Override
		public ArrayList getComponents()
		{
			return InvertingAmpDriver.createSchematicElements();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new InvertingAmpDriver(1);
		}
	},
	
	InverterFollowerDiffOutWithBiasDriver(R.string.DrvInvFollowerDiffBias)
	{
		@Override
		public ArrayList getComponents()
		{
			return AmpInverterDriver.buildSchematicElements();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new AmpInverterDriver(1);
		}			
	},
	
	HighImpSingleEndedToDiffOutDriver(R.string.DrvHighImpSingleToDiff)
	{
		@Override
		public ArrayList getComponents()
		{
			return HighImpSingleToDiffDriver.defaultComponents();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new HighImpSingleToDiffDriver(1);
		}
	},
	
	SingleEndedToDiffOutDriver(R.string.DrvSingleToDiff)
	{
		@Override
		public ArrayList getComponents()
		{
			return SingleEndedDiffAmp.buildSchematic();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new SingleEndedDiffAmp(1);
		}
	},

	FullyDiffActTermDriver(R.string.DrvActTermFD)
	{
		@Override
		public ArrayList getComponents()
		{
			return FullyDiffAmpDriver.buildSchematic();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new FullyDiffAmpDriver(1);
		}			
	},
	
	InvActTermDriver(R.string.DrvActTermInv)
	{
		@Override
		public ArrayList getComponents()
		{
			return InvertingAmp.schematicParts();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new InvertingAmp(1);
		}
	},
	
	NonInvActTermDriver(R.string.DrvActTermNonInv)
	{
		@Override
		public ArrayList getComponents()
		{
			return NonInvAmpDriver.createSchematic();
		}

		@Override
		public CircuitComponent getCircuit()
		{
			return new NonInvAmpDriver(1);
		}			
	},
	
	DiffInDiffOutActTermDriver(R.string.DrvActTermDiffToDiff)
	{
		@Override
		public ArrayList getComponents()
		{
			// Qualified because the bare name inside this enum would resolve to the enum constant,
			// a field, rather than the class, and the static call would fail.
			return app.circuit.amp.DiffInDiffOutActTermDriver.buildSchematic();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new app.circuit.amp.DiffInDiffOutActTermDriver(1);
		}			
	},
	
	DiffInBalOutActTermDriver(R.string.DrvActTermDiffToBal)
	{
		@Override
		public ArrayList getComponents()
		{
			return DiffInBalOutDriver.buildSchematicItems();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new DiffInBalOutDriver(1);
		}			
	},
	
	SingleEndInBalOutActTermDriver(R.string.DrvActTermSingleToBal)
	{
		@Override
		public ArrayList getComponents()
		{
			return SingleEndedDriver.buildSchematic();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new SingleEndedDriver(1);
		}
	},
	
	CompositeCurrentBoostedLineDriver(R.string.DrvCompositeCurrBoost)
	{
		@Override
		public ArrayList getComponents()
		{
			return CompositeAmpCircuit.buildLayout();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new CompositeAmpCircuit(1);
		}			
	},
	
	NonInvActCapCompensationDriver(R.string.DrvNonInvActCapCompensation)
	{
		@Override
		public ArrayList getComponents()
		{
			return NonInvActCapCompensationCircuit.buildSchematicItems();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new NonInvActCapCompensationCircuit(1);
		}
	},
	
	InvActCapCompensationDriver(R.string.DrvInvActCapCompensation)
	{
		@Override
		public ArrayList getComponents()
		{
			return SecondOrderFilter.schematicParts();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			// Unlike most constants, this one passes itself into the constructor along with
			// variant 1.
			return new SecondOrderFilter(DriverType.InvActCapCompensationDriver, 1);
		}			
	},
	
	ActCapCompensationFullyDiffDriver(R.string.DrvActCapCompensationFullyDiff)
	{
		@Override
		public ArrayList getComponents()
		{
			return SallenKeyFilter.buildSchematic();
		}
		
		@Override
		public CircuitComponent getCircuit()
		{
			return new SallenKeyFilter(DriverType.ActCapCompensationFullyDiffDriver, 1);
		}
	},
	
	DCMotorDriver(R.string.DrvDcMotor)
	{
		@Override
		public ArrayList getComponents()
		{
			return DcMotorDriverCircuit.buildLayout();
		}
	
		@Override
		public CircuitComponent getCircuit()
		{
			return new DcMotorDriverCircuit(1);
		}
	};
	
	/**
	 * Resolved text rather than the resource ID, fixed when the enum initializes, so later changes
	 * to the string source are not picked up.
	 */
	private final String label;
	
	DriverType(int labelIndex)
	{
		label = TheApp.getStringById(labelIndex);
	}
	
	@Override
	public final int getMinIndex()
	{
		// Both methods return drawable resource IDs, the same for every constant.
		return R.drawable.ico_drv;
	}

	@Override
	public final int getMaxIndex()
	{
		return R.drawable.ico_drv_color48;
	}

	@Override
	public final NoteSection[] getNotes()
	{
		// A new array on each call, with the same sections for every driver type.
		return new NoteSection[] { NoteSection.OpAmpBoost, NoteSection.DCServo, NoteSection.Connections,
			NoteSection.FactorGBW, NoteSection.Stability, NoteSection.ConversionFactors };
	}

	@Override
	public final String toString()
	{
		return label;
	}

	@Override
	public final CircuitTool[] getMeasurements()
	{
		// A new array on each call, with the same tools for every driver type.
		return new CircuitTool[]
		{
			CircuitTool.SlewRate,
			CircuitTool.OpAmpSelectForNoise,
			CircuitTool.MultistageAmp,
			CircuitTool.IncoherentSum,
			CircuitTool.ResThermalNoise,
			CircuitTool.ADC,
			CircuitTool.CompoundRes
		};
	}
}
