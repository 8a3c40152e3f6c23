/*
 * Captures a waypoint's name, position and colour at one moment into final fields, storing a null
 * name as an empty string.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.minecraft.core.BlockPos;

/** Identity snapshot of one waypoint: name, position and colour. */
final class SelectedSnapshot {
    final String name;
    final BlockPos pos;
    final int color;

    private SelectedSnapshot(String name, BlockPos pos, int color) {
        this.name = name;
        this.pos = pos;
        this.color = color;
    }

    static SelectedSnapshot from(Waypoint wp) {
        String name = wp.getName() != null ? wp.getName() : "";
        BlockPos pos = wp.getPosition();
        int color = wp.getColor();
        return new SelectedSnapshot(name, pos, color);
    }
}
