/*
 * Runs the controller of a multiblock enchanting chamber: it checks the surrounding structure
 * against its blueprint, binds or releases the structural parts, and spends stored energy to
 * advance a commissioning counter until the chamber is formed. Validation runs on demand, and on
 * the server tick 20 ticks after the previous check or sooner once marked dirty, while receiveFrom
 * fills the buffer under a per-tick cap. Client-facing state is pushed through sync as a
 * render-only tag that loadAdditional reads on a separate path from saved data, so getUpdateTag
 * and that path must stay matched key for key.
 */
package pt.renrovel.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.network.RenroVelReceiver;

public final class ChamberBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
public static final int CAPACITY = 128_000;
private static final int INPUT = 2_048;
private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, INPUT, CAPACITY);
/**
 * Commissioning progress from 0 to ChamberLayout.ASSEMBLY_TICKS; each step costs ASSEMBLY_COST, so
 * a full run of 160 steps drains 40,960 energy.
 */
private int assembly;
private boolean valid;
private boolean commissioning;
private boolean charging;
private boolean ready;
private boolean bound;
/**
 * Starts true so no structure is reported valid until the first validateNow has run.
 */
private boolean dirty = true;
private long nextCheck;
/**
 * Game time of the last handled tick; serverTick returns early when called twice in the same tick.
 */
private long lastTick = Long.MIN_VALUE;
private long lastReceive = Long.MIN_VALUE;
private long received;
private long flashUntil;
private long clientAt;

public ChamberBlockEntity(BlockPos position, BlockState state) { super(ChamberBlocks.ENTITY, position, state); }
public Direction facing() { return getBlockState().getValue(AssemblerBlock.FACING); }
public int assembly() { return assembly; }
public boolean valid() { return valid && !dirty; }
public boolean formed() { return valid() && assembly == ChamberLayout.ASSEMBLY_TICKS; }
public boolean commissioning() { return commissioning; }
public boolean ready() { return ready; }
public boolean flashing() { return level != null && level.getGameTime() < flashUntil; }

/**
 * Interpolates progress on the client: while charging it adds the ticks since the last sync,
 * clamped to 4 because the server resyncs every 4 ticks while charging; for example assembly 40
 * synced at tick 100 reads 42.5 at tick 102 with partial 0.5.
 */
public double clientAssembly(float partial) {
return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientAt + partial, 0F, 4F) : 0F);
}

private boolean live() { return level instanceof ServerLevel && !isRemoved() && level.getBlockEntity(worldPosition) == this; }
public void invalidate() { dirty = true; ready = false; sync(); }

/**
 * A structure judged invalid only releases its parts when no cell sits in an unloaded chunk, so a
 * chamber straddling an unloaded chunk keeps its binding.
 */
public boolean validateNow() {
if (!live()) return false;
var blueprint = AssemblyBlueprint.from(worldPosition, getBlockState());
if (blueprint == null) return false;
var wasValid = valid;
var wasShown = valid();
var progress = blueprint.inspect(level);
valid = progress.complete();
dirty = false;
nextCheck = level.getGameTime() + 20L;
if (valid) {
// Binding is repeated when the port has lost its owner, and pillars show as formed only once
// commissioning has begun.
if (!wasValid || !ownsPort()) bind(true, assembly > 0);
} else if ((bound || ownsPort()) && progress.cells().stream().noneMatch(cell -> cell.status() == AssemblyBlueprint.Status.UNLOADED)) {
bind(false, false);
}
if (wasShown != valid) sync();
return valid;
}

private boolean ownsPort() {
BlockPos port = ChamberLayout.position(worldPosition, facing(), ChamberLayout.PORT);
return level.getBlockEntity(port) instanceof StructuralPartBlockEntity part && worldPosition.equals(part.owner());
}

/**
 * Skips air, the controller and unloaded chunks; pillars get their FORMED state set, other parts
 * are conformed to the expected block when enabling and then claimed, while disabling releases
 * only parts owned by this controller.
 */
