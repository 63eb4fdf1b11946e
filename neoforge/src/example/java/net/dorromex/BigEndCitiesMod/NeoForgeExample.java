/*
 * Command-line driver that builds one city outside the game with the NeoForge names and lists its
 * pieces. Constructing the mod class loads the config, then the arguments give the seed, position,
 * rotation and an optional shape. The generator runs with a height of 256, and the program prints
 * each piece's template name and bounding box, followed by a tally per name.
 */
package net.dorromex.BigEndCitiesMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dorromex.BigEndCitiesMod.Generator.BiggerEndCityGenerator;
import net.dorromex.BigEndCitiesMod.Generator.CityShape;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Does the game's part for one end city, as the mixin hook would with a world 256 high, and prints
 * the pieces. Arguments: seed x y z rotation-degrees [shape].
 */
public class NeoForgeExample {
	public static void main(String[] args) {
		if (args.length < 5) {
			System.err.println("Arguments: seed x y z rotation-degrees [shape]");
			// Exit code 2 marks a usage error, both here and for an unknown shape.
			System.exit(2);
		}
		// The constructor loads the config file, or writes it on first run, so it has to come
		// before generation.
		new BigEndCitiesMod();
		BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		// Rotation's constants run NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90. So 90
		// gives CLOCKWISE_90, −90 gives floorMod(−1, 4) = 3, which is COUNTERCLOCKWISE_90, and 45
		// truncates to NONE.
		Rotation rotation = Rotation.values()[Math.floorMod(Integer.parseInt(args[4]) / 90, 4)];
		// A seeded random source makes the same arguments produce the same city.
		RandomSource random = RandomSource.create(Long.parseLong(args[0]));
		List<StructurePiece> pieces = new ArrayList<>();
		if (args.length > 5) {
			CityShape shape = CityShape.byName(args[5]);
			if (shape == null) {
				System.err.println("Unknown shape " + args[5] + "; known shapes: " + String.join(", ", CityShape.PRESETS.keySet()) + ", custom");
				System.exit(2);
			}
			BiggerEndCityGenerator.startHouseTower(new StructureTemplateManager(), pos, rotation, pieces, random, 256, shape);
		} else {
			// Without a shape argument, the overload that takes no shape is called.
			BiggerEndCityGenerator.startHouseTower(new StructureTemplateManager(), pos, rotation, pieces, random, 256);
		}
		// TreeMap sorts the summary by template name.
		Map<String, Integer> counts = new TreeMap<>();
		for (StructurePiece piece : pieces) {
			// The cast assumes every generated piece is an EndCityPiece; any other piece would
			// throw ClassCastException.
			String name = ((EndCityPieces.EndCityPiece) piece).templateName();
			System.out.println(name + " " + piece.getBoundingBox());
			counts.merge(name, 1, Integer::sum);
		}
		System.out.println(pieces.size() + " pieces: " + counts);
	}
}
