/*
 * Tests the generator with the NeoForge names. It covers the starting house, chunk radius and
 * height bounds for every shape, ship limits and the guarantee, the depth and piece caps, loot
 * floors, and how base-height shapes regrow. Each test starts from default settings, and several
 * change static config fields or fields of shared preset shapes.
 */
package net.dorromex.BigEndCitiesMod.Generator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorromex.BigEndCitiesMod.config.ModConfigs;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

class BiggerEndCityGeneratorTest {
	/**
	 * Negative X checks chunk flooring: −70 >> 4 is −5, while 33 >> 4 is 2.
	 */
	private static final BlockPos ORIGIN = new BlockPos(-70, 60, 33);

	@BeforeEach
	void defaults(@TempDir Path dir) {
		// Loading from an empty temp folder resets the static settings that earlier tests changed.
		ModConfigs.load(dir);
	}

	private static List<StructurePiece> city(long seed, CityShape shape, int maxY) {
		List<StructurePiece> pieces = new ArrayList<>();
		BiggerEndCityGenerator.startHouseTower(new StructureTemplateManager(), ORIGIN, Rotation.COUNTERCLOCKWISE_90, pieces, RandomSource.create(seed), maxY, shape);
		return pieces;
	}

	/**
	 * The cast assumes every generated piece is an EndCityPiece.
	 */
	private static String name(StructurePiece piece) {
		return ((EndCityPieces.EndCityPiece) piece).templateName();
	}

	private static long count(List<StructurePiece> pieces, String name) {
		return pieces.stream().filter(piece -> name(piece).equals(name)).count();
	}

	@Test
	void hookCityStartsWithTheHouseAtTheOriginAndGrows() {
		List<StructurePiece> pieces = new ArrayList<>();
		BiggerEndCityGenerator.startHouseTower(new StructureTemplateManager(), ORIGIN, Rotation.NONE, pieces, RandomSource.create(7), 256);
		// The city's first four pieces form the starting house, placed at the origin.
		assertEquals(List.of("base_floor", "second_floor_1", "third_floor_1", "third_roof"),
				pieces.subList(0, 4).stream().map(BiggerEndCityGeneratorTest::name).toList());
		assertEquals(ORIGIN, ((EndCityPieces.EndCityPiece) pieces.get(0)).templatePosition());
		assertTrue(count(pieces, "bridge_piece") > 0 && count(pieces, "base_floor") > 1, "city grew: " + pieces.size());
	}

	@Test
	void piecesStayInRangeUnderMaxYAndUnderTheShapesHeightLimitButShips() {
		// With radius 2, pieces must stay within X chunks −7 to −3 and Z chunks 0 to 4.
		ModConfigs.MAX_RADIUS_CHUNKS = 2;
		int maxY = 170;
		List<CityShape> shapes = new ArrayList<>(CityShape.PRESETS.values());
		shapes.add(CityShape.custom());
		for (CityShape shape : shapes) {
			// With origin Y 60 and maxY 170, this is 60 + round(110 × heightLimit); for example, a
			// limit of 0.5 gives 115.
			int limitY = ORIGIN.getY() + Math.round((maxY - ORIGIN.getY()) * shape.heightLimit);
			for (long seed = 0; seed < 4; seed++) {
				for (StructurePiece piece : city(seed, shape, maxY)) {
					BoundingBox box = piece.getBoundingBox();
					String where = shape.name + " seed " + seed + " " + box;
					assertTrue(box.minX() >> 4 >= (ORIGIN.getX() >> 4) - 2 && box.maxX() >> 4 <= (ORIGIN.getX() >> 4) + 2, where);
					assertTrue(box.minZ() >> 4 >= (ORIGIN.getZ() >> 4) - 2 && box.maxZ() >> 4 <= (ORIGIN.getZ() >> 4) + 2, where);
					assertTrue(box.maxY() <= maxY, where);
					// Ships are the only pieces allowed above the shape's limit, but they must
					// still stay under maxY.
					assertTrue(box.maxY() <= limitY || name(piece).equals("ship"), where);
				}
			}
		}
	}