private void bind(boolean enabled, boolean forming) {
for (ChamberLayout.Cell cell : ChamberLayout.CELLS) {
if (cell.kind() == ChamberLayout.Kind.AIR || cell.kind() == ChamberLayout.Kind.CONTROLLER) continue;
BlockPos position = ChamberLayout.position(worldPosition, facing(), cell);
if (!level.hasChunkAt(position)) continue;
if (cell.kind() == ChamberLayout.Kind.PILLAR) {
var state = level.getBlockState(position);
if (state.is(ChamberBlocks.PILLAR) && state.getValue(ChamberPillarBlock.FORMED) != forming)
level.setBlock(position, state.setValue(ChamberPillarBlock.FORMED, forming), Block.UPDATE_CLIENTS);
continue;
}
if (enabled) StructuralParts.conform(level, position, ChamberBlocks.block(cell.kind()), worldPosition);
if (level.getBlockEntity(position) instanceof StructuralPartBlockEntity part && (enabled || worldPosition.equals(part.owner())))
part.claim(enabled ? worldPosition : null, forming);
}
bound = enabled;
}

/**
 * Refuses while already commissioning, once fully assembled, when validation fails, or when the
 * buffer cannot pay one step.
 */
public boolean startAssembly() {
if (commissioning || assembly >= ChamberLayout.ASSEMBLY_TICKS || !validateNow()
|| energy.stored() < ChamberLayout.ASSEMBLY_COST) return false;
commissioning = true;
setChanged();
sync();
return true;
}

public static void serverTick(Level level, BlockPos position, BlockState state, ChamberBlockEntity chamber) {
long now = level.getGameTime();
if (!chamber.live() || chamber.lastTick == now) return;
chamber.lastTick = now;
if (chamber.dirty || now >= chamber.nextCheck) chamber.validateNow();
boolean wasCharging = chamber.charging;
boolean wasReady = chamber.ready;
// Recomputed each tick, so charging drops to false on any tick that cannot pay a step.
chamber.charging = false;
if (chamber.valid() && chamber.commissioning && chamber.energy.stored() >= ChamberLayout.ASSEMBLY_COST) {
chamber.energy.extract(ChamberLayout.ASSEMBLY_COST, false);
chamber.assembly++;
// The first step flips the pillars to their formed state.
if (chamber.assembly == 1) chamber.bind(true, true);
chamber.commissioning = chamber.assembly < ChamberLayout.ASSEMBLY_TICKS;
chamber.charging = chamber.commissioning;
chamber.setChanged();
}
// Beyond being formed, ready needs at least INPUT (2,048) stored.
chamber.ready = chamber.formed() && chamber.energy.stored() >= INPUT;
// Syncs on state changes, plus every 4 ticks while charging to keep clientAssembly's interpolation
// inside its 4-tick clamp.
if (wasReady != chamber.ready || wasCharging != chamber.charging || chamber.charging && now % 4L == 0L) chamber.sync();
}

/**
 * Players must be within 8 blocks (squared distance 64) of a point one block above the controller,
 * and once assembly is complete they must also stand inside.
 */
boolean accessible(Player player) {
return !isRemoved() && !player.isSpectator() && player.level() == level
&& player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + 1, worldPosition.getZ() + .5) <= 64D
&& (assembly < ChamberLayout.ASSEMBLY_TICKS || inside(player));
}

/**
 * Inside means 1 to 4 blocks above the controller and within ChamberLayout.inside; that test is
 * symmetric in x and z, so raw world offsets work for any facing.
 */
private boolean inside(Player player) {
BlockPos player_position = player.blockPosition();
int height = player_position.getY() - worldPosition.getY();
return height >= 1 && height <= 4
&& ChamberLayout.inside(player_position.getX() - worldPosition.getX(), player_position.getZ() - worldPosition.getZ());
}

/**
 * Revalidates on every call, so the answer reflects the structure at that moment.
 */
