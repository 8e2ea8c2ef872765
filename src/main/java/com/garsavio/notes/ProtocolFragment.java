/*
 * Shows timing diagrams for four serial protocols (RS-232, SPI, I2C, I2S) in a fragment whose top
 * row holds a protocol spinner and previous/next buttons above a schematic view. A selection made
 * by touch, by the buttons or by the initial "sub" argument reaches onItemSelected. That method
 * builds a fresh list of polylines, arrow lines and text labels for that position and hands it to
 * the schematic view. The spinner position is the shared index, so PROTOCOL_KEYS, the names from
 * getProtocolNames and the switch cases must keep the same order. The static builders share small
 * helpers that add break marks, bit boundary guides and sample windows to the list.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class ProtocolFragment extends DutyFragmentBase
    implements AdapterView.OnItemSelectedListener,View.OnClickListener
{
  /**
   * Keys in spinner order: index 0 is RS-232 and 3 is I2S, matching getProtocolNames and the cases
   * in onItemSelected. Adding a protocol means extending all three together.
   */
  private static final String[] PROTOCOL_KEYS = {"rs232", "spi", "i2c", "i2s"};

  /**
   * Created in onCreateView; getSelectedKey, getSelectedLabel and onClick all read it, so they
   * depend on the view having been created first.
   */
  private Spinner protocolSpinner = null;
  private ui2.SchematicView schematicView;

  @Override final String getSelectedKey(  )
  {
    // Translates the spinner position into the key at the same index; for example position 2 gives
    // "i2c".
    return PROTOCOL_KEYS[protocolSpinner.getSelectedItemPosition(  )];
  }

  @Override final String getSelectedLabel(  )
  {
    // The cast relies on the adapter returning the String names it was built from in onCreateView.
    return (String)protocolSpinner.getSelectedItem(  );
  }

  @Override public final View onCreateView( LayoutInflater inflater,
                                           ViewGroup container, Bundle savedInstanceState )
  {
    final Activity ctx = getActivity();
    final LinearLayout layout = new LinearLayout( ctx );
    layout.setOrientation( LinearLayout.VERTICAL );

    protocolSpinner = new Spinner(ctx);
    // Built from getProtocolNames, so adapter positions line up with PROTOCOL_KEYS and the switch
    // in onItemSelected.
    final DutyAdapter adapter = new DutyAdapter( ctx, getProtocolNames() );
    protocolSpinner.setAdapter( adapter );
    schematicView = new ui2.SchematicView( ctx, null, false );

    //Navigation panel: protocol selector with previous and next buttons
    final ViewGroup navigator = new LinearLayout( ctx );
    // Width 0 with weight 1 lets the spinner take whatever width the two buttons leave.
    navigator.addView( protocolSpinner,
                       new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1 ));
    // onClick tells these two buttons apart by comparing the clicked view's id with the drawable
    // ids passed here.
    navigator.addView( ui2.UiHelper.createToolbarButton
                       ( ctx, R.drawable.ico_wizard_prev, this ) );
    navigator.addView( ui2.UiHelper.createToolbarButton
                       ( ctx, R.drawable.ico_wizard_next, this ) );

    layout.addView( navigator, new LinearLayout.LayoutParams
                    ( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
    // Height 0 with weight 1 gives the schematic all the vertical space below the navigator row.
    layout.addView( schematicView, new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 ));
    // Attached before the initial selection is set, so the preselected protocol's schematic comes
    // from onItemSelected; onCreateView never builds one itself.
    protocolSpinner.setOnItemSelectedListener( this );
    final Bundle args = getArguments();
    // The "sub" argument names the protocol to open, and the adapter's positionOf turns it into a
    // spinner position.
    protocolSpinner.setSelection( adapter.positionOf( args.getString( "sub" ) ) );
    return layout;
  }

  @Override public final void onItemSelected( AdapterView<?> spinner,View convertView,
                                              int position, long id )
  {
    // Cases follow spinner order. A position outside 0 to 3 falls to the empty default and the
    // previous schematic stays. Each selection builds a new element list rather than reusing one.
    switch( position )
      {
      case 0:
        schematicView.setSchematic(buildRs232Schematic());
        break;
      case 1:
        schematicView.setSchematic(buildSpiSchematic());
        break;
      case 2:
        schematicView.setSchematic(buildI2cSchematic());
        break;
      case 3:
        schematicView.setSchematic(buildI2sSchematic());
        break;
      default:
      }
  }

  /**
   * Nothing to clear: the last schematic remains shown.
   */
  @Override public final void onNothingSelected( AdapterView<?> adapterView )
  {
  }

  static String[] getProtocolNames()
  {
    // Only the SPI name comes from a string resource; the others are literals. The order of this
    // array defines the spinner positions.
    return new String[]{"RS-232", TheApp.getStringById(R.string.NoteSPI), "I2C, IIC, SMBus, PMBus", "I2S, IIS"};
  }

  @Override public void onClick( View button )
  {
    int index;
    final int buttonId = button.getId();
    // Any view other than the two navigator buttons returns early without touching the selection.
    if( R.drawable.ico_wizard_prev == buttonId ) {
        index = protocolSpinner.getSelectedItemPosition() - 1;
        // Wraps to the last item: with 4 items, previous from position 0 gives -1, which becomes
        // 3.
        if(index < 0) index = protocolSpinner.getCount() - 1;
      }
    else if(R.drawable.ico_wizard_next == buttonId ) {
        index = protocolSpinner.getSelectedItemPosition() + 1;
        // Wraps to the first item: next from position 3 gives 4, which equals the count and
        // becomes 0.
        if(index >= protocolSpinner.getCount() ) index = 0;
      }
    else return;
    // The schematic is redrawn by onItemSelected when the spinner reports the new position, not
    // here; false only suppresses the selection animation.
    protocolSpinner.setSelection( index, false );
  }

  //Schematic builders
  private static ArrayList buildSpiSchematic()
  {
    // Every bit cell is 100 units wide, and data changes at x = 300, 400, ..., 700, each
    // transition spanning 20 units (290 to 310 for the first). Only bits 7, 6, 1 and 0 are drawn,
    // and the break marks near x = 520 stand for the bits between them.
    ArrayList circuit = new ArrayList(  );
    //Serial data In and Out
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,290,310,390,410,490,510,590,610,690,710,750},
                                            new float[]{0,0,30,30,0,0,30,30,0,0,30,30}) );
    // Mirrors the first trace between y = 0 and 30, so each bit cell shows both levels with
    // crossings at every boundary, standing for any bit value.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,290,310,390,410,490,510,590,610,690,710,750},
                                            new float[]{30,30,0,0,30,30,0,0,30,30,0,0}) );

    addTickMark( circuit, 520, 0 ); addTickMark( circuit, 520, 30 );
    circuit.add( new schematic.TextLabel( 190, 15, "SDI/SDO", 9 ) );

    circuit.add( new schematic.TextLabel( 330, 15, "Bit 7", 8 ) );
    circuit.add( new schematic.TextLabel( 430, 15, "Bit 6", 8 ) );
    circuit.add( new schematic.TextLabel( 530, 15, "Bit 1", 8 ) );
    circuit.add( new schematic.TextLabel( 630, 15, "Bit 0", 8 ) );

    //Serial clock mode 3
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,290,310,340,360,390,410,440,460,490,510,540,560,590,610,640,660,750},
                                            new float[]{80,80,50,50,80,80,50,50,80,80,50,50,80,80,50,50,80,80}) );
    // Each clock trace gets its break mark on a flat segment: x = 470 lies on the 460 to 490
    // stretch at y = 80. In modes 3 and 1 the first clock edge falls at x = 300 together with the
    // data change, while modes 2 and 0 start their pulses 50 later at 350, mid-cell.
    addTickMark( circuit, 470, 80 );
    circuit.add( new schematic.TextLabel( 190, 65, "Mode 3 SCLK", 9 ) );

    // Pulse numbers sit over the first flat part of each pulse; 320 lies within 310 to 340.
    circuit.add( new schematic.TextLabel( 320, 65, "1", 8 ) );
    circuit.add( new schematic.TextLabel( 420, 65, "2", 8 ) );
    circuit.add( new schematic.TextLabel( 520, 65, "7", 8 ) );
    circuit.add( new schematic.TextLabel( 620, 65, "8", 8 ) );

    //Serial clock mode 2
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,340,360,390,410,440,460,490,510,540,560,590,610,640,660,690,710,750},
                                            new float[]{130,130,100,100,130,130,100,100,130,130,100,100,130,130,100,100,130,130}) );
    addTickMark( circuit, 520, 130 );
    circuit.add( new schematic.TextLabel( 190, 115, "Mode 2 SCLK", 9 ) );

    // Shifted 50 right compared with mode 3 because these pulses start at 360 instead of 310.
    circuit.add( new schematic.TextLabel( 370, 115, "1", 8 ) );
    circuit.add( new schematic.TextLabel( 470, 115, "2", 8 ) );
    circuit.add( new schematic.TextLabel( 570, 115, "7", 8 ) );
    circuit.add( new schematic.TextLabel( 670, 115, "8", 8 ) );


    //Serial clock mode 1
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,290,310,340,360,390,410,440,460,490,510,540,560,590,610,640,660,750},
                                            new float[]{150,150,180,180,150,150,180,180,150,150,180,180,150,150,180,180,150,150}) );
    addTickMark( circuit, 470, 150 );
    circuit.add( new schematic.TextLabel( 190, 165, "Mode 1 SCLK", 9 ) );

    circuit.add( new schematic.TextLabel( 320, 165, "1", 8 ) );
    circuit.add( new schematic.TextLabel( 420, 165, "2", 8 ) );
    circuit.add( new schematic.TextLabel( 520, 165, "7", 8 ) );
    circuit.add( new schematic.TextLabel( 620, 165, "8", 8 ) );

    //Serial clock mode 0
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,340,360,390,410,440,460,490,510,540,560,590,610,640,660,690,710,750},
                                            new float[]{200,200,230,230,200,200,230,230,200,200,230,230,200,200,230,230,200,200}) );
    addTickMark( circuit, 520, 200 );
    circuit.add( new schematic.TextLabel( 190, 215, "Mode 0 SCLK", 9 ) );

    circuit.add( new schematic.TextLabel( 370, 215, "1", 8 ) );
    circuit.add( new schematic.TextLabel( 470, 215, "2", 8 ) );
    circuit.add( new schematic.TextLabel( 570, 215, "7", 8 ) );
    circuit.add( new schematic.TextLabel( 670, 215, "8", 8 ) );

    //Chip select
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{200,240,260,715,735,750},
                                            new float[]{280,280,250,250,280,280}) );
    // Chip select leaves its y = 280 level at 240 to 260, before the first clock edge at 300. It
    // returns at 715 to 735, after the last data cell ends at 690.
    addTickMark( circuit, 520, 250 );
    // The marker that follows, at x = 350, crosses every trace in the middle of the Bit 7 cell,
    // where modes 2 and 0 have their first edge.
    circuit.add( new schematic.TextLabel( 190, 265, "CS_N", 9 ) );
    //Vertical marker line across all signals
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{350,350},
                                            new float[]{0,280}) );

    return circuit;
  }

  /**
   * Draws two parallel strokes, each spanning y - 10 to y + 10 over a 5-unit run and set 5 apart,
   * crossing the trace at (x, y) as a break mark. For x = 520, y = 0 they run from (515, -10) to
   * (520, 10) and from (520, -10) to (525, 10).
   */
  private static void addTickMark( ArrayList circuit, float x, float y )
  {
    final float xSize = 10;
    final float ySize = 10;
    final float y1 = y - ySize; final float y2 = y + ySize;
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{x-xSize/2,x}, new float[]{y1,y2}) );
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{x,x+xSize/2}, new float[]{y1,y2}) );
  }

  private static ArrayList buildRs232Schematic()
  {
    // Bit cells are 50 wide between guides at x = 200 to 700. The start bit fills 200 to 250, data
    // bits 0 to 7 are centred at 275 to 625, the stop bit fills 650 to 700, and idle lies before
    // and after. The upper traces show line voltage and the lower ones the logic level.
    ArrayList circuit = new ArrayList(  );
    //Zero voltage line
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{150,750},
                                            new float[]{100,100}) );
    //Line voltage levels
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{150,190,210,240,260,290,310,340,360,390,410,440,460,490,510,540,560,590,610,640,660,690,750},
                                            new float[]{50,50,150,150,50,50,150,150,50,50,150,150,50,50,150,150,50,50,150,150,50,50,50}) );
    // The complementary trace runs only across the data bits, from 240 to 660, joining the first
    // trace at both ends. Start, stop and idle therefore show one level, while each data cell
    // shows both.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{240,290,310,340,360,390,410,440,460,490,510,540,560,590,610,660},
                                            new float[]{150,150,50,50,150,150,50,50,150,150,50,50,150,150,50,50}) );
    // Bit numbers sit at the centre of each 50-wide data cell, below the voltage traces.
    final int CENTER_HEIGHT = 170;
    circuit.add( new schematic.TextLabel( 275, CENTER_HEIGHT, "0", 2 ) );
    circuit.add( new schematic.TextLabel( 325, CENTER_HEIGHT, "1", 2 ) );
    circuit.add( new schematic.TextLabel( 375, CENTER_HEIGHT, "2", 2 ) );
    circuit.add( new schematic.TextLabel( 425, CENTER_HEIGHT, "3", 2 ) );
    circuit.add( new schematic.TextLabel( 475, CENTER_HEIGHT, "4", 2 ) );
    circuit.add( new schematic.TextLabel( 525, CENTER_HEIGHT ,"5", 2 ) );
    circuit.add( new schematic.TextLabel( 575, CENTER_HEIGHT, "6", 2 ) );
    circuit.add( new schematic.TextLabel( 625, CENTER_HEIGHT, "7", 2 ) );

    //Logic levels
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{150,190,210,240,260,290,310,340,360,390,410,440,460,490,510,540,560,590,610,640,660,690,750},
                                            new float[]{250,250,200,200,250,250,200,200,250,250,200,200,250,250,200,200,250,250,200,200,250,250,250}) );
    // The logic traces reuse the voltage traces' x points, with y = 50 mapped to 250 and 150 to
    // 200. The labels at x = 140 name 200 as 0 and 250 as 1, agreeing with the voltage labels (1)
    // at 50 and (0) at 150.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{240,290,310,340,360,390,410,440,460,490,510,540,560,590,610,660},
                                            new float[]{200,200,250,250,200,200,250,250,200,200,250,250,200,200,250,250}) );

    //Bit boundaries
    for( int vertical = 200; vertical <= 700; vertical += 50 ) addVerticalGuide( circuit, vertical );

    //Frame parts
    circuit.add( new schematic.TextLabel( 175, 0, TheApp.getStringById(R.string.NoteSchIdle), 2 ) );
    // Frame labels sit at cell centres on y = 0, between the eleven guides drawn at x = 200, 250,
    // ..., 700: Idle at 175 and 725, Start at 225 and Stop at 675.
    circuit.add( new schematic.TextLabel( 225, 0, TheApp.getStringById(R.string.NoteSchStart), 2 ) );
    circuit.add( new schematic.TextLabel( 675, 0, TheApp.getStringById(R.string.NoteSchStop), 2 ) );
    circuit.add( new schematic.TextLabel( 725, 0, TheApp.getStringById(R.string.NoteSchIdle), 2 ) );
    //Logic level names
    circuit.add( new schematic.TextLabel( 140, 200, "0", 9 ) );
    circuit.add( new schematic.TextLabel( 140, 250, "1", 9 ) );
    //Line voltages for 1 and 0
    circuit.add( new schematic.TextLabel( 140, 50, "\u22123\u2026\u221215V (1)", 9 ) );
    circuit.add( new schematic.TextLabel( 140, 150, "+3V\u2026+15V (0)", 9 ) );

    return circuit;
  }

  /**
   * Draws a hairline of width 0.1 from y = 40 to 260, spanning both the voltage traces at 50 to
   * 150 and the logic traces at 200 to 250.
   */
  private static void addVerticalGuide( ArrayList circuit, float vertical )
  {
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 0.1f,
                                            new float[]{vertical, vertical},
                                            new float[]{40, 260}) );
  }

  private static ArrayList buildI2sSchematic()
  {
    // Each SCLK period is 50 wide from x = 125 to 725, and every data bit lasts one period. LRCLK
    // switches at 150 and 400, while the left word's arrow runs from 200 to 450. Each data word
    // therefore starts one SCLK period after its LRCLK edge, and the right word does the same at
    // 400 and 450.
    ArrayList circuit = new ArrayList(  );
    //Left- and right-channel word clock
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{125,150,150,400,400,650,650,725},
                                            new float[]{130,130,100,100,130,130,100,100}) );
    circuit.add( new schematic.TextLabel( 115, 115, "LRCLK", 9 ) );
    //Serial bit clock
    float clock[] = new float[48]; float cx = 125; final int INCR = 25;
    float cy[] = new float[48];
    for( int iClk = 0; iClk <= 44; iClk += 4 )
      {
        // One period per pass: for cx = 125 the points are (125,80), (150,80), (150,50), (175,50),
        // and cx ends at 175. Repeated x values make vertical edges, and the next pass begins with
        // the edge from (175,50) to (175,80).
        clock[iClk] = cx;
        cx += INCR;
        clock[iClk + 1] = cx;
        clock[iClk + 2] = cx;
        cx += INCR;
        clock[iClk + 3] = cx;

        cy[iClk] = 80; cy[iClk + 1] = 80;
        cy[iClk + 2] = 50; cy[iClk + 3] = 50;
      }
    // After the loop cx is 725, the same right end as the LRCLK and data traces.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3, clock, cy) );
    circuit.add( new schematic.TextLabel( 115, 65, "SCLK", 9 ) );

    //Serial data
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{125,150,150,200,200,250,250,300,300,350,350,400,400,450,450,500,500,550,550,600,600,650,650,700,700,725},
                                            new float[]{0,0,30,30,0,0,30,30,0,0,30,30,0,0,30,30,0,0,30,30,0,0,30,30,0,0}) );
    circuit.add( new schematic.TextLabel( 115, 15, "SDI/O", 9 ) );
    circuit.add( new schematic.TextLabel( 275, 115, TheApp.getStringById(R.string.NoteSchLeft), 2 ) );
    circuit.add( new schematic.TextLabel( 525, 105, TheApp.getStringById(R.string.NoteSchRight), 2) );
    // MSB and LSB mark each word's first and last cells: 200 to 250 and 400 to 450 for the left
    // word, 450 to 500 and 650 to 700 for the right.
    circuit.add( new schematic.TextLabel( 225, 15, "MSB", 10 ) );
    circuit.add( new schematic.TextLabel( 425, 15, "LSB", 10 ) );
    circuit.add( new schematic.TextLabel( 475, 15, "MSB", 10 ) );
    circuit.add( new schematic.TextLabel( 675, 15, "LSB", 10 ) );

    // Each word gets one break mark per trace, at x = 365 in the left word and 615 in the right.
    addTickMark( circuit, 365, 100 ); addTickMark( circuit, 365, 50 ); addTickMark( circuit, 365, 25 );
    addTickMark( circuit, 615, 125 ); addTickMark( circuit, 615, 50 ); addTickMark( circuit, 615, 0 );
    // Crosses all three traces in the first cell after the LRCLK edge at 150.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{175,175},
                                            new float[]{0,125}) );

    //Word spans
    circuit.add( new schematic.ArrowLine( schematic.SchematicElement.WIRE, 3,
                                         new float[]{200,450}, new float[]{-25,-25}).
      setArrows( 2, 2 ) );
    // Both word spans sit at y = -25, above the data trace at 0 to 30, with arrows at both ends.
    circuit.add( new schematic.ArrowLine( schematic.SchematicElement.WIRE, 3,
                                         new float[]{450,700}, new float[]{-25,-25}).
      setArrows( 2, 2 ) );

    return circuit;
  }

  private static ArrayList buildI2cSchematic()
  {
    // SCL idles at y = 80 and pulses to 50 every 100 units from 210. SDA changes only while SCL is
    // at 50, except at 165 to 185 and 765 to 785, where SCL sits at 80; those two edges are the
    // start and stop conditions marked at x = 175 and 775.
    final ArrayList circuit = new ArrayList(  );
    //Clock
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{125,190,210,240,260,290,310,340,360,390,410,440,460,490,510,540,560,590,610,640,660,690,710,740,760,825},
                                            new float[]{ 80, 80, 50, 50, 80, 80, 50, 50, 80, 80, 50, 50, 80, 80, 50, 50, 80, 80, 50, 50, 80, 80, 50, 50, 80, 80}) );
    // Placed on the flat y = 50 stretch between 410 and 440.
    addTickMark( circuit, 425, 50 );
    circuit.add( new schematic.TextLabel( 115, 65, "SCL", 9 ) );
    // Pulse numbers label the flat y = 80 stretches; 270 lies within 260 to 290.
    circuit.add( new schematic.TextLabel( 270, 65, "1", 8 ) );
    circuit.add( new schematic.TextLabel( 370, 65, "2", 8 ) );
    circuit.add( new schematic.TextLabel( 470, 65, "7", 8 ) );
    circuit.add( new schematic.TextLabel( 570, 65, "8", 8 ) );
    circuit.add( new schematic.TextLabel( 670, 65, "9", 8 ) );

    //SDA timeline
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{125,165,185,215,235,315,335,415,435,515,535,615,625},
                                            new float[]{ 30, 30,  0,  0, 30, 30,  0,  0, 30, 30,  0,  0, 15}) );
    // Starts at the midline y = 15 at 225, where the cells begin showing both levels. The first
    // trace ends at the midline at 625, so this one alone carries the ACK cell at y = 0 from 635
    // to 765 and the rise to 30 for stop.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{225,235,315,335,415,435,515,535,615,635,765,785,825},
                                            new float[]{ 15,  0,  0, 30, 30,  0,  0, 30, 30,  0,  0, 30, 30}) );
    //Start and stop condition marks
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{180,185,167},
                                            new float[]{20,0,13}) );
    // Like the stroke ending on (185, 0) at the start edge, this one meets the stop edge at (785,
    // 30), where the SDA rise from 765 ends.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{780,785,767},
                                            new float[]{10,30,17}) );
    // Break marks on both SDA levels at x = 445, matching the jump from Bit 6 to Bit 1 in the
    // labels below.
    addTickMark( circuit, 445, 0 );
    addTickMark( circuit, 445, 30 );
    circuit.add( new schematic.TextLabel( 115, 15, "SDA", 9 ) );

    //Data
    circuit.add( new schematic.TextLabel( 260, 15, "Bit 7", 8 ) );
    circuit.add( new schematic.TextLabel( 360, 15, "Bit 6", 8 ) );
    circuit.add( new schematic.TextLabel( 460, 15, "Bit 1", 8 ) );
    circuit.add( new schematic.TextLabel( 560, 15, "Bit 0", 8 ) );
    // ACK occupies the ninth clock's cell.
    circuit.add( new schematic.TextLabel( 650, 15, "ACK", 8 ) );

    //Bit windows
    for( float xHold = 275; xHold <= 675; xHold += 100 ) addSampleWindow( circuit, xHold );

    // The five sample windows centred at 275 to 675 each bracket one SCL stretch at y = 80, and
    // the matching SDA cell stays flat throughout it; the window at 275 covers 240 to 310 while
    // that SDA cell runs 235 to 315.
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{175,175},
                                            new float[]{0,100}) );
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 3,
                                            new float[]{775,775},
                                            new float[]{0,100}) );
    // Placed at y = -25, above the start and stop marker lines.
    circuit.add( new schematic.TextLabel( 175, -25, TheApp.getStringById(R.string.NoteSchStart), 2 ) );
    circuit.add( new schematic.TextLabel( 775, -25, TheApp.getStringById(R.string.NoteSchStop), 2 ) );

    return circuit;
  }

  /**
   * Adds a closed hairline rectangle 70 units wide centred on tick, from y = -10 to 100 so it
   * covers both SDA and SCL. For tick = 275 the sides are at x = 240 and 310, and the fifth point
   * repeats the first to close the outline.
   */
  private static void addSampleWindow( ArrayList circuit,  float tick )
  {
    final float BORDER = 10, OFFSET = -BORDER;
    final float WINDOW_TENTATIVE_WIDTH = 35, tickHalfPlus = tick + WINDOW_TENTATIVE_WIDTH,
      tickHalfMinus = tick - WINDOW_TENTATIVE_WIDTH;
    circuit.add( new schematic.Polyline( schematic.SchematicElement.WIRE, 0.1f,
                                            new float[]{tickHalfMinus, tickHalfMinus, tickHalfPlus, tickHalfPlus, tickHalfMinus},
                                            new float[]{OFFSET, 100, 100, OFFSET, OFFSET}) );
  }
}
