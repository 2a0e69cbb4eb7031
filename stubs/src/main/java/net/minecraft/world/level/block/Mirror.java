// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /** NONE keeps everything; LEFT_RIGHT swaps north and south; FRONT_BACK swaps east and west. */
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) { return flips(direction) ? direction.getOpposite() : direction; }

    /** The rotation that has the same effect as this mirror on the given facing. */
    public Rotation getRotation(Direction direction) { return flips(direction) ? Rotation.CLOCKWISE_180 : Rotation.NONE; }

    private boolean flips(Direction direction) {
        return switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
        };
    }
}
