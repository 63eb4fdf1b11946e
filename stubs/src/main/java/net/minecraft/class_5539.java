/* Stand-in for the game's height view of a world. */
package net.minecraft;

public interface class_5539 {
	/** The top Y. */
	int method_31600();
}
