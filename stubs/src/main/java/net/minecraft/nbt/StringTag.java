// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
