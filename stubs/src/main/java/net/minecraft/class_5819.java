/* Stand-in for the game's random source; a seeded one runs the same generator as the game's. */
package net.minecraft;

import java.util.Random;

public interface class_5819 {
	static class_5819 method_43049(long seed) {
		Random random = new Random(seed);
		return new class_5819() {
			public float method_43057() {
				return random.nextFloat();
			}

			public int method_43048(int bound) {
				return random.nextInt(bound);
			}

			public int method_43054() {
				return random.nextInt();
			}

			public boolean method_43056() {
				return random.nextBoolean();
			}
		};
	}

	float method_43057();

	int method_43048(int bound);

	int method_43054();

	boolean method_43056();
}
