/*
 * Part of the stand-ins, not of the game: the size in x, y, z of each end city template, which
 * both names' template managers serve.
 */
package stubs;

import java.util.Map;

public final class EndCityTemplates {
	private static final Map<String, int[]> SIZES = Map.ofEntries(
			Map.entry("base_floor", new int[] {10, 4, 10}),
			Map.entry("base_roof", new int[] {12, 2, 12}),
			Map.entry("second_floor_1", new int[] {12, 8, 12}),
			Map.entry("second_floor_2", new int[] {12, 8, 12}),
			Map.entry("second_roof", new int[] {14, 2, 14}),
			Map.entry("third_floor_1", new int[] {14, 8, 14}),
			Map.entry("third_floor_2", new int[] {14, 8, 14}),
			Map.entry("third_roof", new int[] {16, 2, 16}),
			Map.entry("tower_base", new int[] {7, 7, 7}),
			Map.entry("tower_piece", new int[] {7, 4, 7}),
			Map.entry("tower_top", new int[] {9, 5, 9}),
			Map.entry("bridge_end", new int[] {5, 6, 2}),
			Map.entry("bridge_piece", new int[] {5, 6, 4}),
			Map.entry("bridge_steep_stairs", new int[] {5, 7, 4}),
			Map.entry("bridge_gentle_stairs", new int[] {5, 7, 8}),
			Map.entry("fat_tower_base", new int[] {13, 4, 13}),
			Map.entry("fat_tower_middle", new int[] {13, 8, 13}),
			Map.entry("fat_tower_top", new int[] {17, 6, 17}),
			Map.entry("ship", new int[] {13, 24, 29}));

	private EndCityTemplates() {}

	public static int[] size(String name) {
		int[] size = SIZES.get(name);
		// An unknown name throws here, where the game's getOrCreate makes a new empty template
		// instead.
		if (size == null) throw new IllegalArgumentException("No end city template " + name);
		return size;
	}
}
