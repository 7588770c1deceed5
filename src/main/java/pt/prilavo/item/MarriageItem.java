/*
 * Makes one item class serve two roles, chosen by the document flag. Used on another player from
 * the main hand on the server, the non-document variant sends a proposal through MarriageService
 * and shows any failure as a translated chat line. Used in the air, it opens the personal view, or
 * inspects when the document variant is used while sneaking.
 */
package pt.prilavo.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import pt.prilavo.service.MarriageService;

public final class MarriageItem extends Item {
    private final boolean document;

    public MarriageItem(Properties properties, boolean document) {
        super(properties);
        this.document = document;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Document items and non-player targets return PASS so the click falls through to other
        // handling; off-hand clicks on a player still report success without proposing.
        if (document || !(target instanceof Player)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sender && target instanceof ServerPlayer recipient && hand == InteractionHand.MAIN_HAND) {
            try {
                MarriageService.propose(sender, recipient);
            } catch (RuntimeException e) {
                // MarriageService.error turns the exception into a translation key for the player.
                sender.displayClientMessage(Component.translatable(MarriageService.error(e)), false);
            }
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            if (document && player.isShiftKeyDown()) MarriageService.inspect(serverPlayer, hand);
            else MarriageService.personal(serverPlayer);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
