// Stand-in for Minecraft's BlockPos and MutableBlockPos.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(Vec3 position) {
        return new BlockPos(Mth.floor(position.x), Mth.floor(position.y), Mth.floor(position.z));
    }

    /** Packs the position into one long: 26 bits of x, 26 of z and 12 of y. */
    public long asLong() {
        return ((long) this.x & 0x3FFFFFFL) << 38 | ((long) this.z & 0x3FFFFFFL) << 12 | (long) this.y & 0xFFFL;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
