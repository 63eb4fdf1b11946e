/* Stand-in for the game's height view of a world. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
	int getMaxBuildHeight();
}
