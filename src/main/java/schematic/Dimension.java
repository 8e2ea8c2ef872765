/*
 * Builds a dimension annotation from two extension lines, an arrowed dimension line and a value
 * label, kept as child elements and drawn together. Types 3, 4 and 5 lay it out vertically and
 * every other type horizontally. The constructor caches a hit box and an anchor point. translate
 * shifts them along with the children, hitTest checks the box, and distanceSquared measures from
 * the anchor.
 */
package schematic;

import android.graphics.Canvas;

public final class Dimension extends SchematicElement implements Labeled {
	public final String label;
	private final TextLabel valueText;
	private float minX, minY, maxX, maxY, anchorX, anchorY;
	private final SchematicElement[] parts;

	public Dimension(String label, int type, float x1, float x2, float y1, float y2) {
		this(label,type,defaultColor,"",x1,x2,y1,y2,0);		
	}
	
	public Dimension(String label, int type, float x1, float x2, float y1, float y2, float offset) {
		this(label,type,defaultColor,"",x1,x2,y1,y2,offset);
	}
	
	public Dimension(String label, int type, String entryName, float x1, float x2, float y1, float y2) {
		this(label,type,defaultColor, entryName,x1,x2,y1,y2,0);
	}
	
	public Dimension(String label, int type, int color, String entryName, float x1, float x2, float y1, float y2) {
		this(label,type,color,entryName,x1,x2,y1,y2,0);
	}
	
	public Dimension(String label, int type, String entryName, float x1, float x2, float y1, float y2, float offset) {
		this(label,type,defaultColor,entryName,x1,x2,y1,y2,offset);
	}
	

	/**
	 * In the horizontal layout, x1 and x2 are the measured ends and y1 to y2 runs from the object
	 * out to the dimension line. The vertical layout swaps these roles. The line sits 10 units
	 * short of y2: y1 0 and y2 50 give f 40 and extension lines from 5 to 50.
	 */
	public Dimension(String label, int type, int color, String entryName, float x1, float x2, float y1, float y2, float offset) {
		this.label = label;
		TextLabel nt;

		if (type != 3 && type != 4 && type != 5) {
			// horizontal dimension line
			final boolean furtherThanLong = y2 - y1 > 0;
			final float f = furtherThanLong ? y2 - 10 : y2 + 10;
			minY = f - 10;
			final float textY = f + 10;
			maxY = textY + 30;
			anchorX = (x1 + x2) * 0.5f + offset;
			anchorY = f;
			// Passes align code 1 for a negative offset, 0 for a positive one and 2 for none to
			// TextLabel.
			final int align = offset < 0 ? 1 : offset > 0 ? 0 : 2;
			final float f2 = y1 + (furtherThanLong ? 5 : -5);
			// A span of 42 or less takes the narrow layout, and so does x2 below x1. That layout
			// uses 30-unit arrows and a hit box widened by 40 on each side.
			if (x2 - x1 > 42) {
				final Polyline pl1 = new Polyline(color, new float[] { x1, x1 }, new float[] { f2, y2 });
				final Polyline pl2 = new Polyline(color, new float[] { x2, x2 }, new float[] { f2, y2 });
				// Wide example: x1 0, x2 100 and f 40 give an arrow from (0,40) to (100,40) with
				// style 3 heads at both ends and a hit box spanning x 0 to 100.
				parts = new SchematicElement[] { pl1, pl2, new ArrowLine(color, new float[] { x1, x2 }, new float[] { f, f }).setArrows(3, 3) };
				minX = x1;
				maxX = x2;
				// Type 2 puts the text 30 units below the dimension line instead of 10 above it.
				if (type != 2) nt = new TextLabel(color, anchorX, textY, entryName, align);
				else nt = new TextLabel(color, anchorX, f - 20 - 10, entryName, align);
			} else {
				// span too narrow: arrows point inward from outside
				final Polyline pl1 = new Polyline(color, new float[] { x1, x1 }, new float[] { f2, y2 });
				final Polyline pl2 = new Polyline(color, new float[] { x2, x2 }, new float[] { f2, y2 });
				final ArrowLine pl3 = new ArrowLine(color, new float[] { x1 - 30, x1 }, new float[] { f, f }).setArrows(0, 3);
				parts = new SchematicElement[] { pl1, pl2, pl3, new ArrowLine(color, new float[] { x2, x2 + 30 }, new float[] { f, f }).setArrows(3, 0) };
				minX = x1 - 40;
				maxX = 40 + x2;
				if (type != 2) nt = new TextLabel(color, anchorX, textY + 10, entryName, align);
				else nt = new TextLabel(color, anchorX, f - 20 - 10, entryName, align);
			}
			this.valueText = nt;
		} else {
			// vertical dimension line
			final boolean furtherThanLong = y2 - y1 > 0;
			final float f;
			if (furtherThanLong) {
				f = y2 - 10;
			} else {
				f = y2 + 10;
			}
			// The hit box reaches 200 units right of the line to cover the sideways text.
			final float textLeftX = minX = f - 10;
			maxX = 200 + f;
			anchorX = f;
			anchorY = (x1 + x2) * 0.5f + offset;
			final float f2 = y1 + (furtherThanLong ? 5 : -5);
			if (x2 - x1 > 42) {
				final Polyline side1 = new Polyline(color, new float[] { f2, y2 }, new float[] { x1, x1 });
				final Polyline side2 = new Polyline(color, new float[] { f2, y2 }, new float[] { x2, x2 });
				parts = new SchematicElement[] { side1, side2, new ArrowLine(color, new float[] { f, f }, new float[] { x1, x2 }).setArrows(3, 3) };
				if (type == 4) {
					nt = new TextLabel(color, textLeftX, anchorY, entryName, 18);
				} else if (type == 5) {
					nt = new TextLabel(color, f + 20 + 10, anchorY, entryName, 18);
				} else {
					nt = new TextLabel(color, f + 10, anchorY, entryName, 8);
				}
				this.valueText = nt;
				minY = x1;
				maxY = x2;
			} else {
				// span too narrow: arrows point inward from outside
				final Polyline side1 = new Polyline(color, new float[] { f2, y2 }, new float[] { x1, x1 });
				final Polyline side2 = new Polyline(color, new float[] { f2, y2 }, new float[] { x2, x2 });
				final ArrowLine pl1 = new ArrowLine(color, new float[] { f, f }, new float[] { x1 - 30, x1 }).setArrows(0, 3);
				parts = new SchematicElement[] { side1, side2, pl1, new ArrowLine(color, new float[] { f, f }, new float[] { x2, x2 + 30 }).setArrows(3, 0) };
				if (type == 4) {
					final int textAlign = offset < 0 ? 17 : offset == 0 ? 18 : 16;
					// The text's x sits 10 left of f when y2 is above y1, otherwise 10 left of y2.
					nt = new TextLabel(color, (furtherThanLong ? f : y2) - 10, anchorY, entryName, textAlign);
				} else if (type == 5) {
					nt = new TextLabel(color, f + 10 + 10 + 20, anchorY, entryName, 18);
				} else if (furtherThanLong) {
					nt = new TextLabel(color, y2 + 10, anchorY, entryName, 8);
				} else {
					nt = new TextLabel(color, y2 - 10, anchorY, entryName, 9);
				}
				this.valueText = nt;
				minY = x1 - 40;
				maxY = 40 + x2;
			}
		}
	}

