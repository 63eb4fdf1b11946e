/* Stand-in for the game's chunk section position. */
package net.minecraft;

public final class class_4076 {
	private class_4076() {}

	/** Block to chunk coordinate. */
	public static int method_18675(int coord) {
		return coord >> 4;
	}
}
