/*
 * Same as MouseButtonEvent; button() reads the key's value through getValue().
 */
package com.rennotec.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

public record MouseButtonEventCompat(double x, double y, InputConstants.Key buttonInfo) {
    public int button() {
        // Returns -1 when buttonInfo is null, so callers get a marker value, not an exception.
        return buttonInfo != null ? buttonInfo.getValue() : -1;
    }
}
