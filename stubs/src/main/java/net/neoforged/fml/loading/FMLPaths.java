/* Stand-in for NeoForge's paths: the game's working folder is the current folder. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	CONFIGDIR;

	public Path get() {
		return Path.of("config").toAbsolutePath();
	}
}
