/* Stand-in for the game's block position, under intermediary names. */
package net.minecraft;

public record class_2338(int x, int y, int z) {
	public static final class_2338 field_10980 = new class_2338(0, 0, 0);

	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}

	/** This position turned about the origin. */
	public class_2338 method_10070(class_2470 rotation) {
		return switch (rotation) {
			case field_11467 -> this;
			case field_11463 -> new class_2338(-z, y, x);
			case field_11464 -> new class_2338(-x, y, -z);
			case field_11465 -> new class_2338(z, y, -x);
		};
	}
}
