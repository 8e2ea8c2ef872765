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
	private float x, y;
	private final int align, headerRows;
	private final boolean grid;
	private final String[][] rows;
	/** Merged blocks as {firstColumn, firstRow, lastColumn, lastRow}. */
	private final int[][] merges;
	private final float padX, padY, spacing;

	public static final class TableBuilder {
		private final float x, y;
		private final int align, headerRows, gridLines;
		private final ArrayList<String[]> rows = new ArrayList<>();
		private final ArrayList<int[]> merges = new ArrayList<>();
		private float padX = PAD, padY = PAD / 2, spacing = 0.f;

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

		/**
		 * Joins the cells from (c1, r1) to (c2, r2), columns and rows counted from 0: the text of
		 * the first cell fills the block; the other cells of the block are not drawn.
		 */
		public TableBuilder merge(int c1, int r1, int c2, int r2) {
			merges.add(new int[] { c1, r1, c2, r2 });
			return this;
		}

		/** Room left and right of the text in a cell. */
		public TableBuilder setPaddingX(float padding) {
			padX = padding;
			return this;
		}

		/** Room above and below the text in a cell. */
		public TableBuilder setPaddingY(float padding) {
			padY = padding;
			return this;
		}

		/** Gap between two columns. */
		public TableBuilder setSpacing(float gap) {
			spacing = gap;
			return this;
		}

		public Table build() {
			return new Table(x, y, align, headerRows, gridLines != 0, rows.toArray(new String[0][]),
					merges.toArray(new int[0][]), padX, padY, spacing);
		}
	}

	private Table(float x, float y, int align, int headerRows, boolean grid, String[][] rows, int[][] merges,
			float padX, float padY, float spacing) {
		this.x = x;
		this.y = y;
		this.align = align;
		this.headerRows = headerRows;
		this.grid = grid;
		this.rows = rows;
		this.merges = merges;
		this.padX = padX;
		this.padY = padY;
		this.spacing = spacing;
	}

	private float rowHeight() {
		return TextLabel.TEXT_SIZE * 1.2f + 2 * padY;
	}

	/** The merged block that holds cell (c, r), or null if the cell stands alone. */
	private int[] blockOf(int c, int r) {
		for (int[] m : merges)
			if (c >= m[0] && c <= m[2] && r >= m[1] && r <= m[3])
				return m;
		return null;
	}

	private float textWidth(String text) {
		return TextLabel.box(text, 0, 0, 0)[2] + 2 * padX;
	}

	private float[] columnWidths() {
		int n = 0;
		for (String[] r : rows)
			n = Math.max(n, r.length);
		final float[] w = new float[n];
		for (int r = 0; r < rows.length; r++)
			for (int i = 0; i < rows[r].length; i++) {
				final int[] m = blockOf(i, r);
				if (rows[r][i] != null && (m == null || m[0] == m[2]))
					w[i] = Math.max(w[i], textWidth(rows[r][i]));
			}
		// a block wider than its columns widens its last column
		for (int[] m : merges) {
			if (m[1] >= rows.length || m[0] >= rows[m[1]].length || rows[m[1]][m[0]] == null || m[0] == m[2])
				continue;
			float span = spacing * (m[2] - m[0]);
			for (int i = m[0]; i <= m[2] && i < n; i++)
				span += w[i];
			final float need = textWidth(rows[m[1]][m[0]]);
			if (need > span && m[2] < n)
				w[m[2]] += need - span;
		}
		return w;
	}

	private float totalWidth(float[] w) {
		float totalW = spacing * Math.max(0, w.length - 1);
		for (float f : w)
			totalW += f;
		return totalW;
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
		return new Table(x, y, align, headerRows, grid, rows, merges, padX, padY, spacing);
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final float[] w = columnWidths();
		final float totalW = totalWidth(w);
		final float rowH = rowHeight();
		final float totalH = rows.length * rowH;
		final float[] o = origin(totalW, totalH);
		final float[] left = new float[w.length + 1];
		left[0] = o[0];
		for (int c = 0; c < w.length; c++)
			left[c + 1] = left[c] + w[c] + spacing;
		float ry = o[1];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				final int[] m = blockOf(c, r);
				if (m != null && (m[0] != c || m[1] != r))
					continue; // covered by the block's first cell
				final int lastC = m == null ? c : Math.min(m[2], w.length - 1);
				final int rowsDown = m == null ? 1 : Math.min(m[3], rows.length - 1) - r + 1;
				final float right = left[lastC + 1] - spacing, bottom = ry - rowsDown * rowH;
				if (rows[r][c] != null) {
					if (m == null)
						TextLabel.drawText(canvas, rows[r][c], defaultColor, left[c] + padX, ry - rowH / 2, 8, ofx, ofy, mag);
					else
						TextLabel.drawText(canvas, rows[r][c], defaultColor, (left[c] + right) / 2, (ry + bottom) / 2, 10, ofx, ofy, mag);
				}
				if (grid)
					new Rectangle(0, defaultColor, 1.f, left[c], bottom, right, ry).draw(canvas, ofx, ofy, mag);
			}
			ry -= rowH;
			if (r == headerRows - 1)
				new Polyline(defaultColor, 2.f, new float[] { o[0], o[0] + totalW }, new float[] { ry, ry }).draw(canvas, ofx, ofy, mag);
		}
	}

	@Override
	public void expandBounds(Bound bound) {
		final float[] w = columnWidths();
		final float totalW = totalWidth(w);
		final float totalH = rows.length * rowHeight();
		final float[] o = origin(totalW, totalH);
		bound.extend(o[0], o[1] - totalH, o[0] + totalW, o[1]);
	}

	@Override
	public String toString() {
		return "Table, rows = " + rows.length;
	}
}
