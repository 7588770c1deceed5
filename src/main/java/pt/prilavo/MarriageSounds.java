/*
 * Registers four sound events for the mod and keeps each deferred holder in a map keyed by short
 * id, so other code can fetch a SoundEvent by name once register has attached the sounds to the
 * mod bus.
 */
package pt.prilavo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MarriageSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, PrilaVoMod.ID);
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> EVENTS = new HashMap<>();

    static {
        // Each id is used both as the registry path and as the sound location
        // "prilavo:<id>".
        for (String id : List.of("opening", "countdown", "objection", "married")) {
            // A variable-range event lets the playback volume decide how far the sound carries.
            EVENTS.put(id, SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse(PrilaVoMod.ID + ":" + id))));
        }
    }

    private MarriageSounds() {
    }

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    public static SoundEvent sound(String id) {
        // Only the four ids from the static block are in the map; any other id gets null from it
        // and throws NullPointerException here.
        return EVENTS.get(id).get();
    }
}
