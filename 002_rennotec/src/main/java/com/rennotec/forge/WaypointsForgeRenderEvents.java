/*
 * Registers one listener on Forge's AddFramePassEvent bus; each time the event fires it adds a
 * rennotec:world_waypoints pass that claims read-write use of the main target and draws waypoints
 * with a fresh pose stack.
 */
package com.rennotec.forge;

import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.rennotec.client.WaypointWorldRenderer;

import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;

final class WaypointsForgeRenderEvents {
	private static boolean registered;

	private WaypointsForgeRenderEvents() {
	}

	/**
	 * The synchronized check of the registered flag means repeated or concurrent calls add the
	 * listener at most once, so waypoint passes are not added twice.
	 */
	static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		AddFramePassEvent.BUS.addListener(WaypointsForgeRenderEvents::addWaypointPass);
	}

	private static void addWaypointPass(AddFramePassEvent event) {
		event.addPass(ResourceLocation.fromNamespaceAndPath("rennotec", "world_waypoints"), new FramePassManager.PassDefinition() {
			@Override
			public void targets(LevelTargetBundle targets, FramePass pass) {
				targets.main = pass.readsAndWrites(targets.main);
			}

			@Override
			public void executes() {
				WaypointWorldRenderer.renderNative(new PoseStack());
			}
		});
	}
}
