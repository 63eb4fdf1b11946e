package net.dorromex.BigEndCitiesMod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.dorromex.BigEndCitiesMod.config.ModConfigs;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric's main entrypoint: loads the config before any end city is built. */
public class BigEndCitiesMod implements ModInitializer {
	/**
	 * Also used as the logger name.
	 */
	public static final String MOD_ID = "bigendcities";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Runs before any end city is built, so the generators see the file's values.
		ModConfigs.load(FabricLoader.getInstance().getConfigDir());
	}
}
