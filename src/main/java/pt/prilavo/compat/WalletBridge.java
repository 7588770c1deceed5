/*
 * Reads and rewrites a player's profile from an optional chronicles mod through reflection on its
 * attachment type, codec and record accessors. Balance changes are staged as NBT: `current`
 * snapshots the encoded profile, `changed` encodes a copy with the new balance, and `install`
 * writes it only if the live profile still encodes to the snapshot. `name` falls back to the
 * account name and `sync` ignores all errors, while the other methods turn reflective failures
 * into the wallet error key.
 */
package pt.prilavo.compat;

import com.mojang.serialization.Codec;

import java.lang.reflect.RecordComponent;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

import pt.prilavo.domain.MarriageLedger;

public final class WalletBridge {
    private WalletBridge() {}

    public static boolean loaded() {
        return ModList.get().isLoaded("cronicasrp");
    }

    @SuppressWarnings("unchecked")
    private static AttachmentType<Object> attachment() throws ReflectiveOperationException {
        Class<?> attachments = Class.forName("pt.cronicasrp.ModAttachments");
        return (AttachmentType<Object>) ((Supplier<?>) attachments.getField("PROFILE").get(null)).get();
    }

    @SuppressWarnings("unchecked")
    private static Codec<Object> codec() throws ReflectiveOperationException {
        // This codec both encodes profiles to NBT and parses them back in `install`.
        return (Codec<Object>) Class.forName("pt.cronicasrp.domain.ProfileStorage").getField("CODEC").get(null);
    }

    /**
     * Every method that reads a profile passes through here, so each checks via
     * MarriageLedger.require that the mod is loaded and the profile created.
     */
    private static Object profile(ServerPlayer player) throws ReflectiveOperationException {
        MarriageLedger.require(loaded(), "chronicles");
        Object profile = player.getData(attachment());
        // The `created` result is cast to Boolean and unboxed.
        MarriageLedger.require((Boolean) profile.getClass().getMethod("created").invoke(profile), "profile");
        return profile;
    }

    public static long balance(ServerPlayer player) {
        try {
            Object profile = profile(player);
            return (long) profile.getClass().getMethod("balance").invoke(profile);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("marriage.error.wallet", error);
        }
    }

    public static String name(ServerPlayer player) {
        try {
            Object profile = profile(player);
            return (String) profile.getClass().getMethod("name").invoke(profile);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return player.getGameProfile().getName();
        }
    }

    public static CompoundTag current(ServerPlayer player) {
        try {
            return (CompoundTag) codec().encodeStart(NbtOps.INSTANCE, profile(player)).getOrThrow();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("marriage.error.wallet", error);
        }
    }

    public static CompoundTag changed(ServerPlayer player, long delta) {
        try {
            Object before = profile(player);
            // addExact throws ArithmeticException on overflow, which this catch does not wrap;
            // e.g. balance 50 with delta -80 gives -30 and fails the funds check, while delta -50
            // gives 0 and passes.
            long updated = Math.addExact(balance(player), delta);
            MarriageLedger.require(updated >= 0L, "funds");
            Object after = before.getClass().getMethod("withBalance", long.class).invoke(before, updated);
            // Requires `withBalance` to leave every record component other than balance equal to
            // its value before the change.
            for (RecordComponent component : before.getClass().getRecordComponents()) {
                if (component.getName().equals("balance")) continue;
                MarriageLedger.require(Objects.equals(component.getAccessor().invoke(before), component.getAccessor().invoke(after)), "wallet");
            }
            // getOrThrow raises if the codec cannot encode the new profile.
            return (CompoundTag) codec().encodeStart(NbtOps.INSTANCE, after).getOrThrow();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("marriage.error.wallet", error);
        }
    }

    public static void install(ServerPlayer player, CompoundTag expected, CompoundTag after) {
        // Compare-and-set: if the live profile no longer encodes to `expected`, for example after
        // another balance change, nothing is written.
        MarriageLedger.require(current(player).equals(expected), "ambiguous");
        try {
            // Decodes `after` back into a profile object and replaces the player's attachment with
            // it.
            player.setData(attachment(), codec().parse(NbtOps.INSTANCE, after).getOrThrow());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("marriage.error.wallet", error);
        }
    }

    public static void sync(ServerPlayer player) {
        try {
            // Reads the sync packet type, then sends it with an empty string; failures are
            // swallowed so callers never see them.
            int type = Class.forName("pt.cronicasrp.network.ProfilePackets").getField("SYNC").getInt(null);
            Class.forName("pt.cronicasrp.network.ProfileNetwork").getMethod("send", ServerPlayer.class, int.class, String.class).invoke(null, player, type, "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }
}
