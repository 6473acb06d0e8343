/*
 * Integer axis-aligned rectangle with a movable position and a size fixed at construction. It
 * tests overlap with other rectangles and looks up tiles under its corners in a TileMap, using
 * 16-unit cells found by shifting coordinates right by 4.
 */
package unnamed;

public final class Rect {
	/**
	 * The fifth argument is ignored.
	 */
	public Rect(int x, int y, int w, int h, int unused) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final boolean intersects(Rect r) {
		// Compares center distances with summed half-extents using integer halves, so odd sizes
		// truncate. The strict comparison means touching edges do not count: x=0,w=10 against
		// x=10,w=10 gives centers 5 and 15, distance 10, not below 10, so false. A null argument
		// gives false.
		if (r != null
				&& Math.abs((x + width / 2) - r.x - r.width / 2) < width / 2
						+ r.width / 2
				&& Math.abs((y + height / 2) - r.y - r.height / 2) < height / 2
						+ r.height / 2) {
			return true;
		}

		return false;
	}

	// Returns the blocking tile id found at one of the rectangle's corners, or 0.
	public final int getBlockingTile(TileMap t) {
		if (t == null)
			return 0;
		int leftCol = x >> 4;
		int topRow = y >> 4;
		// Addition binds before the shift, so x=0, width=16 gives rightCol 1, the cell just past
		// the right edge.
		int rightCol = x + width >> 4;
		int bottomRow = y + height >> 4;
		// Corners are checked top-left, bottom-left, top-right, then bottom-right, and the first
		// matching id is returned.
		if (t.getTile(leftCol, topRow) == 5
				|| t.getTile(leftCol, topRow) == 76
				|| (t.getTile(leftCol, topRow) >= 20 && t.getTile(leftCol,
						topRow) < 27) || t.getTile(leftCol, topRow) == 33)
			return t.getTile(leftCol, topRow);
		else if (t.getTile(leftCol, bottomRow) == 5
				|| t.getTile(leftCol, bottomRow) == 76
				|| (t.getTile(leftCol, bottomRow) >= 20 && t.getTile(leftCol,
						bottomRow) < 27) || t.getTile(leftCol, bottomRow) == 33)
			return t.getTile(leftCol, bottomRow);
		else if (t.getTile(rightCol, topRow) == 5
				|| t.getTile(rightCol, topRow) == 76
				|| (t.getTile(rightCol, topRow) >= 20 && t.getTile(rightCol,
						topRow) < 27) || t.getTile(rightCol, topRow) == 33)
			return t.getTile(rightCol, topRow);
		else if (t.getTile(rightCol, bottomRow) == 5
				|| t.getTile(rightCol, bottomRow) == 76
				|| (t.getTile(rightCol, bottomRow) >= 20 && t.getTile(rightCol,
						bottomRow) < 27) || t.getTile(rightCol, bottomRow) == 33)
			return t.getTile(rightCol, bottomRow);
		else
			return 0;
	}

	public final int getX() {
		return x;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final int getY() {
		return y;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	private int x;
	private int y;
	private int width;
	private int height;
}
