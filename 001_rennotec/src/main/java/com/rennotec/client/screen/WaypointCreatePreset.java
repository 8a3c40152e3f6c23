/*
 * Holds the values that prefill waypoint creation: a name, X and Z coordinates, a Y that may be
 * null, and a flag for treating Y as a hint, exposed both as public final fields and as accessors.
 */
package com.rennotec.client.screen;

public final class WaypointCreatePreset {
    public final String name;
    public final int x;
    public final Integer y;
    public final int z;
    public final boolean yAsHint;

    public WaypointCreatePreset(String name, int x, Integer y, int z, boolean yAsHint) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yAsHint = yAsHint;
    }

    public String name() {
        return name;
    }

    public int x() {
        return x;
    }

    public Integer y() {
        return y;
    }

    public int z() {
        return z;
    }

    public boolean yAsHint() {
        return yAsHint;
    }
}
