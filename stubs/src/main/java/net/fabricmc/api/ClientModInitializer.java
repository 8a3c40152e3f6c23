// Stand-in for Fabric Loader's ClientModInitializer: the "client" entry point the loader calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
