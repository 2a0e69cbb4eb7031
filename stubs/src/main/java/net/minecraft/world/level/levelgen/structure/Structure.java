// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Registered by type only; world generation does not run. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return StructureSettings.CODEC.xmap(factory, structure -> structure.settings);
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);
    public abstract StructureType<?> type();

    /** Plain: biomes, spawns and terrain adaptation are not modelled. */
    public record StructureSettings() {
        static final MapCodec<StructureSettings> CODEC = MapCodec.unit(new StructureSettings());
    }

    public record GenerationContext(LevelHeightAccessor heightAccessor, ChunkPos chunkPos, StructureTemplateManager structureTemplateManager,
                                    ChunkGenerator chunkGenerator, RandomState randomState, RandomSource random) {
        public boolean couldValidBiomeExistOnTopOfChunkCenter() { return true; }
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}
}
