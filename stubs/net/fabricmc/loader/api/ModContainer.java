// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: a mod read from a fabric.mod.json.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod's root folders: the classes folder, or the root of its jar. */
    List<Path> getRootPaths();

    /** Where the mod was read from: its jar or classes folder. */
    ModOrigin getOrigin();
}
