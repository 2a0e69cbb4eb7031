/*
 * Machine that exposes a MachineItemLink and its output slot indexes, slot 1 by default.
 */
package pt.renrovel.network;

public interface LinkedMachine {
	MachineItemLink itemLink();

	default int[] linkOutputs() {
		return new int[] {1};
	}
}
