/* Stand-in for the game's rotation: none, clockwise 90, 180, counter-clockwise 90. */
package net.minecraft;

public enum class_2470 {
	field_11467, field_11463, field_11464, field_11465;

	/** This rotation followed by the other. */
	public class_2470 method_10501(class_2470 other) {
		return values()[(ordinal() + other.ordinal()) % 4];
	}
}
