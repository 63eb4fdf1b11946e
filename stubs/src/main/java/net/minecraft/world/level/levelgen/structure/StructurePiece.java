/* Stand-in for the game's structure piece: a box and a generation-depth tag. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public abstract class StructurePiece {
	protected BoundingBox boundingBox;
	private int genDepth;

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setGenDepth(int genDepth) {
		this.genDepth = genDepth;
	}

	public int getGenDepth() {
		return genDepth;
	}

	public void move(int x, int y, int z) {
		boundingBox = boundingBox.moved(x, y, z);
	}

	/** The first piece of the list whose box intersects the box, else null. */
	public static StructurePiece findCollisionPiece(List<StructurePiece> pieces, BoundingBox box) {
		for (StructurePiece piece : pieces) {
			if (piece.boundingBox.intersects(box)) return piece;
		}
		return null;
	}
}
