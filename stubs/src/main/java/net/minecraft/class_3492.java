package net.minecraft;

/** Stand-in for the game's placement settings; only the rotation is kept. */
public record class_3492(class_2470 rotation) {
	public class_2470 method_15113() {
		return rotation;
	}
}
