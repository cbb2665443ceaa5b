// Stand-in for Minecraft's Camera: a position, looking north (-Z).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    /**
     * Fixed; Minecraft's Camera rotates it with the view.
     */
    private final Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F);

    public Vec3 position() {
        return this.position;
    }

    public Vector3fc forwardVector() {
        return this.forward;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
