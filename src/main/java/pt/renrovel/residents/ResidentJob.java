/*
 * Lists the resident jobs. id is the string used in save data, translation keys and spawn egg
 * names. style selects client visuals, and style 0 turns on spark particles. from and at map
 * unknown strings or out-of-range ordinals to ENERGY_TECHNICIAN, so any saved or synced value
 * still yields a job.
 */
package pt.renrovel.residents;

public enum ResidentJob {
    ENERGY_TECHNICIAN("energy_technician", 0),
    FRAGMENT_CARTOGRAPHER("fragment_cartographer", 1),
    QUANTUM_ARCHIVIST("quantum_archivist", 2),
    QUANTUM_CULTIVATOR("quantum_cultivator", 1),
    QUANTUM_SMITH("quantum_smith", 0);

    public final String id;
    public final int style;

    ResidentJob(String id, int style) {
        this.id = id;
        this.style = style;
    }

    public static ResidentJob from(String id) {
        for (ResidentJob job : values()) {
            if (job.id.equals(id)) return job;
        }
        return ENERGY_TECHNICIAN;
    }

    public static ResidentJob at(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : ENERGY_TECHNICIAN;
    }
}
