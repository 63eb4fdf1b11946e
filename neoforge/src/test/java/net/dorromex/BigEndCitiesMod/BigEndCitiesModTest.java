/*
 * Constructs the NeoForge mod class against the real config folder. It checks that a missing file
 * is written with defaults, and that editing MaximumPieces and constructing again shrinks the next
 * city to the cap.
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
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.fml.loading.FMLPaths;

class BigEndCitiesModTest {
	private static int citySize() {
		List<StructurePiece> pieces = new ArrayList<>();
		// A fixed seed, position and rotation make the two city sizes comparable.
		BiggerEndCityGenerator.startHouseTower(new StructureTemplateManager(), new BlockPos(0, 70, 0), Rotation.NONE, pieces, RandomSource.create(5), 256);
		return pieces.size();
	}

	@Test
	void constructingWritesTheConfigAndAnEditReachesTheNextCity() throws Exception {
		Path file = FMLPaths.CONFIGDIR.get().resolve(ModConfigs.FILE_NAME);
		// Removing the file makes the constructor write the defaults.
		Files.deleteIfExists(file);
		new BigEndCitiesMod();
		assertTrue(Files.readString(file).contains("MaximumPieces=1500\n"));
		// More than 4 pieces here is what makes the later result of exactly 4 prove the cap took
		// effect.
		assertTrue(citySize() > 4);

		Files.writeString(file, Files.readString(file).replace("MaximumPieces=1500", "MaximumPieces=4"));
		// The edit reaches the fields only through another load, which the constructor performs.
		new BigEndCitiesMod();
		assertEquals(4, citySize());
		// Deleting the file and constructing again restores the defaults on disk and in the static
		// fields for later tests.
		Files.delete(file);
		new BigEndCitiesMod();
	}
}
