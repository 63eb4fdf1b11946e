/* Stand-in for the game's structure template: only its size. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record StructureTemplate(BlockPos size) {
	/** The position that joins a child: pos turned by settings less otherPos turned by otherSettings. */
	public BlockPos calculateConnectedPosition(StructurePlaceSettings settings, BlockPos pos, StructurePlaceSettings otherSettings, BlockPos otherPos) {
		BlockPos at = pos.rotate(settings.getRotation());
		BlockPos other = otherPos.rotate(otherSettings.getRotation());
		return new BlockPos(at.x() - other.x(), at.y() - other.y(), at.z() - other.z());
	}

	/** The size turned by the rotation, from the position. */
	public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
		BlockPos far = new BlockPos(size.x() - 1, size.y() - 1, size.z() - 1).rotate(settings.getRotation());
		return new BoundingBox(pos.x() + Math.min(0, far.x()), pos.y() + Math.min(0, far.y()), pos.z() + Math.min(0, far.z()),
				pos.x() + Math.max(0, far.x()), pos.y() + Math.max(0, far.y()), pos.z() + Math.max(0, far.z()));
	}
}
