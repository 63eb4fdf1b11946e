/*
 * Tests the generator with the Fabric names. It covers the starting house, chunk radius and height
 * bounds for every shape, ship limits and the ship guarantee, and the depth and piece caps. Each
 * test begins from default settings and changes static config fields directly.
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
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3342;
import net.minecraft.class_3443;
import net.minecraft.class_3485;
import net.minecraft.class_5819;

class BiggerEndCityGeneratorTest {
	private static final class_2338 ORIGIN = new class_2338(100, 64, -40);

	@BeforeEach
	void defaults(@TempDir Path dir) {
		// Loading from an empty temp folder resets the static settings that earlier tests changed.
		ModConfigs.load(dir);
	}

	private static List<class_3443> city(long seed, CityShape shape, int maxY) {
		List<class_3443> pieces = new ArrayList<>();
		BiggerEndCityGenerator.startHouseTower(new class_3485(), ORIGIN, class_2470.field_11463, pieces, class_5819.method_43049(seed), maxY, shape);
		return pieces;
	}

	private static List<CityShape> allShapes() {
		List<CityShape> shapes = new ArrayList<>(CityShape.PRESETS.values());
		// A new custom shape is added after the shared presets, so every shape is covered.
		shapes.add(CityShape.custom());
		return shapes;
	}

	private static long count(List<class_3443> pieces, String name) {
		return pieces.stream().filter(piece -> ((class_3342.class_3343) piece).templateName().equals(name)).count();
	}

	@Test
	void hookCityStartsWithTheHouseAtTheOriginAndGrows() {
		List<class_3443> pieces = new ArrayList<>();
		BiggerEndCityGenerator.startHouseTower(new class_3485(), ORIGIN, class_2470.field_11467, pieces, class_5819.method_43049(7), 256);
		// The city's first four pieces form the starting house.
		assertEquals(List.of("base_floor", "second_floor_1", "third_floor_1", "third_roof"),
				pieces.subList(0, 4).stream().map(piece -> ((class_3342.class_3343) piece).templateName()).toList());
		assertEquals(ORIGIN, ((class_3342.class_3343) pieces.get(0)).method_41625());
		assertTrue(count(pieces, "bridge_piece") > 0 && count(pieces, "base_floor") > 1, "city grew: " + pieces.size());
	}

	@Test
	void piecesStayInRangeUnderMaxYAndUnderTheShapesHeightLimitButShips() {
		ModConfigs.MAX_RADIUS_CHUNKS = 3;
		int maxY = 180;
		for (CityShape shape : allShapes()) {
			// With origin Y 64 and maxY 180, this is 64 + round(116 × heightLimit); for example, a
			// limit of 0.5 gives 122.
			int limitY = ORIGIN.method_10264() + Math.round((maxY - ORIGIN.method_10264()) * shape.heightLimit);
			for (long seed = 0; seed < 4; seed++) {
				for (class_3443 piece : city(seed, shape, maxY)) {
					var box = piece.method_14935();
					String where = shape.name + " seed " + seed + " " + box;
					// >> 4 floors to chunk coordinates, negatives included. X 100 is chunk 6, so
					// chunks 3 to 9 are allowed. Z −40 is chunk −3, so chunks −6 to 0 are allowed.
					assertTrue(box.method_35415() >> 4 >= (ORIGIN.method_10263() >> 4) - 3 && box.method_35418() >> 4 <= (ORIGIN.method_10263() >> 4) + 3, where);
					assertTrue(box.method_35417() >> 4 >= (ORIGIN.method_10260() >> 4) - 3 && box.method_35420() >> 4 <= (ORIGIN.method_10260() >> 4) + 3, where);
					assertTrue(box.method_35419() <= maxY, where);
					// Ships are the only pieces exempt from the shape's height limit, but they
					// must still stay under maxY.
					assertTrue(box.method_35419() <= limitY || ((class_3342.class_3343) piece).templateName().equals("ship"), where);
				}
			}
		}
	}

	@Test
	void shipsNeverPassMaximumShips() {
		ModConfigs.MAX_SHIPS = 1;
		for (long seed = 0; seed < 10; seed++) {
			assertTrue(count(city(seed, CityShape.byName("spire"), 256), "ship") <= 1, "seed " + seed);
		}
		ModConfigs.MAX_SHIPS = 0;
		// A limit of zero must leave no ships at all.
		assertEquals(0, count(city(0, CityShape.byName("spire"), 256), "ship"));
	}

	@Test
	void guaranteeShipAddsAShipWhereTheCityHasNone() {
		CityShape pine = CityShape.byName("pine");
		// Searches for the first seed whose city has no ship without the guarantee, then rebuilds
		// that seed with the guarantee on and expects exactly one ship. The test fails only if all
		// 20 seeds already had one.
		for (long seed = 0; seed < 20; seed++) {
			ModConfigs.GuaranteeShip = false;
			if (count(city(seed, pine, 256), "ship") > 0) continue;
			ModConfigs.GuaranteeShip = true;
			assertEquals(1, count(city(seed, pine, 256), "ship"), "seed " + seed);
			return;
		}
		fail("every city had a ship of its own");
	}

	@Test
	void maximumDepthAndThePieceCapBoundTheCity() {
		ModConfigs.MAX_DEPTH = 1;
		// Depth 1 stops growth after the starting house, leaving a single base_floor.
		assertEquals(1, count(city(1, CityShape.byName("mushroom"), 256), "base_floor"));

		ModConfigs.MAX_DEPTH = 12;
		// Above 300 pieces by default, the cap of 60 below has real work to do.
		assertTrue(city(1, CityShape.byName("mushroom"), 256).size() > 300);
		ModConfigs.MAX_PIECES = 60;
		int size = city(1, CityShape.byName("mushroom"), 256).size();
		// The cap may be overshot somewhat, but the total must stay under twice the cap.
		assertTrue(size < 2 * 60, "size " + size);
		ModConfigs.MAX_PIECES = 4;
		// A cap of 4 leaves exactly the four pieces of the starting house.
		assertEquals(4, city(1, CityShape.byName("mushroom"), 256).size());
	}
}
