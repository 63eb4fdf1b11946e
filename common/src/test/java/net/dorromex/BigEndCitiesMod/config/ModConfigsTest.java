/*
 * Tests the config file round trip: writing defaults when the file is missing, reading edited
 * values, falling back per key, and walking the shape weights.
 */
package net.dorromex.BigEndCitiesMod.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigsTest {
	@TempDir
	Path dir;

	private void load(String text) throws IOException {
		Files.writeString(dir.resolve(ModConfigs.FILE_NAME), text);
		ModConfigs.load(dir);
	}

	@Test
	void missingFileIsWrittenWithEveryDefault() throws IOException {
		// The subfolder does not exist yet, so load must create it before writing.
		ModConfigs.load(dir.resolve("config"));
		String text = Files.readString(dir.resolve("config").resolve(ModConfigs.FILE_NAME));
		assertTrue(text.contains("MaximumDepth=12\n"), text);
		assertTrue(text.contains("GuaranteeShip=true\n"), text);
		assertTrue(text.contains("TallWeight=1\n") && text.contains("CustomWeight=1\n"), text);
		// Counts the 26 KEYS entries plus 8 weight keys. The '#' header line holds no '=' and is
		// not counted.
		assertEquals(26 + 8, text.lines().filter(line -> line.contains("=")).count());
		// Each weight defaults to 1, so the total equals the number of shapes.
		assertEquals(8, ModConfigs.shapeWeightTotal());
	}

	@Test
	void editedValuesAreReadAndBadOrMissingOnesKeepTheirDefaults() throws IOException {
		// Spaces around '=' and an upper-case FALSE are accepted. "lots" and "maybe" fall back to
		// 3 and true, and the absent MaxRadiusChunks keeps 6.
		load("MaximumDepth = 20\nBridgeChanceEnd=0.25\nMoreBranches=FALSE\nMaximumShips=lots\nGuaranteeShip=maybe\n");
		assertEquals(20, ModConfigs.MAX_DEPTH);
		assertEquals(0.25f, ModConfigs.BRIDGE_CHANCE_END);
		assertFalse(ModConfigs.MoreBranches);
		assertEquals(3, ModConfigs.MAX_SHIPS);
		assertTrue(ModConfigs.GuaranteeShip);
		assertEquals(6, ModConfigs.MAX_RADIUS_CHUNKS);

		// This file lacks MoreBranches, so the false from the previous load is reset to the
		// default true.
		load("MaximumDepth=5\n");
		assertTrue(ModConfigs.MoreBranches);
		assertEquals(5, ModConfigs.MAX_DEPTH);
	}

	@Test
	void pickShapeWalksTheWeightRanges() throws IOException {
		load("VanillaWeight=2\nFlatWeight=0\nTallWeight=1\nMushroomWeight=0\nPineWeight=0\nRingWeight=0\nSpireWeight=0\nCustomWeight=3\n");
		assertEquals(6, ModConfigs.shapeWeightTotal());
		// The weights 2, 1 and 3 give rolls 0–1 to vanilla, 2 to tall and 3–5 to custom.
		// Zero-weight shapes get no roll.
		String[] expected = {"vanilla", "vanilla", "tall", "custom", "custom", "custom"};
		for (int roll = 0; roll < expected.length; roll++) {
			assertEquals(expected[roll], ModConfigs.pickShape(roll).name, "roll " + roll);
		}
		assertEquals("custom", ModConfigs.pickShape(-1).name);
	}
}
