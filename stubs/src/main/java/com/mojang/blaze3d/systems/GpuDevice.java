// Stand-in for Minecraft's com.mojang.blaze3d.systems.GpuDevice: the device that hands out command encoders; there is no GPU behind it.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
