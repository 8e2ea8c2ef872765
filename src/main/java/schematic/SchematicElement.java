package schematic;

import android.graphics.Canvas;

/**
 * Base of everything a schematic is drawn from. Coordinates are schematic units with y pointing
 * up; draw maps a point to the screen as (ofx + x * mag, ofy - y * mag).
 * <p>
 * It also holds the theme colours (one per role, set by applyTheme) and the catalogue of symbol
 * templates: arrays of elements drawn around the origin that a Component places.
 */
public abstract class SchematicElement implements java.io.Serializable {

	// ---- theme colours ----------------------------------------------------------------------
	/** Wires, symbol bodies and text. */
	static int defaultColor;
	/** Colour of wires. */
	public static int WIRE;
	/** Colour of frames, outlines and boxes. */
	public static int FRAME;
	/** Colour of guide and helper lines. */
	public static int DASHED;
	/** Colour of arrows (currents, flows, marks). */
	public static int ARROW;
	/** Colour of chart axes. */
	public static int AXIS;
	/** Colour of the main curve or waveform. */
	public static int CURVE;
	/** Colour of a second curve or accent. */
	public static int ACCENT;
	/** Colour of chart grid lines. */
	public static int GRID;
	/** Colour of fills of bodies and boxes. */
	public static int FILL;
	/** Colour of marked parts. */
	public static int HIGHLIGHT;
	/** Colour of dimension and note lines. */
	public static int ANNOTATION;
	/** Colour of background areas. */
	public static int BACKGROUND;
	/** Colour of computed values shown by components. */
	public static int VALUE;

	static {
		applyTheme("Light");
	}

	/** Sets the colours of a theme (names ending in "Dark" are dark) and rebuilds the templates. */
	public static void applyTheme(String theme) {
		final boolean dark = theme != null && theme.endsWith("Dark");
		defaultColor = dark ? 0xFFE0E0E0 : 0xFF202020;
		WIRE = dark ? 0xFFE0E0E0 : 0xFF202020;
		FRAME = dark ? 0xFFA8A8A8 : 0xFF606060;
		DASHED = dark ? 0xFF8C8C8C : 0xFF8C8C8C;
		ARROW = dark ? 0xFF64B5F6 : 0xFF1565C0;
		AXIS = dark ? 0xFFC0C0C0 : 0xFF404040;
		CURVE = dark ? 0xFFFF8A80 : 0xFFD32F2F;
		ACCENT = dark ? 0xFF81C784 : 0xFF2E7D32;
		GRID = dark ? 0xFF484848 : 0xFFD0D0D0;
		FILL = dark ? 0xFF4A4026 : 0xFFFFF3C4;
		HIGHLIGHT = dark ? 0xFFFFB74D : 0xFFFF6F00;
		ANNOTATION = dark ? 0xFF80CBC4 : 0xFF00695C;
		BACKGROUND = dark ? 0xFF262626 : 0xFFF5F5F5;
		VALUE = dark ? 0xFF90CAF9 : 0xFF0D47A1;
		buildTemplates();
	}

	// ---- the element ------------------------------------------------------------------------

	public abstract void draw(Canvas canvas, float ofx, float ofy, float mag);

	/** Grows the box to hold this element. */
	public abstract void expandBounds(Bound bound);

	public abstract void translate(float dx, float dy);

	/** Mirrors the element across the vertical line x = axis. */
	abstract void mirrorX(float axis);

	/** Turns the element a quarter turn clockwise (y up) about (cx, cy). */
	abstract void rotate(float cx, float cy);

	abstract SchematicElement copy();

	/** The element that a tap at (x, y) selects: null for elements that cannot be selected. */
	public SchematicElement hitTest(float x, float y) {
		return null;
	}

	/** Squared distance from (x, y) to the point the element is selected by. */
	public float distanceSquared(float x, float y) {
		return Float.MAX_VALUE;
	}

	// ---- helpers on templates ---------------------------------------------------------------

	/** A deep copy of a template. */
	public static SchematicElement[] copy(SchematicElement[] template) {
		final SchematicElement[] c = new SchematicElement[template.length];
		for (int i = 0; i < c.length; i++) {
			final SchematicElement e = template[i];
			final SchematicElement e2 = e == null ? null : e.copy();
			c[i] = e2 == null ? e : e2;
		}
		return c;
	}

	/** Turns the elements of a template, in place, a quarter turn clockwise about (cx, cy). */
	public static SchematicElement[] rotate(SchematicElement[] template, float cx, float cy) {
		for (SchematicElement e : template)
			if (e != null)
				e.rotate(cx, cy);
		return template;
	}

	/** Mirrors the elements of a template, in place, across x = axis. */
	public static SchematicElement[] mirror(SchematicElement[] template, float axis) {
		for (SchematicElement e : template)
			if (e != null)
				e.mirrorX(axis);
		return template;
	}

	/** Moves the elements of a template, in place. */
	public static SchematicElement[] translate(SchematicElement[] template, float dx, float dy) {
		for (SchematicElement e : template)
			if (e != null)
				e.translate(dx, dy);
		return template;
	}

	/** A copy of a template with one more pin: a connection dot at (x, y). */
	public static SchematicElement[] addPin(SchematicElement[] template, float x, float y) {
		return join(template, new Junction(x, y));
	}

