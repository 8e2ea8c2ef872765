package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text placed at a point. A label made with a key (name) is a value slot that the computed value
 * of that name fills in later; one made with text only shows that text and has the empty key.
 * <p>
 * The align bits: 0 left, 1 right and 2 centred on x; 4 hangs the text below y, 8 centres it on y
 * (else its baseline lies on y); 16 turns the text a quarter turn to read upward.
 */
public class TextLabel extends SchematicElement implements Labeled {
	static final float TEXT_SIZE = 20.f;
	public final String name;
	private String text;
	private float x, y;
	private final int color, align;
	/** The box a tap selects, when set: left, bottom, right, top. */
	private float[] cell;

	public TextLabel(String key, float x, float y) {
		this(key, defaultColor, x, y, null, 0);
	}

	public TextLabel(String key, float x, float y, int align) {
		this(key, defaultColor, x, y, null, align);
	}

	public TextLabel(float x, float y, String text) {
		this("", defaultColor, x, y, text, 0);
	}

	public TextLabel(float x, float y, String text, int align) {
		this("", defaultColor, x, y, text, align);
	}

	public TextLabel(int color, float x, float y, String text) {
		this("", color, x, y, text, 0);
	}

	public TextLabel(int color, float x, float y, String text, int align) {
		this("", color, x, y, text, align);
	}

	public TextLabel(String key, float x, float y, String text) {
		this(key, defaultColor, x, y, text, 0);
	}

	public TextLabel(String key, float x, float y, String text, int align) {
		this(key, defaultColor, x, y, text, align);
	}

	public TextLabel(String key, int color, float x, float y, String text, int align) {
		this.name = key;
		this.color = color;
		this.x = x;
		this.y = y;
		this.text = text;
		this.align = align;
	}

	/** The key, by which a screen tells which value was tapped. */
	@Override
	public String getLabel() {
		return name;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	/** Sets the text and makes the box (x1, y1)-(x2, y2) the area a tap selects this label by. */
	public final void setCellBounds(String text, float x1, float y1, float x2, float y2) {
		this.text = text;
		cell = new float[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
	}

	@Override
	void mirrorX(float axis) {
		x = axis + axis - x;
		cell = null;
	}

	@Override
	void rotate(float cx, float cy) {
		final float t = x;
		x = y - cy + cx;
		y = cy - (t - cx);
		cell = null;
	}

	@Override
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
		if (cell != null) {
			cell[0] += dx;
			cell[2] += dx;
			cell[1] += dy;
			cell[3] += dy;
		}
	}

	@Override
	SchematicElement copy() {
		final TextLabel t = new TextLabel(name, color, x, y, text, align);
		t.cell = cell == null ? null : cell.clone();
		return t;
	}

	static Paint textPaint(int color, float mag) {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(Math.max(TEXT_SIZE * mag, 1.f));
		return p;
	}

	/** Left, top, right and bottom of the text in schematic units (y up: top > bottom). */
	static float[] box(String text, float x, float y, int align) {
		final String[] lines = text.split("\n", -1);
		final Paint p = textPaint(0, 1.f);
		float w = 0;
		for (String s : lines)
			w = Math.max(w, p.measureText(s));
		final float lineH = TEXT_SIZE * 1.2f;
		final float h = lineH * lines.length;
		float left = (align & 3) == 1 ? -w : (align & 3) == 2 ? -w / 2 : 0;
		float top = (align & 4) != 0 ? 0 : (align & 8) != 0 ? h / 2 : TEXT_SIZE;
		if ((align & 16) != 0) {
			// a quarter turn: the text runs upward from the point
			return new float[] { x - top, y + left + w, x - top + h, y + left };
		}
		return new float[] { x + left, y + top, x + left + w, y + top - h };
	}

	static void drawText(Canvas canvas, String text, int color, float x, float y, int align, float ofx, float ofy, float mag) {
		final Paint p = textPaint(color, mag);
		final String[] lines = text.split("\n", -1);
		final float[] b = box(text, 0, 0, align & 15);
		final float lineH = TEXT_SIZE * 1.2f;
		canvas.save();
		canvas.translate(ofx + x * mag, ofy - y * mag);
		if ((align & 16) != 0)
			canvas.rotate(-90);
		for (int i = 0; i < lines.length; i++) {
			float lx = b[0];
			if ((align & 3) != 0) {
				final float lw = p.measureText(lines[i]) / mag;
				lx = (align & 3) == 1 ? -lw : -lw / 2;
			}
			// the baseline of line i lies a text size below the top of that line
			final float baseY = b[1] - i * lineH - TEXT_SIZE;
			canvas.drawText(lines[i], lx * mag, -baseY * mag, p);
		}
		canvas.restore();
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		if (text != null)
			drawText(canvas, text, color, x, y, align, ofx, ofy, mag);
	}

	@Override
	public void expandBounds(Bound bound) {
		if (text == null || text.length() == 0) {
			bound.extend(x, y, x, y);
			return;
		}
		final float[] b = box(text, x, y, align);
		bound.extend(b[0], b[3], b[2], b[1]);
	}

	@Override
	public SchematicElement hitTest(float px, float py) {
		if (cell != null)
			return px >= cell[0] && px <= cell[2] && py >= cell[1] && py <= cell[3] ? this : null;
		if (name == null || name.isEmpty() || text == null)
			return null;
		final float[] b = box(text, x, y, align);
		return px >= b[0] && px <= b[2] && py >= b[3] && py <= b[1] ? this : null;
	}

	@Override
	public float distanceSquared(float px, float py) {
		return (px - x) * (px - x) + (py - y) * (py - y);
	}

	@Override
	public String toString() {
		return "TextLabel, " + name + " = " + text;
	}
}
