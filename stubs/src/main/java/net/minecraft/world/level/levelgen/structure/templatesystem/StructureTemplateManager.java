/* Stand-in for the game's template manager: serves each end city template by name. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import stubs.EndCityTemplates;

public class StructureTemplateManager {
	/** The game looks templates up by resource location. */
	public StructureTemplate getOrCreate(String name) {
		int[] size = EndCityTemplates.size(name);
		return new StructureTemplate(new BlockPos(size[0], size[1], size[2]));
	}
}
