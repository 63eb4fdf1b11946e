package net.fabricmc.api;

/** Stand-in for Fabric Loader's main entrypoint, which Maven Central does not serve. */
public interface ModInitializer {
	void onInitialize();
}
