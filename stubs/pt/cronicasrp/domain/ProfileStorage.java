// Stand-in for the cronicasrp mod (not available here): the profile's NBT form.
package pt.cronicasrp.domain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;

public final class ProfileStorage {
    @SuppressWarnings("unchecked")
    public static final Codec<Profile> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Profile profile) {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("created", profile.created());
            tag.putString("name", profile.name());
            tag.putLong("balance", profile.balance());
            return DataResult.success((T) tag);
        }

        public <T> DataResult<Profile> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag) || !tag.contains("balance")) return DataResult.error("Not a profile: " + input);
            return DataResult.success(new Profile(tag.getBoolean("created"), tag.getString("name"), tag.getLong("balance")));
        }
    };

    private ProfileStorage() {}
}
