// Stand-in game host (Minecraft and NeoForge cannot be had here): loads the mods from their
// META-INF/neoforge.mods.toml as the loader would, then runs one server with a client for each player,
// everything on the calling thread.
package host;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Unlike the game, where server and client run on separate threads and packets arrive later,
 * everything here runs synchronously, and work() drains queued network work after start, join,
 * leave, respawn, focus and each tick step; start must come before join, tick or op, since they
 * use server.
 */
public final class Host {
    public static PrintStream out = System.out;
    /** Everything printed since the last {@link #take()}. */
    private static final StringBuilder LOG = new StringBuilder();
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new LinkedHashMap<>();
    private static final Map<String, Minecraft> CLIENTS = new LinkedHashMap<>();
    private static final Set<UUID> OPS = new HashSet<>();
    private static IEventBus modBus;
    public static MinecraftServer server;
    private static Path world;
    /** The single-player owner, when the host runs as one player's own game. */
    public static UUID owner;
    /** When set, the first player to join becomes the single-player owner. */
    public static boolean singleplayer;

    private Host() {}

    public static void print(String line) {
        LOG.append(line).append('\n');
        out.println(line);
    }

    public static String take() {
        String text = LOG.toString();
        LOG.setLength(0);
        return text;
    }

    /** Finds the mods and constructs them once per process, then fires the registration events. */
    public static synchronized void load() {
        if (modBus != null) return;
        modBus = BusBuilder.builder().build();
        Minecraft.console = Host::print;
        // Only air and stone, plus a stone item, stand in for vanilla content, which the game
        // registers in full before any mod loads.
        Registry.of(Registries.BLOCK).register(ResourceLocation.parse("minecraft:air"), Blocks.AIR);
        Registry.of(Registries.BLOCK).register(ResourceLocation.parse("minecraft:stone"), Blocks.STONE);
        Registry.of(Registries.ITEM).register(ResourceLocation.parse("minecraft:stone"), new BlockItem(Blocks.STONE, new Item.Properties()));
        try {
            var tomls = Host.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) construct(tomls.nextElement());
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        // Only these four registries get a RegisterEvent here, while NeoForge fires one for every
        // registry.
        for (var key : List.of(Registries.SOUND_EVENT, Registries.BLOCK, Registries.ITEM, Registries.CREATIVE_MODE_TAB)) modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
        modBus.post(new RegisterGuiLayersEvent(LAYERS));
    }

    private static void construct(URL toml) throws IOException, URISyntaxException, ReflectiveOperationException {
        Set<String> ids = new HashSet<>();
        // Each [[mods]] table names one mod; the [[dependencies.*]] tables are skipped.
        for (String table : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\\[\\[")) {
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(table);
            if (table.startsWith("mods]]") && m.find()) ids.add(m.group(1));
        }
        ModList.get().ids().addAll(ids);
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(root::relativize).map(Path::toString).filter(n -> n.endsWith(".class") && !n.contains("-")).map(n -> n.substring(0, n.length() - 6).replace('/', '.')).sorted().toList();
        }
        for (String name : names) {
            Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            // A mod class needs a public constructor taking just the IEventBus, else
            // getConstructor throws; the loader also accepts other parameters such as the mod
            // container and dist.
            if (mod != null && ids.contains(mod.value())) type.getConstructor(IEventBus.class).newInstance(modBus);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && ids.contains(subscriber.modid())) (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            // The other mods' stand-ins listen from the start and act only while ModList says they are installed.
            else if (subscriber != null) NeoForge.EVENT_BUS.register(type);
        }
    }

    /** Starts a server on the world folder; players that were connected before a restart join again. */
    public static MinecraftServer start(Path folder) {
        load();
        if (!folder.equals(world)) {
            OPS.clear();
            owner = null;
        }
        world = folder;
        server = new MinecraftServer(folder, owner);
        server.ops.addAll(OPS);
        server.console = line -> print("[server] " + line);
        server.start();
        work();
        return server;
    }

    public static void stop() {
        if (server == null) return;
        new ArrayList<>(CLIENTS.keySet()).forEach(Host::leave);
        server.stopServer();
        server = null;
    }

    public static void restart() {
        List<String> names = new ArrayList<>(CLIENTS.keySet());
        Minecraft focused = Minecraft.getInstance();
        String focus = focused == null ? null : focused.name();
        stop();
        start(world);
        names.forEach(Host::join);
        if (focus != null) focus(focus);
    }

    public static ServerPlayer join(String name) {
        if (CLIENTS.containsKey(name)) throw new IllegalArgumentException(name + " is already connected");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (singleplayer && owner == null) server.setSingleplayerOwner(owner = id);
        ServerPlayer player = server.getPlayerList().placeNewPlayer(new GameProfile(id, name));
        Minecraft client = new Minecraft(player);
        player.connection = new ServerGamePacketListenerImpl(client);
        CLIENTS.put(name, client);
        if (Minecraft.getInstance() == null) client.focus();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        work();
        return player;
    }

    public static void leave(String name) {
        Minecraft client = client(name);
        CLIENTS.remove(name);
        ServerPlayer player = client.serverPlayer();
        player.connection.disconnect();
        client.disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        if (Minecraft.getInstance() == null && !CLIENTS.isEmpty()) CLIENTS.values().iterator().next().focus();
        work();
    }

    /** The player respawns as a new entity keeping its inventory; the mods are told through PlayerEvent.Clone. */
    public static void respawn(String name) {
        ServerPlayer old = player(name);
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.setPos(0.5, 64, 3.5);
        // Only the 36 main inventory slots and the selected slot carry over; armor and offhand are
        // not copied to the fresh entity.
        for (int i = 0; i < 36; i++) fresh.getInventory().items.set(i, old.getInventory().items.get(i));
        fresh.getInventory().selected = old.getInventory().selected;
        fresh.connection = old.connection;
        server.getPlayerList().replace(old, fresh);
        client(name).respawn(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        work();
    }

    /** Installs other mods' stand-ins by id; the mod finds them through ModList. */
    public static void install(String... ids) { ModList.get().ids().addAll(List.of(ids)); }

    public static void uninstall(String... ids) { ModList.get().ids().removeAll(List.of(ids)); }

    public static void op(String name) {
        UUID id = player(name).getUUID();
        OPS.add(id);
        server.ops.add(id);
    }

    public static Minecraft client(String name) {
        Minecraft client = CLIENTS.get(name);
        if (client == null) throw new IllegalArgumentException(name + " is not connected");
        return client;
    }

    public static ServerPlayer player(String name) { return client(name).serverPlayer(); }

    public static void focus(String name) {
        client(name).focus();
        work();
    }

    /** Server ticks, each followed by a tick of the focused client and the queued main-thread work. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            work();
            if (Minecraft.getInstance() != null) {
                Minecraft.getInstance().tick();
                frame();
            }
            work();
        }
    }

    /** Draws the focused client's HUD layers, as each frame of the game does. */
    public static GuiGraphics frame() {
        GuiGraphics graphics = new GuiGraphics();
        LAYERS.values().forEach(layer -> layer.render(graphics, DeltaTracker.ONE));
        return graphics;
    }

    public static void work() { NetworkRegistry.runWork(); }

    public static void deleteWorld(Path folder) {
        if (!Files.exists(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
