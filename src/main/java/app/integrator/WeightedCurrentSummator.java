package app.integrator;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.MathModel;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/* Weighted current summator: input voltages feed the R1.x resistors into a common node loaded by R2.
*/
final class WeightedCurrentSummator extends MathModel
{
/*== Interface ==========================================================================*/
	static ArrayList CreateSchematic()
	{
		ArrayList schema = new ArrayList();

		schema.add( new Component(75,150, SchematicElement.RESISTOR, "R1.1", 0,20, 0,-35) );
		schema.add( new Component(75,225, SchematicElement.RESISTOR, "R1.2", 0,20, 0,-35) );
		schema.add( new Component(150,125, SchematicElement.RESISTOR_VERTICAL, "R2", 20,-20, 20,-40) );
		schema.add( new Component(150,50, SchematicElement.GROUND) );

		schema.add( new Polyline( new float[] { 0,50 },
								  new float[] { 150,150 }) );
		schema.add( new Polyline( new float[] { 0,50 },
								  new float[] { 225,225 }) );
		// Runs the second input from its level up to the common node, then on to the output end at
		// x = 250.
		schema.add( new Polyline( new float[] { 150,150, 250 },
								  new float[] { 225,150, 150 }) );

		// The common node joins both R1.x wires, R2 and the output wire.
		schema.add( new Junction( 150,150 ) );
		return schema;
	}

/*-----------------------------------------------------------------------------------------
Result schematic with the first input branch and the output labels.
*/
	private static ArrayList CreateSchematic2()
	{
		final String mlabel = "R2";

		ArrayList schema = new ArrayList();

		// Only branch 1 is drawn here, at y = 150; getDisplayItems appends the other branches from
		// CreateComponentsSchemPart.
		schema.add( new Component(125,150, SchematicElement.RESISTOR, "R1.1", 0,20, 0,-35) );

		schema.add( new Component(200,75, SchematicElement.RESISTOR_VERTICAL, mlabel, 20,-20, 20,-40) );
		schema.add( new Component(200,0, SchematicElement.GROUND));

		schema.add( new Polyline(new float[] { 0,100 },
								 new float[] { 150,150 }) );
		schema.add( new Polyline(new float[] { 200,200 },
								 new float[] { 100,150 }) );
		schema.add( new Polyline(new float[] { 200,400 },
								 new float[] { 150,150 }) );

		// These labels carry the same names as the rows getPrimaryItems adds.
		schema.add( new TextLabel("Vo",400,160,1) );
		schema.add( new TextLabel("Is",220,10) );
		schema.add( new TextLabel("Ws",220,-10) );

		schema.add( new TextLabel("V1",0,160) );				// R1.1
		schema.add( new TextLabel("I1",210,185) );
		schema.add( new TextLabel("W1",210,165) );
		return schema;
	}

/*-----------------------------------------------------------------------------------------
Returns the schematic of one input branch with the given number, drawn at y = 0.
*/
	private static ArrayList CreateComponentsSchemPart( int part )
	{
		// part is 1-based, giving names such as R1.2, V2 and I2 that match the names findNode
		// parses.
		final String is = Integer.toString(part);
		ArrayList schema = new ArrayList();

		schema.add( new Component(125,0, SchematicElement.RESISTOR, "R1." + is, 0,20, 0,-35) );

		schema.add( new Polyline(new float[] { 0,100 },
								 new float[] { 0,0 }) );
		// The vertical wire reaches 75 units back to the previous branch's level. After the caller
		// shifts the part, the junction at -75 lands on the previous branch's wire or, for part 2,
		// on the node at y = 150.
		schema.add( new Polyline(new float[] { 200,200 },
								 new float[] { 0,-75 }) );

		schema.add(new Junction( 200,-75));

		schema.add( new TextLabel("V" + is,0,10) );

		schema.add( new TextLabel("I" + is,210,20) );
		schema.add( new TextLabel("W" + is,210,0) );
		return schema;
	}
	
	
/*== Declarations =======================================================================*/

	private double	vO = 0;				// output voltage
	private double[]
		V = null,						// input voltages
		W = null,						// weights
		R = null;						// R1.x values
	/**
	 * Stays -1 until computeTable sets it.
	 */
	private double	r2 = -1;			// R2 value
	/**
	 * Allocated by calculate with one slot per input. BranchCurrent divides by these rounded
	 * values, not by R.
	 */
	private double[]	I = null;		// R1.x values taken from the table
	/**
	 * Rounded R2 from computeResponse; TotalCurrent divides by it.
	 */
	private double	i2 = -1;			// R2 value taken from the table


