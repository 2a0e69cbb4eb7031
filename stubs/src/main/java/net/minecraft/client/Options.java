// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

/** Client settings at their defaults. */
public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<ParticleStatus> particles() { return particles; }

    /**
     * This is always first person, while Minecraft's camera type changes with the perspective key.
     */
    public CameraType getCameraType() { return CameraType.FIRST_PERSON; }

    public static final class OptionInstance<T> {
        private final T value;

        OptionInstance(T value) { this.value = value; }

        public T get() { return value; }
    }

    public enum CameraType {
        FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

        public boolean isFirstPerson() { return this == FIRST_PERSON; }
    }
}
