package net.minecraft.world.level;

/** Stand-in for the game's height view of a world. */
public interface LevelHeightAccessor {
	int getMaxBuildHeight();
}
