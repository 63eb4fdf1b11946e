/*
 * NeoForge mixin that replaces EndCityStructure's piece generation. It runs the mod's generator
 * with the context's template manager, random source and maximum build height, adds each resulting
 * piece to the builder, then cancels so the game's own generation does not run.
 */
package net.dorromex.BigEndCitiesMod.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.dorromex.BigEndCitiesMod.Generator.BiggerEndCityGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.EndCityStructure;

/** Builds each end city with the mod's generator in place of the game's. */
@Mixin(EndCityStructure.class)
public class EndCityStructureMixin {
	/**
	 * Injected at HEAD with cancellable set, so the method can be cancelled before any of its own
	 * code runs.
	 */
	@Inject(method = "generatePieces", at = @At("HEAD"), cancellable = true)
	private void bigendcities$generatePieces(StructurePiecesBuilder builder, BlockPos startPos, Rotation rotation, Structure.GenerationContext context, CallbackInfo ci) {
		List<StructurePiece> pieces = new ArrayList<>();
		// The world's maximum build height becomes the generator's upper Y bound, so cities scale
		// with the dimension's height.
		BiggerEndCityGenerator.startHouseTower(context.structureTemplateManager(), startPos, rotation, pieces, context.random(), context.heightAccessor().getMaxBuildHeight());
		// Pieces reach the builder in the order the generator produced them.
		pieces.forEach(builder::addPiece);
		// Without the cancel, the game's own pieces would be added next to these.
		ci.cancel();
	}
}
