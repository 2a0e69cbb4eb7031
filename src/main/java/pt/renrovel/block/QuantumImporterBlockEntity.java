/*
 * Keeps an energy buffer filled by cables, and every ACTION_INTERVAL server ticks spends that
 * energy to pull items through ImporterTransfer from the side the block faces. receiveFrom limits
 * how much energy is accepted in one game tick. serverTick works out an item budget from stored
 * energy, passes it with the saved cursor to ImporterTransfer.transfer, keeps the result fields
 * for the menu and charges energy only for items actually moved. The menu reads those fields
 * through an eight-slot ContainerData, and cycleSource turns the facing and resets the state tied
 * to the old source. Only energy, the action clock, the cursor and the running total are saved;
 * the other status fields start at zero after a load.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.menu.QuantumImporterMenu;
import pt.renrovel.network.ImporterTransfer;
import pt.renrovel.network.RenroVelReceiver;

public final class QuantumImporterBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
    public static final long CAPACITY = 16_000L;
    public static final long MAX_INPUT = 256L;
    public static final int MAX_ITEMS = 8;
    public static final long COST_PER_ITEM = 8L;
    public static final int ACTION_INTERVAL = 20;

    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_INPUT, 64L);
    private int actionClock;
    private int cursor;
    private int status;
    private int lastMoved;
    private int onlineStorages;
    private int cableCount;
    private int totalImported;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first receive after creation or load is
     * offered the full MAX_INPUT.
     */
    private long lastReceiveTick = Long.MIN_VALUE;
    private long receivedThisTick;

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> (int) energy.stored();
                case 1 -> status;
                case 2 -> getBlockState().getValue(QuantumImporterBlock.FACING).get3DDataValue();
                case 3 -> lastMoved;
                case 4 -> onlineStorages;
                case 5 -> cableCount;
                // total is synced as two 16-bit halves
                case 6 -> totalImported & 0xFFFF;
                // Shift binds tighter than the mask, so a total of 70,000 is sent as 4,464 in slot
                // 6 and 1 in slot 7.
                case 7 -> totalImported >>> 16 & 0xFFFF;
                default -> 0;
            };
        }

        // Writes from the menu side are ignored; every slot is computed live from the entity's
        // fields.
        @Override public void set(int ignored, int value) { }
        @Override public int getCount() { return 8; }
    };

    public QuantumImporterBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_IMPORTER_ENTITY, pos, state);
    }

    @Override public EnergyBuffer energy() { return energy; }
    public ContainerData menuData() { return menuData; }
    public int status() { return status; }
    public int lastMoved() { return lastMoved; }
    public int totalImported() { return totalImported; }

    @Override
    public long receiveFrom(EnergyBuffer cable, long maximum) {
        if (maximum < 0L) throw new IllegalArgumentException("budget must be non-negative");
        // Clients never accept energy, so only the server-side buffer changes.
        if (level != null && level.isClientSide()) return 0L;
        // Within one game tick the limit shrinks by what was already taken: after 200 accepted,
        // only 56 more fit. In a new tick the stale counter is ignored because lastReceiveTick no
        // longer matches.
        long tickLimit = level != null && lastReceiveTick == level.getGameTime() ? MAX_INPUT - receivedThisTick : MAX_INPUT;
        long accepted = EnergyTransfer.move(cable, energy, Math.min(maximum, tickLimit));
        if (accepted > 0L) {
            if (level != null) {
                long gameTime = level.getGameTime();
                // The counter resets only on the first accepted transfer of a tick, which is
                // enough because the limit check above already ignores an old counter.
                if (lastReceiveTick != gameTime) {
                    lastReceiveTick = gameTime;
                    receivedThisTick = 0L;
                }
                receivedThisTick += accepted;
            }
            setChanged();
        }
        return accepted;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumImporterBlockEntity self) {
        if (level.isClientSide()) return;
        self.actionClock++;
        if (self.actionClock >= ACTION_INTERVAL) {
            self.actionClock = 0;
            // One item costs COST_PER_ITEM: 50 stored gives a budget of 6, 100 stored gives 12,
            // capped to 8. Below 8 stored the budget is 0, but transfer still runs so the status
            // and counts stay current.
            int budget = (int) Math.min(MAX_ITEMS, self.energy.stored() / COST_PER_ITEM);
            var result = ImporterTransfer.transfer(level, pos, self.getBlockState().getValue(QuantumImporterBlock.FACING), budget, self.cursor);
            self.status = result.status();
            self.lastMoved = result.moved();
            self.onlineStorages = result.onlineStorages();
            self.cableCount = result.cableCount();
            self.cursor = result.nextCursor();
            if (result.moved() > 0) {
                // Only moved items are paid for, so any unused budget stays in the buffer.
                self.energy.extract(result.moved() * COST_PER_ITEM, false);
                // The sum is done in long and capped, so the total stops at Integer.MAX_VALUE and
                // does not wrap negative.
                self.totalImported = (int) Math.min(Integer.MAX_VALUE, (long) self.totalImported + result.moved());
            }
            BlockState current = self.getBlockState();
            boolean active = result.moved() > 0;
            // The block state is written only when ACTIVE actually changes, so idle intervals
            // cause no block updates.
            if (current.getValue(QuantumImporterBlock.ACTIVE) != active) {
                level.setBlock(pos, current.setValue(QuantumImporterBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            }
        }
        // Called every tick so the advancing action clock is saved even between actions.
        self.setChanged();
    }

    public boolean cycleSource(Player player) {
        // Only the server acts, and only for a player who is in range and has this importer's own
        // menu open.
        if (level == null || level.isClientSide() || !stillValid(player) || !(player.containerMenu instanceof QuantumImporterMenu menu) || menu.importer() != this) return false;
        // Steps to the next direction index and wraps after 5, so index 5 becomes 0.
        Direction next = Direction.from3DDataValue((getBlockState().getValue(QuantumImporterBlock.FACING).get3DDataValue() + 1) % 6);
        // ACTIVE is cleared and the cursor reset because both describe the previous source side.
        level.setBlock(worldPosition, getBlockState().setValue(QuantumImporterBlock.FACING, next).setValue(QuantumImporterBlock.ACTIVE, false), Block.UPDATE_ALL);
        status = 0;
        lastMoved = 0;
        cursor = 0;
        setChanged();
        return true;
    }

    public boolean stillValid(Player player) {
        return level != null && !isRemoved()
                && getBlockState().is(RenroVel.QUANTUM_IMPORTER)
                && Container.stillValidBlockEntity(this, player);
    }

    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_importer"); }
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) { return new QuantumImporterMenu(syncId, inventory, this); }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("energy", energy.stored());
        output.putInt("action_clock", actionClock);
        output.putInt("cursor", cursor);
        output.putInt("total_imported", totalImported);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        energy.restore(input.getLongOr("energy", 0L));
        // A saved clock outside 0 to 19 is clamped, so a stored 25 becomes 19 and the next tick
        // triggers an action.
        actionClock = Math.clamp(input.getIntOr("action_clock", 0), 0, ACTION_INTERVAL - 1);
        cursor = Math.max(0, input.getIntOr("cursor", 0));
        totalImported = Math.max(0, input.getIntOr("total_imported", 0));
        // These are not saved; they are filled again by the next action, and the per-tick receive
        // tracking starts fresh.
        status = lastMoved = onlineStorages = cableCount = 0;
        lastReceiveTick = Long.MIN_VALUE;
        receivedThisTick = 0L;
    }
}
