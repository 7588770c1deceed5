// Stand-in game host's console (the start command): boots the host with the mods, then reads one action a
// line from standard input and prints what the players see.
package host;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.Profile;
import pt.cronicasrp.network.ProfileNetwork;
import pt.cronicasrp.network.ProfilePackets;
import pt.crownledger.api.CrownMarriageApi;
import pt.realmadmin.RealmAdmin;
import pt.realmcouncil.CouncilData;

import example.MarriageApiExample;

public final class Console {
    private static final String HELP = """
            actions: join NAME | leave NAME | op NAME | focus NAME | tp NAME X Y Z | give NAME ITEM [N] | hold NAME SLOT | respawn NAME
              sneak NAME on|off | use NAME | use NAME PLAYER | use NAME X Y Z | break NAME X Y Z
              cmd NAME|console TEXT | screen | click N|LABEL | type N TEXT | scroll N | close | hud
              key G | tick N | wait SECONDS | restart | inv NAME | creative | help | quit
              status NAME VIEWER | pay NAME AMOUNT | settle N commit|refund
              with --mods: wallet NAME BALANCE | governor NAME | treasury | admin NAME on|off""";

    /** When each client got the focus or last acted on its screen or keys: the console spaces these 250 ms apart, as a person would. */
    private static final Map<String, Long> PACE = new java.util.HashMap<>();

    private Console() {}

    /** The other mods' stand-ins that --mods installs; --mods=a,b installs those named. */
    public static final List<String> MODS = List.of("cronicasrp", "kingdomtreasury", "realmcouncil", "realmnotifications", "realmidentity", "realmadmin");

