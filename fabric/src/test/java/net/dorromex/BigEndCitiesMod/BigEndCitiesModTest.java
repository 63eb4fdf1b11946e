/*
 * Runs the Fabric entrypoint against the real config folder. It checks that a missing file is
 * written with defaults, and that editing MaximumPieces and initializing again changes the next
 * city's size.
 */
package net.dorromex.BigEndCitiesMod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dorromex.BigEndCitiesMod.Generator.BiggerEndCityGenerator;
import net.dorromex.BigEndCitiesMod.config.ModConfigs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3443;
import net.minecraft.class_3485;
import net.minecraft.class_5819;

class BigEndCitiesModTest {
	private static int citySize() {
		List<class_3443> pieces = new ArrayList<>();
		// A fixed seed and position make the two city sizes comparable.
		BiggerEndCityGenerator.startHouseTower(new class_3485(), new class_2338(0, 70, 0), class_2470.field_11467, pieces, class_5819.method_43049(5), 256);
		return pieces.size();
	}

	@Test
	void initializingWritesTheConfigAndAnEditReachesTheNextCity() throws Exception {
		Path file = FabricLoader.getInstance().getConfigDir().resolve(ModConfigs.FILE_NAME);
		// Removing the file makes the next initialization write the defaults.
		Files.deleteIfExists(file);
		new BigEndCitiesMod().onInitialize();
		assertTrue(Files.readString(file).contains("MaximumPieces=1500\n"));
		// More than 4 pieces here is what gives the later result of exactly 4 its meaning.
		assertTrue(citySize() > 4);

		Files.writeString(file, Files.readString(file).replace("MaximumPieces=1500", "MaximumPieces=4"));
		// Edits take effect only when load runs again; the static fields do not watch the file.
		new BigEndCitiesMod().onInitialize();
		assertEquals(4, citySize());
		// Deleting the file and initializing again restores the defaults in both the folder and
		// the static fields.
		Files.delete(file);
		new BigEndCitiesMod().onInitialize();
	}
}
