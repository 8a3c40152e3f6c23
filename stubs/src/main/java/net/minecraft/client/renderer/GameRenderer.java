// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: places the main camera at the player's eyes each frame and has the level renderer draw the level.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Each frame places the main camera at the player's eyes with the player's rotation and field of
 * view, builds view and projection matrices, and hands the targeted block to the level renderer
 * for outlining.
 */
public class GameRenderer implements AutoCloseable {
    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final LevelRenderer levelRenderer = new LevelRenderer();

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Draws the level as the player sees it; nothing without a level and a player. */
    public void renderLevel(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition(1.0F);
        float xRot = minecraft.player.getXRot();
        float yRot = minecraft.player.getYRot();
        float fov = minecraft.options.fov().get();
        mainCamera.setup(eye, yRot, xRot, fov);

        var target = minecraft.getMainRenderTarget();
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) target.width / Math.max(1, target.height), 0.05F, 1024.0F);
        float renderDistanceBlocks = minecraft.options.renderDistance().get() * 16.0F;
        BlockPos outlined = minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
        levelRenderer.render(target, mainCamera, modelView, projection, fogRenderer.getBuffer(renderDistanceBlocks), outlined);
    }

    @Override
    public void close() {
        levelRenderer.close();
    }
}
