// Stand-in for the host (Fabric Loader), written for Vigil's callers; not the real library.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
