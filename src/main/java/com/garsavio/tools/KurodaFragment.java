/*
 * Runs an interactive calculator for impedance-network transformations. A spinner offers thirteen
 * KurodaMode entries, and each entry builds its own schematic as a list of elements that a
 * SchematicView draws, with values supplied by buildParamList. Tapping a labelled Component opens
 * a property dialog and keeps the edit in pendingEdit. Confirming the dialog sends the new number
 * to the selected mode's set...Param method, which checks it, updates the impedance fields, clamps
 * ratio to the mode's reachable limit and recomputes the equivalent P and T networks. All modes
 * read and write the same double fields, so every mode change calls resetState to seed them again.
 * A result that would be impossible is stored as positive infinity instead of a negative
 * impedance.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class KurodaFragment extends BaseCircuitFragment implements ui2.SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Each constant pairs a resource label with the static builder that draws its schematic, and
	 * each builder makes a new list on every call. The adapter gets these constants in declaration
	 * order through values(). onItemSelected, resetState, onClick and buildParamList each switch
	 * over the same constants, so a new constant needs a case in every switch or its values are
	 * never set or shown.
	 */
	enum KurodaMode implements calc2.ComponentList
	{
		/**
		 * Lowpass is the only mode with no ratio, load or P/T networks: its drawing is three
		 * separate rows, each converting one pair or trio of inputs into its counterpart.
		 */
		Lowpass(R.string.CalcLblKurodaLowpass) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildLowpassLayout();
			}
		},
		/**
		 * This builder is also called directly by onItemSelected, which does not go through
		 * getComponents, so both references must name the same method.
		 */
		ShuntShortedStubTLEReduce(R.string.CalcLblKurodaShuntShortedStubTLEReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShuntReduceItems();
			}
		},
		ShuntShortedStubTwoTLEReduce(R.string.CalcLblKurodaShuntShortedStubTwoTLEReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShuntTwoReduceItems();
			}
		},
		ShuntShortedStubTLEIncrease(R.string.CalcLblKurodaShuntShortedStubTLEIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShuntIncreaseItems();
			}
		},
		ShuntShortedStubTwoTLEIncrease(R.string.CalcLblKurodaShuntShortedStubTwoTLEIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShuntTwoIncreaseItems();
			}
		},
		SeriesOpenStubTLEReduce(R.string.CalcLblKurodaSeriesOpenStubTLEReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildSeriesOpenReduceItems();
			}
		},
		SeriesOpenStubTwoTLEReduce(R.string.CalcLblKurodaSeriesOpenStubTwoTLEReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildSeriesOpenTwoReduceItems();
			}
		},
		SeriesOpenStubTLEIncrease(R.string.CalcLblKurodaSeriesOpenStubTLEIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildSeriesOpenIncreaseItems();
			}
		},
		SeriesOpenStubTwoTLEIncrease(R.string.CalcLblKurodaSeriesOpenStubTwoTLEIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildSeriesOpenTwoIncreaseItems();
			}
		},
		OpenStubsReduce(R.string.CalcLblKurodaOpenStubsReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildOpenStubsReduceItems();
			}
		},
		OpenStubsIncrease(R.string.CalcLblKurodaOpenStubsIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildOpenStubsIncreaseItems();
			}
		},
		ShortedStubsReduce(R.string.CalcLblKurodaShortedStubsReduce) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShortedReduceItems();
			}
		},
		ShortedStubsIncrease(R.string.CalcLblKurodaShortedStubsIncrease) {
			@Override
			public ArrayList getComponents()
			{
				return KurodaFragment.buildShortedIncreaseItems();
			}
		};

		/**
		 * The string is resolved once, when the enum class is initialised, and stored in a final
		 * field, so toString keeps returning that first text.
		 */
		private KurodaMode(int i)
		{
			label = TheApp.getStringById(i);
		}

		/**
		 * Returns the resolved resource text instead of the constant name, so anything that prints
		 * a mode gets the user-facing label.
		 */
		@Override
		public String toString()
		{
			return label;
		}

		private final String label;
	}

	/**
	 * Draws three networks in one coordinate space: the original at x 0 to 225 between the
	 * horizontal wires at y 200 and y 350, the P form at x 325 to 550 on the same two wires, and
	 * the T form at x 225 to 550 between y 0 and y 150. The Component labels here are the names
	 * that buildParamList and onElementTapped use, so renaming one breaks both the value display
	 * and tapping. Every coordinate matches buildShortedIncreaseItems; only the wire templates for
	 * Z1, ZPb, ZTa and ZTc differ.
	 */
	private static ArrayList buildOpenStubsIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		// Each template array is built once and passed to several Components. For example, the
		// base array goes to Z2, ZPa, ZPc and ZTb, so the same element objects appear at several
		// positions.
		schematic.SchematicElement aschematicelement[] = buildBaseWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		schematic.SchematicElement aschematicelement2[] = buildOpenStubWires();
		// Template offsets are relative to the Component position. Left wires placed at (50, 375)
		// run from y 350 to y 450 at x 50 and x 75, which is why the next wire ends at x 50 and
		// the one after starts at x 75 on y 350.
		arraylist.add(new schematic.Component(50F, 375F, aschematicelement1, "Z1", 35F, 25F, 35F, 0.0F));
		// The base template spans offsets -75 to 25, so at (100, 275) it covers y 200 to 300. It
		// meets the junction at (100, 200) and the short wire from (100, 300) to (100, 350).
		arraylist.add(new schematic.Component(100F, 275F, aschematicelement, "Z2", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			75F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			100F, 100F
		}, new float[] {
			300F, 350F
		}));
		// Junction dots are listed one by one at the points where wires and component ends meet,
		// so moving a component means moving its junctions too.
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(100F, 200F));
		arraylist.add(new schematic.Junction(100F, 350F));
		// The P form repeats the original's shape further right: ZPa stands at x 350, the
		// left-wire pair ZPb sits at x 400 and 425, and ZPc stands at x 500 before the ZP
		// impedance at x 550.
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(400F, 375F, aschematicelement1, "ZPb", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 400F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			425F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		// In the T form, ZTa and ZTc use the open-stub template. At (300, 125) its two lines sit
		// at x 300 and 325 and end on y 150, where the wire from x 225 and the wire to x 450
		// attach.
		arraylist.add(new schematic.Component(300F, 125F, aschematicelement2, "ZTa", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(400F, 75F, aschematicelement, "ZTb", -55F, -60F, 20F, -60F));
		arraylist.add(new schematic.Component(450F, 125F, aschematicelement2, "ZTc", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(550F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 300F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 550F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 450F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 400F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(225F, 0.0F));
		arraylist.add(new schematic.Junction(225F, 150F));
		arraylist.add(new schematic.Junction(400F, 0.0F));
		arraylist.add(new schematic.Junction(400F, 150F));
		// T is a TextLabel at the left edge between the two wire groups; buildParamList emits a
		// value with the same name that holds the ratio-limit text.
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Differs from buildOpenStubsIncreaseItems only in the original network. Z1 becomes the base
	 * template at (25, 275) and Z2 the left-wire pair at (75, 375), so the connecting wires, the
	 * vertical tap and its junctions move to x 25. The P and T networks use the same coordinates
	 * as the increase layout.
	 */
	private static ArrayList buildOpenStubsReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildBaseWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		schematic.SchematicElement aschematicelement2[] = buildOpenStubWires();
		arraylist.add(new schematic.Component(25F, 275F, aschematicelement, "Z1", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(75F, 375F, aschematicelement1, "Z2", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 75F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			100F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			25F, 25F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(25F, 200F));
		arraylist.add(new schematic.Junction(25F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(400F, 375F, aschematicelement1, "ZPb", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 400F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			425F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		arraylist.add(new schematic.Component(300F, 125F, aschematicelement2, "ZTa", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(400F, 75F, aschematicelement, "ZTb", -55F, -60F, 20F, -60F));
		arraylist.add(new schematic.Component(450F, 125F, aschematicelement2, "ZTc", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(550F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 300F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 550F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 450F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 400F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(225F, 0.0F));
		arraylist.add(new schematic.Junction(225F, 150F));
		arraylist.add(new schematic.Junction(400F, 0.0F));
		arraylist.add(new schematic.Junction(400F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Horizontal counterpart of buildBaseWires: segments from offset -25 to 0 and from 50 to 75 on
	 * y 0, plus a middle segment from 0 to 50 built with the extra 15 argument. The whole template
	 * spans 100 units, so a Component at (75, 350) covers x 50 to 150.
	 */
	private static schematic.SchematicElement[] buildAltWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[3];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			-25F, 0.0F
		}, new float[] {
			0.0F, 0.0F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			50F, 75F
		}, new float[] {
			0.0F, 0.0F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 50F
		}, new float[] {
			0.0F, 0.0F
		});
		return aschematicelement;
	}

	/**
	 * Draws two networks, both between y 200 and y 350: the original, with Z1 standing at x 25 and
	 * Z2 lying along y 350 from x 50 to 150, and the P form at x 325 to 550. No T network is
	 * drawn. This matches buildParamList, which lists only Z1, Z2 and ZPa..ZPc for this mode, and
	 * setShuntReduceParam, which computes no zT values.
	 */
	private static ArrayList buildShuntReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildBaseWires();
		arraylist.add(new schematic.Component(25F, 275F, aschematicelement1, "Z1", 20F, -20F, 20F, -40F));
		// The alt template at (75, 350) covers x 50 to 150, so the wire from x 0 ends at x 50 and
		// the next wire starts at x 150.
		arraylist.add(new schematic.Component(75F, 350F, aschematicelement, "Z2", -20F, 20F, 25F, 20F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			150F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			25F, 25F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(25F, 200F));
		arraylist.add(new schematic.Junction(25F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement1, "ZPa", 20F, 0.0F, 20F, -20F));
		// ZPb at (400, 350) covers x 375 to 475, matching the wire ending at x 375 and the one
		// starting at x 475.
		arraylist.add(new schematic.Component(400F, 350F, aschematicelement, "ZPb", -25F, 20F, 25F, 20F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement1, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 375F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			125F, 125F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Draws three independent rows. Each row has a left network from x 0 to 275 and a right
	 * network from x 325 to 625, with an arrow line between them. The rows pair the labels that
	 * setLowpassParam converts between: Z11/Z12 with Z1a/Z1b at y 400, Z21/Z22 with Z2a/Z2b at y
	 * 250, and Z31..Z33 with Z3a..Z3c at y 100. There are no ZL, ZP, ZT or T labels here.
	 */
	private static ArrayList buildLowpassLayout()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildBaseWires();
		schematic.SchematicElement aschematicelement2[] = buildRightWires();
		// The right-wire pair at (75, 425) puts its ends at y 400 on x 75 and x 100. The wire from
		// x 0 joins the first, and the wire toward Z12, which starts at x 125, joins the second.
		arraylist.add(new schematic.Component(75F, 425F, aschematicelement2, "Z11", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(150F, 400F, aschematicelement, "Z12", -20F, 20F, 25F, 20F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 75F
		}, new float[] {
			400F, 400F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 275F
		}, new float[] {
			400F, 400F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			100F, 125F
		}, new float[] {
			400F, 400F
		}));
		arraylist.add(new schematic.Junction(0.0F, 400F));
		arraylist.add(new schematic.Junction(275F, 400F));
		// On the right side of row one, the horizontal Z1a covers x 400 to 500 and Z1b stands at x
		// 500.
		arraylist.add(new schematic.Component(425F, 400F, aschematicelement, "Z1a", -20F, 20F, 25F, 20F));
		// Z1b uses the base template at (500, 375), so it spans y 300 to 400 and its end at y 400
		// meets the junction at (500, 400).
		arraylist.add(new schematic.Component(500F, 375F, aschematicelement1, "Z1b", 20F, -25F, 20F, -50F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 400F
		}, new float[] {
			400F, 400F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 625F
		}, new float[] {
			400F, 400F
		}));
		arraylist.add(new schematic.Junction(325F, 400F));
		arraylist.add(new schematic.Junction(500F, 400F));
		arraylist.add(new schematic.Junction(625F, 400F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			250F, 350F
		}, new float[] {
			375F, 375F
		})).setArrows(2, 2));
		// Row two places the horizontal Z21 first, from x 50 to 150, and the right-wire pair Z22
		// at x 175 and 200, the reverse of row one's order.
		arraylist.add(new schematic.Component(75F, 250F, aschematicelement, "Z21", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(175F, 275F, aschematicelement2, "Z22", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			250F, 250F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			200F, 275F
		}, new float[] {
			250F, 250F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			150F, 175F
		}, new float[] {
			250F, 250F
		}));
		arraylist.add(new schematic.Junction(0.0F, 250F));
		arraylist.add(new schematic.Junction(275F, 250F));
		// Z2a stands at x 425, reaching the junction at (425, 250), before the horizontal Z2b from
		// x 425 to 525.
		arraylist.add(new schematic.Component(425F, 225F, aschematicelement1, "Z2a", 20F, -25F, 20F, -50F));
		arraylist.add(new schematic.Component(450F, 250F, aschematicelement, "Z2b", -20F, 20F, 25F, 20F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 425F
		}, new float[] {
			250F, 250F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			525F, 625F
		}, new float[] {
			250F, 250F
		}));
		arraylist.add(new schematic.Junction(325F, 250F));
		arraylist.add(new schematic.Junction(425F, 250F));
		arraylist.add(new schematic.Junction(625F, 250F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			250F, 350F
		}, new float[] {
			225F, 225F
		})).setArrows(2, 2));
		// Row three: Z31 stands at x 50 and reaches y 100, while Z32 and Z33 lie end to end along
		// y 100 from x 50 to x 250.
		arraylist.add(new schematic.Component(50F, 75F, aschematicelement1, "Z31", 20F, -45F, 20F, -70F));
		arraylist.add(new schematic.Component(75F, 100F, aschematicelement, "Z32", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(175F, 100F, aschematicelement, "Z33", -20F, 20F, 25F, 20F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			100F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			250F, 275F
		}, new float[] {
			100F, 100F
		}));
		arraylist.add(new schematic.Junction(0.0F, 100F));
		arraylist.add(new schematic.Junction(50F, 100F));
		arraylist.add(new schematic.Junction(275F, 100F));
		// The right side mirrors the left: Z3a and Z3b lie end to end from x 375 to 575, then Z3c
		// stands at x 575.
		arraylist.add(new schematic.Component(400F, 100F, aschematicelement, "Z3a", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(500F, 100F, aschematicelement, "Z3b", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(575F, 75F, aschematicelement1, "Z3c", -55F, -45F, -20F, -70F, 1));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 375F
		}, new float[] {
			100F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			575F, 625F
		}, new float[] {
			100F, 100F
		}));
		arraylist.add(new schematic.Junction(325F, 100F));
		arraylist.add(new schematic.Junction(575F, 100F));
		arraylist.add(new schematic.Junction(625F, 100F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			250F, 350F
		}, new float[] {
			75F, 75F
		})).setArrows(2, 2));
		return arraylist;
	}

	private static schematic.SchematicElement[] buildMidWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[4];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, 25F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			0.0F, 25F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F, 25F, 25F
		}, new float[] {
			-25F, -75F, -75F, 0.0F
		});
		aschematicelement[3] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, -50F
		});
		return aschematicelement;
	}

	/**
	 * Same footprint as buildMidWires, but the two lines are not joined at offset -75: the left
	 * line has a separate piece from -50 to -75, and the right line runs alone from 0 to -75.
	 */
	private static schematic.SchematicElement[] buildOpenStubWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[5];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, 25F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			0.0F, 25F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			-50F, -75F
		});
		aschematicelement[3] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			0.0F, -75F
		});
		aschematicelement[4] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, -50F
		});
		return aschematicelement;
	}

	private static schematic.SchematicElement[] buildLeftWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[5];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			-25F, 0.0F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			-25F, 0.0F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			50F, 75F
		});
		aschematicelement[3] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			0.0F, 75F
		});
		aschematicelement[4] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, 50F
		});
		return aschematicelement;
	}

	/**
	 * Counterpart of buildMidWires flipped vertically: the far ends at offset 75 are joined. The
	 * joining path starts on the left line at offset 25, so it overlaps the middle section, which
	 * runs to 50.
	 */
	private static schematic.SchematicElement[] buildRightWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[4];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			-25F, 0.0F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			25F, 25F
		}, new float[] {
			-25F, 0.0F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F, 25F, 25F
		}, new float[] {
			25F, 75F, 75F, 0.0F
		});
		aschematicelement[3] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, 50F
		});
		return aschematicelement;
	}

	/**
	 * A single vertical element spanning offsets -75 to 25: short segments from 0 to 25 and from
	 * -75 to -50, with the middle section from -50 to 0 built with the extra 15 argument.
	 */
	private static schematic.SchematicElement[] buildBaseWires()
	{
		schematic.SchematicElement aschematicelement[] = new schematic.SchematicElement[3];
		aschematicelement[0] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			0.0F, 25F
		});
		aschematicelement[1] = new schematic.Polyline(schematic.SchematicElement.WIRE, new float[] {
			0.0F, 0.0F
		}, new float[] {
			-50F, -75F
		});
		aschematicelement[2] = new schematic.Polyline(schematic.SchematicElement.WIRE, 15F, new float[] {
			0.0F, 0.0F
		}, new float[] {
			-50F, 0.0F
		});
		return aschematicelement;
	}

	/**
	 * Draws the original network and its P form only, both between y 200 and y 350. Z1 is a
	 * left-wire pair at x 50 and 75, and Z2 lies along y 350 after it. The P form places the pair
	 * twice, as ZPa and ZPc, around the horizontal ZPb. This matches setSeriesOpenIncreaseParam,
	 * which computes only zPa..zPc.
	 */
	private static ArrayList buildSeriesOpenIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		arraylist.add(new schematic.Component(50F, 375F, aschematicelement1, "Z1", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(100F, 350F, aschematicelement, "Z2", 0.0F, 20F, 0.0F, -40F));
		arraylist.add(new schematic.Component(200F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			150F, 200F, 200F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 200F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		// ZPa at (325, 375) has its lines at x 325 and 350, ZPb lies along y 350 from x 350 to
		// 450, and ZPc sits at x 450 and 475, where the last wire leaves toward ZP.
		arraylist.add(new schematic.Component(325F, 375F, aschematicelement1, "ZPa", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(375F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -40F));
		arraylist.add(new schematic.Component(450F, 375F, aschematicelement1, "ZPc", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(500F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 325F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 500F, 500F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 500F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(300F, 200F));
		arraylist.add(new schematic.Junction(300F, 350F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			125F, 125F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Reverses the order of the original network: the horizontal Z1 comes first, from x 25 to 125,
	 * and the pair Z2 follows at x 125 and 150. The P form is placed at the same positions as in
	 * buildSeriesOpenIncreaseItems.
	 */
	private static ArrayList buildSeriesOpenReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		arraylist.add(new schematic.Component(50F, 350F, aschematicelement, "Z1", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(125F, 375F, aschematicelement1, "Z2", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(200F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 25F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			150F, 200F, 200F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 200F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Component(325F, 375F, aschematicelement1, "ZPa", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(375F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(450F, 375F, aschematicelement1, "ZPc", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(500F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 325F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 500F, 500F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 500F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(300F, 200F));
		arraylist.add(new schematic.Junction(300F, 350F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			125F, 125F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * The original network has one pair followed by two horizontal sections, Z2 and Z3, end to end
	 * on y 350 from x 50 to 250. The P form at x 350 to 625 puts a pair on each side of ZPb and
	 * ZPc. The T form, between y 0 and y 150, alternates horizontal sections with open-stub pairs.
	 * ZPd and ZTd are the extra labels that setSeriesOpenTwoIncreaseParam fills.
	 */
	private static ArrayList buildSeriesOpenTwoIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		schematic.SchematicElement aschematicelement2[] = buildOpenStubWires();
		arraylist.add(new schematic.Component(25F, 375F, aschematicelement1, "Z1", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(75F, 350F, aschematicelement, "Z2", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(175F, 350F, aschematicelement, "Z3", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(250F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 25F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			250F, 250F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 250F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Component(375F, 375F, aschematicelement1, "ZPa", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(425F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(525F, 350F, aschematicelement, "ZPc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(600F, 375F, aschematicelement1, "ZPd", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(625F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 375F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			625F, 625F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 625F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		// ZTa covers x 325 to 425 on y 150, the open-stub pair ZTb sits at x 425 and 450, ZTc
		// continues from 450 to 550, and ZTd sits at x 550 and 575.
		arraylist.add(new schematic.Component(350F, 150F, aschematicelement, "ZTa", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(425F, 125F, aschematicelement2, "ZTb", -55F, -50F, -20F, -75F, 1));
		arraylist.add(new schematic.Component(475F, 150F, aschematicelement, "ZTc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(550F, 125F, aschematicelement2, "ZTd", -55F, -50F, -20F, -75F, 1));
		arraylist.add(new schematic.Component(625F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 325F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			575F, 625F, 625F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			300F, 625F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Junction(300F, 0.0F));
		arraylist.add(new schematic.Junction(300F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Reverses the order of the two-section original: Z1 and Z2 lie end to end from x 25 to 225,
	 * and the pair Z3 closes it at x 225 and 250. In the T form, each open-stub pair comes before
	 * its horizontal section instead of after it.
	 */
	private static ArrayList buildSeriesOpenTwoReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildLeftWires();
		schematic.SchematicElement aschematicelement2[] = buildOpenStubWires();
		arraylist.add(new schematic.Component(50F, 350F, aschematicelement, "Z1", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(150F, 350F, aschematicelement, "Z2", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(225F, 375F, aschematicelement1, "Z3", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(250F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 25F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			250F, 250F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 250F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Component(375F, 375F, aschematicelement1, "ZPa", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(425F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(525F, 350F, aschematicelement, "ZPc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(600F, 375F, aschematicelement1, "ZPd", 35F, 50F, 35F, 25F));
		arraylist.add(new schematic.Component(625F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 375F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			625F, 625F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 625F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		// ZTa at (375, 125) puts its pair at x 375 and 400, and the horizontal ZTb that follows
		// covers x 400 to 500.
		arraylist.add(new schematic.Component(375F, 125F, aschematicelement2, "ZTa", 35F, -50F, 35F, -75F));
		arraylist.add(new schematic.Component(425F, 150F, aschematicelement, "ZTb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(500F, 125F, aschematicelement2, "ZTc", 35F, -50F, 35F, -75F));
		arraylist.add(new schematic.Component(550F, 150F, aschematicelement, "ZTd", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(625F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 375F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			625F, 625F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 625F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Junction(350F, 0.0F));
		arraylist.add(new schematic.Junction(350F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Uses the same coordinates as buildOpenStubsIncreaseItems. Here the pairs use the right-wire
	 * and mid templates, whose far ends are joined, instead of the left-wire and open-stub
	 * templates, whose far ends stay apart.
	 */
	private static ArrayList buildShortedIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildBaseWires();
		schematic.SchematicElement aschematicelement1[] = buildRightWires();
		schematic.SchematicElement aschematicelement2[] = buildMidWires();
		arraylist.add(new schematic.Component(50F, 375F, aschematicelement1, "Z1", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(100F, 275F, aschematicelement, "Z2", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			75F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			100F, 100F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(100F, 200F));
		arraylist.add(new schematic.Junction(100F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(400F, 375F, aschematicelement1, "ZPb", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 400F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			425F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		// The mid template at (300, 125) puts its free ends at y 150 on x 300 and 325 and joins
		// its far ends along y 50.
		arraylist.add(new schematic.Component(300F, 125F, aschematicelement2, "ZTa", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(400F, 75F, aschematicelement, "ZTb", -55F, -60F, 20F, -60F));
		arraylist.add(new schematic.Component(450F, 125F, aschematicelement2, "ZTc", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(550F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 300F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 550F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 450F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 400F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(225F, 0.0F));
		arraylist.add(new schematic.Junction(225F, 150F));
		arraylist.add(new schematic.Junction(400F, 0.0F));
		arraylist.add(new schematic.Junction(400F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Uses the same coordinates as buildOpenStubsReduceItems, with the joined right-wire and mid
	 * templates in place of the left-wire and open-stub templates.
	 */
	private static ArrayList buildShortedReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildBaseWires();
		schematic.SchematicElement aschematicelement1[] = buildRightWires();
		schematic.SchematicElement aschematicelement2[] = buildMidWires();
		arraylist.add(new schematic.Component(25F, 275F, aschematicelement, "Z1", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(75F, 375F, aschematicelement1, "Z2", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 75F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			100F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			25F, 25F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(25F, 200F));
		arraylist.add(new schematic.Junction(25F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(400F, 375F, aschematicelement1, "ZPb", 35F, 25F, 35F, 0.0F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 400F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			425F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		arraylist.add(new schematic.Component(300F, 125F, aschematicelement2, "ZTa", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(400F, 75F, aschematicelement, "ZTb", -55F, -60F, 20F, -60F));
		arraylist.add(new schematic.Component(450F, 125F, aschematicelement2, "ZTc", -35F, 35F, 10F, 35F));
		arraylist.add(new schematic.Component(550F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 300F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 550F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 450F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 400F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(225F, 0.0F));
		arraylist.add(new schematic.Junction(225F, 150F));
		arraylist.add(new schematic.Junction(400F, 0.0F));
		arraylist.add(new schematic.Junction(400F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Z1 lies along y 350 from x 50 to 150, and Z2 stands at x 175, spanning y 200 to 300. The
	 * standing element therefore comes after the horizontal one, the reverse of
	 * buildShuntReduceItems, where it comes first at x 25. The P form uses the same positions as
	 * that layout.
	 */
	private static ArrayList buildShuntIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildBaseWires();
		arraylist.add(new schematic.Component(75F, 350F, aschematicelement, "Z1", -25F, 20F, 25F, 20F));
		arraylist.add(new schematic.Component(175F, 275F, aschematicelement1, "Z2", -50F, -20F, -20F, -40F, 1));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 50F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			150F, 225F, 225F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		// This short wire joins the bottom of Z2 at y 300 to the y 350 line at x 175, where the
		// junction sits.
		arraylist.add(new schematic.Polyline(new float[] {
			175F, 175F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(175F, 200F));
		arraylist.add(new schematic.Junction(175F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement1, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(400F, 350F, aschematicelement, "ZPb", -25F, 20F, 25F, 20F));
		arraylist.add(new schematic.Component(500F, 275F, aschematicelement1, "ZPc", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(550F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 375F
		}, new float[] {
			350F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			475F, 550F, 550F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 550F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			350F, 350F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			500F, 500F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(500F, 200F));
		arraylist.add(new schematic.Junction(500F, 350F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			125F, 125F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * The original network has two horizontal sections from x 25 to 225 and then the standing Z3
	 * at x 225. The P form brackets ZPb and ZPc with the standing ZPa and ZPd. The T form
	 * alternates standing and horizontal elements between y 0 and y 150. This is the widest
	 * layout: onItemSelected gives it 750 units.
	 */
	private static ArrayList buildShuntTwoIncreaseItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildBaseWires();
		arraylist.add(new schematic.Component(50F, 350F, aschematicelement, "Z1", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(150F, 350F, aschematicelement, "Z2", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(225F, 275F, aschematicelement1, "Z3", -50F, -20F, -20F, -40F, 1));
		arraylist.add(new schematic.Component(275F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 25F
		}, new float[] {
			350F, 350F
		}));
		// This four-point wire runs from the bottom of Z3 down to y 350, across to x 275 and up to
		// ZL, closing the loop around the load.
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 225F, 275F, 275F
		}, new float[] {
			300F, 350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 275F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(225F, 200F));
		arraylist.add(new schematic.Junction(225F, 350F));
		arraylist.add(new schematic.Component(400F, 275F, aschematicelement1, "ZPa", 20F, 0.0F, 20F, -20F));
		arraylist.add(new schematic.Component(425F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(525F, 350F, aschematicelement, "ZPc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(600F, 275F, aschematicelement1, "ZPd", -55F, -40F, -20F, -60F, 1));
		arraylist.add(new schematic.Component(650F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			375F, 400F, 400F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			600F, 600F, 650F, 650F
		}, new float[] {
			300F, 350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			375F, 650F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(375F, 200F));
		arraylist.add(new schematic.Junction(375F, 350F));
		arraylist.add(new schematic.Junction(400F, 200F));
		arraylist.add(new schematic.Junction(400F, 350F));
		arraylist.add(new schematic.Junction(600F, 200F));
		arraylist.add(new schematic.Junction(600F, 350F));
		// ZTa stands at x 425 with its ends on y 0 and y 100, and the wire from x 400 bends up to
		// meet it at (425, 100).
		arraylist.add(new schematic.Component(425F, 75F, aschematicelement1, "ZTa", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(450F, 150F, aschematicelement, "ZTb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(525F, 75F, aschematicelement1, "ZTc", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(550F, 150F, aschematicelement, "ZTd", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(625F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 425F, 425F
		}, new float[] {
			150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			625F, 625F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			400F, 625F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			525F, 525F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(400F, 0.0F));
		arraylist.add(new schematic.Junction(400F, 150F));
		arraylist.add(new schematic.Junction(425F, 0.0F));
		arraylist.add(new schematic.Junction(425F, 150F));
		arraylist.add(new schematic.Junction(525F, 0.0F));
		arraylist.add(new schematic.Junction(525F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			125F, 175F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	/**
	 * Mirror of the two-section increase layout: the standing Z1 comes first at x 25 and the two
	 * horizontal sections follow. In the T form, each standing element follows its horizontal
	 * section.
	 */
	private static ArrayList buildShuntTwoReduceItems()
	{
		ArrayList arraylist = new ArrayList();
		schematic.SchematicElement aschematicelement[] = buildAltWires();
		schematic.SchematicElement aschematicelement1[] = buildBaseWires();
		arraylist.add(new schematic.Component(25F, 275F, aschematicelement1, "Z1", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(50F, 350F, aschematicelement, "Z2", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(150F, 350F, aschematicelement, "Z3", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(225F, 275F, schematic.SchematicElement.IMPEDANCE, "ZL", 20F, -20F, 20F, -40F));
		// The first wire bends from (0, 350) to x 25 and up to y 300, reaching the bottom of Z1,
		// which stands at x 25.
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 25F, 25F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			225F, 225F
		}, new float[] {
			300F, 350F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			0.0F, 225F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(0.0F, 200F));
		arraylist.add(new schematic.Junction(0.0F, 350F));
		arraylist.add(new schematic.Junction(25F, 200F));
		arraylist.add(new schematic.Junction(25F, 350F));
		arraylist.add(new schematic.Component(350F, 275F, aschematicelement1, "ZPa", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Component(375F, 350F, aschematicelement, "ZPb", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(475F, 350F, aschematicelement, "ZPc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(550F, 275F, aschematicelement1, "ZPd", -55F, -20F, -20F, -40F, 1));
		arraylist.add(new schematic.Component(600F, 275F, schematic.SchematicElement.IMPEDANCE, "ZP", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 350F, 350F
		}, new float[] {
			350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			550F, 550F, 600F, 600F
		}, new float[] {
			300F, 350F, 350F, 300F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 600F
		}, new float[] {
			200F, 200F
		}));
		arraylist.add(new schematic.Junction(325F, 200F));
		arraylist.add(new schematic.Junction(325F, 350F));
		arraylist.add(new schematic.Junction(350F, 200F));
		arraylist.add(new schematic.Junction(350F, 350F));
		arraylist.add(new schematic.Junction(550F, 200F));
		arraylist.add(new schematic.Junction(550F, 350F));
		arraylist.add(new schematic.Component(375F, 150F, aschematicelement, "ZTa", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(450F, 75F, aschematicelement1, "ZTb", -55F, -20F, -20F, -40F, 1));
		arraylist.add(new schematic.Component(475F, 150F, aschematicelement, "ZTc", 0.0F, 20F, 0.0F, -35F));
		arraylist.add(new schematic.Component(550F, 75F, aschematicelement1, "ZTd", -55F, -20F, -20F, -40F, 1));
		arraylist.add(new schematic.Component(600F, 75F, schematic.SchematicElement.IMPEDANCE, "ZT", 20F, -20F, 20F, -40F));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 350F
		}, new float[] {
			150F, 150F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			550F, 550F, 600F, 600F
		}, new float[] {
			100F, 150F, 150F, 100F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			325F, 600F
		}, new float[] {
			0.0F, 0.0F
		}));
		arraylist.add(new schematic.Polyline(new float[] {
			450F, 450F
		}, new float[] {
			100F, 150F
		}));
		arraylist.add(new schematic.Junction(325F, 0.0F));
		arraylist.add(new schematic.Junction(325F, 150F));
		arraylist.add(new schematic.Junction(450F, 0.0F));
		arraylist.add(new schematic.Junction(450F, 150F));
		arraylist.add(new schematic.Junction(550F, 0.0F));
		arraylist.add(new schematic.Junction(550F, 150F));
		arraylist.add(new schematic.TextLabel("T", 0.0F, 175F));
		arraylist.add((new schematic.ArrowLine(schematic.SchematicElement.ARROW, 7F, new float[] {
			100F, 150F
		}, new float[] {
			75F, 75F
		})).setArrows(0, 2));
		return arraylist;
	}

	// Limits of the impedance ratio reachable by each transformation
	private double maxRatioA()
	{
		// Computes 1 + z1/z2 + z1/z3. With z1 = z2 = z3 = 50 this is 3, so
		// setSeriesOpenTwoIncreaseParam accepts ZP up to 9 times zLoad. The result bounds ratio,
		// the square root of the impedance step, so callers compare ZP against its square.
		return z1 * (1.0D / z2 + 1.0D / z3) + 1.0D;
	}

	private double maxRatioB()
	{
		// Computes 1 + z1/z2, which is 2 when z1 = z2. Used by setShortedIncreaseParam and by the
		// ShortedStubsIncrease T text.
		return (z1 + z2) / z2;
	}

	private double maxRatioC()
	{
		// Same expression as maxRatioB. Used by setShuntIncreaseParam and by the
		// ShuntShortedStubTLEIncrease T text.
		return (z1 + z2) / z2;
	}

	private double maxRatioD()
	{
		// Computes 1 + (z1 + z2)/z3, which is 3 when all three are 50. For positive inputs it
		// always exceeds 1, so clamping ratio to it never brings ratio down to 1.
		return (z1 + z2 + z3) / z3;
	}

	private double minRatioE()
	{
		// Computes the reciprocal of 1 + z2/z1, which lies strictly between 0 and 1 for positive
		// values and is 0.5 when z1 = z2. Used by setOpenReduceParam.
		return z1 / (z2 + z1);
	}

	private double minRatioF()
	{
		// Same expression as minRatioE. Used by setSeriesOpenReduceParam and by the
		// SeriesOpenStubTLEReduce T text.
		return z1 / (z2 + z1);
	}

	private double minRatioG()
	{
		// Computes the reciprocal of maxRatioA with z1 and z3 swapped, which is 1/3 when all three
		// are 50. Used by setSeriesOpenTwoReduceParam.
		return 1.0D / (z3 * (1.0D / z1 + 1.0D / z2) + 1.0D);
	}

	private double minRatioH()
	{
		// Same expression as minRatioE. Used by setShortedReduceParam and by the
		// ShortedStubsReduce T text.
		return z1 / (z2 + z1);
	}

	private double minRatioI()
	{
		// Same expression as minRatioE. Used by setShuntReduceParam and by the
		// ShuntShortedStubTLEReduce T text.
		return z1 / (z2 + z1);
	}

	private double minRatioJ()
	{
		// Computes the reciprocal of maxRatioD with z1 and z3 swapped, which is 1/3 when all three
		// are 50. Used by setShuntTwoReduceParam.
		return z1 / (z2 + z1 + z3);
	}

	/**
	 * Same expression as maxRatioB. Used by setOpenIncreaseParam and by the OpenStubsIncrease T
	 * text.
	 */
	private double maxRatioE1()
	{
		return (z1 + z2) / z2;
	}

	/**
	 * Same expression as maxRatioB. Used by setSeriesOpenIncreaseParam and by the
	 * SeriesOpenStubTLEIncrease T text.
	 */
	private double maxRatioE2()
	{
		return (z1 + z2) / z2;
	}

	/**
	 * Stores one named Lowpass value and derives its counterparts, so each row stays consistent
	 * whichever side was edited. Unknown names change nothing. Unlike the stub setters, it touches
	 * neither ratio nor zLoad, and its only check, a value of zero or less, throws before any
	 * field changes.
	 */
	private void setLowpassParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
			throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			}));
		// d1 is a scratch factor shared by the cases that divide one side's values in proportion.
		double d1;
		switch (s)
		{
		// Converts left to right in row one: z1a = Z11 + Z12 and z1b = z1a * Z12 / Z11. With 50
		// and 50, both become 100.
		case "Z11":
			z11 = d;
			z1a = d + z12;
			z1b = z1a * z12 / d;
			break;

		// Same left-to-right formulas as the Z11 case, evaluated with the new Z12 and the stored
		// z11.
		case "Z12":
			z12 = d;
			z1a = z11 + d;
			z1b = z1a * d / z11;
			break;

		// Row two uses the mirrored formulas: z2b = Z21 + Z22 and z2a = z2b * Z21 / Z22. With 50
		// and 50 this gives 100 and 100.
		case "Z21":
			z21 = d;
			z2b = d + z22;
			z2a = z2b * d / z22;
			break;

		// Same as the Z21 case, with the new Z22 and the stored z21.
		case "Z22":
			z22 = d;
			z2b = z21 + d;
			z2a = z2b * z21 / d;
			break;

		// Converts right to left and inverts the Z11 case: d1 = z1a / (z1a + z1b), then Z11 = z1a
		// * d1 and Z12 = z1b * d1. With 100 and 100, d1 is 0.5 and the results are back to 50 and
		// 50.
		case "Z1a":
			z1a = d;
			d1 = d / (d + z1b);
			z11 = d * d1;
			z12 = d1 * z1b;
			break;

		// Same inversion as the Z1a case, with the new z1b and the stored z1a.
		case "Z1b":
			z1b = d;
			d1 = z1a / (z1a + d);
			z11 = z1a * d1;
			z12 = d1 * d;
			break;

		// Row three keeps its inputs in z1, z2 and z3, the same fields the stub modes use. It
		// computes d1 = z2/(z1 + z2), z3a = z1 * d1, z3b = z2 * d1 + z3 and z3c = z3b * z3 / (z2 *
		// d1). With three 50s this gives d1 = 0.5, z3a = 25, z3b = 75 and z3c = 150.
		case "Z31":
			z1 = d;
			d1 = z2 / (d + z2);
			z3a = d * d1;
			z3b = d1 * z2 + z3;
			z3c = z3b * z3 / (d1 * z2);
			break;

		// Same row-three formulas as the Z31 case, with the new z2.
		case "Z32":
			z2 = d;
			d1 = d / (z1 + d);
			z3a = z1 * d1;
			z3b = d1 * d + z3;
			z3c = z3b * z3 / (d1 * d);
			break;

		// Same row-three formulas, with the new z3 used in z3b and z3c.
		case "Z33":
			z3 = d;
			d1 = z2 / (z1 + z2);
			z3a = z1 * d1;
			z3b = d1 * z2 + d;
			z3c = z3b * d / (d1 * z2);
			break;

		// Inverts the Z21 case: d1 = z2b / (z2a + z2b), Z21 = z2a * d1 and Z22 = z2b * d1. With
		// 100 and 100 this gives 50 and 50.
		case "Z2a":
			z2a = d;
			d1 = z2b / (d + z2b);
			z21 = d * d1;
			z22 = d1 * z2b;
			break;

		case "Z2b":
			z2b = d;
			d1 = d / (z2a + d);
			z21 = z2a * d1;
			z22 = d1 * d;
			break;

		// Inverts the row-three cases: d1 = z3b/(z3b + z3c), z2 = z3b * d1 + z3a, z1 = z2 * z3a /
		// (z3b * d1) and z3 = z3c * d1. With 25, 75 and 150, d1 is 1/3 and the results are 50, 50
		// and 50 again.
		case "Z3a":
			z3a = d;
			d1 = z3b / (z3b + z3c);
			z2 = d1 * z3b + d;
			z1 = z2 * d / (z3b * d1);
			z3 = d1 * z3c;
			break;

		// Same inversion as the Z3a case, with the new z3b.
		case "Z3b":
			z3b = d;
			d1 = d / (d + z3c);
			z2 = d1 * d + z3a;
			z1 = z2 * z3a / (d * d1);
			z3 = d1 * z3c;
			break;

		// Same inversion as the Z3a case, with the new z3c.
		case "Z3c":
			z3c = d;
			d1 = z3b / (z3b + d);
			z2 = d1 * z3b + z3a;
			z1 = z2 * z3a / (z3b * d1);
			z3 = d1 * d;
			break;

		default:
			break;
		}
	}

	/**
	 * Applies one edited value for OpenStubsIncrease and recomputes both equivalent networks. Z1
	 * and Z2 are only stored. ZL rescales zScale so that zScale/zLoad, and therefore ratio, stays
	 * the same. ZP or ZT sets ratio = sqrt(value / zLoad). Every rejection is thrown before any
	 * field changes, so a refused edit leaves the previous results in place.
	 */
	private void setOpenIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		// Zero and negative values are refused for every name, including names this method
		// otherwise ignores.
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			// Example: with zLoad 1 and zScale 4, a new ZL of 50 makes zScale 200, which keeps the
			// 4:1 step.
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			// An increase needs ZP strictly above zLoad so that ratio exceeds 1; a value equal to
			// zLoad is refused as well.
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			// The upper bound is the limit squared times zLoad. With z1 = z2 = 50 and zLoad 1,
			// maxRatioE1 is 2, so ZP may be at most 4.
			double d1 = maxRatioE1();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		// Editing Z1 or Z2 can move the limit below the current ratio; this clamp lowers ratio and
		// resets zScale to match. For example, z1 = 50 and z2 = 100 give a limit of 1.5, so ratio
		// 2 becomes 1.5 and zScale becomes 2.25 * zLoad.
		double d2 = maxRatioE1();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// zPa = z1 * ratio / (ratio - 1), taken as infinity when ratio is exactly 1. For z1 = z2 =
		// 50 and ratio 1.5, the P values come out as 150, 75 and 225.
		zPa = ratio - 1.0D;
		if (zPa != 0.0D)
			zPa = (z1 * ratio) / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = ratio * z1;
		zPc = z1 - (ratio - 1.0D) * z2;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z1 * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		// With ratio clamped to 1 + z1/z2, the term z1 - (ratio - 1) * z2 is not negative. At the
		// limit it is zero, which makes zPc infinite through the zero branch rather than through
		// this fallback.
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
		// T values for ratio 1.5 and z1 = z2 = 50 are zTa 25, zTb 75 and zTc 37.5. At the limit
		// ratio 2, zTa is 0 and is kept, because only a negative value triggers the fallback.
		zTa = z1 - (ratio - 1.0D) * z2;
		zTb = ratio * z2;
		zTc = z2 * ratio * (ratio - 1.0D);
		if (zTa < 0.0D)
		{
			zTa = zTb = zTc = (1.0D / 0.0D);
		}
	}

	/**
	 * Reduce counterpart of setOpenIncreaseParam. ZP or ZT must lie below zLoad and at or above
	 * minRatioE squared times zLoad, so ratio stays below 1. The clamp raises ratio instead of
	 * lowering it.
	 */
	private void setOpenReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			// As in the increase setters, a new ZL scales zScale by the same factor, so ratio does
			// not change.
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			// With z1 = z2 = 50 and zLoad 1, minRatioE is 0.5, so ZP must satisfy 0.25 <= ZP < 1.
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioE();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		// Raises a ratio that Z1 or Z2 edits have left below the limit. resetState's starting 0.25
		// becomes 0.5 here when z1 = z2 = 50.
		double d2 = minRatioE();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// For ratio 0.8 and z1 = z2 = 50: zPa = 0.8 * 2500 / 30, about 66.7; zPb = 40; zPc = 0.64
		// * 50 / 0.2 = 160. At the limit 0.5, zPa's denominator is zero and zPa becomes infinite.
		zPa = ratio * z2 - (1.0D - ratio) * z1;
		if (zPa != 0.0D)
			zPa = (ratio * z1 * z2) / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = ratio * z2;
		zPc = 1.0D - ratio;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		// zPd is reset here as well, although no formula in this method assigns it.
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = zPd = (1.0D / 0.0D);
		}
		// T values for ratio 0.8 are zTa 10, zTb 40 and zTc = 0.8 * (40 - 10) = 24. At the limit
		// 0.5, zTc is 0.
		zTa = (1.0D - ratio) * z1;
		zTb = z1 * ratio;
		zTc = ratio * (z2 * ratio - zTa);
		if (zTc < 0.0D)
		{
			zTa = zTb = zTc = (1.0D / 0.0D);
		}
	}

	/**
	 * Works like setOpenIncreaseParam but accepts only ZP as a target: ZT falls to the default
	 * case and changes no input. It computes only zPa..zPc, which matches the two-network drawing.
	 */
	private void setSeriesOpenIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		{
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = maxRatioE2();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		// The clamp uses maxRatioE2, which is 1 + z1/z2, the same bound the ZP check above used.
		double d2 = maxRatioE2();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// For ratio 1.5 and z1 = z2 = 50: zPa 25, zPb 75, zPc 37.5. zPa reaches 0 exactly at the
		// limit 1 + z1/z2 and turns negative only beyond it.
		zPa = z1 - (ratio - 1.0D) * z2;
		zPb = z2 * ratio;
		zPc = zPb * (ratio - 1.0D);
		if (zPa < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
	}

	/**
	 * Reduce counterpart of setSeriesOpenIncreaseParam. ZP must satisfy minRatioF squared times
	 * zLoad <= ZP < zLoad, and only zPa..zPc are computed.
	 */
	private void setSeriesOpenReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		{
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioF();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = minRatioF();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// For ratio 0.8 and z1 = z2 = 50: zPa 10, zPb 40, zPc 24. At the limit 0.5, zPc = 0.5 *
		// (25 - 25) = 0.
		zPa = (1.0D - ratio) * z1;
		zPb = z1 * ratio;
		zPc = ratio * (z2 * ratio - zPa);
		if (zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
	}

	/**
	 * Increase setter for the two-section series mode. Z3 is also an input, the bound is
	 * maxRatioA, and both four-element networks are computed. Rejections happen before any field
	 * changes.
	 */
	private void setSeriesOpenTwoIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "Z3":
			z3 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = maxRatioA();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = maxRatioA();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// With z1 = z2 = z3 = 50 and ratio 2: zPd = 2 * 50 * 50 * 1 / 100 = 50, zPa = 50 - 50/2 =
		// 25, d3 = 1.5, zPb = 75 and zPc = 150. Because z2 + z3 is positive for accepted inputs,
		// these divisions stay finite.
		zPd = (ratio * z2 * z3 * (ratio - 1.0D)) / (z2 + z3);
		zPa = z1 - zPd / ratio;
		double d3 = (z2 + ratio * z3) / (z2 + z3);
		zPb = d3 * z2;
		zPc = d3 * ratio * z3;
		if (zPa < 0.0D || zPd < 0.0D)
		{
			zPa = zPb = zPc = zPd = (1.0D / 0.0D);
		}
		// d4 is 1 + z1/z2, the same expression as maxRatioB, and the T values use it as a fixed
		// step. With three 50s and ratio 2, d4 is 2, giving zTa 100, zTb 100, zTc 200 and zTd 0.
		double d4 = (z1 + z2) / z2;
		zTa = z2 * d4;
		zTb = (z1 - (ratio - d4) * z3) * ratio;
		zTc = d4 * ratio * z3;
		zTd = ratio * ratio * z3 - zTc;
		if (zTb < 0.0D || zTd < 0.0D)
		{
			zTa = zTb = zTc = zTd = (1.0D / 0.0D);
		}
	}

	/**
	 * Reduce setter for the two-section series mode. ZP or ZT must satisfy minRatioG squared times
	 * zLoad <= value < zLoad, and both four-element networks are computed.
	 */
	private void setSeriesOpenTwoReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "Z3":
			z3 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioG();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = minRatioG();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// With three 50s and ratio 0.5: d3 = 0.75, zPa = 12.5, zPb = 37.5, zPc = 18.75 and zPd =
		// (25 - 12.5) * 0.5 = 6.25.
		double d3 = (ratio * z2 + z1) / (z1 + z2);
		zPa = z1 * z2 * (1.0D - ratio) / (z1 + z2);
		zPb = d3 * z1;
		zPc = d3 * ratio * z2;
		zPd = (ratio * z3 - zPa) * ratio;
		if (zPa < 0.0D || zPd < 0.0D)
		{
			zPa = zPb = zPc = zPd = (1.0D / 0.0D);
		}
		// d4 = z2/(z2 + z3) is 0.5 for equal values. zTa = (1 - ratio/d4) * z1 turns negative once
		// ratio exceeds d4, which sends the T group to infinity. At ratio 0.5: zTa 0, zTb 50, zTc
		// 25 and zTd 25.
		double d4 = z2 / (z2 + z3);
		zTa = (1.0D - ratio / d4) * z1;
		zTb = z1 * ratio / d4;
		zTc = (z3 * ratio - zTa) * ratio / d4;
		zTd = ratio * ratio * z2 / d4;
		if (zTa < 0.0D || zTc < 0.0D)
		{
			zTa = zTb = zTc = zTd = (1.0D / 0.0D);
		}
	}

	/**
	 * Uses the same arithmetic as setOpenIncreaseParam, bounded by maxRatioB, whose formula
	 * matches maxRatioE1. The two modes differ only in their drawings.
	 */
	private void setShortedIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = maxRatioB();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		// resetState reaches this clamp with ratio 4. With z1 = z2 = 50 the limit is 2, so ratio
		// becomes 2 and zScale becomes 4 * zLoad.
		double d2 = maxRatioB();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// At that reset state, zPa = 50 * 2 / 1 = 100, zPb = 100, and zPc is infinite because z1 -
		// (ratio - 1) * z2 is zero.
		zPa = ratio - 1.0D;
		if (zPa != 0.0D)
			zPa = (z1 * ratio) / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = ratio * z1;
		zPc = z1 - (ratio - 1.0D) * z2;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z1 * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
		// At the same state, zTa is 0, zTb is 100 and zTc is 50 * 2 * 1 = 100.
		zTa = z1 - (ratio - 1.0D) * z2;
		zTb = ratio * z2;
		zTc = z2 * ratio * (ratio - 1.0D);
		if (zTa < 0.0D)
		{
			zTa = zTb = zTc = (1.0D / 0.0D);
		}
	}

	/**
	 * Uses the same arithmetic as setOpenReduceParam, bounded by minRatioH. Unlike that method,
	 * its P fallback leaves zPd unchanged.
	 */
	private void setShortedReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioH();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = minRatioH();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// For ratio 0.8 and z1 = z2 = 50, the P values are about 66.7, 40 and 160, and the T
		// values that follow are 10, 40 and 24.
		zPa = ratio * z2 - (1.0D - ratio) * z1;
		if (zPa != 0.0D)
			zPa = (ratio * z1 * z2) / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = ratio * z2;
		zPc = 1.0D - ratio;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
		zTa = (1.0D - ratio) * z1;
		zTb = z1 * ratio;
		zTc = ratio * (z2 * ratio - zTa);
		if (zTc < 0.0D)
		{
			zTa = zTb = zTc = (1.0D / 0.0D);
		}
	}

	/**
	 * Accepts only ZP as a target and computes no T network, which matches
	 * buildShuntIncreaseItems. The bound is maxRatioC.
	 */
	private void setShuntIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		{
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = maxRatioC();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = maxRatioC();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// zPa = z1 / (1 - 1/ratio), the same value as z1 * ratio / (ratio - 1) in the open-stub
		// setters: ratio 1.5 gives 150 and ratio 2 gives 100. zPb and zPc use
		// setOpenIncreaseParam's formulas.
		zPa = 1.0D - 1.0D / ratio;
		if (zPa != 0.0D)
			zPa = z1 / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = ratio * z1;
		zPc = z1 - (ratio - 1.0D) * z2;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z1 * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
	}

	/**
	 * Reduce counterpart of setShuntIncreaseParam. Only ZP is a target, ZP must satisfy minRatioI
	 * squared times zLoad <= ZP < zLoad, and only zPa..zPc are computed.
	 */
	private void setShuntReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		{
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioI();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = minRatioI();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// zPa = z1 * z2 / ((1 - 1/ratio) * z1 + z2). For ratio 0.8 and 50s this is 2500 / 37.5,
		// about 66.7, the same as setOpenReduceParam gives; zPb 40 and zPc 160 also match. At the
		// limit 0.5 the denominator is zero and zPa is infinite.
		zPa = (1.0D - 1.0D / ratio) * z1 + z2;
		if (zPa != 0.0D)
			zPa = (z1 * z2) / zPa;
		else
			zPa = (1.0D / 0.0D);
		zPb = z2 * ratio;
		zPc = 1.0D - ratio;
		if (zPc != 0.0D)
			zPc = (ratio * ratio * z2) / zPc;
		else
			zPc = (1.0D / 0.0D);
		if (zPa < 0.0D || zPc < 0.0D)
		{
			zPa = zPb = zPc = (1.0D / 0.0D);
		}
	}

	/**
	 * Increase setter for the two-section shunt mode, bounded by maxRatioD. Z3 is also an input,
	 * and both four-element networks are computed.
	 */
	private void setShuntTwoIncreaseParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "Z3":
			z3 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d <= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = maxRatioD();
			if (d > d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = maxRatioD();
		if (ratio > d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// The division by ratio - 1 stays finite because ratio stays above 1 in this mode.
		// resetState starts it at a value clamped to maxRatioD, which exceeds 1, ZP must exceed
		// zLoad, and clamping only lowers it to that limit. With 50s and ratio 2: zPa = 200, d3 =
		// 100/75, zPb is about 66.7 and zPc about 133.3.
		zPa = ((z1 + z2) * ratio) / (ratio - 1.0D);
		double d3 = (z1 + z2) / (z1 / ratio + z2);
		zPb = d3 * z1;
		zPc = d3 * ratio * z2;
		// zPd's denominator z1 + z2 - (ratio - 1) * z3 is zero exactly at the limit. At ratio 2
		// with 50s it is 50, giving zPd = 4 * 50 * 100 / 50 = 400.
		zPd = z1 + z2 - (ratio - 1.0D) * z3;
		if (zPd != 0.0D)
			zPd = (ratio * ratio * z3 * (z1 + z2)) / zPd;
		else
			zPd = (1.0D / 0.0D);
		if (zPd < 0.0D)
		{
			zPa = zPb = zPc = zPd = (1.0D / 0.0D);
		}
		// d4 = 1 + z2/z3. With 50s and ratio 2, zTa's denominator ratio - d4 is 0, so zTa is
		// infinite, zTb is 50, zTc = 4 * 50 * 50 / (50 * 2) = 100 and zTd is 100. When ratio is
		// below d4, zTa is negative and the whole T group falls back to infinity.
		double d4 = (z2 + z3) / z3;
		zTa = ratio - d4;
		if (zTa != 0.0D)
			zTa = (ratio * z1) / zTa;
		else
			zTa = (1.0D / 0.0D);
		zTb = ratio * z1 / d4;
		zTc = z1 - (ratio - d4) * z3;
		if (zTc != 0.0D)
			zTc = (ratio * ratio * z1 * z3) / (zTc * d4);
		else
			zTc = (1.0D / 0.0D);
		zTd = ratio * ratio * z2 / d4;
		if (zTa < 0.0D || zTc < 0.0D)
		{
			zTa = zTb = zTc = zTd = (1.0D / 0.0D);
		}
	}

	/**
	 * Reduce setter for the two-section shunt mode. ZP or ZT must satisfy minRatioJ squared times
	 * zLoad <= value < zLoad, so ratio stays below 1.
	 */
	private void setShuntTwoReduceParam(String s, double d)
		throws calc2.AnalysisException
	{
		if (d <= 0.0D)
		{
			String s1 = TheApp.formatString(R.string.SchExInvalidVal1, new Object[] {
				s
			});
			throw new calc2.AnalysisException(s1);
		}
		switch (s)
		{
		case "Z1":
			z1 = d;
			break;

		case "Z2":
			z2 = d;
			break;

		case "Z3":
			z3 = d;
			break;

		case "ZL":
			zScale *= d / zLoad;
			zLoad = d;
			break;

		case "ZP":
		case "ZT":
		{
			if (d >= zLoad)
			{
				String s2 = TheApp.formatString(R.string.SchExMustLessThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(zLoad)
				});
				throw new calc2.AnalysisException(s2);
			}
			double d1 = minRatioJ();
			if (d < d1 * d1 * zLoad)
			{
				String s3 = TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] {
					calc2.UnitFormatter.formatResistance(d1 * d1 * zLoad)
				});
				throw new calc2.AnalysisException(s3);
			}
			zScale = d;
			ratio = Math.sqrt(d / zLoad);
			break;
		}

		default:
			break;
		}
		double d2 = minRatioJ();
		if (ratio < d2)
		{
			ratio = d2;
			zScale = d2 * d2 * zLoad;
		}
		// With 50s and ratio 0.5: zPa = 100 * 50 / 50 = 100, d3 = 2/3, zPb is about 33.3, zPc
		// about 16.7, and zPd = 100 * 0.5 / (2 - 1) = 50. zPd's denominator 1/ratio - 1 would be
		// zero only at ratio 1, which this mode's range excludes.
		zPa = z2 + z3 + (1.0D - 1.0D / ratio) * z1;
		if (zPa != 0.0D)
			zPa = ((z2 + z3) * z1) / zPa;
		else
			zPa = (1.0D / 0.0D);
		double d3 = (z2 + z3) / (z2 / ratio + z3);
		zPb = d3 * z2;
		zPc = d3 * ratio * z3;
		zPd = 1.0D / ratio - 1.0D;
		if (zPd != 0.0D)
			zPd = ((z2 + z3) * ratio) / zPd;
		else
			zPd = (1.0D / 0.0D);
		if (zPa < 0.0D || zPd < 0.0D)
		{
			zPa = zPb = zPc = zPd = (1.0D / 0.0D);
		}
		// d4 = z1/(z1 + z2) is 0.5 for equal values. At ratio 0.5: zTa 25, zTb = 50 * 0.5 * 50 /
		// 50 = 25, zTc 12.5, and zTd is infinite because 1/ratio - 1/d4 is 0. For ratio above d4
		// that denominator is negative, and the T group falls back to infinity.
		double d4 = z1 / (z1 + z2);
		zTa = d4 * z2;
		zTb = (1.0D - 1.0D / ratio) * z1 + z2 + z3;
		if (zTb != 0.0D)
			zTb = (z1 * d4 * z3) / zTb;
		else
			zTb = (1.0D / 0.0D);
		zTc = ratio * d4 * z3;
		zTd = 1.0D / ratio - 1.0D / d4;
		if (zTd != 0.0D)
			zTd = (ratio * z3) / zTd;
		else
			zTd = (1.0D / 0.0D);
		if (zTb < 0.0D || zTd < 0.0D)
		{
			zTa = zTb = zTc = zTd = (1.0D / 0.0D);
		}
	}

	/**
	 * Builds the name/value list shown on the schematic for the selected mode; the names must
	 * match that mode's Component labels. Stub modes get ZL, ZP and ZT either as numbers, when
	 * zLoad is not 1, or as normalised ratio text when it is. Each stub mode also gets a T entry
	 * with its limit. Lowpass, whose zLoad stays 1 from resetState, gets neither.
	 */
	private ArrayList buildParamList()
	{
		ArrayList arraylist = new ArrayList();
		KurodaMode kurodamode = (KurodaMode)typeSpinner.getSelectedItem();
		switch (kurodamode)
		{
		case Lowpass:
			// Lowpass's row-three entries Z31..Z33 read the shared z1, z2 and z3 fields.
			arraylist.add(new calc2.ComponentValue(null, "Z11", 1, z11, z11));
			arraylist.add(new calc2.ComponentValue(null, "Z12", 1, z12, z12));
			arraylist.add(new calc2.ComponentValue(null, "Z1a", 1, z1a, z1a));
			arraylist.add(new calc2.ComponentValue(null, "Z1b", 1, z1b, z1b));
			arraylist.add(new calc2.ComponentValue(null, "Z21", 1, z21, z21));
			arraylist.add(new calc2.ComponentValue(null, "Z22", 1, z22, z22));
			arraylist.add(new calc2.ComponentValue(null, "Z2a", 1, z2a, z2a));
			arraylist.add(new calc2.ComponentValue(null, "Z2b", 1, z2b, z2b));
			arraylist.add(new calc2.ComponentValue(null, "Z31", 1, z1, z1));
			arraylist.add(new calc2.ComponentValue(null, "Z32", 1, z2, z2));
			arraylist.add(new calc2.ComponentValue(null, "Z33", 1, z3, z3));
			arraylist.add(new calc2.ComponentValue(null, "Z3a", 1, z3a, z3a));
			arraylist.add(new calc2.ComponentValue(null, "Z3b", 1, z3b, z3b));
			arraylist.add(new calc2.ComponentValue(null, "Z3c", 1, z3c, z3c));
			break;

		case ShuntShortedStubTLEReduce:
		case ShuntShortedStubTLEIncrease:
		case SeriesOpenStubTLEReduce:
		case SeriesOpenStubTLEIncrease:
			// The four one-section modes list no Z3 or T-network values; their layouts draw no T
			// network.
			arraylist.add(new calc2.ComponentValue(null, "Z1", 1, z1, z1));
			arraylist.add(new calc2.ComponentValue(null, "Z2", 1, z2, z2));
			arraylist.add(new calc2.ComponentValue(null, "ZPa", 1, zPa, zPa));
			arraylist.add(new calc2.ComponentValue(null, "ZPb", 1, zPb, zPb));
			arraylist.add(new calc2.ComponentValue(null, "ZPc", 1, zPc, zPc));
			break;

		case ShuntShortedStubTwoTLEReduce:
		case ShuntShortedStubTwoTLEIncrease:
		case SeriesOpenStubTwoTLEReduce:
		case SeriesOpenStubTwoTLEIncrease:
		case OpenStubsReduce:
		case OpenStubsIncrease:
		case ShortedStubsReduce:
		case ShortedStubsIncrease:
			// Eight modes share this list of eleven entries: the inputs Z1..Z3 and both
			// four-element networks.
			arraylist.add(new calc2.ComponentValue(null, "Z1", 1, z1, z1));
			arraylist.add(new calc2.ComponentValue(null, "Z2", 1, z2, z2));
			arraylist.add(new calc2.ComponentValue(null, "Z3", 1, z3, z3));
			arraylist.add(new calc2.ComponentValue(null, "ZPa", 1, zPa, zPa));
			arraylist.add(new calc2.ComponentValue(null, "ZPb", 1, zPb, zPb));
			arraylist.add(new calc2.ComponentValue(null, "ZPc", 1, zPc, zPc));
			arraylist.add(new calc2.ComponentValue(null, "ZPd", 1, zPd, zPd));
			arraylist.add(new calc2.ComponentValue(null, "ZTa", 1, zTa, zTa));
			arraylist.add(new calc2.ComponentValue(null, "ZTb", 1, zTb, zTb));
			arraylist.add(new calc2.ComponentValue(null, "ZTc", 1, zTc, zTc));
			arraylist.add(new calc2.ComponentValue(null, "ZTd", 1, zTd, zTd));
			break;

		default:
			break;
		}
		// zLoad is exactly 1 right after resetState, so a freshly selected mode shows the
		// normalised text form. An edited ZL switches to absolute values, with ZP and ZT both
		// showing zScale.
		if (zLoad != 1.0D)
		{
			arraylist.add(new calc2.ComponentValue(null, "ZL", 1, zLoad, zLoad));
			arraylist.add(new calc2.ComponentValue(null, "ZP", 1, zScale, zScale));
			arraylist.add(new calc2.ComponentValue(null, "ZT", 1, zScale, zScale));
		} else
		{
			// d is ratio squared, the impedance step. Ratio 0.5 gives 0.25, which reduce modes
			// show as 1/ followed by formatHertz(4). Ratio 2 gives 4, which increase modes show as
			// formatHertz(4) followed by /1.
			double d = ratio * ratio;
			switch (kurodamode)
			{
			case ShuntShortedStubTLEReduce:
			case ShuntShortedStubTwoTLEReduce:
			case SeriesOpenStubTLEReduce:
			case SeriesOpenStubTwoTLEReduce:
			case OpenStubsReduce:
			case ShortedStubsReduce:
				arraylist.add(new calc2.ComponentValue(null, "ZL", -49, "1"));
				String s = (new StringBuilder()).append("1/").append(calc2.UnitFormatter.formatHertz(1.0D / d)).toString();
				arraylist.add(new calc2.ComponentValue(null, "ZP", -49, s));
				arraylist.add(new calc2.ComponentValue(null, "ZT", -49, s));
				break;

			case ShuntShortedStubTLEIncrease:
			case ShuntShortedStubTwoTLEIncrease:
			case SeriesOpenStubTLEIncrease:
			case SeriesOpenStubTwoTLEIncrease:
			case OpenStubsIncrease:
			case ShortedStubsIncrease:
				arraylist.add(new calc2.ComponentValue(null, "ZL", -49, "1"));
				String s1 = (new StringBuilder()).append(calc2.UnitFormatter.formatHertz(d)).append("/1").toString();
				arraylist.add(new calc2.ComponentValue(null, "ZP", -49, s1));
				arraylist.add(new calc2.ComponentValue(null, "ZT", -49, s1));
				break;

			default:
				break;
			}
		}
		// The T entry reports the reachable extreme as a squared ratio. With z1 = z2 = 50,
		// ShortedStubsIncrease shows formatHertz(4) followed by :1, and ShortedStubsReduce shows
		// 1: followed by formatHertz(4). Each case calls the same limit method as its setter, so
		// the limit shown matches the limit enforced.
		switch (kurodamode)
		{
		case ShuntShortedStubTLEReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioI() * minRatioI()))).toString()
			})));
			break;

		case ShuntShortedStubTwoTLEReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioJ() * minRatioJ()))).toString()
			})));
			break;

		case ShuntShortedStubTLEIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioC() * maxRatioC())).append(":1").toString()
			})));
			break;

		case ShuntShortedStubTwoTLEIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioD() * maxRatioD())).append(":1").toString()
			})));
			break;

		case SeriesOpenStubTLEReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioF() * minRatioF()))).toString()
			})));
			break;

		case SeriesOpenStubTwoTLEReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioG() * minRatioG()))).toString()
			})));
			break;

		case SeriesOpenStubTLEIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioE2() * maxRatioE2())).append(":1").toString()
			})));
			break;

		case SeriesOpenStubTwoTLEIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioA() * maxRatioA())).append(":1").toString()
			})));
			break;

		case OpenStubsReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioE() * minRatioE()))).toString()
			})));
			break;

		case OpenStubsIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioE1() * maxRatioE1())).append(":1").toString()
			})));
			break;

		case ShortedStubsReduce:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMinRatio1, new Object[] {
				(new StringBuilder()).append("1:").append(calc2.UnitFormatter.formatHertz(1.0D / (minRatioH() * minRatioH()))).toString()
			})));
			break;

		case ShortedStubsIncrease:
			arraylist.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.CalcSchMaxRatio1, new Object[] {
				(new StringBuilder()).append(calc2.UnitFormatter.formatHertz(maxRatioB() * maxRatioB())).append(":1").toString()
			})));
			break;

		default:
			break;
		}
		return arraylist;
	}

	/**
	 * Required by SchematicListener; values are edited only through taps, so a selection change
	 * needs no action.
	 */
	@Override
	public final void onSelectionChanged(int i)
	{
	}

	/**
	 * Opens the property dialog for a tapped Component whose label names an editable input,
	 * prefilled with its current value. Labels not listed here, such as the computed ZPa..ZTd,
	 * start no new edit. ZP and ZT both edit zScale, and Z31..Z33 edit the shared z1..z3 fields.
	 */
	@Override
	public final void onElementTapped(int i, schematic.SchematicElement schematicelement)
	{
		if (!(schematicelement instanceof schematic.Component))
			return;
		String s = ((schematic.Component)schematicelement).getLabel();
		typeSpinner.getSelectedItemPosition();
		switch (s)
		{
		case "T":
			pendingEdit = new calc2.ComponentValue(null, s, -40, ratio, ratio);
			break;

		case "Z1":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z1, z1);
			break;

		case "Z2":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z2, z2);
			break;

		case "Z3":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z3, z3);
			break;

		case "ZL":
			pendingEdit = new calc2.ComponentValue(null, s, 1, zLoad, zLoad);
			break;

		// Both labels map to one field, so an edit on either sets the common scale that
		// buildParamList shows for both.
		case "ZP":
		case "ZT":
			pendingEdit = new calc2.ComponentValue(null, s, 1, zScale, zScale);
			break;

		case "Z11":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z11, z11);
			break;

		case "Z12":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z12, z12);
			break;

		case "Z21":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z21, z21);
			break;

		case "Z22":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z22, z22);
			break;

		case "Z1a":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z1a, z1a);
			break;

		case "Z1b":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z1b, z1b);
			break;

		case "Z31":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z1, z1);
			break;

		case "Z32":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z2, z2);
			break;

		case "Z33":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z3, z3);
			break;

		case "Z2a":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z2a, z2a);
			break;

		case "Z2b":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z2b, z2b);
			break;

		case "Z3a":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z3a, z3a);
			break;

		case "Z3b":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z3b, z3b);
			break;

		case "Z3c":
			pendingEdit = new calc2.ComponentValue(null, s, -3, z3c, z3c);
			break;

		default:
			break;
		}
		// pendingEdit stays set until onClick reads its name to pick the setter case and then
		// clears it.
		if (pendingEdit != null)
		{
			ui2.PropertyDialog.show(getActivity(), this, false, pendingEdit, null, null, null);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView adapterview)
	{
	}

	/**
	 * Seeds the selected mode again with 50-unit inputs and a normalised load of 1, then redraws.
	 * zLoad is set first because each setter's clamp multiplies by it. Each case assigns all
	 * inputs but one directly and passes the last one through the setter, so the derived values
	 * are computed once with every input in place.
	 */
	@Override
	final void resetState()
	{
		zLoad = 1.0D;
		try
		{
			switch ((KurodaMode)typeSpinner.getSelectedItem())
			{
			case Lowpass:
				// Z22 is set from z11, which is 50 at this point. The result is z1a = z1b = z2a =
				// z2b = 100, z3a = 25, z3b = 75 and z3c = 150.
				z11 = 50D;
				setLowpassParam("Z12", 50D);
				z21 = 50D;
				setLowpassParam("Z22", z11);
				z1 = 50D;
				z2 = 50D;
				setLowpassParam("Z33", 50D);
				break;

			case ShuntShortedStubTLEReduce:
				z1 = 50D;
				// 0.25 is below minRatioI, which is 0.5 for z1 = z2 = 50, so the setter's clamp
				// raises ratio to 0.5.
				ratio = 0.25D;
				setShuntReduceParam("Z2", 50D);
				break;

			case ShuntShortedStubTwoTLEReduce:
				z1 = 50D;
				z2 = 50D;
				// 1/9 is below minRatioJ, which is 1/3 for three 50s, so ratio ends at 1/3.
				ratio = 0.1111111111111111D;
				setShuntTwoReduceParam("Z3", 50D);
				break;

			case ShuntShortedStubTLEIncrease:
				z1 = 50D;
				// 4 exceeds maxRatioC, which is 2 for equal inputs, so ratio ends at 2.
				ratio = 4D;
				setShuntIncreaseParam("Z2", 50D);
				break;

			case ShuntShortedStubTwoTLEIncrease:
				z1 = 50D;
				z2 = 50D;
				// 9 exceeds maxRatioD, which is 3 for three 50s, so ratio ends at 3.
				ratio = 9D;
				setShuntTwoIncreaseParam("Z3", 50D);
				break;

			case SeriesOpenStubTLEReduce:
				z1 = 50D;
				// Clamped up to minRatioF, which is 0.5 here.
				ratio = 0.25D;
				setSeriesOpenReduceParam("Z2", 50D);
				break;

			case SeriesOpenStubTwoTLEReduce:
				z1 = 50D;
				z2 = 50D;
				// Clamped up to minRatioG, which is 1/3 for three 50s.
				ratio = 0.1111111111111111D;
				setSeriesOpenTwoReduceParam("Z3", 50D);
				break;

			case SeriesOpenStubTLEIncrease:
				z1 = 50D;
				// Clamped down to maxRatioE2, which is 2 here.
				ratio = 4D;
				setSeriesOpenIncreaseParam("Z2", 50D);
				break;

			case SeriesOpenStubTwoTLEIncrease:
				z1 = 50D;
				z2 = 50D;
				// Clamped down to maxRatioA, which is 3 for three 50s.
				ratio = 9D;
				setSeriesOpenTwoIncreaseParam("Z3", 50D);
				break;

			case OpenStubsReduce:
				z1 = 50D;
				// Clamped up to minRatioE, which is 0.5 here.
				ratio = 0.25D;
				setOpenReduceParam("Z2", 50D);
				break;

			case OpenStubsIncrease:
				z1 = 50D;
				// Clamped down to maxRatioE1, which is 2 here.
				ratio = 4D;
				setOpenIncreaseParam("Z2", 50D);
				break;

			case ShortedStubsReduce:
				z1 = 50D;
				// Clamped up to minRatioH, which is 0.5 here.
				ratio = 0.25D;
				setShortedReduceParam("Z2", 50D);
				break;

			case ShortedStubsIncrease:
				z1 = 50D;
				// Clamped down to maxRatioB, which is 2 here.
				ratio = 4D;
				setShortedIncreaseParam("Z2", 50D);
				break;

			default:
				break;
			}
		}
		catch (calc2.AnalysisException ex)
		{
			// the default values are always in range
		}
		// Sets zScale to ratio squared so ZP and ZT match the clamped ratio against zLoad 1; for
		// example, ratio 2 gives 4.
		zScale = ratio * ratio;
		// The values go to the display before invalidate, so the redraw uses the new numbers.
		shapeDisplay.setValues(buildParamList(), 0);
		shapeDisplay.invalidate();
	}

	/**
	 * Applies the value confirmed in the property dialog to the selected mode. Any other view id,
	 * or no pending edit, only clears pendingEdit. A rejected value shows the exception message;
	 * because every setter throws before changing a field, the display stays as it was.
	 */
	@Override
	public final void onClick(View view)
	{
		if (view.getId() == R.string.BtnPropOkId && pendingEdit != null)
			try
			{
				switch ((KurodaMode)typeSpinner.getSelectedItem())
				{
				case Lowpass:
					setLowpassParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShuntShortedStubTLEReduce:
					setShuntReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShuntShortedStubTwoTLEReduce:
					setShuntTwoReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShuntShortedStubTLEIncrease:
					setShuntIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShuntShortedStubTwoTLEIncrease:
					setShuntTwoIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case SeriesOpenStubTLEReduce:
					setSeriesOpenReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case SeriesOpenStubTwoTLEReduce:
					setSeriesOpenTwoReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case SeriesOpenStubTLEIncrease:
					setSeriesOpenIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case SeriesOpenStubTwoTLEIncrease:
					setSeriesOpenTwoIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case OpenStubsReduce:
					setOpenReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case OpenStubsIncrease:
					setOpenIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShortedStubsReduce:
					setShortedReduceParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				case ShortedStubsIncrease:
					setShortedIncreaseParam(pendingEdit.name, pendingEdit.primaryValue);
					break;

				default:
					break;
				}
				// The display is refreshed only after the setter returns without an exception.
				shapeDisplay.setValues(buildParamList(), 0);
				shapeDisplay.invalidate();
			}
			catch (calc2.AnalysisException analysisexception)
			{
				ui2.UiHelper.showErrorText(getActivity(), analysisexception.getMessage());
			}
		// Cleared on every path, so a second OK click cannot apply the same edit again.
		pendingEdit = null;
	}

	/**
	 * Refreshes the spinner and its adapter with the current activity. The enum labels were
	 * resolved once and are not reloaded here.
	 */
	@Override
	public final void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		typeSpinner.refresh();
		((ui2.KurodaAdapter)typeSpinner.getAdapter()).refresh(getActivity());
	}

	/**
	 * Builds the UI in code: a row with a bold caption and the mode spinner, above the schematic,
	 * which takes the remaining height. The spinner's adapter is set and the SchematicView exists
	 * before resetState runs, because resetState reads the selected mode and writes values to
	 * shapeDisplay.
	 */
	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		Activity activity = getActivity();
		typeSpinner = new ui2.TypeSpinner(activity);
		// The adapter receives all KurodaMode constants in declaration order.
		typeSpinner.setAdapter(new ui2.KurodaAdapter((calc2.ComponentList[])KurodaMode.values(), typeSpinner));
		shapeDisplay = new ui2.SchematicView(activity, this, true);
		// The first drawing is the Lowpass layout in a 650 by 400 area; onItemSelected later
		// redraws with the layout and area of whichever mode is selected.
		shapeDisplay.setSchematic(buildLowpassLayout(), 0.0F, 0.0F, 650F, 400F);
		resetState();
		LinearLayout linearlayout = new LinearLayout(activity);
		linearlayout.setOrientation(1);
		LinearLayout linearlayout1 = new LinearLayout(activity);
		TextView textview = new TextView(activity);
		textview.setText(R.string.CalcLblTransform);
		textview.setGravity(8388629);
		textview.setTypeface(null, 1);
		linearlayout1.addView(textview, new LinearLayout.LayoutParams(-2, -1));
		// Width 0 with weight 1 gives the spinner the row's width left after the caption.
		linearlayout1.addView(typeSpinner, new LinearLayout.LayoutParams(0, -1, 1.0F));
		linearlayout.addView(linearlayout1, new LinearLayout.LayoutParams(-1, -2));
		// Height 0 with weight 1 gives the schematic all the height left below the spinner row.
		linearlayout.addView(shapeDisplay, new LinearLayout.LayoutParams(-1, 0, 1.0F));
		// The listener is attached only after the first reset has filled the fields.
		typeSpinner.setOnItemSelectedListener(this);
		getActivity().getWindow().setSoftInputMode(48);
		return linearlayout;
	}

	/**
	 * Swaps in the selected mode's drawing, then seeds its values again. The builder called here
	 * must be the same one the constant's getComponents returns. For the stub layouts, the area
	 * width is 100 more than the rightmost Component x; for example, 550 gives 650.
	 */
	@Override
	public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
	{
		switch ((KurodaMode)typeSpinner.getSelectedItem())
		{
		case Lowpass:
			shapeDisplay.setSchematic(buildLowpassLayout(), 0.0F, 0.0F, 625F, 500F);
			break;

		case ShuntShortedStubTLEReduce:
			shapeDisplay.setSchematic(buildShuntReduceItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		case ShuntShortedStubTwoTLEReduce:
			shapeDisplay.setSchematic(buildShuntTwoReduceItems(), 0.0F, 0.0F, 700F, 400F);
			break;

		case ShuntShortedStubTLEIncrease:
			shapeDisplay.setSchematic(buildShuntIncreaseItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		case ShuntShortedStubTwoTLEIncrease:
			shapeDisplay.setSchematic(buildShuntTwoIncreaseItems(), 0.0F, 0.0F, 750F, 400F);
			break;

		case SeriesOpenStubTLEReduce:
			shapeDisplay.setSchematic(buildSeriesOpenReduceItems(), 0.0F, 0.0F, 600F, 400F);
			break;

		case SeriesOpenStubTwoTLEReduce:
			shapeDisplay.setSchematic(buildSeriesOpenTwoReduceItems(), 0.0F, 0.0F, 725F, 400F);
			break;

		case SeriesOpenStubTLEIncrease:
			shapeDisplay.setSchematic(buildSeriesOpenIncreaseItems(), 0.0F, 0.0F, 600F, 400F);
			break;

		case SeriesOpenStubTwoTLEIncrease:
			shapeDisplay.setSchematic(buildSeriesOpenTwoIncreaseItems(), 0.0F, 0.0F, 725F, 400F);
			break;

		case OpenStubsReduce:
			shapeDisplay.setSchematic(buildOpenStubsReduceItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		case OpenStubsIncrease:
			shapeDisplay.setSchematic(buildOpenStubsIncreaseItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		case ShortedStubsReduce:
			shapeDisplay.setSchematic(buildShortedReduceItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		case ShortedStubsIncrease:
			shapeDisplay.setSchematic(buildShortedIncreaseItems(), 0.0F, 0.0F, 650F, 400F);
			break;

		default:
			break;
		}
		// Runs after setSchematic, so the new values go to the newly drawn layout.
		resetState();
	}

	/**
	 * Holds the KurodaMode list; every switch in this class reads its selected item, so it must
	 * exist before resetState runs.
	 */
	private ui2.TypeSpinner typeSpinner;
	/**
	 * Receives the layout from onItemSelected and the value list from buildParamList; it also
	 * reports taps back through onElementTapped.
	 */
	private ui2.SchematicView shapeDisplay;
	/**
	 * Set by onElementTapped and consumed and cleared by onClick; its name field picks the setter
	 * case.
	 */
	private calc2.ComponentValue pendingEdit = null;
	/**
	 * Inputs of every stub mode and also Lowpass row three's Z31..Z33. All modes share them, which
	 * is why a mode change seeds them again.
	 */
	private double z1;
	private double z2;
	private double z3;
	/**
	 * Lowpass inputs for rows one and two; each setter case keeps them consistent with z1a, z1b,
	 * z2a and z2b.
	 */
	private double z11;
	private double z12;
	private double z21;
	private double z22;
	/**
	 * Lowpass counterparts of z11..z22; editing one recomputes the left-side pair from both.
	 */
	private double z1a;
	private double z1b;
	private double z2a;
	private double z2b;
	/**
	 * Lowpass row-three counterparts of z1..z3, recomputed together whenever any of the six
	 * changes.
	 */
	private double z3a;
	private double z3b;
	private double z3c;
	/**
	 * Square root of the impedance step ZP over zLoad. It stays above 1 in increase modes and
	 * below 1 in reduce modes, and each setter's clamp keeps it within the mode's limit.
	 */
	private double ratio;
	/**
	 * Value shown for ZP and ZT. It stays equal to ratio * ratio * zLoad through the ZP path, the
	 * ZL path (which scales it with zLoad) and the clamp.
	 */
	private double zScale;
	/**
	 * Set to 1 by resetState, which makes buildParamList show normalised ratio text; any other
	 * value switches the display to absolute values.
	 */
	private double zLoad;
	/**
	 * Computed P-network values. Each is positive infinity when its denominator is zero or when
	 * the network would contain a negative element.
	 */
	private double zPa;
	private double zPb;
	private double zPc;
	private double zPd;
	/**
	 * Computed T-network values, with the same infinity convention as the P values.
	 */
	private double zTa;
	private double zTb;
	private double zTc;
	private double zTd;
}
