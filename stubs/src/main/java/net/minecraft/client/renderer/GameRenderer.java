// Stand-in for Minecraft's GameRenderer: holds the main camera, null until a world is joined.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private Camera mainCamera;

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public void setMainCamera(Camera camera) {
        this.mainCamera = camera;
    }
}
