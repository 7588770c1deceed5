// Stand-in for the cronicasrp mod (not available here): the profile attachment on players, kept in the player file.
package pt.cronicasrp;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import pt.cronicasrp.domain.Profile;
import pt.cronicasrp.domain.ProfileStorage;

public final class ModAttachments {
    private static final AttachmentType<Profile> TYPE = AttachmentType.builder(() -> Profile.NONE).serialize(ProfileStorage.CODEC).build();
    public static final Supplier<AttachmentType<Profile>> PROFILE = () -> TYPE;

    static {
        Registry.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).register(ResourceLocation.parse("cronicasrp:profile"), TYPE);
    }

    private ModAttachments() {}
}
