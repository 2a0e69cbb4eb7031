/*
 * Runs ambient effects on every client tick while the player is in the quantum dimension: it keeps
 * one looping hum playing, spawns motes near the player, and every 200 ticks plays a sound picked
 * by the archipelago kind under the player. The tick handler and the Hum instance share the static
 * hum and tick counter. Hum also stops itself once the level is gone or is another dimension.
 * Leaving the dimension stops the hum and resets the counter.
 */
package pt.renrovel.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import pt.renrovel.dimension.Archipelago;
import pt.renrovel.dimension.QuantumDimension;

/** Client-only ambience in the quantum dimension: a looping hum, motes and occasional sounds. */
public final class QuantumDimensionAmbience {
	private static final RandomSource RANDOM = RandomSource.create();
	private static Hum hum;
	private static int ticks;

	public static void initialize() {
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (mc.level != null && mc.player != null
					&& mc.level.dimension().equals(QuantumDimension.KEY)) {
				// A stopped hum is replaced as well, so the loop restarts if the sound manager
				// ends it.
				if (hum == null || hum.isStopped()) {
					hum = new Hum();
					mc.getSoundManager().play(hum);
				}
				int kind = Archipelago.kind(mc.player.getBlockX(),
						mc.player.getBlockZ());
				ticks++;
				// A drifting mote near the player every few ticks, twice as
				// often over kind 4 areas.
				if (ticks % (kind == 4 ? 3 : 6) == 0) {
					RandomSource r = RANDOM;
					// Motes spawn within 18 blocks horizontally and between 2 below and 8 above
					// the player, then drift slowly upward.
					double x = mc.player.getX()
							+ (r.nextDouble() - .5) * 36.0;
					double y = mc.player.getY()
							+ r.nextDouble() * 10.0 - 2.0;
					double z = mc.player.getZ()
							+ (r.nextDouble() - .5) * 36.0;
					mc.level.addParticle(new DustParticleOptions(
							r.nextBoolean() ? 0x54DCE3 : 0xA362EE, .45f),
							x, y, z, 0, .008, 0);
				}
				// 200 ticks is ten seconds at the normal 20 ticks per second; kinds 3 and 4 get
				// the amethyst sound, kind 0 the copper bulb and every other kind the falling
				// azalea leaves.
				if (ticks % 200 == 0) {
					String event = kind == 3 || kind == 4
							? "block.amethyst_block.resonate"
							: kind == 0 ? "block.copper_bulb.turn_off"
									: "block.azalea_leaves.fall";
					SoundEvent sound = BuiltInRegistries.SOUND_EVENT
							.getValue(Identifier.withDefaultNamespace(event));
					// The registry lookup is checked before a sound instance is built from it.
					if (sound != null) {
						mc.getSoundManager().play(new SimpleSoundInstance(
								sound, SoundSource.AMBIENT, .15f, .6f, RANDOM,
								mc.player.blockPosition()));
					}
				}
			} else {
				if (hum != null) {
					mc.getSoundManager().stop(hum);
					hum = null;
				}
				// Resetting the counter makes the mote and sound timing start over on the next
				// entry.
				ticks = 0;
			}
		});
	}

	private static final class Hum
			extends AbstractTickableSoundInstance {
		Hum() {
			super(BuiltInRegistries.SOUND_EVENT.getValue(
					Identifier.withDefaultNamespace("block.beacon.ambient")),
					SoundSource.AMBIENT, RandomSource.create());
			looping = true;
			// Relative and with no attenuation, the hum plays at the same low volume wherever the
			// player stands.
			relative = true;
			attenuation = SoundInstance.Attenuation.NONE;
			volume = .07f;
			pitch = .62f;
		}

		@Override
		public void tick() {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null
					|| !mc.level.dimension().equals(QuantumDimension.KEY)) {
				stop();
			}
		}
	}

	private QuantumDimensionAmbience() {
	}
}
