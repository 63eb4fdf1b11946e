/* Stand-in for the game's random source; a seeded one runs the same generator as the game's. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create(long seed) {
		Random random = new Random(seed);
		return new RandomSource() {
			public float nextFloat() {
				return random.nextFloat();
			}

			public int nextInt(int bound) {
				return random.nextInt(bound);
			}

			public int nextInt() {
				return random.nextInt();
			}

			public boolean nextBoolean() {
				return random.nextBoolean();
			}
		};
	}

	float nextFloat();

	int nextInt(int bound);

	int nextInt();

	boolean nextBoolean();
}
