/*
 * Builds the list of blocks a multiblock structure expects and checks that list against a world.
 * `from` reads a controller's block state to choose the structure kind, tier and facing, then
 * turns that structure's layout table into world positions, layers and expected blocks. `at`
 * resolves a clicked block to its controller before calling `from`, following a part block
 * entity's recorded owner or the pillar lookup for enchanting chambers. `inspect` runs `check` on
 * every cell and sums the results into a `Progress`. `check` calls `owner` and `from` again to
 * tell when a matching part is already claimed by a different controller.
 */
package pt.renrovel.assembly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import pt.renrovel.RenroVel;
import pt.renrovel.block.AdvancedInfuserStructure;
import pt.renrovel.block.CellPartBlockEntity;
import pt.renrovel.block.InfusionPartBlockEntity;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.block.QuantumCellStructure;
import pt.renrovel.block.QuantumInfuserBlock;
import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.StoragePartBlockEntity;
import pt.renrovel.block.StorageStructure;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.echo.EchoLayout;
import pt.renrovel.echo.EchoPartBlockEntity;
import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.enchanting.ChamberBlocks;
import pt.renrovel.enchanting.ChamberLayout;
import pt.renrovel.enchanting.ChamberPillarBlock;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingLayout;
import pt.renrovel.fishing.FishingPartBlockEntity;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.forestry.ForestryLayout;
import pt.renrovel.forestry.ForestryPartBlockEntity;
import pt.renrovel.forestry.TreeSpecies;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.library.LibraryLayout;
import pt.renrovel.library.LibraryPartBlockEntity;
import pt.renrovel.machine.CellMultiblockLayout;
import pt.renrovel.machine.InfuserMultiblockLayout;
import pt.renrovel.machine.StorageMultiblockLayout;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.mining.MiningLayout;
import pt.renrovel.mining.MiningPartBlockEntity;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.nexus.NexusLayout;
import pt.renrovel.nexus.NexusPartBlockEntity;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.ranch.RanchLayout;
import pt.renrovel.ranch.RanchPartBlockEntity;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stabilizer.StabilizerLayout;
import pt.renrovel.stabilizer.StabilizerPartBlockEntity;
import pt.renrovel.stabilizer.StabilizerStructure;
import pt.renrovel.teleporter.TeleporterLayout;
import pt.renrovel.teleporter.Teleporters;

/**
 * The expected blocks of a multiblock structure, laid out from its controller
 * position and facing, and checked against the world cell by cell.
 */
public record AssemblyBlueprint(Kind kind, BlockPos root, Direction facing, int tier, List<Cell> cells) {
    /**
     * One value per structure type that `from` recognises, chosen from the controller block it is
     * given.
     */
    public enum Kind { CELL, INFUSER, STORAGE, STABILIZER, NEXUS, LIBRARY, FORESTRY, MINING, ECHO, FISHING, RANCH, ENCHANTMENT, TELEPORTER }

    /**
     * Only PLACED counts as correct; `inspect` treats every other status as an issue. UNLOADED
     * covers positions outside the build height, unloaded chunks, and an owning controller whose
     * chunk is not loaded.
     */
    public enum Status { PLACED, MISSING, WRONG, OBSTRUCTED, OWNED, UNLOADED }

    /**
     * `layer` is the layout's y offset, which `height` and `Progress.firstLayer` use to group
     * cells by level.
     */
    public record Cell(BlockPos pos, int layer, Block expected) {
        /**
         * The position is made immutable so a mutable position passed in cannot change later. The
         * expected block is made canonical so that `air()` and `StructuralParts.matches` compare
         * against the same block.
         */
        public Cell {
            pos = pos.immutable();
            expected = StructuralParts.canonical(expected);
        }

        /**
         * Air cells require empty space, or a workspace state for forestry. They are left out of
         * the placed and required counts.
         */
        public boolean air() {
            return expected == Blocks.AIR;
        }
    }

    /**
     * Pairs a cell with the status `check` gave it during one `inspect` pass.
     */
    public record Checked(Cell cell, Status status) {}

    /**
     * `required` counts the non-air cells and `placed` counts those among them that are PLACED.
     * `issues` counts every cell that is not PLACED, air cells included. `firstLayer` is the
     * lowest layer that has an issue.
     */
    public record Progress(List<Checked> cells, int placed, int required, int issues, int firstLayer) {
        public Progress {
            cells = List.copyOf(cells);
        }

