/*
 * Base class of server-side tests. Before each test it starts the mod's server through Launcher
 * and adds a fresh player in the overworld; after each test it removes that player. use goes
 * through the player's game mode, so the normal interaction path runs, and place builds on it.
 * origin gives each test class its own area, derived from the hash of its name.
 */
package pt.renrovel;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the job tests: the mod started once by the launcher, a fresh player in the overworld,
 * and the player's own actions. Each test class works in its own area, given by {@link #origin}.
 */
public abstract class ModTest {
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    /** A corner of this test class's area, far from every other class's area. */
    protected BlockPos origin() {
        // floorMod keeps the index in 0 to 10006 even for a negative hash; a hash of -3 gives
        // 10004, so x is 640256 at y 64.
        return new BlockPos(Math.floorMod(getClass().getName().hashCode(), 10007) * 64, 64, 0);
    }

    @BeforeEach
    void join() throws Exception {
        // Called before every test; the server returned is whatever Launcher.start hands back.
        server = Launcher.start();
        level = server.overworld();
        player = Launcher.addPlayer(level);
    }

    /** The player leaves, so later tests tick and pick among their own players only. */
    @AfterEach
    void leave() {
        server.getPlayerList().remove(player);
    }

    protected void tick(int n) {
        Launcher.tick(n);
    }

    /** The player, holding the stack in the main hand, uses it on the given face of the block at pos in its level. */
    protected InteractionResult use(ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Aims at the block's centre on the given face, with inside set to false.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        // Goes through the game mode, so the same checks and results as a real click apply.
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND, hit);
    }

    /** Places the item's block at pos, an empty (replaceable) spot, as the player clicking it would. */
    @SuppressWarnings("unchecked")
    protected <T extends BlockEntity> T place(Item item, BlockPos pos) {
        // Clicks the top face of pos itself; because the spot is replaceable, the block is placed
        // at pos rather than above it.
        use(new ItemStack(item), pos, Direction.UP);
        // The cast is unchecked: a block entity of another type fails only where the caller uses
        // it, and null comes back if nothing was placed.
        return (T) level.getBlockEntity(pos);
    }
}
