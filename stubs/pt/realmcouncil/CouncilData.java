// Stand-in for the realmcouncil mod (not available here): the council's current mandate, its governor and term.
package pt.realmcouncil;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CouncilData extends SavedData {
    public State state = new State();

    public static final class State {
        public Mandate mandate;
    }

    public static final class Mandate {
        public UUID playerId;
        public String name;
        public long claimedAt, beginsAt, endsAt;
    }

    public static CouncilData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(CouncilData::new, CouncilData::load), "realm_council");
    }

    /** The player governs from now for the given time. */
    public void elect(UUID player, String name, long now, long millis) {
        Mandate mandate = new Mandate();
        mandate.playerId = player;
        mandate.name = name;
        mandate.claimedAt = mandate.beginsAt = now;
        mandate.endsAt = now + millis;
        state.mandate = mandate;
        setDirty();
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        Mandate m = state.mandate;
        if (m != null) {
            tag.putUUID("player", m.playerId);
            tag.putString("name", m.name);
            tag.putLong("claimed", m.claimedAt);
            tag.putLong("begins", m.beginsAt);
            tag.putLong("ends", m.endsAt);
        }
        return tag;
    }

    static CouncilData load(CompoundTag tag, HolderLookup.Provider registries) {
        CouncilData data = new CouncilData();
        if (tag.hasUUID("player")) data.elect(tag.getUUID("player"), tag.getString("name"), tag.getLong("begins"), tag.getLong("ends") - tag.getLong("begins"));
        if (data.state.mandate != null) data.state.mandate.claimedAt = tag.getLong("claimed");
        return data;
    }
}
