/* Stand-in for the game's structure. */
package net.minecraft;

public abstract class class_3195 {
	/** What a structure builds with: template manager, random and the world's height view. */
	public record class_7149(class_3485 comp_565, class_5819 comp_566, class_5539 comp_569) {}
}
