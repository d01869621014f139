// Stand-in for Fabric Loader's net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint ("preLaunch").
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
