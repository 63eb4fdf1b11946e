/* Stand-in for the game's end city pieces. */
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EndCityPieces {
	/** One end city template placed at a position with a rotation. */
	public static class EndCityPiece extends StructurePiece {
		private final String templateName;
		private final StructureTemplate template;
		private final StructurePlaceSettings placeSettings;
		private BlockPos templatePosition;

		/** The game also takes overwrite to choose how blocks are placed, which is not rebuilt here. */
		public EndCityPiece(StructureTemplateManager manager, String templateName, BlockPos position, Rotation rotation, boolean overwrite) {
			this.templateName = templateName;
			this.template = manager.getOrCreate(templateName);
			this.placeSettings = new StructurePlaceSettings(rotation);
			this.templatePosition = position;
			this.boundingBox = template.getBoundingBox(placeSettings, position);
		}

		public BlockPos templatePosition() {
			return templatePosition;
		}

		public StructurePlaceSettings placeSettings() {
			return placeSettings;
		}

		public StructureTemplate template() {
			return template;
		}

		/** Read by the examples and tests; the game keeps it in a field. */
		public String templateName() {
			return templateName;
		}

		@Override
		public void move(int x, int y, int z) {
			super.move(x, y, z);
			templatePosition = new BlockPos(templatePosition.x() + x, templatePosition.y() + y, templatePosition.z() + z);
		}
	}
}
