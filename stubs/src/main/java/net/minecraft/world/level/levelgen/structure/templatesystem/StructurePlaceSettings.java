/* Stand-in for the game's placement settings; only the rotation is kept. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

public record StructurePlaceSettings(Rotation rotation) {
	public Rotation getRotation() {
		return rotation;
	}
}
