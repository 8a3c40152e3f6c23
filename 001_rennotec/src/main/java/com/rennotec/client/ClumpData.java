/*
 * Holds one clump's member blocks keyed by position, kept in insertion order, together with an
 * open flag and a storage baseline of JSON snapshots that lives apart from the member data.
 * Members are immutable records, so bulk edits replace each entry under its existing key. Callers
 * read members through a read-only view and change them only through the put, remove and clear
 * methods.
 */
package com.rennotec.client;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;

/** Runtime data for one saved clump. */
@Environment(EnvType.CLIENT)
public final class ClumpData {
    /** One member block of a clump. */
    @Environment(EnvType.CLIENT)
    public record Member(BlockPos pos, String name, int color, String iconId,
                         BlockModelShape blockModelShape) {
        public Member(BlockPos pos, String name, int color, String iconId) {
            // Members built this way carry no block model shape.
            this(pos, name, color, iconId, null);
        }

        public Member {
            // The shape passes through BlockModelShape.copy, so the record does not hold the shape
            // object its caller passed in.
            blockModelShape = BlockModelShape.copy(blockModelShape);
        }

        public Member withBlockModelShape(BlockModelShape shape) {
            return new Member(pos, name, color, iconId, shape);
        }
    }

    private final String id;
    private boolean open;
    /**
     * Putting a position that is already present replaces its member but keeps that position's
     * original place in iteration order.
     */
    private final Map<BlockPos, Member> membersByPos = new LinkedHashMap<>();
    // Storage baseline of this clump; not part of the member data.
    transient JsonObject savedItem;
    transient JsonObject savedComparison;
    transient boolean savedCompact;

    public ClumpData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void copyStorageBaselineFrom(ClumpData source) {
        // Deep copies keep the two clumps from sharing mutable JSON, so later edits to one
        // baseline leave the other unchanged.
        savedItem = source.savedItem != null ? source.savedItem.deepCopy() : null;
        savedComparison = source.savedComparison != null ? source.savedComparison.deepCopy() : null;
        savedCompact = source.savedCompact;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Map<BlockPos, Member> getMembersByPos() {
        // The view is live: it shows later puts and removals but rejects writes.
        return Collections.unmodifiableMap(membersByPos);
    }

    public boolean contains(BlockPos pos) {
        return membersByPos.containsKey(pos);
    }

    public int size() {
        return membersByPos.size();
    }

    public void putMember(Member member) {
        membersByPos.put(member.pos(), member);
    }

    public Member removeMember(BlockPos pos) {
        return membersByPos.remove(pos);
    }

    public void clear() {
        membersByPos.clear();
    }

    public void setAllColor(int rgb) {
        for (Member member : membersByPos.values()) {
            // Every put reuses a key that is already present, which does not count as a structural
            // change to the map, so changing entries while iterating over its values is allowed
            // here.
            membersByPos.put(member.pos(), new Member(
                    member.pos(), member.name(), rgb, member.iconId(), member.blockModelShape()));
        }
    }

    public void setAllIcon(String iconId) {
        for (Member member : membersByPos.values()) {
            membersByPos.put(member.pos(), new Member(
                    member.pos(), member.name(), member.color(), iconId, member.blockModelShape()));
        }
    }
}
