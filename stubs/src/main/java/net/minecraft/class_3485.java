/* Stand-in for the game's template manager: serves each end city template by name. */
package net.minecraft;

import stubs.EndCityTemplates;

public class class_3485 {
	/** The game looks templates up by identifier. */
	class_3499 template(String name) {
		int[] size = EndCityTemplates.size(name);
		return new class_3499(new class_2338(size[0], size[1], size[2]));
	}
}
