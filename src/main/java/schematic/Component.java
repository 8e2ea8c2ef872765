package schematic;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * A symbol placed at (x, y) with its name and value texts. The symbol is a template of elements
 * drawn around the origin; the component draws a copy moved to its place. Computed values come in
 * as rows {key, text}: the row keyed "$V" is the value shown at the value offset, and a row whose
 * key is the text of one of the extra labels is shown at that label. Other rows are not drawn.
 */
public final class Component extends SchematicElement implements Labeled {

	/** An extra line of text at an offset from the component, filled by the row of its key. */
	public static final class ComponentLabel implements java.io.Serializable {
		final String text;
		final float dx, dy;
		final int align;
		/** The value shown until a computed one comes in, or null. */
		private String fixedValue;
		String value;

		public ComponentLabel(String text, float dx, float dy) {
			this(text, dx, dy, 0);
		}

		/** A label that shows a fixed value until a computed one comes in. */
		public ComponentLabel(String text, float dx, float dy, String value) {
			this(text, dx, dy, 0);
			this.fixedValue = value;
		}

		public ComponentLabel(String text, float dx, float dy, int align) {
			this.text = text;
			this.dx = dx;
			this.dy = dy;
			this.align = align;
		}

		String shownText() {
			final String v = value != null ? value : fixedValue;
			return v == null ? text : text + " = " + v;
		}
	}

	private static final String VALUE_KEY = "$V";
	private float x, y;
	private final String name;
	private final float nameDx, nameDy, valueDx, valueDy;
	private final int align;
	private final ComponentLabel[] labels;
	private SchematicElement[] parts;
	private String value;