	@Override
	final void mirrorX(float axis) {}

	@Override
	final void rotate(float cx, float cy) {}

	@Override
	public final void translate(float dx, float dy) {
		// Moving the cached box and anchor with the children keeps hitTest and distanceSquared in
		// step after a move.
		minX += dx;
		maxX += dx;
		minY += dy;
		maxY += dy;
		anchorX += dx;
		anchorY += dy;
		for (SchematicElement p : parts)
			p.translate(dx, dy);
		valueText.translate(dx, dy);
	}

	public final String getValue() {
		// Starts as entryName, which is the empty string in the constructors that take none.
		return valueText.getText();
	}

	public final void setValue(String txt) {
		valueText.setText(txt);
	}

	@Override
	final SchematicElement copy() {

		return null;
	}

	@Override
	public final SchematicElement hitTest(float x, float y) {
		// Inclusive test against the cached box, so points on its edge count as hits.
		return (x >= minX && x <= maxX && y >= minY && y <= maxY) ? this : null;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final void draw(Canvas canvas, float ofx, float ofy, float mag) {

		for (SchematicElement p : parts)
			p.draw(canvas, ofx, ofy, mag);
		valueText.draw(canvas, ofx, ofy, mag);
	}

	@Override
	public final void expandBounds(Bound bound) {
		// b starts empty, so after the text it holds only the text extent. The cached box grows to
		// it so hitTest covers the label. The parts are then added, and the caller's bound
		// receives text and parts but not the narrow layout's 40-unit margins.
		final Bound b = new Bound();
		this.valueText.expandBounds(b);
		minX = Math.min(minX, b.minX);
		minY = Math.min(minY, b.minY);
		maxX = Math.max(maxX, b.maxX);
		maxY = Math.max(maxY, b.maxY);
		for (SchematicElement p : parts)
			p.expandBounds(b);
		bound.merge(b);
	}

	@Override
	public final float distanceSquared(float x, float y) {
		// Squared distance to the anchor, with no square root: anchor (50,40) and point (53,44)
		// give 9 + 16 = 25.
		final float variableName = x - anchorX;
		final float f = y - anchorY;
		return variableName * variableName + f * f;
	}

	@Override
	public final String toString() {
		return "Dimension, val = " + valueText.getText();
	}
}
