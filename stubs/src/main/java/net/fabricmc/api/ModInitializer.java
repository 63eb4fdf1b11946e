/* Stand-in for Fabric Loader's main entrypoint, which Maven Central does not serve. */
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
