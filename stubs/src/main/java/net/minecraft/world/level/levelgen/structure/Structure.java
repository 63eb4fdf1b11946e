/* Stand-in for the game's structure. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
	/** What a structure builds with: template manager, random and the world's height view. */
	public record GenerationContext(StructureTemplateManager structureTemplateManager, RandomSource random,
			LevelHeightAccessor heightAccessor) {}
}
