// Stand-in for Fabric Loader's ModInitializer: the "main" entry point the loader calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