	/** The elements of both arrays in one new array. */
	static SchematicElement[] join(SchematicElement[] a, SchematicElement... b) {
		final SchematicElement[] c = new SchematicElement[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** A line through the points x0, y0, x1, y1... in the default colour. */
	private static Polyline line(float... xy) {
		final float[] xs = new float[xy.length / 2], ys = new float[xy.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xy[2 * i];
			ys[i] = xy[2 * i + 1];
		}
		return new Polyline(defaultColor, xs, ys);
	}

	/** A copy of a template turned a quarter turn clockwise about the origin. */
	private static SchematicElement[] turned(SchematicElement[] template) {
		return rotate(copy(template), 0, 0);
	}

	/**
	 * A copy of a two-terminal template drawn with its pins 50 apart (-25 to 25 along its axis),
	 * its body centred and its leads made longer so that the pins sit at (-25, 0) and
	 * (length - 25, 0), or, vertical, at (0, 25) and (0, 25 - length).
	 */
	private static SchematicElement[] stretched(SchematicElement[] template, float length, boolean vertical) {
		final float c = length / 2 - 25;
		return vertical ? join(translate(copy(template), 0, -c), line(0, 25, 0, 25 - c), line(0, -25 - c, 0, 25 - length))
			: join(translate(copy(template), c, 0), line(-25, 0, c - 25, 0), line(c + 25, 0, length - 25, 0));
	}

	// ---- the catalogue ----------------------------------------------------------------------
	// Notes' variants
	/** N-channel MOSFET turned, gate up, lying in a rail: gate (0, 25), drain (75, -25), source (-25, -25). */
	public static SchematicElement[] NMOS_TURNED;
	/** NMOS_TURNED mirrored: gate (0, 25), drain (-75, -25), source (25, -25). */
	public static SchematicElement[] NMOS_TURNED_MIRRORED;
	/** MOSFET mirrored, gate down: gate (0, -25), drain (75, 25), source (-25, 25). */
	public static SchematicElement[] MOSFET_MIRRORED;
	/** Small P-channel MOSFET turned, gate up, with a long drain lead: gate (0, 25), source (25, -25), drain (-75, -25). */
	public static SchematicElement[] PMOS_TURNED;
	/** PMOS_TURNED mirrored: gate (0, 25), source (-25, -25), drain (75, -25). */
	public static SchematicElement[] PMOS_TURNED_MIRRORED;
	/** PMOS_TURNED mirrored top to bottom, gate down: gate (0, -25), source (25, 25), drain (-75, 25). */
	public static SchematicElement[] PMOS_TURNED_FLIPPED;
	/** PMOS_SMALL_MIRRORED with a long drain lead: gate (25, 0), source (-25, 25), drain (-25, -75). */
	public static SchematicElement[] PMOS_LONG_DRAIN_MIRRORED;
	/** N-channel JFET with a short source lead: gate (-25, 0), drain (25, 75), source (25, -25). */
	public static SchematicElement[] NJFET_SHORT;
	/** NJFET_SHORT mirrored: gate (25, 0), drain (-25, 75), source (-25, -25). */
	public static SchematicElement[] NJFET_SHORT_MIRRORED;
	/** NJFET_SHORT turned gate up and mirrored: gate (0, 25), drain (-75, -25), source (25, -25). */
	public static SchematicElement[] NJFET_SHORT_TURNED;
	/** N-channel JFET lying in a rail, gate up near its right end: gate (50, 25), channel ends (-25, -25) and (75, -25). */
	public static SchematicElement[] NJFET_LYING;
	/** Light emitting diode, vertical, anode (0, 25), cathode (0, -50). */
	public static SchematicElement[] LED_LONG;
	/** Potentiometer mirrored left to right: ends (25, 0) and (-75, 0), wiper from below (-25, -50). */
	public static SchematicElement[] POTENTIOMETER_REVERSED;
	/** Relay coil, horizontal: leads end at (-25, 0) and (50, 0). */
	public static SchematicElement[] RELAY_COIL_LONG;
	/** Thyristor conducting downward: anode (0, 25), cathode (0, -50), gate (-25, -50). */
	public static SchematicElement[] SCR_DOWN;
	/** Schottky diode drawn 25 to the left: anode (-50, 0), cathode (25, 0). */
	public static SchematicElement[] SCHOTTKY_LEFT;

	/** Resistor, horizontal: leads end at (-25, 0) and (75, 0). */
	public static SchematicElement[] RESISTOR;
	/** Resistor, vertical: leads end at (0, 25) and (0, -75). */
	public static SchematicElement[] RESISTOR_VERTICAL;
	/** Impedance or load box, vertical: leads end at (0, 25) and (0, -75). */
	public static SchematicElement[] IMPEDANCE;
	/** Capacitor, horizontal: leads end at (-25, 0) and (50, 0). */
	public static SchematicElement[] CAPACITOR;
	/** Capacitor, vertical: leads end at (0, 25) and (0, -50). */
	public static SchematicElement[] CAPACITOR_VERTICAL;
	/** Small capacitor, horizontal: leads end at (-25, 0) and (50, 0). */
	public static SchematicElement[] CAPACITOR_SMALL;
	/** Polarized capacitor, vertical, + at the top lead (0, 25), - at (0, -50). */
	public static SchematicElement[] POLARIZED_CAPACITOR;
	/** Polarized capacitor, horizontal: - at (-25, 0), + at (50, 0). */
	public static SchematicElement[] POLARIZED_CAPACITOR_HORIZONTAL;
	/** Inductor, horizontal: leads end at (-25, 0) and (125, 0). */
	public static SchematicElement[] INDUCTOR;
	/** Inductor, vertical: leads end at (0, 25) and (0, -125). */
	public static SchematicElement[] INDUCTOR_VERTICAL;
	/** Short inductor, horizontal: leads end at (-25, 0) and (75, 0). */
	public static SchematicElement[] INDUCTOR_SHORT;
	/** Short inductor, vertical: leads end at (0, -25) and (0, 75). */
	public static SchematicElement[] INDUCTOR_SHORT_UP;
	/** Transformer: primary on the left (-25, 0) and (-25, -100), secondary on the right (75, 0) and (75, -100). */
	public static SchematicElement[] TRANSFORMER;
	/** Transformer turned a quarter turn: windings (0, 25) to (-100, 25) and (0, -75) to (-100, -75). */
	public static SchematicElement[] TRANSFORMER_TURNED;
	/** Forward transformer: primary (-75, 0) to the tap (-75, 50), demagnetising winding on to (-75, 100);
	 * secondary (25, 0) and (25, 100). */
	public static SchematicElement[] FORWARD_TRANSFORMER;
	/** Transformer with a centre-tapped secondary: primary (-25, 0) and (-25, -100), secondary (75, 0), tap (75, -50) and (75, -100). */
	public static SchematicElement[] TRANSFORMER_CENTRE_TAP;
	/** Push-pull transformer, both windings centre-tapped: primary (-25, 0), tap (-25, -50) and (-25, -100);
	 * secondary (75, 0), tap (75, -50) and (75, -100). */
	public static SchematicElement[] PUSH_PULL_TRANSFORMER;
	/** Diode, horizontal, anode (-25, 0), cathode (50, 0). */
	public static SchematicElement[] DIODE;
	/** Diode, horizontal, cathode (-25, 0), anode (50, 0). */
	public static SchematicElement[] DIODE_REVERSED;
	/** Diode, vertical, anode (0, -50), cathode (0, 25). */
	public static SchematicElement[] DIODE_VERTICAL;
	/** Schottky diode, horizontal, anode (-25, 0), cathode (50, 0). */
	public static SchematicElement[] SCHOTTKY;
	/** Schottky diode, vertical as DIODE_VERTICAL: cathode (0, 25), anode (0, -50). */
	public static SchematicElement[] SCHOTTKY_VERTICAL;
	/** Diode, vertical, conducting downward: anode (0, 25), cathode (0, -50). */
	public static SchematicElement[] DIODE_VERTICAL_REVERSED;
	/** Zener diode, vertical, anode (0, -50), cathode (0, 25). */
	public static SchematicElement[] ZENER_DIODE;
	/** Light-emitting diode, horizontal: anode (-25, 0), cathode (50, 0). */
	public static SchematicElement[] LED;
	/** NPN transistor: base (-25, 0), collector (25, 50), emitter (25, -50). */
	public static SchematicElement[] NPN;
	/** NPN transistor with the base on the right (25, 0): collector (-25, 50), emitter (-25, -50). */
	public static SchematicElement[] NPN_MIRRORED;
	/** NPN transistor turned, base down: base (0, -25), collector (-50, 25), emitter (50, 25). */
	public static SchematicElement[] NPN_BASE_DOWN;
	/** NPN_BASE_DOWN mirrored: base (0, -25), collector (50, 25), emitter (-50, 25). */
	public static SchematicElement[] NPN_BASE_DOWN_MIRRORED;
	/** NPN transistor turned, base up: base (0, 25), collector (50, -25), emitter (-50, -25). */
	public static SchematicElement[] NPN_BASE_UP;
	/** NPN_BASE_UP mirrored: base (0, 25), collector (-50, -25), emitter (50, -25). */
	public static SchematicElement[] NPN_BASE_UP_MIRRORED;
	/** NPN transistor with a longer collector lead: base (-25, 0), collector (25, 75), emitter (25, -50). */
	public static SchematicElement[] NPN_LONG_COLLECTOR;
	/** NPN transistor drawn 25 higher: base (-25, 25), collector (25, 75), emitter (25, -25). */
	public static SchematicElement[] NPN_SHIFTED;
	/** NPN transistor with a long collector and a short emitter lead: base (-25, 0), collector (25, 75), emitter (25, -25). */
	public static SchematicElement[] TRANSISTOR;
	/** PNP transistor: base (-25, 0), emitter (25, 50), collector (25, -50). */
	public static SchematicElement[] PNP;
	/** PNP transistor with the base on the right (25, 0): emitter (-25, 50), collector (-25, -50). */
	public static SchematicElement[] PNP_MIRRORED;
	/** PNP transistor turned, base down: base (0, -25), emitter (-50, 25), collector (50, 25). */
	public static SchematicElement[] PNP_BASE_DOWN;
	/** N-channel MOSFET, source to ground below: gate (-25, 0), drain (25, 75), source (25, -25). */
	public static SchematicElement[] NMOS;
	/** N-channel MOSFET lying in a rail, gate down: drain (-75, 25), source (25, 25), gate (0, -25). */
	public static SchematicElement[] MOSFET;
	/** N-channel MOSFET turned, gate up: gate (0, 25), drain (75, -25), source (-75, -25). */
	public static SchematicElement[] NMOS_GATE_UP;
	/** N-channel MOSFET turned, gate down: gate (0, -25), drain (-75, 25), source (75, 25). */
	public static SchematicElement[] NMOS_GATE_DOWN;
	/** P-channel MOSFET: gate (-25, 0), source (25, 75), drain (25, -75). */
	public static SchematicElement[] PMOS;
	/** P-channel MOSFET turned, gate down: gate (0, -25), source (-75, 25), drain (75, 25). */
	public static SchematicElement[] PMOS_GATE_DOWN;
	/** PMOS_GATE_DOWN mirrored: gate (0, -25), source (75, 25), drain (-75, 25). */
	public static SchematicElement[] PMOS_GATE_DOWN_MIRRORED;
	/** Small P-channel MOSFET with the gate on the right (25, 0): source (-25, 25), drain (-25, -25). */
	private static SchematicElement[] PMOS_SMALL_MIRRORED;
	/** P-channel MOSFET with a short drain lead: gate (-25, 0), source (25, 75), drain (25, -25). */
	public static SchematicElement[] FET_SYMBOL_P;
	/** N-channel JFET: gate (-25, 0), drain (25, 75), source (25, -75). */
	public static SchematicElement[] NJFET;
	/** P-channel JFET: gate (-25, 0), source (25, 75), drain (25, -75). */
	public static SchematicElement[] PJFET;
	/** Thyristor: anode (0, -25), cathode (0, 25), gate (25, 20). */
	public static SchematicElement[] SCR;
	/** Operational amplifier: inverting input (-50, -25), non-inverting input (-50, -75), output (150, -50). */
	public static SchematicElement[] OPAMP;
	/** Operational amplifier with the non-inverting input on top (-50, -25), inverting (-50, -75); output (150, -50). */
	public static SchematicElement[] OPAMP_MIRRORED;
	/** Operational amplifier mirrored left to right, output on the left: inverting input (50, -25),
	 * non-inverting input (50, -75), output (-150, -50). */
	public static SchematicElement[] OP_AMP_ALT;
	/** OP_AMP_ALT with the non-inverting input on top: non-inverting input (50, -25), inverting input (50, -75), output (-150, -50). */
	public static SchematicElement[] OPAMP_ALT;
	/** Operational amplifier mirrored top to bottom, above its origin: inverting input (-50, 25),
	 * non-inverting input (-50, 75), output (150, 50). */
	public static SchematicElement[] OPAMP_FLIPPED;
	/** Comparator drawn pointing up: inverting input (25, -50), non-inverting input (75, -50), output (50, 150). */
	public static SchematicElement[] COMPARATOR;
	/** Transconductance amplifier: inputs as OPAMP, current output (150, -50). */
	public static SchematicElement[] OTA;
	/** Fully differential amplifier: inputs as OPAMP, outputs (100, -25) and (100, -75). */
	public static SchematicElement[] DIFF_AMP;
	/** Instrumentation amplifier, tall: inverting input (-50, -25), non-inverting input (-50, -175),
	 * gain resistor pins (25, -75) and (-75, -75), reference (75, -175), output (150, -100). */
	public static SchematicElement[] INSTRUMENTATION_AMP;
	/** Differential line driver: input (-25, -50), outputs + (100, -25) and - (100, -75). */
	public static SchematicElement[] LINE_DRIVER;
	/** Differential line receiver: inputs + (-50, -25) and - (-50, -75), output (75, -50). */
	public static SchematicElement[] LINE_RECEIVER;
	/** Converter controller box: input (25, 200) and switch (175, 200) on top, enable (-50, 50) on the
	 * left, timing resistor (250, 50) and feedback (250, 100) on the right, ground (100, -50) below. */
	public static SchematicElement[] IC;
	/** Small integrated circuit box with pins (-50, -25), (-50, -75), (100, -25) and (100, -75). */
	public static SchematicElement[] IC_SMALL;
	/** Voltage regulator box: output (150, 150) and feedback (150, 50) on the right, ground (50, -50) below. */
	public static SchematicElement[] REGULATOR;
	/** Shunt reference: cathode (0, 50), anode (0, -50), reference (-50, 0). */
	public static SchematicElement[] SHUNT_REGULATOR;
	/** Optocoupler: LED anode (-50, 25), cathode (-50, -25); transistor collector (50, 25), emitter (50, -25). */
	private static SchematicElement[] OPTOCOUPLER;
	/** Optocoupler with long leads: LED anode (0, 50), cathode (0, -100); transistor collector (100, 50), emitter (100, -100). */
	public static SchematicElement[] OPTOCOUPLER_LONG_LEADS;
	/** Ground, connected at the origin, bars below. */
	public static SchematicElement[] GROUND;
	/** Ground, connected at the origin, bars to the left. */
	public static SchematicElement[] GROUND_LEFT;
	/** Ground, connected at the origin, bars above. */
	public static SchematicElement[] GROUND_UP;
	/** Chassis or isolated ground, connected at the origin. */
	public static SchematicElement[] CHASSIS_GROUND;
	/** Terminal or node: an open circle at the origin. */
	public static SchematicElement[] TERMINAL;
	/** Connection dot at the origin. */
	public static SchematicElement[] JUNCTION;
	/** Lead from a terminal down to (0, -25). */
	public static SchematicElement[] LEAD_DOWN;
	/** Lead from a terminal up to (0, 25). */
	public static SchematicElement[] LEAD_UP;
	/** Voltage source, + at (0, 25), - at (0, -25). */
	public static SchematicElement[] VOLTAGE_SOURCE;
	/** Voltage source with long leads, + at (0, 50), - at (0, -50). */
	public static SchematicElement[] VOLTAGE;
	/** Current source driving current up: leads end at (0, 50) and (0, -50). */
	public static SchematicElement[] CURRENT_SOURCE;
	/** Current source, horizontal, driving current to the right: leads end at (-50, 0) and (50, 0). */
	public static SchematicElement[] CURRENT;
	/** Current limiter, vertical, driving current down: leads end at (0, 50) and (0, -50). */
	public static SchematicElement[] CURRENT_LIMITER;
	/** Sine wave source between (0, 50) and (0, -50). */
	public static SchematicElement[] SINE_SOURCE;
	/** Pulse or square wave source between (0, 50) and (0, -50). */
	public static SchematicElement[] PULSE_SOURCE;
	/** Arrow marking a current to the right. */
	public static SchematicElement[] CURRENT_ARROW;
	/** Switch, horizontal: (-25, 0) to (50, 0). */
	public static SchematicElement[] SWITCH;
	/** Switch, vertical: (0, 25) to (0, -50). */
	public static SchematicElement[] SWITCH_VERTICAL;
	/** Relay coil, horizontal: leads end at (-25, 0) and (25, 0). */
	private static SchematicElement[] RELAY_COIL;
	/** Potentiometer, horizontal: ends (-25, 0) and (75, 0), wiper from below (25, -50). */
	public static SchematicElement[] POTENTIOMETER;
	/** Potentiometer mirrored top to bottom: ends (-25, 0) and (75, 0), wiper from above (25, 50). */
	public static SchematicElement[] POTENTIOMETER_MIRRORED;
	/** Potentiometer, vertical: ends (0, 25) and (0, -75), wiper from the right (50, -25). */
	public static SchematicElement[] POTENTIOMETER_VERTICAL;
	/** Sensing resistor (R + dR), vertical, arrow rising to the right: leads end at (0, 25) and (0, -75). */
	public static SchematicElement[] SENSOR;
	/** Sensing resistor mirrored, arrow rising to the left: leads end at (0, 25) and (0, -75). */
	public static SchematicElement[] SENSOR_MIRRORED;
	/** Frequency-dependent negative resistor (four plates): leads end at (0, 25) and (0, -75). */
	public static SchematicElement[] FDNR;
	/** FDNR with long leads: (0, 50) and (0, -100). */
	public static SchematicElement[] FDNR_LONG;
	/** Quartz crystal, horizontal: leads end at (-25, 0) and (50, 0). */
	public static SchematicElement[] CRYSTAL;
	/** Ammeter, horizontal, with long leads between (-50, 0) and (50, 0). */
	public static SchematicElement[] AMMETER;
	/** Voltmeter between (0, 25) and (0, -25). */
	private static SchematicElement[] VOLTMETER;
	/** Thermometer: bulb at the bottom. */
	public static SchematicElement[] THERMOMETER;

	// Tools' variants
	/** Voltmeter with long leads between (0, 50) and (0, -50). */
	public static SchematicElement[] VOLTMETER_SYMBOL;
	/** Switch, vertical, with long leads between (0, 50) and (0, -50). */
	public static SchematicElement[] SWITCH_VERTICAL_LONG;
	/** Input or output port: two terminals with leads to (0, 50) and (0, -50). */
	public static SchematicElement[] INPUT;
	/** NPN phototransistor, no base lead: collector (25, 50), emitter (25, -50). */
	public static SchematicElement[] PHOTOTRANSISTOR;

	static void buildTemplates() {
		final int w = defaultColor;
		RESISTOR = new SchematicElement[] {
			new Polyline(w, new float[] { -25, -15, -12.5f, -7.5f, -2.5f, 2.5f, 7.5f, 12.5f, 15, 25 },
				new float[] { 0, 0, 7, -7, 7, -7, 7, -7, 0, 0 }) };
		RESISTOR_VERTICAL = turned(RESISTOR);
		IMPEDANCE = new SchematicElement[] { line(0, 25, 0, 15), line(0, -15, 0, -25), new Rectangle(w, -8, -15, 8, 15) };
		CAPACITOR = new SchematicElement[] { line(-25, 0, -5, 0), line(5, 0, 25, 0), line(-5, -15, -5, 15), line(5, -15, 5, 15) };
		CAPACITOR_VERTICAL = turned(CAPACITOR);
		CAPACITOR_SMALL = new SchematicElement[] { line(-25, 0, -4, 0), line(4, 0, 25, 0), line(-4, -9, -4, 9), line(4, -9, 4, 9) };
		POLARIZED_CAPACITOR = new SchematicElement[] { line(0, 25, 0, 5), line(-15, 5, 15, 5), new Ellipse(0, -25, 30, 18, 240, 60f, w),
			line(0, -7, 0, -25), line(-15, 12, -7, 12), line(-11, 8, -11, 16) };
		POLARIZED_CAPACITOR_HORIZONTAL = turned(POLARIZED_CAPACITOR);
		INDUCTOR = new SchematicElement[] { line(-25, 0, -20, 0), line(20, 0, 25, 0), new Ellipse(-15, 0, 5, 180, 180, w),
			new Ellipse(-5, 0, 5, 180, 180, w), new Ellipse(5, 0, 5, 180, 180, w), new Ellipse(15, 0, 5, 180, 180, w) };
		INDUCTOR_VERTICAL = turned(INDUCTOR);
		TRANSFORMER = new SchematicElement[] { line(-25, 25, -10, 25, -10, 20), line(-25, -25, -10, -25, -10, -20),
			new Ellipse(-10, 15, 5, 270, 180, w), new Ellipse(-10, 5, 5, 270, 180, w), new Ellipse(-10, -5, 5, 270, 180, w), new Ellipse(-10, -15, 5, 270, 180, w),
			line(25, 25, 10, 25, 10, 20), line(25, -25, 10, -25, 10, -20),
			new Ellipse(10, 15, 5, 90, 180, w), new Ellipse(10, 5, 5, 90, 180, w), new Ellipse(10, -5, 5, 90, 180, w), new Ellipse(10, -15, 5, 90, 180, w),
			line(-2, -20, -2, 20), line(2, -20, 2, 20) };
		TRANSFORMER = join(translate(TRANSFORMER, 25, -50), line(-25, 0, 0, 0, 0, -25), line(-25, -100, 0, -100, 0, -75),
			line(75, 0, 50, 0, 50, -25), line(75, -100, 50, -100, 50, -75));
		TRANSFORMER_TURNED = turned(TRANSFORMER);
		FORWARD_TRANSFORMER = join(rotate(turned(TRANSFORMER), 0, 0), line(-75, 50, -35, 50));
		TRANSFORMER_CENTRE_TAP = join(copy(TRANSFORMER), line(75, -50, 35, -50));
		PUSH_PULL_TRANSFORMER = join(copy(TRANSFORMER_CENTRE_TAP), line(-25, -50, 15, -50));
		DIODE = new SchematicElement[] { line(-25, 0, 25, 0), new DashedLine(w, w, 2, new float[] { -10, -10, 10 }, new float[] { -12, 12, 0 }), line(10, -12, 10, 12) };
		DIODE_REVERSED = mirror(copy(DIODE), 0);
		DIODE_VERTICAL = rotate(rotate(rotate(copy(DIODE), 0, 0), 0, 0), 0, 0);
		DIODE_VERTICAL_REVERSED = turned(DIODE);
		SCHOTTKY = new SchematicElement[] { line(-25, 0, 25, 0), new DashedLine(w, w, 2, new float[] { -10, -10, 10 }, new float[] { -12, 12, 0 }),
			line(5, 8, 5, 12, 10, 12, 10, -12, 15, -12, 15, -8) };
		SCHOTTKY_VERTICAL = rotate(rotate(turned(SCHOTTKY), 0, 0), 0, 0);
		ZENER_DIODE = rotate(rotate(rotate(new SchematicElement[] { line(-25, 0, 25, 0), new DashedLine(w, w, 2, new float[] { -10, -10, 10 }, new float[] { -12, 12, 0 }),
			line(5, -15, 10, -12, 10, 12, 15, 15) }, 0, 0), 0, 0), 0, 0);
		LED = rotate(copy(DIODE), 0, 0);
		LED = join(LED, new ArrowLine(w, 2, new float[] { 8, 20 }, new float[] { 0, 8 }).setArrows(0, 1),
			new ArrowLine(w, 2, new float[] { 8, 20 }, new float[] { -8, 0 }).setArrows(0, 1));
		LED = rotate(rotate(turned(LED), 0, 0), 0, 0);
		final SchematicElement[] npn = { line(-25, 0, 0, 0), new Polyline(w, 5, new float[] { 0, 0 }, new float[] { -15, 15 }),
			line(0, 6, 25, 25, 25, 50), new ArrowLine(w, new float[] { 0, 22 }, new float[] { -6, -23 }).setArrows(0, 1), line(22, -23, 25, -25),
			new Ellipse(12, 0, 24, 0, 360, w, 2f) };
		NPN = join(npn, line(25, -25, 25, -50));
		TRANSISTOR = join(copy(npn), line(25, 50, 25, 75));
		NPN_MIRRORED = mirror(copy(NPN), 0);
		NPN_BASE_DOWN = rotate(rotate(turned(NPN), 0, 0), 0, 0);
		NPN_BASE_DOWN_MIRRORED = mirror(copy(NPN_BASE_DOWN), 0);
		NPN_BASE_UP = turned(NPN);
		NPN_BASE_UP_MIRRORED = mirror(turned(NPN), 0);
		NPN_SHIFTED = translate(copy(NPN), 0, 25);
		NPN_LONG_COLLECTOR = join(copy(NPN), line(25, 50, 25, 75));
		PNP = new SchematicElement[] { line(-25, 0, 0, 0), new Polyline(w, 5, new float[] { 0, 0 }, new float[] { -15, 15 }),
			line(0, -6, 25, -25, 25, -50), new ArrowLine(w, new float[] { 25, 3 }, new float[] { 25, 7 }).setArrows(0, 1), line(25, 25, 25, 50),
			new Ellipse(12, 0, 24, 0, 360, w, 2f) };
		PNP_MIRRORED = mirror(copy(PNP), 0);
		PNP_BASE_DOWN = rotate(rotate(turned(PNP), 0, 0), 0, 0);
		NMOS = new SchematicElement[] { line(-25, 0, 13, 0), line(13, -12, 13, 12),
			line(19, 8, 19, 14), line(19, -3, 19, 3), line(19, -8, 19, -14), line(19, 11, 25, 11, 25, 75), line(19, -11, 25, -11, 25, -25),
			new ArrowLine(w, 2, new float[] { 25, 19 }, new float[] { 0, 0 }).setArrows(0, 1), line(25, 0, 25, -11) };
		MOSFET = rotate(rotate(turned(NMOS), 0, 0), 0, 0);
		final SchematicElement[] nmosLong = join(copy(NMOS), line(25, -25, 25, -75));
		NMOS_GATE_UP = turned(nmosLong);
		NMOS_GATE_DOWN = rotate(rotate(turned(nmosLong), 0, 0), 0, 0);
		PMOS = new SchematicElement[] { line(-25, 0, 13, 0), line(13, -12, 13, 12),
			line(19, 8, 19, 14), line(19, -3, 19, 3), line(19, -8, 19, -14), line(19, 11, 25, 11, 25, 75), line(19, -11, 25, -11, 25, -75),
			new ArrowLine(w, 2, new float[] { 19, 25 }, new float[] { 0, 0 }).setArrows(0, 1), line(25, 0, 25, 11) };
		PMOS_GATE_DOWN = rotate(rotate(turned(PMOS), 0, 0), 0, 0);
		PMOS_GATE_DOWN_MIRRORED = mirror(copy(PMOS_GATE_DOWN), 0);
		PMOS_SMALL_MIRRORED = mirror(new SchematicElement[] { line(-25, 0, 13, 0), line(13, -12, 13, 12),
			line(19, 8, 19, 14), line(19, -3, 19, 3), line(19, -8, 19, -14), line(19, 11, 25, 11, 25, 25), line(19, -11, 25, -11, 25, -25),
			new ArrowLine(w, 2, new float[] { 19, 25 }, new float[] { 0, 0 }).setArrows(0, 1), line(25, 0, 25, 11) }, 0);
		FET_SYMBOL_P = join(mirror(copy(PMOS_SMALL_MIRRORED), 0), line(25, 25, 25, 75));
		NJFET = new SchematicElement[] { new ArrowLine(w, new float[] { -25, 17 }, new float[] { 0, 0 }).setArrows(0, 1),
			new Polyline(w, 4, new float[] { 19, 19 }, new float[] { -15, 15 }), line(19, 10, 25, 10, 25, 75), line(19, -10, 25, -10, 25, -75) };
		PJFET = new SchematicElement[] { line(-25, 0, 5, 0), new ArrowLine(w, new float[] { 17, 5 }, new float[] { 0, 0 }).setArrows(0, 1),
			new Polyline(w, 4, new float[] { 19, 19 }, new float[] { -15, 15 }), line(19, 10, 25, 10, 25, 75), line(19, -10, 25, -10, 25, -75) };
		SCR = join(copy(DIODE_VERTICAL), line(10, 10, 25, 20));
		OPAMP = new SchematicElement[] { new Polyline(w, new float[] { -35, -35, 85, -35 }, new float[] { 5, -105, -50, 5 }),
			line(-50, -25, -35, -25), line(-50, -75, -35, -75), line(85, -50, 150, -50),
			line(-30, -25, -20, -25), line(-30, -75, -20, -75), line(-25, -80, -25, -70) };
		OPAMP_MIRRORED = new SchematicElement[] { new Polyline(w, new float[] { -35, -35, 85, -35 }, new float[] { 5, -105, -50, 5 }),
			line(-50, -25, -35, -25), line(-50, -75, -35, -75), line(85, -50, 150, -50),
			line(-30, -75, -20, -75), line(-30, -25, -20, -25), line(-25, -30, -25, -20) };
		OPAMP_FLIPPED = mirror(rotate(rotate(copy(OPAMP), 0, 0), 0, 0), 0);
		COMPARATOR = rotate(rotate(turned(OPAMP), 0, 0), 0, 0);
		OP_AMP_ALT = mirror(copy(OPAMP), 0);
		OPAMP_ALT = mirror(copy(OPAMP_MIRRORED), 0);
		OTA = join(copy(OPAMP), new Ellipse(85, -50, 6, 0, 360, w, 2f));
		DIFF_AMP = new SchematicElement[] { new Polyline(w, new float[] { -35, -35, 85, -35 }, new float[] { 5, -105, -50, 5 }),
			line(-50, -25, -35, -25), line(-50, -75, -35, -75), line(-30, -25, -20, -25), line(-30, -75, -20, -75), line(-25, -80, -25, -70),
			line(30.5f, -25, 100, -25), line(30.5f, -75, 100, -75) };
		INSTRUMENTATION_AMP = new SchematicElement[] { new Polyline(w, new float[] { 25, 25, 135, 25 }, new float[] { 10, -210, -100, 10 }),
			line(-50, -25, 25, -25), line(-50, -175, 25, -175), line(135, -100, 150, -100), line(75, -160, 75, -175),
			line(-75, -75, -75, -125, 25, -125), line(30, -25, 40, -25), line(30, -175, 40, -175), line(35, -180, 35, -170) };
		LINE_DRIVER = new SchematicElement[] { new Polyline(w, new float[] { 0, 0, 75, 0 }, new float[] { 0, -100, -50, 0 }),
			line(-25, -50, 0, -50), line(37.5f, -25, 100, -25), line(37.5f, -75, 100, -75),
			line(50, -15, 60, -15), line(55, -20, 55, -10), line(50, -85, 60, -85) };
		LINE_RECEIVER = new SchematicElement[] { new Polyline(w, new float[] { -25, -25, 50, -25 }, new float[] { 0, -100, -50, 0 }),
			line(-50, -25, -25, -25), line(-50, -75, -25, -75), line(50, -50, 75, -50),
			line(-20, -25, -10, -25), line(-15, -30, -15, -20), line(-20, -75, -10, -75) };
		IC = new SchematicElement[] { new Rectangle(w, 0, 0, 225, 200), line(-50, 50, 0, 50), line(100, 0, 100, -50), line(225, 100, 250, 100), line(225, 50, 250, 50) };
		IC_SMALL = new SchematicElement[] { new Rectangle(w, -35, -100, 85, 0), line(-50, -25, -35, -25), line(-50, -75, -35, -75),
			line(85, -25, 100, -25), line(85, -75, 100, -75) };
		REGULATOR = new SchematicElement[] { new Rectangle(w, -50, 0, 150, 200), line(50, 0, 50, -50) };
		SHUNT_REGULATOR = join(rotate(rotate(rotate(new SchematicElement[] { line(-25, 0, 25, 0), new DashedLine(w, w, 2, new float[] { -10, -10, 10 }, new float[] { -12, 12, 0 }),
			line(5, -15, 10, -12, 10, 12, 15, 15) }, 0, 0), 0, 0), 0, 0), line(0, 0, -25, 0));
		OPTOCOUPLER = new SchematicElement[] { new Rectangle(w, -40, -40, 40, 40), line(-50, 25, -20, 25, -20, 10), line(-50, -25, -20, -25, -20, -10),
			new DashedLine(w, w, 2, new float[] { -30, -10, -20 }, new float[] { 8, 8, -8 }), line(-30, -8, -10, -8),
			new ArrowLine(w, 2, new float[] { -5, 8 }, new float[] { 0, 0 }).setArrows(0, 1),
			line(15, -12, 15, 12), line(15, 5, 25, 15, 25, 25, 50, 25), new ArrowLine(w, 2, new float[] { 15, 25 }, new float[] { -5, -15 }).setArrows(0, 1),
			line(25, -15, 25, -25, 50, -25) };
		OPTOCOUPLER_LONG_LEADS = join(translate(copy(OPTOCOUPLER), 50, -25), line(0, 0, 0, 50), line(0, -50, 0, -100), line(100, 0, 100, 50), line(100, -50, 100, -100));
		GROUND = new SchematicElement[] { line(0, 0, 0, -10), line(-15, -10, 15, -10), line(-9, -16, 9, -16), line(-3, -22, 3, -22) };
		GROUND_LEFT = rotate(copy(GROUND), 0, 0);
		GROUND_UP = rotate(rotate(copy(GROUND), 0, 0), 0, 0);
		CHASSIS_GROUND = new SchematicElement[] { line(0, 0, 0, -10), line(-15, -10, 15, -10), line(-15, -10, -21, -20), line(0, -10, -6, -20), line(15, -10, 9, -20) };
		TERMINAL = new SchematicElement[] { new Ellipse(0, 0, 5, 0, 360, w, 2f) };
		JUNCTION = new SchematicElement[] { new Junction(0, 0) };
		LEAD_DOWN = new SchematicElement[] { line(0, -5, 0, -25) };
		LEAD_UP = new SchematicElement[] { line(0, 5, 0, 25) };
		VOLTAGE_SOURCE = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25),
			line(-4, 7, 4, 7), line(0, 3, 0, 11), line(-4, -7, 4, -7) };
		VOLTAGE = join(copy(VOLTAGE_SOURCE), line(0, 25, 0, 50), line(0, -25, 0, -50));
		CURRENT_SOURCE = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25),
			new ArrowLine(w, 2, new float[] { 0, 0 }, new float[] { -9, 9 }).setArrows(0, 1) };
		CURRENT_LIMITER = join(rotate(rotate(copy(CURRENT_SOURCE), 0, 0), 0, 0), line(0, 25, 0, 50), line(0, -25, 0, -50));
		CURRENT = join(turned(CURRENT_SOURCE), line(-25, 0, -50, 0), line(25, 0, 50, 0));
		SINE_SOURCE = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25),
			new Ellipse(-4, 0, 4, 180, 180, w, 2f), new Ellipse(4, 0, 4, 0, 180, w, 2f) };
		PULSE_SOURCE = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25),
			new Polyline(w, 2, new float[] { -9, -4, -4, 4, 4, 9 }, new float[] { -4, -4, 4, 4, -4, -4 }) };
		CURRENT_ARROW = new SchematicElement[] { new ArrowLine(ARROW, 2, new float[] { -12, 12 }, new float[] { 0, 0 }).setArrows(0, 2) };
		SWITCH = new SchematicElement[] { line(-25, 0, -12, 0), line(12, 0, 25, 0), new Ellipse(-12, 0, 2, 0, 360, w, 2f), new Ellipse(12, 0, 2, 0, 360, w, 2f), line(-12, 0, 12, 12) };
		SWITCH_VERTICAL = turned(SWITCH);
		RELAY_COIL = new SchematicElement[] { line(-25, 0, -15, 0), line(15, 0, 25, 0), new Rectangle(w, -15, -10, 15, 10), line(-15, -10, 15, 10) };
		POTENTIOMETER = join(translate(copy(RESISTOR), 25, 0), line(-25, 0, 0, 0), line(50, 0, 75, 0),
			new ArrowLine(w, new float[] { 25, 25 }, new float[] { -50, -9 }).setArrows(0, 2));
		POTENTIOMETER_MIRRORED = rotate(rotate(copy(POTENTIOMETER), 25, 0), 25, 0);
		POTENTIOMETER_VERTICAL = mirror(turned(POTENTIOMETER), 0);
		SENSOR = join(copy(RESISTOR_VERTICAL), new ArrowLine(w, new float[] { -15, 15 }, new float[] { -18, 18 }).setArrows(0, 1));
		SENSOR_MIRRORED = mirror(copy(SENSOR), 0);
		FDNR = new SchematicElement[] { line(0, 25, 0, -13), line(0, -37, 0, -75), line(-15, -13, 15, -13), line(-15, -21, 15, -21),
			line(-15, -29, 15, -29), line(-15, -37, 15, -37) };
		FDNR_LONG = join(translate(copy(FDNR), 0, 25), line(0, -50, 0, -100));
		CRYSTAL = new SchematicElement[] { line(-25, 0, -10, 0), line(10, 0, 25, 0), line(-10, -12, -10, 12), line(10, -12, 10, 12), new Rectangle(w, -6, -8, 6, 8) };
		AMMETER = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25), new TextLabel(w, 0, 0, "A", 10) };
		VOLTMETER = new SchematicElement[] { new Ellipse(0, 0, 15, 0, 360, w), line(0, 15, 0, 25), line(0, -15, 0, -25), new TextLabel(w, 0, 0, "V", 10) };
		THERMOMETER = new SchematicElement[] { new Ellipse(0, -20, 8, 0, 360, w), new Rectangle(w, -4, -13, 4, 25), line(0, -20, 0, 10) };
		// The two-terminal parts reach the pins their callers wire to; the parts built above from them keep the short form.
		RESISTOR = stretched(RESISTOR, 100, false);
		CAPACITOR = stretched(CAPACITOR, 75, false);
		CAPACITOR_SMALL = stretched(CAPACITOR_SMALL, 75, false);
		INDUCTOR_SHORT = stretched(INDUCTOR, 100, false);
		INDUCTOR_SHORT_UP = rotate(rotate(turned(INDUCTOR_SHORT), 0, 0), 0, 0);
		INDUCTOR = stretched(INDUCTOR, 150, false);
		DIODE = stretched(DIODE, 75, false);
		DIODE_REVERSED = stretched(DIODE_REVERSED, 75, false);
		SCHOTTKY = stretched(SCHOTTKY, 75, false);
		SWITCH = stretched(SWITCH, 75, false);
		LED = stretched(LED, 75, false);
		POLARIZED_CAPACITOR_HORIZONTAL = stretched(POLARIZED_CAPACITOR_HORIZONTAL, 75, false);
		RESISTOR_VERTICAL = stretched(RESISTOR_VERTICAL, 100, true);
		IMPEDANCE = stretched(IMPEDANCE, 100, true);
		CAPACITOR_VERTICAL = stretched(CAPACITOR_VERTICAL, 75, true);
		POLARIZED_CAPACITOR = stretched(POLARIZED_CAPACITOR, 75, true);
		INDUCTOR_VERTICAL = stretched(INDUCTOR_VERTICAL, 150, true);
		DIODE_VERTICAL = stretched(DIODE_VERTICAL, 75, true);
		DIODE_VERTICAL_REVERSED = stretched(DIODE_VERTICAL_REVERSED, 75, true);
		SCHOTTKY_VERTICAL = stretched(SCHOTTKY_VERTICAL, 75, true);
		ZENER_DIODE = stretched(ZENER_DIODE, 75, true);
		SWITCH_VERTICAL = stretched(SWITCH_VERTICAL, 75, true);
		SENSOR = stretched(SENSOR, 100, true);
		SENSOR_MIRRORED = stretched(SENSOR_MIRRORED, 100, true);
		CRYSTAL = stretched(CRYSTAL, 75, false);
		SHUNT_REGULATOR = join(SHUNT_REGULATOR, line(0, 25, 0, 50), line(0, -25, 0, -50), line(-25, 0, -50, 0));
		CURRENT_SOURCE = join(CURRENT_SOURCE, line(0, 25, 0, 50), line(0, -25, 0, -50));
		SINE_SOURCE = join(SINE_SOURCE, line(0, 25, 0, 50), line(0, -25, 0, -50));
		PULSE_SOURCE = join(PULSE_SOURCE, line(0, 25, 0, 50), line(0, -25, 0, -50));
		// Tools' variants
		VOLTMETER_SYMBOL = join(copy(VOLTMETER), line(0, 25, 0, 50), line(0, -25, 0, -50));
		AMMETER = join(turned(AMMETER), line(-25, 0, -50, 0), line(25, 0, 50, 0));
		SWITCH_VERTICAL_LONG = join(translate(copy(SWITCH_VERTICAL), 0, 12.5f), line(0, 37.5f, 0, 50), line(0, -37.5f, 0, -50));
		INPUT = join(translate(join(copy(TERMINAL), copy(LEAD_UP)), 0, 25), translate(join(copy(TERMINAL), copy(LEAD_DOWN)), 0, -25));
		PHOTOTRANSISTOR = join(copy(java.util.Arrays.copyOfRange(NPN, 1, NPN.length)),
			new ArrowLine(w, 2, new float[] { -30, -14 }, new float[] { 30, 14 }).setArrows(0, 1),
			new ArrowLine(w, 2, new float[] { -20, -4 }, new float[] { 40, 24 }).setArrows(0, 1));
		// Notes' variants (built last: they are made from the finished entries above)
		NMOS_TURNED = turned(NMOS);
		NMOS_TURNED_MIRRORED = mirror(turned(NMOS), 0);
		MOSFET_MIRRORED = mirror(copy(MOSFET), 0);
		PMOS_TURNED = join(turned(mirror(copy(PMOS_SMALL_MIRRORED), 0)), line(-25, -25, -75, -25));
		PMOS_TURNED_FLIPPED = mirror(rotate(rotate(copy(PMOS_TURNED), 0, 0), 0, 0), 0);
		PMOS_TURNED_MIRRORED = mirror(copy(PMOS_TURNED), 0);
		PMOS_LONG_DRAIN_MIRRORED = join(copy(PMOS_SMALL_MIRRORED), line(-25, -25, -25, -75));
		NJFET_SHORT = join(java.util.Arrays.copyOf(copy(NJFET), 3), line(19, -10, 25, -10, 25, -25));
		NJFET_SHORT_MIRRORED = mirror(copy(NJFET_SHORT), 0);
		NJFET_SHORT_TURNED = mirror(turned(NJFET_SHORT), 0);
		NJFET_LYING = translate(copy(NJFET_SHORT_TURNED), 50, 0);
		LED_LONG = turned(LED);
		POTENTIOMETER_REVERSED = mirror(copy(POTENTIOMETER), 0);
		RELAY_COIL_LONG = stretched(RELAY_COIL, 75, false);
		SCR_DOWN = join(copy(DIODE_VERTICAL_REVERSED), line(-12, -22.5f, -25, -35.5f, -25, -50));
		SCHOTTKY_LEFT = translate(copy(SCHOTTKY), -25, 0);
	}
}