        /**
         * An obstructed air cell alone keeps this false, even when `placed` equals `required`.
         */
        public boolean complete() {
            return issues == 0;
        }
    }

    /**
     * Copies the cell list, so later changes to the caller's list do not alter the blueprint.
     */
    public AssemblyBlueprint {
        root = root.immutable();
        cells = List.copyOf(cells);
    }

    /**
     * Highest layer plus one. For layers 0, 1 and 2 the result is 3. An empty cell list also
     * yields 1, because the missing maximum defaults to 0.
     */
    public int height() {
        return cells.stream().mapToInt(Cell::layer).max().orElse(0) + 1;
    }

    /** Resolves the blueprint for a controller, or for a part through the controller that owns it. */
    public static AssemblyBlueprint at(LevelReader level, BlockPos hit) {
        // Returns null when the clicked chunk is not loaded, so callers must handle null here and
        // when no controller is found.
        if (!level.hasChunkAt(hit)) return null;
        BlockPos pos = hit;
        BlockEntity hitEntity = level.getBlockEntity(hit);
        // Part block entities record their controller position. Chamber pillars have no such
        // entity, so `ChamberPillarBlock.rootAt` locates their chamber instead.
        BlockPos owner = owner(hitEntity);
        if (owner == null && level.getBlockState(hit).is(ChamberBlocks.PILLAR)) {
            ChamberBlockEntity chamber = ChamberPillarBlock.rootAt(level, hit);
            if (chamber != null) owner = chamber.getBlockPos();
        }

        if (owner != null) {
            // A loaded part can point at a controller in an unloaded chunk. The method returns
            // null rather than reading the state of an unloaded position.
            if (!level.hasChunkAt(owner)) return null;
            pos = owner;
        }
        // When no owner is found, the clicked block is treated as the controller itself. `from`
        // returns null if it is not one.
        return from(pos, level.getBlockState(pos));
    }

