/* Stand-in for the game's placement settings; only the rotation is kept. */
package net.minecraft;

public record class_3492(class_2470 rotation) {
	public class_2470 method_15113() {
		return rotation;
	}
}