    public static void main(String[] args) throws IOException {
        Path world = Path.of("run/world");
        for (String arg : args) {
            if (arg.equals("--mods")) Host.install(MODS.toArray(String[]::new));
            else if (arg.startsWith("--mods=")) Host.install(arg.substring(7).split(","));
            else if (arg.equals("--singleplayer")) Host.singleplayer = true;
            else world = Path.of(arg);
        }
        Host.start(world);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Host.print("Type help for the actions.");
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) run(line);
        }
        Host.stop();
    }

    /** Runs one action; a mistake in it prints a short usage line. */
    public static void run(String line) {
        Host.print("> " + line.trim());
        String[] w = line.trim().split("\\s+");
        try {
            act(w, line.trim());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException | ArithmeticException e) {
            Host.print("usage: " + (e.getMessage() != null && !(e instanceof IndexOutOfBoundsException || e instanceof ArithmeticException) ? e.getMessage() : HELP.lines().filter(l -> l.contains(w[0] + " ")).findFirst().orElse(HELP)).trim());
        }
        Host.work();
    }

    private static void act(String[] w, String line) {
        if (w[0].matches("click|close|key")) pace();
        switch (w[0]) {
            case "join" -> Host.join(w[1]);
            case "leave" -> Host.leave(w[1]);
            case "op" -> Host.op(w[1]);
            case "focus" -> {
                Host.focus(w[1]);
                PACE.put(w[1], System.nanoTime());
            }
            case "hold" -> Host.player(w[1]).getInventory().selected = Math.clamp(Integer.parseInt(w[2]), 0, 8);
            case "respawn" -> Host.respawn(w[1]);
            case "tp" -> Host.player(w[1]).setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "give" -> give(Host.player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "sneak" -> Host.player(w[1]).setShiftKeyDown(w[2].equals("on"));
            case "use" -> use(Host.player(w[1]), w);
            case "break" -> Host.player(w[1]).level().removeBlock(pos(w, 2), false);
            case "cmd" -> Host.server.getCommands().performPrefixedCommand(new CommandSourceStack(Host.server, w[1].equals("console") ? null : Host.player(w[1])), line.substring(line.indexOf(w[1]) + w[1].length()).trim());
            case "inv" -> inventory(Host.player(w[1]));
            case "screen" -> screen();
            case "click" -> click(line.substring(5).trim());
            case "type" -> ((EditBox) widget(w[1])).setValue(line.substring(line.indexOf(w[1], 4) + w[1].length()).trim());
            case "scroll" -> { int n = Integer.parseInt(w[1]); for (int i = 0; i < Math.abs(n); i++) screenOrFail().mouseScrolled(0, 0, 0, -Math.signum(n)); }
            case "close" -> screenOrFail().onClose();
            case "hud" -> hud();
            case "key" -> key(w[1]);
            case "tick" -> Host.tick(Integer.parseInt(w[1]));
            case "wait" -> wait(Double.parseDouble(w[1]));
            case "restart" -> Host.restart();
            case "wallet" -> wallet(Host.player(w[1]), w[2]);
            case "governor" -> CouncilData.get(Host.server).elect(Host.player(w[1]).getUUID(), w[1], System.currentTimeMillis(), 7 * 24 * 3_600_000L);
            case "treasury" -> Host.print("treasury | " + money(CrownMarriageApi.treasury(Host.server).balance) + " from " + CrownMarriageApi.treasury(Host.server).receipts.size() + " receipts");
            case "admin" -> {
                if (w[2].equals("on")) RealmAdmin.ADMINS.add(Host.player(w[1]).getUUID());
                else RealmAdmin.ADMINS.remove(Host.player(w[1]).getUUID());
            }
            case "status" -> Host.print(w[1] + " | status seen by " + w[2] + ": " + MarriageApiExample.status(Host.player(w[1]), Host.player(w[2])));
            case "pay" -> Host.print(w[1] + " | " + MarriageApiExample.pay(Host.player(w[1]), cents(w[2])));
            case "settle" -> {
                if (!w[2].matches("commit|refund")) throw new IllegalArgumentException("settle N commit|refund");
                Host.print(MarriageApiExample.settle(Host.server, Integer.parseInt(w[1]), w[2].equals("commit")));
            }
            case "creative" -> creative();
            case "help" -> Host.print(HELP);
            default -> throw new IllegalArgumentException("unknown action " + w[0] + "; type help");
        }
    }

    private static void pace() {
        Long last = PACE.get(focused().name());
        long left = last == null ? 0 : last + 250_000_000L - System.nanoTime();
        if (left > 0) sleep(left / 1_000_000L);
        PACE.put(focused().name(), System.nanoTime());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A created wallet profile holding the balance, given in euros ("500,00"). */
    private static void wallet(ServerPlayer player, String balance) {
        player.setData(ModAttachments.PROFILE.get(), new Profile(true, player.getGameProfile().getName(), cents(balance)));
        ProfileNetwork.send(player, ProfilePackets.SYNC, "");
    }

    private static long cents(String euros) { return new BigDecimal(euros.replace(',', '.')).movePointRight(2).longValueExact(); }

    private static String money(long cents) { return String.format(Locale.ROOT, "%d,%02d €", cents / 100, cents % 100); }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static void give(ServerPlayer player, String id, int count) {
        Item item = Registry.of(Registries.ITEM).get(ResourceLocation.parse(id.contains(":") ? id : "minecraft:" + id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        // Nothing is dropped when the stack does not fit, unlike the game's /give command, which
        // drops the rest at the player.
        if (!player.getInventory().add(new ItemStack(item, count))) Host.print(player.getGameProfile().getName() + " | inventory full");
    }

    /** In the air, on a player, or on a block: the block's own use first, then the held item's. */
    private static void use(ServerPlayer player, String[] w) {
        ItemStack held = player.getMainHandItem();
        String name = player.getGameProfile().getName();
        InteractionResult result;
        // Only the main hand is tried in each branch; Minecraft also tries the off hand when the
        // main hand's result does not consume the action.
        if (w.length == 2) {
            result = held.isEmpty() ? InteractionResult.PASS : held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult();
        } else if (w.length == 3) {
            ServerPlayer target = Host.player(w[2]);
            result = held.isEmpty() ? InteractionResult.PASS : held.getItem().interactLivingEntity(held, player, target, InteractionHand.MAIN_HAND);
        } else {
            BlockPos pos = pos(w, 2);
            BlockState state = player.level().getBlockState(pos);
            // Minecraft first offers the held stack to the block through useItemOn and calls
            // useWithoutItem only when that passes; here the block is never given the item. The
            // sneak check also looks at the main hand alone, whereas Minecraft counts either hand.
            result = player.isShiftKeyDown() && !held.isEmpty() ? InteractionResult.PASS : state.useWithoutItem(player.level(), player, new BlockHitResult(pos));
            if (!result.consumesAction() && !held.isEmpty()) result = held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, pos));
        }
        Host.print(name + " | use: " + result);
    }

    /** Each creative tab's title and the items it shows, in order. */
    private static void creative() {
        Registry.of(Registries.CREATIVE_MODE_TAB).entries().forEach((id, tab) -> {
            Host.print("creative tab " + id + ": " + tab.getDisplayName().getString());
            tab.getDisplayItems().forEach(stack -> Host.print("  " + stack.getHoverName().getString()));
        });
    }

    private static void inventory(ServerPlayer player) {
        String name = player.getGameProfile().getName();
        var items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) Host.print(name + " | slot " + i + ": " + items.get(i).getCount() + " " + items.get(i).getHoverName().getString());
        player.level().entities.stream().filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity && e.distanceToSqr(player) < 9)
                .forEach(e -> Host.print(name + " | on the ground: " + ((net.minecraft.world.entity.item.ItemEntity) e).getItem().getHoverName().getString()));
    }

    private static Minecraft focused() {
        if (Minecraft.getInstance() == null) throw new IllegalArgumentException("no player is connected");
        return Minecraft.getInstance();
    }

    private static Screen screenOrFail() {
        Screen screen = focused().screen;
        if (screen == null) throw new IllegalArgumentException(focused().name() + " has no screen open");
        return screen;
    }

    /** Prints the focused screen line by line; buttons as [N label] or (N label) when inactive, fields as {N: text}. */
    private static void screen() {
        Screen screen = focused().screen;
        if (screen == null) {
            Host.print(focused().name() + " | no screen");
            return;
        }
        GuiGraphics g = new GuiGraphics();
        screen.render(g, -1, -1, 0);
        Map<Integer, List<GuiGraphics.Text>> lines = new TreeMap<>();
        for (GuiGraphics.Text text : g.texts) lines.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        Host.print(focused().name() + " | screen: " + screen.getTitle().getString());
        for (List<GuiGraphics.Text> line : lines.values()) {
            StringBuilder out = new StringBuilder();
            line.stream().sorted((a, b) -> Integer.compare(a.x(), b.x())).forEach(t -> {
                String text = t.text().strip();
                if (t.widget() >= 0) {
                    AbstractWidget widget = screen.widgets().get(t.widget());
                    int n = t.widget() + 1;
                    text = widget instanceof EditBox box ? "{" + n + ": " + box.getValue() + "}" : widget.active ? "[" + n + " " + text + "]" : "(" + n + " " + text + ")";
                }
                if (!text.isEmpty()) out.append(out.isEmpty() ? "" : "  ").append(text);
            });
            if (!out.isEmpty()) Host.print("  " + out);
        }
    }

    private static AbstractWidget widget(String which) {
        List<AbstractWidget> widgets = screenOrFail().widgets();
        if (which.matches("\\d+")) return widgets.get(Integer.parseInt(which) - 1);
        return widgets.stream().filter(wd -> wd.getMessage().getString().equalsIgnoreCase(which)).min((a, b) -> Boolean.compare(b.active, a.active))
                .orElseThrow(() -> new IllegalArgumentException("no widget " + which + " on the screen"));
    }

    private static void click(String which) {
        AbstractWidget widget = widget(which);
        if (!(widget instanceof Button button) || !button.active) Host.print(focused().name() + " | " + widget.getMessage().getString() + " is not active");
        else button.onPress();
    }

    private static void hud() {
        String name = focused().name();
        GuiGraphics g = Host.frame();
        Host.print(name + " | hud:" + (g.texts.isEmpty() && g.textures.isEmpty() ? " nothing" : ""));
        g.textures.forEach(t -> Host.print("  texture " + t));
        g.texts.stream().filter(t -> !t.text().isBlank()).forEach(t -> Host.print("  " + t.text()));
    }

    private static void key(String letter) {
        int code = Character.toUpperCase(letter.charAt(0));
        KeyMapping mapping = Host.KEYS.stream().filter(k -> k.getKey() == code).findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping on " + letter));
        mapping.click();
        focused().tick();
    }

    /** Ticks at 20 a second while the real clock runs. */
    private static void wait(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            long next = System.nanoTime() + 50_000_000L;
            Host.tick(1);
            sleep(Math.max(0, next - System.nanoTime()) / 1_000_000L);
        }
    }
}
