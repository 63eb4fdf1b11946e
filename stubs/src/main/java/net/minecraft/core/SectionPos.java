package net.minecraft.core;

/** Stand-in for the game's chunk section position. */
public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int coord) {
		return coord >> 4;
	}
}