	WeightedCurrentSummator( int nParts )
	{
		// The VO entry carries the same bounds, 1e-3 and 10e3, that calculate enforces on the
		// input voltages.
		super( OpAmpTopology.WeightedCurrSummator, nParts );

		AbstractMap ctx = getContext();
		ctx.put( "VO", new Message(3, com.garsavio.circuitcalculator.demo.R.string.MathWeightInOutVoltage,
				"2.5", 1e-3,10e3) );
		ctx.put( "VI", new Message(1, com.garsavio.circuitcalculator.demo.R.string.MathWeightInInVoltages,
				"5 12") );
		ctx.put( "W", new Message(1, com.garsavio.circuitcalculator.demo.R.string.MathWeightInWeights,
				"70") );
	}


	// Current through the R1.x resistor of the given branch
	private double	BranchCurrent( int i )
	{
		double r = I[i];
		// A zero or negative rounded resistance, such as an entry still at its initial 0, yields 0
		// instead of a division by zero.
		return r > 0 ? ( V[i] - vO )/r : 0;
	}

	// Current through R2
	private double	TotalCurrent()
	{
		// Needs computeResponse to have run; before that i2 is -1.
		return vO / i2;
	}


/*== MathModel - implementation =====================================================*/
	
	@Override
	public final ComponentValue findNode( String s, boolean isDC )
	{
		switch ( s )
		{
		case "R2":
			return new ComponentValue( this, s, 1, r2, i2 );
		}
		if ( s.startsWith("R1.") )
		{
			try
			{
				// R1.n is 1-based, so "R1.2" maps to index 1. A non-numeric suffix is swallowed
				// and, like an index past the last branch, ends in null.
				int i = Integer.parseInt( s.substring(3) ) - 1;
				if ( i < R.length )
					return new ComponentValue( this, s, 1, R[i], I[i] );
			}
			catch (NumberFormatException e) {}
		}
		return null;
	}

	@Override
	public final ArrayList getPrimaryItems( boolean isDC )
	{
		ArrayList f = new ArrayList();

		// Each resistor row pairs the computed value with its rounded one.
		f.add( new ComponentValue( this, "R2", 1, r2, i2 ) );

		double
			Is = TotalCurrent();
		for (int i = 0, imax = R.length; i < imax; ++i)
		{
			final String is = Integer.toString( i + 1 );

			f.add( new ComponentValue( this, "R1." + is, 1, R[i], I[i] ) );

			f.add( new ComponentValue( this, "V" + is, -49, UnitFormatter.formatVolts( V[i] ) ) );

			double Ii = BranchCurrent( i );
			// Share of the total in percent; for example, Ii = 0.5 mA of Is = 2 mA shows 25%.
			f.add( new ComponentValue( this, "I" + is, -49,
				UnitFormatter.formatAmps( Ii ) + ", " + UnitFormatter.formatPercent( 100 * Ii / Is )
				) );
			// Power in R1.x: its voltage drop Vx - vO times its current.
			f.add( new ComponentValue( this, "W" + is, -49,
				UnitFormatter.formatWatts( ( V[i] - vO ) * Ii )
				) );
		}
		f.add( new ComponentValue(this, "Is", -49,
			UnitFormatter.formatAmps( Is ) ) );
		// Power in R2: the sum current times the output voltage across it.
		f.add( new ComponentValue(this, "Ws", -49,
			UnitFormatter.formatWatts( Is * vO ) ) );

		f.add( new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts( vO ) ) );