	@Test
	void shipsStayUnderMaximumShipsAndGuaranteeShipFillsACityWithout() {
		CityShape tall = CityShape.byName("tall");
		ModConfigs.MAX_SHIPS = 1;
		for (long seed = 0; seed < 10; seed++) {
			assertTrue(count(city(seed, tall, 256), "ship") <= 1, "seed " + seed);
		}
		ModConfigs.MAX_SHIPS = 0;
		// A limit of zero must leave no ships at all.
		assertEquals(0, count(city(0, tall, 256), "ship"));

		// Restores the default limit so that ships can appear for the guarantee check.
		ModConfigs.MAX_SHIPS = 3;
		long seed = 0;
		ModConfigs.GuaranteeShip = false;
		while (count(city(seed, tall, 256), "ship") > 0) seed++;
		ModConfigs.GuaranteeShip = true;
		// The same seed with the guarantee on must gain exactly one ship.
		assertEquals(1, count(city(seed, tall, 256), "ship"), "seed " + seed);
	}

	@Test
	void maximumDepthAndThePieceCapBoundTheCity() {
		CityShape flat = CityShape.byName("flat");
		ModConfigs.MAX_DEPTH = 1;
		// Depth 1 stops growth after the starting house.
		assertEquals(1, count(city(5, flat, 256), "base_floor"));
		ModConfigs.MAX_DEPTH = 12;
		// Above 200 pieces by default, the cap of 50 below has real work to do.
		assertTrue(city(5, flat, 256).size() > 200);
		ModConfigs.MAX_PIECES = 50;
		// The cap may be overshot, but the total must stay under twice the cap.
		assertTrue(city(5, flat, 256).size() < 2 * 50);
	}

	@Test
	void plainRoomsGetLootFloorsOnlyUnderMoreLootRooms() {
		// A fresh custom shape is changed here, so the edit cannot leak into the shared presets.
		CityShape rooms = CityShape.custom();
		rooms.houseEndChance = (h, d) -> 1f;
		ModConfigs.MoreLootRooms = false;
		List<StructurePiece> plain = city(4, rooms, 256);
		assertEquals(0, count(plain, "third_floor_2"));
		// Every house but the starting one gets one base_roof; the starting house ends in
		// third_roof.
		assertEquals(count(plain, "base_floor") - 1, count(plain, "base_roof"));

		ModConfigs.MoreLootRooms = true;
		List<StructurePiece> loot = city(4, rooms, 256);
		assertTrue(count(loot, "third_floor_2") > 0);
		// Loot floors come in pairs, one second_floor_2 for each third_floor_2.
		assertEquals(count(loot, "third_floor_2"), count(loot, "second_floor_2"));
		// The −1 on the right removes the starting house's third_roof. The sum then says each
		// other house ends in exactly one roof, either base_roof or third_roof.
		assertEquals(count(loot, "base_floor") - 1, count(loot, "base_roof") + count(loot, "third_roof") - 1);
	}

	/**
	 * For two shapes with a base height, sets growthTrunks to zero to show no house starts above
	 * the base line. With the trunks restored, some house across the four seeds must start above
	 * it.
	 */
	@Test
	void baseHeightShapesKeepHousesLowInTheBasePassThenRegrow() {
		for (String name : List.of("tall", "pine")) {
			CityShape shape = CityShape.byName(name);
			// For example, a baseHeight of 0.5 gives 60 + round(196 × 0.5) = 158.
			int baseY = ORIGIN.getY() + Math.round((256 - ORIGIN.getY()) * shape.baseHeight);
			int trunks = shape.growthTrunks;
			long regrown = 0;
			// byName returns the shared preset instance, so finally restores growthTrunks even
			// when an assertion fails, keeping the change away from other tests.
			try {
				for (long seed = 0; seed < 4; seed++) {
					shape.growthTrunks = 0;
					assertEquals(0, housesAbove(city(seed, shape, 256), baseY), name + " seed " + seed);
					shape.growthTrunks = trunks;
					regrown += housesAbove(city(seed, shape, 256), baseY);
				}
			} finally {
				shape.growthTrunks = trunks;
			}
			assertTrue(regrown > 0, name);
		}
	}

	private static long housesAbove(List<StructurePiece> pieces, int y) {
		// A house counts as above the line only when its base_floor's lowest Y is strictly greater
		// than y.
		return pieces.stream().filter(piece -> name(piece).equals("base_floor") && piece.getBoundingBox().minY() > y).count();
	}
}
