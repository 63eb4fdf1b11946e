/* Stand-in for the game's structure piece: a box and a generation-depth tag. */
package net.minecraft;

import java.util.List;

public abstract class class_3443 {
	protected class_3341 box;
	private int genDepth;

	public class_3341 method_14935() {
		return box;
	}

	public void method_41620(int genDepth) {
		this.genDepth = genDepth;
	}

	public int method_14923() {
		return genDepth;
	}

	public void method_14922(int x, int y, int z) {
		box = box.moved(x, y, z);
	}

	/** The first piece of the list whose box intersects the box, else null. */
	public static class_3443 method_38702(List<class_3443> pieces, class_3341 box) {
		for (class_3443 piece : pieces) {
			if (piece.box.intersects(box)) return piece;
		}
		return null;
	}
}
