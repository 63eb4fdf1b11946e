/*
 * Fabric mixin that replaces end-city piece placement. It runs the mod's generator with the
 * template manager, random source and height from the game's context, adds the resulting pieces to
 * the game's collector, then cancels the original method.
 */
package net.dorromex.BigEndCitiesMod.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.dorromex.BigEndCitiesMod.Generator.BiggerEndCityGenerator;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3021;
import net.minecraft.class_3195;
import net.minecraft.class_3443;
import net.minecraft.class_6626;

/** Builds each end city with the mod's generator in place of the game's. */
@Mixin(class_3021.class)
public class EndCityStructureMixin {
	/**
	 * Injected at HEAD with cancellable set, so the cancel below can stop the original body before
	 * it runs.
	 */
	@Inject(method = "method_39817", at = @At("HEAD"), cancellable = true)
	private void bigendcities$addPieces(class_6626 collector, class_2338 pos, class_2470 rotation, class_3195.class_7149 context, CallbackInfo ci) {
		List<class_3443> pieces = new ArrayList<>();
		BiggerEndCityGenerator.startHouseTower(context.comp_565(), pos, rotation, pieces, context.comp_566(), context.comp_569().method_31600());
		// Pieces reach the collector in the order the generator produced them.
		pieces.forEach(collector::method_35462);
		// Without the cancel, the game's own body would also run and add its pieces alongside
		// these.
		ci.cancel();
	}
}
