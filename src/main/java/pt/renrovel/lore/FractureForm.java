/*
 * Five fracture forms, each with the base health, attack damage, movement speed and armor that
 * FractureIntruder.configure scales and applies.
 */
package pt.renrovel.lore;

import java.util.Locale;

public enum FractureForm {
	INTRUDER(96.0, 8.0, 0.290, 6.0),
	CORRUPTED(112.0, 10.0, 0.250, 5.0),
	ECHO(76.0, 7.0, 0.340, 2.0),
	SENTINEL(128.0, 9.0, 0.230, 10.0),
	SURVEYOR(88.0, 7.0, 0.320, 4.0);

	private static final FractureForm[] ALL = values();
	final double health, damage, speed, armor;
	FractureForm(double health, double damage, double speed, double armor) {
		this.health = health; this.damage = damage; this.speed = speed; this.armor = armor;
	}
	public String id() { return name().toLowerCase(Locale.ROOT); }
	/**
	 * Out-of-range indices are clamped: -3 gives INTRUDER and 99 gives SURVEYOR.
	 */
	public static FractureForm at(int index) { return ALL[Math.clamp(index, 0, ALL.length - 1)]; }
	/**
	 * Wave 1 gives INTRUDER, wave 5 gives SURVEYOR and wave 6 wraps back to INTRUDER; wave 0 gives
	 * SURVEYOR.
	 */
	static FractureForm cycle(long wave) { return ALL[Math.floorMod(wave - 1, ALL.length)]; }
}
