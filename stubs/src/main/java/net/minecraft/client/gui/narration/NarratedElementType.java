// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: the kinds of text a screen reader is told.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
