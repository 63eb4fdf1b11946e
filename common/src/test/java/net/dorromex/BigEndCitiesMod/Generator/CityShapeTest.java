/*
 * Tests shape lookup by name, the way the custom shape follows config fields that change after it
 * is built, and the ramp blend.
 */
package net.dorromex.BigEndCitiesMod.Generator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorromex.BigEndCitiesMod.config.ModConfigs;

class CityShapeTest {
	@BeforeEach
	void defaults(@TempDir Path dir) {
		// Loading from an empty temp folder resets every static setting to its default, undoing
		// changes made by other tests.
		ModConfigs.load(dir);
	}

	@Test
	void byNameFindsPresetsInAnyCaseAndBuildsCustomFresh() {
		// Lookup ignores case and returns the shared preset instance itself.
		assertSame(CityShape.PRESETS.get("tall"), CityShape.byName("TaLL"));
		CityShape custom = CityShape.byName("CUSTOM");
		assertEquals("custom", custom.name);
		// Each custom lookup builds a new shape that is never stored among the presets.
		assertNotSame(custom, CityShape.byName("custom"));
		assertFalse(CityShape.PRESETS.containsValue(custom));
		// An unknown name yields null, which the example programs check for.
		assertNull(CityShape.byName("castle"));
	}

	@Test
	void customReadsConfigChangedAfterItWasBuilt() {
		// The shape is built before the fields change, so these assertions show it reads the
		// fields at call time.
		CityShape custom = CityShape.custom();
		ModConfigs.MoreBranches = false;
		ModConfigs.BRIDGE_CHANCE_START = 0.1f;
		ModConfigs.BRIDGE_CHANCE_END = 0.3f;
		assertEquals(1f / 3f, custom.towerBridgeChance.at(0f, 0f));
		assertEquals(0.2f, custom.bridgeChance.at(0.5f, 0.2f), 1e-6f);
		ModConfigs.MAX_FAT_TOWERS = 5;
		assertEquals(0.8f, custom.fatFloorChance.at(0f, 0f), 1e-6f);
		assertEquals(ModConfigs.FAT_TOWER_CHANCE_ENDS, custom.fatTowerChance.at(0.9f, 0f));
	}

	@Test
	void rampHoldsItsEndsAndBlendsBetween() {
		assertEquals(0.95f, CityShape.ramp(0.5f, 0.5f, 0.95f, 1f, 0.6f));
		// 0.65 lies 0.3 of the way from 0.5 to 1, and 0.95 + 0.3 × (0.6 − 0.95) = 0.845, a
		// straight-line blend between the two held ends.
		assertEquals(0.845f, CityShape.ramp(0.65f, 0.5f, 0.95f, 1f, 0.6f), 1e-6f);
		assertEquals(0.6f, CityShape.ramp(1f, 0.5f, 0.95f, 1f, 0.6f));
	}
}
