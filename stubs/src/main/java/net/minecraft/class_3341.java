/* Stand-in for the game's block box, corners included. */
package net.minecraft;

/**
 * Reversed corners are kept as given here; the game's box swaps them.
 */
public record class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	public int method_35415() {
		return minX;
	}

	public int method_35416() {
		return minY;
	}

	public int method_35417() {
		return minZ;
	}

	public int method_35418() {
		return maxX;
	}

	public int method_35419() {
		return maxY;
	}

	public int method_35420() {
		return maxZ;
	}

	public class_2338 method_22874() {
		return new class_2338(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
	}

	boolean intersects(class_3341 other) {
		return maxX >= other.minX && minX <= other.maxX && maxY >= other.minY && minY <= other.maxY
				&& maxZ >= other.minZ && minZ <= other.maxZ;
	}

	class_3341 moved(int x, int y, int z) {
		return new class_3341(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
	}
}
