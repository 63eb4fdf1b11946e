package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

/** Stand-in for the game's placement settings; only the rotation is kept. */
public record StructurePlaceSettings(Rotation rotation) {
	public Rotation getRotation() {
		return rotation;
	}
}
