// Stand-in for Team Reborn Energy: written from this mod's calls; not the real class.
package team.reborn.energy.api;

public interface EnergyStorage {
}