boolean canEnchant(Player player) { return accessible(player) && inside(player) && validateNow() && formed(); }

void flash() {
if (!(level instanceof ServerLevel server)) return;
// Lasts 32 ticks; getUpdateTag sends the remaining ticks so the client rebuilds the deadline on
// its own clock.
flashUntil = server.getGameTime() + 32L;
server.sendParticles(ParticleTypes.ENCHANT, worldPosition.getX() + .5, worldPosition.getY() + 2.25,
worldPosition.getZ() + .5, 24, .6, .85, .6, .35D);
server.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1F, .94F);
setChanged();
sync();
}

@Override public EnergyBuffer energy() { return energy; }

@Override public long receiveFrom(EnergyBuffer source, long requested) {
// An incomplete structure cannot fill its buffer.
if (!live() || !valid() || requested <= 0) return 0;
// Input is capped at INPUT per game tick across all sources.
long now = level.getGameTime();
if (lastReceive != now) {
lastReceive = now;
received = 0;
}
// Example: two sources asking 1,500 each in one tick pass requests of 1,500 and then 548 to
// EnergyTransfer.move.
long moved = EnergyTransfer.move(source, energy, Math.min(requested, INPUT - received));
received += moved;
if (moved > 0) setChanged();
return moved;
}

@Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_enchantment_chamber"); }

@Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
// A null menu opens no screen; the overlay message is shown instead.
if (!accessible(player)) {
player.sendOverlayMessage(Component.translatable("gui.renrovel.chamber.enter"));
return null;
}
validateNow();
return new ChamberMenu(id, inventory, this);
}

/**
 * sendBlockUpdated makes the server send getUpdatePacket, which carries getUpdateTag, to tracking
 * clients.
 */
private void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

/**
 * Only energy, progress and the commissioning flag persist; the structural flags are rebuilt by
 * validation after load.
 */
@Override protected void saveAdditional(ValueOutput output) {
super.saveAdditional(output);
output.putLong("energy", energy.stored());
output.putInt("assembly", assembly);
output.putBoolean("commissioning", commissioning);
}

@Override protected void loadAdditional(ValueInput input) {
super.loadAdditional(input);
// Clamped so a stored or synced value cannot fall outside 0 to 160.
assembly = Math.clamp(input.getIntOr("assembly", 0), 0, ChamberLayout.ASSEMBLY_TICKS);
// Client-side sync payload written by getUpdateTag.
if (input.getBooleanOr("render_only", false)) {
dirty = false;
valid = input.getBooleanOr("valid", false);
charging = input.getBooleanOr("charging", false);
ready = input.getBooleanOr("ready", false);
clientAt = level == null ? 0 : level.getGameTime();
flashUntil = clientAt + input.getIntOr("flash", 0);
return;
}
// Saved data marks the chamber dirty so the next server tick revalidates, and treats parts as
// bound whenever progress exists so an invalid structure gets released.
dirty = true;
ready = false;
charging = false;
valid = false;
bound = assembly > 0;
energy.restore(input.getLongOr("energy", 0));
// A chamber already at full progress is not left commissioning.
commissioning = assembly < ChamberLayout.ASSEMBLY_TICKS && input.getBooleanOr("commissioning", false);
}

@Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
CompoundTag tag = new CompoundTag();
tag.putBoolean("render_only", true);
tag.putBoolean("valid", valid());
tag.putBoolean("charging", charging);
tag.putBoolean("ready", ready);
tag.putInt("assembly", assembly);
// Sends a tick count relative to now, which loadAdditional adds to the client's own game time.
tag.putInt("flash", flashing() ? (int) (flashUntil - level.getGameTime()) : 0);
return tag;
}

@Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
/**
 * Releases parts and resets pillars before the controller is removed.
 */
@Override public void preRemoveSideEffects(BlockPos position, BlockState oldState) {
if (level instanceof ServerLevel) bind(false, false);
super.preRemoveSideEffects(position, oldState);
}
}
