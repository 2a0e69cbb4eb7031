package pt.renrovel.network;

import pt.renrovel.energy.EnergyBuffer;

/** Pull-style consumer endpoint in the placed-block energy graph. */
public interface RenroVelReceiver {
    /**
     * Buffer this receiver holds.
     */
    EnergyBuffer energy();

    /**
     * Returns the amount taken from source; callers subtract it from budget.
     */
    long receiveFrom(EnergyBuffer source, long budget);
}
