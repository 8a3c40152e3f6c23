package com.rennotec.client.screen;

/**
 * Pointer snapshot for a background rendered below an open dropdown. While a
 * dropdown captures pointer input, the background sees the pointer at an
 * off-screen position so it shows no hover state.
 */
public record UiDropdownPointer(int x, int y, boolean captured) {
    /** Off-screen coordinate that no background element can contain. */
    public static final int HIDDEN = -100_000;

    /** Snapshot of the pointer, captured only if a dropdown captures the pointer. */
    public static UiDropdownPointer capture(int mouseX, int mouseY) {
        return capture(mouseX, mouseY, false);
    }

    /** Snapshot with caller-owned additional overlay state. */
    public static UiDropdownPointer capture(int mouseX, int mouseY, boolean externallyCaptured) {
        // Either the caller's flag or an open capturing dropdown hides the pointer.
        return new UiDropdownPointer(mouseX, mouseY, externallyCaptured || UiDropdown.capturesPointer());
    }

    /**
     * When captured, both coordinates become HIDDEN. The raw x and y remain available.
     */
    public int backgroundX() { return captured ? HIDDEN : x; }
    public int backgroundY() { return captured ? HIDDEN : y; }
}
