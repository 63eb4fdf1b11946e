/* Stand-in for the game's chunk section position. */
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int coord) {
		return coord >> 4;
	}
}