    /**
     * The branches are tested in order and the first match decides the kind. Quantum cells qualify
     * only when they are not legacy and take their tier from state. Infusers and storage qualify
     * only at tier 3. Every other kind keeps tier 1.
     */
    public static AssemblyBlueprint from(BlockPos pos, BlockState state) {
        Kind kind;
        int tier = 1;
        if (state.is(RenroVel.QUANTUM_CELL) && !state.getValue(QuantumCellBlock.LEGACY)) {
            kind = Kind.CELL;
            tier = state.getValue(QuantumCellBlock.TIER);
        } else if (state.is(RenroVel.QUANTUM_INFUSER) && state.getValue(QuantumInfuserBlock.TIER) == 3) {
            kind = Kind.INFUSER;
            tier = 3;
        } else if (state.is(RenroVel.QUANTUM_STORAGE) && state.getValue(QuantumStorageBlock.TIER) == 3) {
            kind = Kind.STORAGE;
            tier = 3;
        } else if (state.is(StabilizerBlocks.CONTROLLER)) {
            kind = Kind.STABILIZER;
        } else if (state.is(NexusBlocks.ROOT)) {
            kind = Kind.NEXUS;
        } else if (state.is(LibraryBlocks.ROOT)) {
            kind = Kind.LIBRARY;
        } else if (state.is(ChamberBlocks.ROOT)) {
            kind = Kind.ENCHANTMENT;
        } else if (state.is(Teleporters.ROOT)) {
            kind = Kind.TELEPORTER;
        } else if (state.is(RanchBlocks.ROOT)) {
            kind = Kind.RANCH;
        } else if (state.is(FishingBlocks.ROOT)) {
            kind = Kind.FISHING;
        } else if (state.is(EchoBlocks.ROOT)) {
            kind = Kind.ECHO;
        } else if (state.is(MiningBlocks.ROOT)) {
            kind = Kind.MINING;
        } else if (state.is(ForestryBlocks.ROOT)) {
            kind = Kind.FORESTRY;
        } else {
            return null;
        }

        // Every recognised controller is read for `HORIZONTAL_FACING`, so each such block must
        // have that property. The facing rotates all the layout offsets below.
        Direction face = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        List<Cell> out = new ArrayList<>();
        // Each branch walks its structure's layout table in order. It converts each entry to a
        // world position with that structure's position function, takes the layer from the entry's
        // y value, and maps the entry's kind to a block. The cell, infuser and storage switches
        // cover every layout kind, so a new layout kind must be added there as well.
        switch (kind) {
            case CELL -> {
                for (CellMultiblockLayout.Cell layout : CellMultiblockLayout.CELLS) {
                    BlockPos cellPos = QuantumCellStructure.position(pos, face, layout);
                    int layer = layout.y();
                    BaseEntityBlock block = switch (layout.kind()) {
                        case CONTROLLER -> RenroVel.QUANTUM_CELL;
                        case CASING -> RenroVel.CELL_CASING;
                        case CAPACITOR -> RenroVel.CELL_CAPACITOR;
                    };
                    out.add(new Cell(cellPos, layer, block));
                }
            }
            case INFUSER -> {
                for (InfuserMultiblockLayout.Cell layout : InfuserMultiblockLayout.CELLS) {
                    BlockPos cellPos = AdvancedInfuserStructure.position(pos, face, layout);
                    int layer = layout.y();
                    Block block = switch (layout.kind()) {
                        // AIR entries become `Blocks.AIR`, which makes `Cell.air()` true, so
                        // `check` requires the space to be empty.
                        case AIR -> Blocks.AIR;
                        case CONTROLLER -> RenroVel.QUANTUM_INFUSER;
                        case CASING -> RenroVel.INFUSION_CASING;
                        case COIL -> RenroVel.INFUSION_COIL;
                    };
                    out.add(new Cell(cellPos, layer, block));
                }
            }
            case STORAGE -> {
                for (StorageMultiblockLayout.Cell layout : StorageMultiblockLayout.CELLS) {
                    BlockPos cellPos = StorageStructure.position(pos, face, layout);
                    int layer = layout.y();
                    Block block = switch (layout.kind()) {
                        case AIR -> Blocks.AIR;
                        case CONTROLLER -> RenroVel.QUANTUM_STORAGE;
                        case CASING -> RenroVel.DATA_CASING;
                        case BANK -> RenroVel.DATA_BANK;
                        case COOLER -> RenroVel.DATA_COOLER;
                    };
                    out.add(new Cell(cellPos, layer, block));
                }
            }
            case STABILIZER -> {
                for (StabilizerLayout.Cell layout : StabilizerLayout.CELLS) {
                    out.add(new Cell(StabilizerStructure.position(pos, face, layout), layout.y(), StabilizerBlocks.block(layout.kind())));
                }
            }
            case NEXUS -> {
                for (NexusLayout.Cell layout : NexusLayout.CELLS) {
                    out.add(new Cell(NexusLayout.position(pos, face, layout), layout.y(), NexusBlocks.block(layout.kind())));
                }
            }
            case LIBRARY -> {
                for (LibraryLayout.Cell layout : LibraryLayout.CELLS) {
                    out.add(new Cell(LibraryLayout.position(pos, face, layout), layout.y(), LibraryBlocks.block(layout.kind())));
                }
            }
            case FORESTRY -> {
                for (ForestryLayout.Cell layout : ForestryLayout.CELLS) {
                    out.add(new Cell(ForestryLayout.position(pos, face, layout), layout.y(), ForestryBlocks.block(layout.kind())));
                }
            }
            case MINING -> {
                for (MiningLayout.Cell layout : MiningLayout.CELLS) {
                    out.add(new Cell(MiningLayout.position(pos, face, layout), layout.y(), MiningBlocks.block(layout.kind())));
                }
            }
            case ECHO -> {
                for (EchoLayout.Cell layout : EchoLayout.CELLS) {
                    out.add(new Cell(EchoLayout.position(pos, face, layout), layout.y(), EchoBlocks.block(layout.kind())));
                }
            }
            case FISHING -> {
                for (FishingLayout.Cell layout : FishingLayout.CELLS) {
                    out.add(new Cell(FishingLayout.position(pos, face, layout), layout.y(),
                            FishingBlocks.block(layout.kind())));
                }
            }
            case RANCH -> {
                for (RanchLayout.Cell layout : RanchLayout.CELLS) {
                    out.add(new Cell(RanchLayout.position(pos, face, layout), layout.y(),
                            RanchBlocks.block(layout.kind())));
                }
            }
            case ENCHANTMENT -> {
                for (ChamberLayout.Cell layout : ChamberLayout.CELLS) {
                    out.add(new Cell(ChamberLayout.position(pos, face, layout), layout.y(),
                            ChamberBlocks.block(layout.kind())));
                }
            }
            case TELEPORTER -> {
                for (TeleporterLayout.Cell layout : TeleporterLayout.CELLS) {
                    // Teleporter layout entries carry their block directly, so no kind-to-block
                    // mapping is needed here.
                    out.add(new Cell(TeleporterLayout.position(pos, face, layout), layout.y(),
                            layout.block()));
                }
            }
        }
        // The controller position becomes `root`, which `check` compares against part owners.
        return new AssemblyBlueprint(kind, pos, face, tier, out);
    }

