// Stand-in for Minecraft's client: one per connected player. Only the focused client runs; payloads for
// another client wait, in order, until it gets the focus.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
    /** Where the clients print what their players see. */
    public static Consumer<String> console = System.out::println;
    private static Minecraft instance;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window(960, 540);
    private final SoundManager soundManager = new SoundManager(this);
    private ServerPlayer serverPlayer;
    private final Deque<CustomPacketPayload> pending = new ArrayDeque<>();
    public final List<String> chat = new ArrayList<>();

    public Minecraft(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
    }

    /**
     * Null until some client takes the focus and after the focused one disconnects, unlike the
     * game's.
     */
    public static Minecraft getInstance() { return instance; }

    public String name() { return serverPlayer.getGameProfile().getName(); }

    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** After a respawn the client follows the new player entity. */
    public void respawn(ServerPlayer fresh) {
        serverPlayer = fresh;
        player = new LocalPlayer(level, fresh.getGameProfile());
    }

    public void focus() {
        instance = this;
        for (CustomPacketPayload payload = pending.poll(); payload != null; payload = pending.poll()) NetworkRegistry.handle(payload, player);
    }

    public void deliver(CustomPacketPayload payload) {
        if (instance == this) NetworkRegistry.handle(payload, player);
        else pending.add(payload);
    }

    public void chat(String text) {
        chat.add(text);
        console.accept(name() + " | " + text);
    }

    /**
     * Setting null leaves no screen here, where the game opens a title or death screen instead,
     * and no NeoForge screen events fire.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    /**
     * Only ClientTickEvent.Post is posted here; the game also posts ClientTickEvent.Pre before its
     * tick.
     */
    public void tick() {
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void disconnect() {
        if (instance == this) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            instance = null;
        }
        player = null;
        level = null;
    }
}
