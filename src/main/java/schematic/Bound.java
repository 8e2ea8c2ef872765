/*
 * Axis-aligned rectangle that grows to enclose points, boxes or other bounds. A fresh Bound starts
 * inverted, with min at positive and max at negative infinity, so the first extend or merge takes
 * the given values outright.
 */
package schematic;

public final class Bound {
	public float minX, minY, maxX, maxY;

	public Bound() {
		reset();
	}

	public Bound(float minX, float minY, float maxX, float maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final void extend(float minX, float minY, float maxX, float maxY) {
		this.minX = Math.min(minX, this.minX);
		this.maxX = Math.max(maxX, this.maxX);
		this.minY = Math.min(minY, this.minY);
		this.maxY = Math.max(maxY, this.maxY);
	}


	public final void merge(Bound bound) {
		minX = Math.min(bound.minX, minX);
		maxX = Math.max(bound.maxX, maxX);
		minY = Math.min(bound.minY, minY);
		maxY = Math.max(bound.maxY, maxY);
	}
	
	final void extendX(float x) {
		minX = Math.min(x, minX);
		maxX = Math.max(x, maxX);
	}

	final void extendY(float y) {
		minY = Math.min(y, minY);
		maxY = Math.max(y, maxY);
	}

	public final float centerX() {
		return (minX + maxX) * 0.5f;
	}

	public final float centerY() {
		return (minY + maxY) * 0.5f;
	}

	public final float width() {
		return maxX - minX;
	}

	public final float height() {
		return maxY - minY;
	}

	/**
	 * While a Bound is still empty, width and height are negative infinity and both centers are
	 * NaN.
	 */
	public void reset() {
		minX = minY = Float.POSITIVE_INFINITY;
		maxX = maxY = Float.NEGATIVE_INFINITY;
	}

	@Override
	public final String toString() {
		return "Bound: minX = " + minX + ", minY = " + minY + ", maxX = " + maxX + ", maxY = " + maxY;
	}
}