    public Progress inspect(LevelReader level) {
        List<Checked> checked = new ArrayList<>();
        int placed = 0;
        int required = 0;
        int issues = 0;
        // Starts at the top layer, so with no issues `firstLayer` equals `height() - 1`.
        // `Math.min` then lowers it to the lowest faulty layer.
        int first = height() - 1;
        for (Cell cell : cells) {
            Status status = check(level, cell);
            checked.add(new Checked(cell, status));
            // Air cells add nothing to `required` or `placed`, but the next test still counts an
            // obstructed one as an issue.
            if (!cell.air()) {
                required++;
                if (status == Status.PLACED) placed++;
            }
            if (status != Status.PLACED) {
                issues++;
                first = Math.min(first, cell.layer());
            }
        }
        return new Progress(checked, placed, required, issues, first);
    }

    public Status check(LevelReader level, Cell cell) {
        BlockPos pos = cell.pos();
        // Bounds are checked before the block state is read. The upper limit is exclusive: with a
        // minimum Y of -64 and a height of 384, y = 320 is already UNLOADED.
        if (pos.getY() < level.getMinY() || pos.getY() >= level.getMinY() + level.getHeight()
                || !level.hasChunkAt(pos)) {
            return Status.UNLOADED;
        }
        BlockState state = level.getBlockState(pos);
        // For forestry, a dirt cell accepts any block in the dirt tag. This test comes before the
        // generic match, which would accept only the exact block.
        if (kind == Kind.FORESTRY && cell.expected() == Blocks.DIRT) {
            return state.is(BlockTags.DIRT) ? Status.PLACED
                    : state.isAir() ? Status.MISSING : Status.WRONG;
        }
        if (cell.air()) {
            // Forestry air cells pass when `TreeSpecies.workspace` accepts the state. All other
            // kinds require real air.
            return (kind == Kind.FORESTRY ? TreeSpecies.workspace(state)
                    : state.isAir()) ? Status.PLACED : Status.OBSTRUCTED;
        }
        // A non-matching block is MISSING if the space is air and WRONG otherwise, so `inspect`
        // can tell gaps apart from wrong blocks.
        if (!StructuralParts.matches(state, cell.expected())) {
            return state.isAir() ? Status.MISSING : Status.WRONG;
        }

        // A matching block already claimed by another structure's controller counts as owned.
        BlockPos owner = owner(level.getBlockEntity(pos));
        // Parts with no owner, or owned by this blueprint's root, fall through to PLACED.
        if (owner != null && !owner.equals(root)) {
            if (!level.hasChunkAt(owner)) return Status.UNLOADED;
            // Rebuilds the other controller's blueprint. OWNED is returned only if that blueprint
            // lists this position as a non-air cell. If the recorded owner is no longer a
            // controller, `from` returns null and the part counts as PLACED.
            AssemblyBlueprint other = from(owner, level.getBlockState(owner));
            if (other != null && other.cells.stream().anyMatch(candidate -> candidate.pos().equals(pos)
                    && !candidate.air())) {
                return Status.OWNED;
            }
        }
        return Status.PLACED;
    }

    /**
     * Tests the part entity types in order and returns the first matching entity's recorded owner.
     * A null entity, or any other type, yields null because `instanceof` fails.
     */
    public static BlockPos owner(BlockEntity entity) {
        if (entity instanceof RanchPartBlockEntity part) return part.owner();
        if (entity instanceof FishingPartBlockEntity part) return part.owner();
        if (entity instanceof StructuralPartBlockEntity part) return part.owner();
        if (entity instanceof CellPartBlockEntity part) return part.owner();
        if (entity instanceof InfusionPartBlockEntity part) return part.owner();
        if (entity instanceof StoragePartBlockEntity part) return part.owner();
        if (entity instanceof StabilizerPartBlockEntity part) return part.owner();
        if (entity instanceof NexusPartBlockEntity part) return part.owner();
        if (entity instanceof LibraryPartBlockEntity part) return part.owner();
        if (entity instanceof ForestryPartBlockEntity part) return part.owner();
        if (entity instanceof MiningPartBlockEntity part) return part.owner();
        if (entity instanceof EchoPartBlockEntity part) return part.owner();
        return null;
    }
}