		return f;
	}

	@Override
	public final ArrayList getSecondaryItems( boolean isDC )
	{
		ArrayList f = new ArrayList();

		double total = TotalCurrent();

		StringBuilder sb = new StringBuilder();
		for (int i = 0, imax = W.length; i < imax; ++i)
		{
			// These are the weights reached after rounding, so they can differ slightly from the
			// ones entered.
			sb.append( UnitFormatter.formatPercent(BranchCurrent(i) * 100 / total) ).append(", ");
		}
		// Dropping the last two characters removes the trailing ", ".
		f.add( new InfoRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightWeights),
			sb.substring(0, sb.length() - 2)) );

		f.add( new InfoRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightSumCurrent),
			UnitFormatter.formatAmps(total)) );
		return f;
	}
	
	@Override
	public final ArrayList getDisplayItems( boolean isDC )
	{
		ArrayList sch = CreateSchematic2();
		// The second branch starts 75 past branch 1 at y = 150.
		float y = 225;

		// branches from the second one on, each one 75 lower than the previous
		for (int part = 2, imax = R.length; part <= imax; ++part)
		{
			ArrayList s2 = CreateComponentsSchemPart( part );
			for (int i = 0, n = s2.size(); i < n; ++i)
			{
				SchematicElement el = (SchematicElement)s2.get( i );
				// Each part is built at y = 0 and shifted here before it joins sch.
				el.translate( 0, y );
				sch.add( el );
			}
			y += 75;
		}
		return sch;
	}


	@Override
	public final void computeTable( double[] freqs, double[] outs, double[] in )
	{
		// R2 sets the sum current vO/R2, and each branch carries its weight of it: R1.x = (Vx -
		// vO)/(Wx vO/R2). The defaults give 15k and 133k with R2 = 10.5k. R must exist, so
		// calculate must run first.
		r2 = 10.5e3;
		for (int i = 0, imax = R.length; i < imax; ++i)
			R[i] = ( V[i] - vO )/( W[i] * vO / r2 );

		// Rounds the values just computed.
		computeResponse( freqs, outs, in );
	}

	@Override
	public final void computeResponse( double[] freqs, double[] outs, double[] in )
	{
		// freqs goes to Solver.roundToSeries for every value. R and r2 must already hold
		// computeTable's results.
		int i = 0, imax = I.length;
		for (; i < imax; ++i)
		{
			I[i] = Solver.roundToSeries( R[i], freqs );
		}
		i2 = Solver.roundToSeries( r2, freqs );
	}
	

/* Reads the output voltage, the input voltages and the optional weights.
Missing weights share the rest up to 100% equally.
Throws AnalysisException on invalid parameters.
*/
	@Override
	public final void calculate( DataMap pp ) throws AnalysisException
	{
		vO = pp.getDouble( "VO" );

		// Inputs are separated by spaces or newlines. An empty weight text splits into one empty
		// token, which the ws[0].isEmpty() checks treat as no weights given.
		String[] args = pp.getText("VI", "").split("[ \n]"),									// split voltages
			ws = pp.getText("W", "").split("[ \n]");
		V = new double[args.length];
		W = new double[args.length];

		double sum = 0;
		try
		{

	// get voltages
		for (int i = 0, imax = args.length; i < imax; ++i)
		{
			double val = UnitFormatter.parseValue( args[i] );
			// Each input must lie between 1 mV and 10 kV and exceed vO, so every branch drop Vx -
			// vO is positive.
			if ( val < 1e-3 || val > 10e3 || val <= vO )
				throw new AnalysisException( TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.MathWeightExVoltOutOfRange3, args[i],
					UnitFormatter.formatVolts(1e-3), UnitFormatter.formatVolts(Math.min(vO, 10e3))) );

			V[i] = val;
		}

		if ( !ws[0].isEmpty() ) 
		{
			// More weights than inputs is rejected. Each weight is a percent from 0 to 100, stored
			// as a fraction.
			if ( ws.length > args.length )
				throw new AnalysisException( TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightExWeight) );
			for (int i = 0, imax = ws.length; i < imax; ++i) // get weights
			{
				double val = UnitFormatter.parseValue( ws[i] );
				if ( val < 0 || val > 100 )
					throw new AnalysisException( TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightExWeight) );
				sum += val;

				W[i] = val/100;
			}
		}

		if ( ws[0].isEmpty() )
		{
			// With no weights given the shares are equal; for example, three inputs get 1/3 each.
			double val = 1./args.length;

			for (int i = 0, imax = args.length; i < imax; ++i)
				W[i] = val;
		}
		else
		{
			if ( ws.length < args.length )
			{
				// The inputs without a weight split what remains of 100% equally. For example,
				// "70" with two inputs leaves (1 - 0.7)/1 = 0.3 for input 2. A sum of 100 or more
				// leaves nothing and is rejected.
				if ( sum >= 100 )
					throw new AnalysisException( TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightExWeightSum) );
				sum = (1 - sum/100)/( args.length - ws.length );
				for (int i = ws.length, imax = args.length; i < imax; ++i)
					W[i] = sum;
			}
			else
			{
				// A full set must total 100 within one percentage point, so 99.5 passes and 98
				// fails.
				if ( Math.abs( sum - 100 ) > 1 )
					throw new AnalysisException( TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.MathWeightExWeightSum) );
			}
		}

		}
		catch (NumberFormatException e)
		{
			// Parse failures are reported as AnalysisException with the parser's message.
			throw new AnalysisException( e.getMessage() );
		}

		int n = V.length;
		// Fresh result arrays sized to the inputs; computeTable and computeResponse fill them.
		R = new double[n];
		I = new double[n];
	}
}