	public Component(float x, float y, SchematicElement[] symbol) {
		this(x, y, symbol, null, null, 0, 0, null, 0, 0, 0, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, float valueDx, float valueDy) {
		this(x, y, symbol, null, name, nameDx, nameDy, null, valueDx, valueDy, 0, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, float valueDx, float valueDy, int align) {
		this(x, y, symbol, null, name, nameDx, nameDy, null, valueDx, valueDy, align, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, float valueDx, float valueDy, ComponentLabel... labels) {
		this(x, y, symbol, null, name, nameDx, nameDy, null, valueDx, valueDy, 0, labels);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, float valueDx, float valueDy, int align, ComponentLabel[] labels) {
		this(x, y, symbol, null, name, nameDx, nameDy, null, valueDx, valueDy, align, labels);
	}

	public Component(float x, float y, SchematicElement[] symbol, SchematicElement[] style, String name, float nameDx, float nameDy, float valueDx, float valueDy) {
		this(x, y, symbol, style, name, nameDx, nameDy, null, valueDx, valueDy, 0, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, SchematicElement[] style, String name, float nameDx, float nameDy, float valueDx, float valueDy, int align) {
		this(x, y, symbol, style, name, nameDx, nameDy, null, valueDx, valueDy, align, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, String value, float valueDx, float valueDy) {
		this(x, y, symbol, null, name, nameDx, nameDy, value, valueDx, valueDy, 0, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, String value, float valueDx, float valueDy, int align) {
		this(x, y, symbol, null, name, nameDx, nameDy, value, valueDx, valueDy, align, null);
	}

	public Component(float x, float y, SchematicElement[] symbol, String name, float nameDx, float nameDy, String value, float valueDx, float valueDy, ComponentLabel[] labels) {
		this(x, y, symbol, null, name, nameDx, nameDy, value, valueDx, valueDy, 0, labels);
	}

	public Component(float x, float y, SchematicElement[] symbol, SchematicElement[] style, String name, float nameDx, float nameDy, String value, float valueDx, float valueDy) {
		this(x, y, symbol, style, name, nameDx, nameDy, value, valueDx, valueDy, 0, null);
	}

	public Component(float x, float y, String name, ComponentLabel[] labels) {
		this(x, y, null, null, name, 0, 0, null, 0, 0, 0, labels);
	}

	/**
	 * The style template, when given, is drawn with the symbol (a second set of elements, such as
	 * the supply marks of a terminal).
	 */
	private Component(float x, float y, SchematicElement[] symbol, SchematicElement[] style, String name, float nameDx, float nameDy, String value, float valueDx, float valueDy, int align, ComponentLabel[] labels) {
		this.x = x;
		this.y = y;
		this.name = name;
		this.nameDx = nameDx;
		this.nameDy = nameDy;
		this.value = value;
		this.valueDx = valueDx;
		this.valueDy = valueDy;
		this.align = align;
		this.labels = labels;
		final int n1 = symbol == null ? 0 : symbol.length, n2 = style == null ? 0 : style.length;
		parts = new SchematicElement[n1 + n2];
		for (int i = 0; i < n1 + n2; i++) {
			final SchematicElement e = i < n1 ? symbol[i] : style[i - n1];
			final SchematicElement c = e == null ? null : e.copy();
			if (c != null)
				c.translate(x, y);
			parts[i] = c;
		}
	}

	@Override
	public String getLabel() {
		return name;
	}

	/** Takes the rows {key, text} of the computed value of this component's name. */
	public void setExportRows(ArrayList rows) {
		if (labels != null)
			for (ComponentLabel l : labels)
				l.value = null;
		value = null;
		if (rows == null)
			return;
		for (Object o : rows) {
			final String[] row = (String[]) o;
			if (VALUE_KEY.equals(row[0])) {
				value = row[1];
				continue;
			}
			if (labels != null)
				for (ComponentLabel l : labels)
					if (l.text != null && l.text.equals(row[0]))
						l.value = row[1];
		}
	}

	/** Shows this text as the value, in place of a computed one. */
	public void setText(String value) {
		this.value = value;
	}

	/** The value text shown. */
	String shownValue() {
		return value;
	}

	@Override
	void mirrorX(float axis) {
		x = axis + axis - x;
		for (SchematicElement p : parts)
			if (p != null)
				p.mirrorX(axis);
	}

	@Override
	void rotate(float cx, float cy) {
		final float t = x;
		x = y - cy + cx;
		y = cy - (t - cx);
		for (SchematicElement p : parts)
			if (p != null)
				p.rotate(cx, cy);
	}

	@Override
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
		for (SchematicElement p : parts)
			if (p != null)
				p.translate(dx, dy);
	}

	@Override
	SchematicElement copy() {
		ComponentLabel[] ls = null;
		if (labels != null) {
			ls = new ComponentLabel[labels.length];
			for (int i = 0; i < labels.length; i++) {
				final ComponentLabel l = labels[i];
				if (l == null)
					continue;
				ls[i] = new ComponentLabel(l.text, l.dx, l.dy, l.align);
				ls[i].fixedValue = l.fixedValue;
				ls[i].value = l.value;
			}
		}
		final Component c = new Component(x, y, null, null, name, nameDx, nameDy, value, valueDx, valueDy, align, ls);
		c.parts = copy(parts);
		return c;
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		for (SchematicElement p : parts)
			if (p != null)
				p.draw(canvas, ofx, ofy, mag);
		if (name != null)
			TextLabel.drawText(canvas, name, defaultColor, x + nameDx, y + nameDy, align, ofx, ofy, mag);
		final String v = shownValue();
		if (v != null)
			TextLabel.drawText(canvas, v, VALUE, x + valueDx, y + valueDy, align, ofx, ofy, mag);
		if (labels != null)
			for (ComponentLabel l : labels)
				if (l.text != null)
					TextLabel.drawText(canvas, l.shownText(), VALUE, x + l.dx, y + l.dy, l.align, ofx, ofy, mag);
	}

	/** The box of the symbol alone, without its texts. */
	public Bound symbolBounds() {
		final Bound b = new Bound();
		for (SchematicElement p : parts)
			if (p != null)
				p.expandBounds(b);
		return b;
	}

	@Override
	public void expandBounds(Bound bound) {
		bound.merge(symbolBounds());
		if (name != null)
			extendText(bound, name, x + nameDx, y + nameDy, align);
		final String v = shownValue();
		if (v != null)
			extendText(bound, v, x + valueDx, y + valueDy, align);
		if (labels != null)
			for (ComponentLabel l : labels)
				if (l.text != null)
					extendText(bound, l.shownText(), x + l.dx, y + l.dy, l.align);
	}

	private static void extendText(Bound bound, String text, float tx, float ty, int align) {
		final float[] b = TextLabel.box(text, tx, ty, align);
		bound.extend(b[0], b[3], b[2], b[1]);
	}

	@Override
	public SchematicElement hitTest(float px, float py) {
		if (name == null)
			return null;
		final Bound b = new Bound();
		expandBounds(b);
		return px >= b.minX && px <= b.maxX && py >= b.minY && py <= b.maxY ? this : null;
	}

	@Override
	public float distanceSquared(float px, float py) {
		return (px - x) * (px - x) + (py - y) * (py - y);
	}

	@Override
	public String toString() {
		return "Component " + name + ", x = " + x + ", y = " + y;
	}
}
