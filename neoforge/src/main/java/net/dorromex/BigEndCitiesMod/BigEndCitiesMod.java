package net.dorromex.BigEndCitiesMod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.dorromex.BigEndCitiesMod.config.ModConfigs;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

/** NeoForge's mod class: loads the config before any end city is built. */
@Mod(BigEndCitiesMod.MOD_ID)
public class BigEndCitiesMod {
	public static final String MOD_ID = "bigendcities";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public BigEndCitiesMod() {
		// The config is read when the mod class is constructed, so its values are in place before
		// any end city is generated.
		ModConfigs.load(FMLPaths.CONFIGDIR.get());
	}
}
