package schematic;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * Rows of text cells in columns as wide as their widest cell. The first header rows are drawn
 * with a rule below them; with grid lines on, every cell is boxed. (x, y) is placed by the align
 * bits of TextLabel (horizontal 0/1/2, 4 hangs the table below y; else it stands on y).
 */
public final class Table extends SchematicElement {
	private static final float PAD = 8.f;
	private static final float ROW_H = TextLabel.TEXT_SIZE * 1.2f + PAD;
	private float x, y;
	private final int align, headerRows;
	private final boolean grid;
	private final String[][] rows;

	public static final class TableBuilder {
		private final float x, y;
		private final int align, headerRows, gridLines;
		private final ArrayList<String[]> rows = new ArrayList<>();

		public TableBuilder(float x, float y, int align, int headerRows, int gridLines) {
			this.x = x;
			this.y = y;
			this.align = align;
			this.headerRows = headerRows;
			this.gridLines = gridLines;
		}

		/** A null cell stays empty. */
		public TableBuilder addRow(String[] cells) {
			rows.add(cells);
			return this;
		}

		public Table build() {
			return new Table(x, y, align, headerRows, gridLines != 0, rows.toArray(new String[0][]));
		}
	}

	private Table(float x, float y, int align, int headerRows, boolean grid, String[][] rows) {
		this.x = x;
		this.y = y;
		this.align = align;
		this.headerRows = headerRows;
		this.grid = grid;
		this.rows = rows;
	}

	private float[] columnWidths() {
		int n = 0;
		for (String[] r : rows)
			n = Math.max(n, r.length);
		final float[] w = new float[n];
		for (String[] r : rows)
			for (int i = 0; i < r.length; i++)
				if (r[i] != null)
					w[i] = Math.max(w[i], TextLabel.box(r[i], 0, 0, 0)[2] + 2 * PAD);
		return w;
	}

	/** Left and top of the table. */
	private float[] origin(float totalW, float totalH) {
		final float left = (align & 3) == 1 ? x - totalW : (align & 3) == 2 ? x - totalW / 2 : x;
		final float top = (align & 4) != 0 ? y : (align & 8) != 0 ? y + totalH / 2 : y + totalH;
		return new float[] { left, top };
	}

	@Override
	void mirrorX(float axis) {
		x = axis + axis - x;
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
		return new Table(x, y, align, headerRows, grid, rows);
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final float[] w = columnWidths();
		float totalW = 0;
		for (float f : w)
			totalW += f;
		final float totalH = rows.length * ROW_H;
		final float[] o = origin(totalW, totalH);
		float ry = o[1];
		for (int r = 0; r < rows.length; r++) {
			float cx = o[0];
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] != null)
					TextLabel.drawText(canvas, rows[r][c], defaultColor, cx + PAD, ry - ROW_H / 2, 8, ofx, ofy, mag);
				if (grid)
					new RectShape2(0, defaultColor, 1.f, cx, ry - ROW_H, cx + w[c], ry).draw(canvas, ofx, ofy, mag);
				cx += w[c];
			}
			ry -= ROW_H;
			if (r == headerRows - 1)
				new Polyline(defaultColor, 2.f, new float[] { o[0], o[0] + totalW }, new float[] { ry, ry }).draw(canvas, ofx, ofy, mag);
		}
	}

	@Override
	public void expandBounds(Bound bound) {
		final float[] w = columnWidths();
		float totalW = 0;
		for (float f : w)
			totalW += f;
		final float totalH = rows.length * ROW_H;
		final float[] o = origin(totalW, totalH);
		bound.extend(o[0], o[1] - totalH, o[0] + totalW, o[1]);
	}

	@Override
	public String toString() {
		return "Table, rows = " + rows.length;
	}
}
