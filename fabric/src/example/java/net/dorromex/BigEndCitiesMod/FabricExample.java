/*
 * Command-line driver that builds one city outside the game and lists its pieces. It parses a
 * seed, a position, a rotation and an optional shape name, loads the config through the Fabric
 * entrypoint, calls the generator with a height of 256, then prints each piece's template name and
 * bounding value along with a per-name tally.
 */
package net.dorromex.BigEndCitiesMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dorromex.BigEndCitiesMod.Generator.BiggerEndCityGenerator;
import net.dorromex.BigEndCitiesMod.Generator.CityShape;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3342;
import net.minecraft.class_3443;
import net.minecraft.class_3485;
import net.minecraft.class_5819;

/**
 * Does the game's part for one end city, as the mixin hook would with a world 256 high, and prints
 * the pieces. Arguments: seed x y z rotation-degrees [shape].
 */
public class FabricExample {
	public static void main(String[] args) {
		if (args.length < 5) {
			System.err.println("Arguments: seed x y z rotation-degrees [shape]");
			// Exit code 2 marks a usage error, both here and for an unknown shape.
			System.exit(2);
		}
		// Reads the config file, or writes it on first run, before generating, as the mod does in
		// the game.
		new BigEndCitiesMod().onInitialize();
		class_2338 pos = new class_2338(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		// Whole quarter turns pick the enum constant: 270 gives index 3, −90 gives floorMod(−1, 4)
		// = 3, and 45 truncates to 0.
		class_2470 rotation = class_2470.values()[Math.floorMod(Integer.parseInt(args[4]) / 90, 4)];
		// A seeded random source makes the same arguments produce the same city.
		class_5819 random = class_5819.method_43049(Long.parseLong(args[0]));
		List<class_3443> pieces = new ArrayList<>();
		if (args.length > 5) {
			CityShape shape = CityShape.byName(args[5]);
			if (shape == null) {
				System.err.println("Unknown shape " + args[5] + "; known shapes: " + String.join(", ", CityShape.PRESETS.keySet()) + ", custom");
				System.exit(2);
			}
			BiggerEndCityGenerator.startHouseTower(new class_3485(), pos, rotation, pieces, random, 256, shape);
		} else {
			// Without a shape argument, the overload that takes no shape is called.
			BiggerEndCityGenerator.startHouseTower(new class_3485(), pos, rotation, pieces, random, 256);
		}
		// TreeMap sorts the summary by template name.
		Map<String, Integer> counts = new TreeMap<>();
		for (class_3443 piece : pieces) {
			// The cast assumes every generated piece has that type; any other piece would throw
			// ClassCastException.
			String name = ((class_3342.class_3343) piece).templateName();
			System.out.println(name + " " + piece.method_14935());
			counts.merge(name, 1, Integer::sum);
		}
		System.out.println(pieces.size() + " pieces: " + counts);
	}
}
