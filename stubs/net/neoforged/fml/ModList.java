// Stand-in for FML's ModList: the ids of the mods installed.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String id) { return mods.contains(id); }

    public Set<String> ids() { return mods; }
}
