/*
 * Stand-in for the game's end city structure. Its own piece generation is not rebuilt: the mod's
 * mixin replaces it in the game.
 */
package net.minecraft;

public class class_3021 extends class_3195 {
	private void method_39817(class_6626 collector, class_2338 pos, class_2470 rotation, class_3195.class_7149 context) {}
}
