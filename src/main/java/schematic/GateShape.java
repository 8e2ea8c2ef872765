package schematic;

import android.graphics.Canvas;

/**
 * A logic gate as a box with its function symbol ("&amp;" and, "1" or, "=1" xor) written inside,
 * its inputs 25 units apart on the left, input 0 level with the output and the others below it,
 * and its output on the right; an inverted gate has a bubble at the output. (x, y) is the left
 * edge of the box at the height of the output; the input leads start 50 units left of it.
 */
public final class GateShape extends SchematicElement {
	private static final float BODY = 50.f, PITCH = 25.f;
	private float x, y;
	private final String name, symbol;
	private final int inputs;
	private final boolean inverted;

	public GateShape(float x, float y, String name, String symbol, int inputs, boolean inverted) {
		this.x = x;
		this.y = y;
		this.name = name;
		this.symbol = symbol;
		this.inputs = inputs;
		this.inverted = inverted;
	}

	/** Half the height of a gate with n inputs: the inputs are PITCH apart. */
	public static float halfHeight(int inputs) {
		return PITCH * Math.max(inputs, 1);
	}

	public float outputX() {
		return x + 100;
	}

	public float outputY() {
		return y;
	}

	public float inputX(int i) {
		return x - 50;
	}

	/** Input 0 is level with the output; the others go down from it. */
	public float inputY(int i) {
		return y - i * PITCH;
	}

	@Override
	void mirrorX(float axis) {
		x = axis + axis - outputX() + (x - inputX(0));
	}

	@Override
	void rotate(float cx, float cy) {
	}

	@Override
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}

	@Override
	SchematicElement copy() {
		return new GateShape(x, y, name, symbol, inputs, inverted);
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final float h = halfHeight(inputs);
		final float bx1 = x, bx2 = bx1 + BODY;
		new Rectangle(0, defaultColor, 3.f, bx1, inputY(inputs - 1) - 12.5f, bx2, y + 12.5f).draw(canvas, ofx, ofy, mag);
		for (int i = 0; i < inputs; i++) {
			final float iy = inputY(i);
			new Polyline(defaultColor, new float[] { inputX(i), bx1 }, new float[] { iy, iy }).draw(canvas, ofx, ofy, mag);
		}
		float ox = bx2;
		if (inverted) {
			new Ellipse(bx2 + 6, y, 6, 0, 360, defaultColor).draw(canvas, ofx, ofy, mag);
			ox += 12;
		}
		new Polyline(defaultColor, new float[] { ox, outputX() }, new float[] { y, y }).draw(canvas, ofx, ofy, mag);
		if (symbol != null)
			TextLabel.drawText(canvas, symbol, defaultColor, bx1 + BODY / 2, y, 10, ofx, ofy, mag);
		if (name != null)
			TextLabel.drawText(canvas, name, defaultColor, bx1 + BODY / 2, y + h + 5, 2, ofx, ofy, mag);
	}

	@Override
	public void expandBounds(Bound bound) {
		final float h = halfHeight(inputs);
		bound.extend(inputX(0), y - h, outputX(), y + h + 5 + TextLabel.TEXT_SIZE);
	}

	@Override
	public String toString() {
		return "GateShape " + name + " " + symbol;
	}
}
