package pt.prilavo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.prilavo.service.MarriageService;

/**
 * The wedding altar: a desk of two parts, the master and, east of it, the side part.
 */
public final class WeddingAltarBlock extends Block {
    public static final BooleanProperty MASTER = BooleanProperty.create("master");

    public WeddingAltarBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(MASTER, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MASTER);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Either part opens the marriage screen with altar privileges; the client only reports
        // success.
        if (player instanceof ServerPlayer serverPlayer) MarriageService.open(serverPlayer, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The master's position, from either part.
     */
    public static BlockPos master(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof WeddingAltarBlock && !state.getValue(MASTER) ? pos.west() : pos;
    }

    /**
     * Holds while both parts of the desk stand.
     */
    public boolean validStructure(Level level, BlockPos pos) {
        BlockPos master = master(level, pos);
        BlockState first = level.getBlockState(master), second = level.getBlockState(master.east());
        return first.is(this) && first.getValue(MASTER) && second.is(this) && !second.getValue(MASTER);
    }

    /**
     * Places both parts together, and nothing when the side part's place is taken.
     */
    public static final class DeskItem extends BlockItem {
        public DeskItem(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public InteractionResult place(BlockPlaceContext context) {
            BlockPos side = context.getClickedPos().east();
            if (!context.getLevel().getBlockState(side).canBeReplaced()) return InteractionResult.FAIL;
            InteractionResult result = super.place(context);
            if (result.consumesAction()) context.getLevel().setBlock(side, getBlock().defaultBlockState().setValue(MASTER, false), 3);
            return result;
        }
    }
}
