/*
 * Turns presses of the quick-waypoint key into waypoint edits around the block the player targets.
 * A short tap toggles one block: it creates, removes or restores a normal waypoint, or moves it
 * into or out of a neighbouring open clump. Holding the key and sweeping the aim paints blocks
 * into a clump or erases them. tick runs once per client tick and sends each press through
 * beginPress, continuePress and finishPress. These share per-press fields that resetHoldState
 * clears, and a tap's TapResult decides whether a later paint session adds or subtracts. Paint
 * edits are saved once, when the session ends.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.GLFW26;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public final class QuickWaypointController {
    /**
     * Everything the controller reads or changes outside its own fields goes through these
     * callbacks: storage, config, the key binding, menu-navigation scope, saving and change
     * notifications.
     */
    public interface Context {
        WaypointManager waypointManager();

        ModConfig config();

        KeyMapping createWaypointKey();

        /**
         * Used both to peek the waypoint menu's navigation state and as the first part of every
         * session-cache key, so a snapshot only matches in the same context.
         */
        String foldedContextKeyForCurrent();

        String defaultIconId();

        boolean allowsWaypointInWaypointMenuNavigationScope(String waypointId);

        int pickNewWaypointColor(Waypoint.Type type);

        void applyDefaultsToNewWaypoint(BlockPos pos, Waypoint waypoint);

        void placeNewUserWaypointInParty(Waypoint waypoint);

        void saveWaypoints();

        void notifyWaypointsChanged();

        void notifyWaypointMenuNavigationChangedIfOpen();

        Logger logger();
    }

    /**
     * Outcome of one tap. CREATED_NORMAL, RESTORED_NORMAL, ADDED_TO_CLUMP and MOVED_INTO_CLUMP
     * make a drag that follows the tap paint in add mode, whatever now sits at the tapped block.
     */
    private enum TapResult {
        NONE,
        CREATED_NORMAL,
        REMOVED_NORMAL,
        RESTORED_NORMAL,
        ADDED_TO_CLUMP,
        MOVED_INTO_CLUMP,
        REMOVED_FROM_CLUMP,
        LOCKED
    }

    /**
     * The six face neighbours (±z, ±x, ±y), with no diagonals, checked by
     * getSingleAdjacentOpenClumpFast.
     */
    private static final int[][] NEIGHBOR_OFFSETS_6 = new int[][]{
            {0, 0, -1},
            {0, 0, 1},
            {-1, 0, 0},
            {1, 0, 0},
            {0, -1, 0},
            {0, 1, 0}
    };

    private final Context context;

    /**
     * Scratch positions reused for lookups; applyPaintAt passes immutable() copies wherever a
     * position is handed to create or add a waypoint or member.
     */
    private final BlockPos.MutableBlockPos tmpQuickPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos tmpQuickNeighbor = new BlockPos.MutableBlockPos();

    /**
     * True from beginPress until resetHoldState; tick uses it to tell a new press from a
     * continuing one.
     */
    private boolean down;
    /**
     * Press start time, used for the 15-second cap in continuePress.
     */
    private long pressedAtMs;
    private boolean pressSneaking;
    /**
     * Set once paint mode starts; after that, movement paints instead of tapping.
     */
    private boolean held;
    private long hoverPosLong;
    private boolean hoverValid;
    /**
     * Set by tickHover when the target is a floating waypoint rather than a block; handleTap then
     * only removes.
     */
    private boolean hoverRemovalOnly;
    /**
     * Blocks paint mode for the rest of a press that began on a floating waypoint; beginPress
     * clears it.
     */
    private boolean removalOnlyPress;

    /**
     * Last block painted, so each block is painted once per visit instead of on every tick the aim
     * rests there.
     */
    private long lastPaintPosLong;
    private boolean hasLastPaintPos;

    /** When true, paint mode subtracts from the clump instead of adding to it. */
    private boolean paintSubtractMode;
    /** For remove mode: allow subtracting only normal waypoints (not clump members). */
    private boolean paintSubtractSinglesOnly;

    /**
     * Clump the session edits; null in add mode until the first paint picks an adjacent clump or
     * creates one.
     */
    private String paintClumpId;
    /**
     * True when this session created the clump, so finishPaintSession resets its open state to the
     * configured default.
     */
    private boolean paintOwnClump;
    /**
     * Any change in this session; decides whether finishPaintSession saves.
     */
    private boolean paintDirty;
    /**
     * Counter that only increases; paintAt compares it before and after a paint to decide whether
     * to notify listeners.
     */
    private long paintChangeCount;
    /**
     * Container chosen from menu navigation at session start; after a clump is created it holds
     * the container the clump actually ended up in.
     */
    private QuickCreateNavigationService.QuickCreateContainer paintContainer;
    /**
     * Same rule as handleTap's allowClumpInteraction, fixed once for the whole session.
     */
    private boolean paintAllowClumpInteraction;

    /**
     * Whether this press already did its tap, at which packed block, and with what result; these
     * drive maybeEnterPaintModeOnMove.
     */
    private boolean tapPerformed;
    private long tapPosLong;
    private TapResult tapResult = TapResult.NONE;

    /**
     * Waypoints removed by a tap, keyed by world, dimension and packed block position, so a second
     * tap on the same block brings one back. Kept in memory only; cleared on join and disconnect.
     */
    private final Map<QuickWaypointKey, QuickWaypointSnapshot> sessionCache = new HashMap<>();

    public QuickWaypointController(Context context) {
        this.context = context;
    }

    /**
     * Only presses of the create-waypoint binding are handled; with no binding, nothing happens.
     */
    public void tick(Minecraft client) {
        KeyMapping createWaypointKey = context.createWaypointKey();
        if (createWaypointKey == null) return;

        // Drained every tick so clicks queued during earlier presses cannot later fire a phantom
        // tap through the clicked branch.
        boolean clicked = drainClicks(createWaypointKey);
        // Physical polling backs up KeyMapping.isDown; it reports false whenever a screen is open
        // or the window is inactive.
        boolean keyDown = createWaypointKey.isDown() || isBoundKeyPhysicallyDown(createWaypointKey, client);
        if (keyDown) {
            if (!down) beginPress(client);
            else continuePress(client);
        } else if (down) {
            // Release: a tap, or the end of a paint session.
            finishPress(client);
        } else if (clicked) {
            // Short/fast taps can be represented only by a click event in the same tick as keyDown becomes false.
            // Treat that as a normal tap so quick waypoint toggles do not depend on polling the button state.
            beginPress(client);
            finishPress(client);
        }
    }

    /**
     * Calls consumeClick until the queue is empty, so several queued clicks count as one tap.
     */
    private static boolean drainClicks(KeyMapping keyMapping) {
        boolean clicked = false;
        while (keyMapping.consumeClick()) clicked = true;
        return clicked;
    }

    /**
     * Parses the binding's saved string back into a key and asks the keyboard or GLFW mouse state
     * directly. Unknown or other key types, a key value of 0, or any exception all count as not
     * pressed.
     */
    private static boolean isBoundKeyPhysicallyDown(KeyMapping keyMapping, Minecraft client) {
        if (keyMapping == null || client == null || client.getWindow() == null) return false;
        // With a screen open, the key belongs to the screen, so polling is skipped.
        if (ClientScreenCompat.screen(client) != null) return false;
        if (!client.isWindowActive()) return false;

        try {
            InputConstants.Key key = InputConstants.getKey(keyMapping.saveString());
            if (key == null || key.getValue() == 0) return false;

            if (key.getType() == InputConstants.Type.KEYBOARD) {
                return InputConstants.isKeyDown(key.getValue());
            }
            if (key.getType() != InputConstants.Type.MOUSE) return false;

            return GLFW26.glfwGetMouseButton(client.getWindow().handle(), key.getValue()) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears all per-press state, then acts at once if something is targeted, so the edit happens
     * on press, not on release.
     */
    private void beginPress(Minecraft client) {
        pressedAtMs = System.currentTimeMillis();
        down = true;

        pressSneaking = isSneaking(client);
        held = false;
        hoverValid = false;
        hasLastPaintPos = false;
        paintSubtractMode = false;
        paintSubtractSinglesOnly = false;
        paintClumpId = null;
        paintOwnClump = false;
        paintDirty = false;

        tapPerformed = false;
        removalOnlyPress = false;
        tapPosLong = 0L;
        tapResult = TapResult.NONE;

        tickHover(client);
        // With no target yet, continuePress does the tap once the aim finds a block.
        if (!hoverValid) return;
        handleInitialHover(client);
    }

    /**
     * Three paths. A floating waypoint gets a removal-only tap. A block inside an unlocked open
     * clump starts paint mode directly, with no tap. Anything else gets a normal tap, which needs
     * a player.
     */
    private void handleInitialHover(Minecraft client) {
        BlockPos hoverPos = blockPosFromLong(hoverPosLong);
        if (hoverRemovalOnly) {
            removalOnlyPress = true;
            tapResult = safeHandleTap(client, hoverPos);
            tapPerformed = true;
            tapPosLong = hoverPosLong;
            return;
        }

        WaypointManager waypointManager = context.waypointManager();
        Waypoint clumpAt = hoverPos == null ? null : waypointManager == null ? null : waypointManager.getClumpAt(hoverPos);
        if (clumpAt != null && clumpAt.getType() == Waypoint.Type.CLUMP && !clumpAt.isLocked() && waypointManager.isClumpOpen(clumpAt.getId())) {
            tapPerformed = true;
            tapPosLong = hoverPosLong;
            tapResult = TapResult.NONE;
            // forceAdd is false, so startPaintSessionAt finds this clump at the seed and chooses
            // subtract; the seed member is removed by the first paint.
            enterPaintMode(client, false, false);
            return;
        }

        // Without a player, tapPerformed stays false, and continuePress or finishPress try again
        // later.
        if (client == null || client.player == null) return;
        tapResult = safeHandleTap(client, hoverPos);
        tapPerformed = true;
        tapPosLong = hoverPosLong;
    }

    /**
     * Runs every tick while the key stays down. It taps late if beginPress had no target, may
     * switch to paint mode after the aim moves, then paints the current block.
     */
    private void continuePress(Minecraft client) {
        tickHover(client);
        if (!tapPerformed && hoverValid) {
            tapResult = safeHandleTap(client, blockPosFromLong(hoverPosLong));
            tapPerformed = true;
            tapPosLong = hoverPosLong;
        }
        // If paint mode starts here, tickPaintSession in the same tick sees lastPaintPosLong
        // already on the current block and does nothing.
        if (!held) {
            maybeEnterPaintModeOnMove(client);
        }
        if (held) {
            tickPaintSession(client);
        }

        // After 15 seconds the session is finished and state cleared while the key may still be
        // down; down is then false, so the next tick starts a fresh press through beginPress.
        if (System.currentTimeMillis() - pressedAtMs > 15_000L) {
            safeFinishHoldSession(client);
            resetHoldState();
        }
    }

    /**
     * A drag after a tap turns into painting. forceAdd keeps a drag that began by adding something
     * in add mode; otherwise startPaintSessionAt would find the waypoint the tap just made at the
     * seed and start erasing.
     */
    private void maybeEnterPaintModeOnMove(Minecraft client) {
        if (removalOnlyPress) return;
        if (!shouldEnterPaintMode(tapPerformed, hoverValid, hoverPosLong, tapPosLong, pressSneaking, isSneaking(client))) {
            return;
        }

        boolean forceAdd = tapResult == TapResult.CREATED_NORMAL
                || tapResult == TapResult.RESTORED_NORMAL
                || tapResult == TapResult.ADDED_TO_CLUMP
                || tapResult == TapResult.MOVED_INTO_CLUMP;
        enterPaintMode(client, forceAdd, true);
    }

    /**
     * Pure test of when a held press becomes a paint session. Example: tap at packed P with hover
     * still on P gives false; hover on Q with sneaking unchanged gives true; if the player starts
     * or stops sneaking mid-press, it stays false.
     */
    static boolean shouldEnterPaintMode(
            boolean tapPerformed,
            boolean hoverValid,
            long hoverPosLong,
            long tapPosLong,
            boolean pressSneaking,
            boolean currentSneaking
    ) {
        return tapPerformed
                && hoverValid
                && hoverPosLong != tapPosLong
                && pressSneaking == currentSneaking;
    }

    private static boolean isSneaking(Minecraft client) {
        return client != null && client.player != null && client.player.isShiftKeyDown();
    }

    /**
     * Release. If the press never turned into painting and no tap was done yet, the tap happens
     * now at the freshly resolved target. This matters in tick's click path, where beginPress and
     * finishPress run in the same tick.
     */
    private void finishPress(Minecraft client) {
        tickHover(client);
        if (!held) {
            if (!tapPerformed) {
                if (!hoverValid) {
                    resetHoldState();
                    return;
                }
                // The result is dropped because no paint session can follow a release.
                safeHandleTap(client, blockPosFromLong(hoverPosLong));
            }
        } else {
            // A held press ends its paint session, which saves if anything changed.
            safeFinishHoldSession(client);
        }
        resetHoldState();
    }

    /**
     * removalOnlyPress and paintContainer are not cleared here; beginPress and startPaintSessionAt
     * set them for the next use.
     */
    private void resetHoldState() {
        down = false;
        pressedAtMs = 0;
        pressSneaking = false;
        held = false;
        hoverPosLong = 0;
        hoverValid = false;
        lastPaintPosLong = 0;
        hasLastPaintPos = false;
        paintSubtractMode = false;
        paintSubtractSinglesOnly = false;
        paintClumpId = null;
        paintOwnClump = false;
        paintDirty = false;

        tapPerformed = false;
        tapPosLong = 0;
        tapResult = TapResult.NONE;
    }

    /**
     * Unpacks the BlockPos.asLong encoding into a new immutable BlockPos.
     */
    private static BlockPos blockPosFromLong(long packed) {
        return new BlockPos(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
    }

    /**
     * Returns an open clump touching pos on a face only when every open-clump neighbour has the
     * same id. Example: west and east both in clump a gives a; west in a and up in b gives null,
     * so painting never picks between two clumps. It shares tmpQuickNeighbor, so calls must not
     * overlap.
     */
    private Waypoint getSingleAdjacentOpenClumpFast(BlockPos.MutableBlockPos pos) {
        if (pos == null) return null;
        String foundId = null;
        Waypoint found = null;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();

        for (int[] o : NEIGHBOR_OFFSETS_6) {
            tmpQuickNeighbor.set(x + o[0], y + o[1], z + o[2]);
            Waypoint w = context.waypointManager().getWaypointAt(tmpQuickNeighbor);
            if (w == null) continue;
            if (w.getType() != Waypoint.Type.CLUMP) continue;
            if (!context.waypointManager().isClumpOpen(w.getId())) continue;

            if (foundId == null) {
                foundId = w.getId();
                found = w;
                continue;
            }
            if (!foundId.equals(w.getId())) {
                return null;
            }
        }
        return found;
    }

    private void tickHover(Minecraft client) {
        hoverRemovalOnly = false;

        // Floating waypoints are only targeted before the press has tapped or painted; after that
        // the target is always a block.
        if (!held && !tapPerformed) {
            BlockPos floating = WaypointTargetingService.resolveFloatingRemovalPos(
                    client,
                    context.waypointManager(),
                    this::allowsFloatingRemoval
            );
            if (floating != null) {
                hoverPosLong = floating.asLong();
                hoverValid = true;
                hoverRemovalOnly = true;
                return;
            }
        }

        // The held flag is what the targeting service receives for its sneaking case, so paint
        // sessions may resolve targets differently from taps.
        boolean requireTargetWhenSneaking = held;
        long packed = WaypointTargetingService.resolveQuickWaypointHoverPosLong(client, requireTargetWhenSneaking);
        // Long.MIN_VALUE means no target; hoverPosLong keeps its previous value but must not be
        // used while hoverValid is false.
        if (packed == Long.MIN_VALUE) {
            hoverValid = false;
            return;
        }
        hoverPosLong = packed;
        hoverValid = true;
    }

    /**
     * Order of cases: no world means a chat hint; a floating target is removed; an existing
     * waypoint is skipped if out of scope, refused if locked, removed from its open clump if a
     * member, or, if normal, moved into a single adjacent open clump or deleted and cached. An
     * empty block joins a single adjacent open clump, else gets its cached waypoint back, else a
     * new waypoint.
     */
    private TapResult handleTap(Minecraft client, BlockPos pos) {
        WaypointManager waypointManager = context.waypointManager();
        if (client == null || client.player == null || client.level == null) {
            if (client != null && client.gui != null && client.gui.hud.getChat() != null) {
                ClientMessageCompat.chat(client, Component.literal("rennoTec: Join a world first."));
            }
            return TapResult.NONE;
        }

        if (pos == null) return TapResult.NONE;

        if (hoverRemovalOnly) {
            removalOnlyPress = true;
            // Changes are saved only when the removal actually happened.
            if (FloatingWaypointRemoval.remove(waypointManager, pos, this::allowsFloatingRemoval)) {
                context.saveWaypoints();
            }
            return TapResult.NONE;
        }

        WaypointMenuNavigation.State nav = WaypointMenuContextService.peekNavigation(context.foldedContextKeyForCurrent());
        QuickCreateNavigationService.QuickCreateContainer container = resolveQuickCreateContainer(nav);
        // False only when the menu has a non-empty navigation stack whose active scope is ITEM;
        // taps then ignore neighbouring clumps.
        boolean allowClumpInteraction = nav == null
                || nav.stack().isEmpty()
                || nav.activeType() != WaypointMenuNavigation.ScopeType.ITEM;

        Waypoint existing = waypointManager.getWaypointAt(pos);
        if (existing != null) {
            // Waypoints outside the menu's current scope are left alone with no message.
            if (!context.allowsWaypointInWaypointMenuNavigationScope(existing.getId())) {
                return TapResult.NONE;
            }
            if (existing.isLocked()) {
                if (client.gui != null && client.gui.hud.getChat() != null) {
                    ClientMessageCompat.chat(client, Component.literal("rennoTec: Waypoint is locked."));
                }
                return TapResult.LOCKED;
            }

            // A tap on a clump removes only the member at this block, and only while the clump is
            // open; when no clump data remains or it is empty, the clump waypoint is deleted too.
            if (existing.getType() == Waypoint.Type.CLUMP) {
                if (waypointManager.isClumpOpen(existing.getId())) {
                    ClumpData.Member removed = waypointManager.removeMemberFromClump(existing.getId(), pos);
                    if (removed != null) {
                        ClumpData data = waypointManager.getClumpData(existing.getId());
                        if (data == null || data.size() == 0) {
                            waypointManager.removeWaypoint(existing);
                        }
                        context.saveWaypoints();
                        return TapResult.REMOVED_FROM_CLUMP;
                    }
                }
                // Closed clumps, and taps where no member was removed, change nothing.
                return TapResult.NONE;
            }

            if (existing.getType() == Waypoint.Type.NORMAL) {
                // A normal waypoint next to a single open, allowed, unlocked clump becomes a
                // member of it, keeping its name (null becomes "").
                Waypoint openClump = waypointManager.getSingleAdjacentOpenClump(pos);
                if (openClump != null && (!allowClumpInteraction || !context.allowsWaypointInWaypointMenuNavigationScope(openClump.getId()))) {
                    openClump = null;
                }
                if (openClump != null && !openClump.isLocked()) {
                    String name = existing.getName() == null ? "" : existing.getName();
                    waypointManager.removeWaypoint(existing);
                    waypointManager.addMemberToClump(openClump, pos, name);
                    context.saveWaypoints();
                    return TapResult.MOVED_INTO_CLUMP;
                }

                // Remember the full waypoint before deleting it, so a second tap on the same block
                // brings it back with its name, colours, label and container.
                cacheForSession(pos, existing);
                // Deleted only after caching, so the snapshot still has the group and folder ids
                // from the manager.
                waypointManager.removeWaypoint(existing);
                context.saveWaypoints();
                return TapResult.REMOVED_NORMAL;
            }

            return TapResult.NONE;
        }

        // An empty block next to a single open, allowed clump joins it with an empty name; if that
        // clump is locked, the player is told and nothing changes.
        Waypoint openClump = waypointManager.getSingleAdjacentOpenClump(pos);
        if (openClump != null && (!allowClumpInteraction || !context.allowsWaypointInWaypointMenuNavigationScope(openClump.getId()))) {
            openClump = null;
        }
        if (openClump != null) {
            if (openClump.isLocked()) {
                if (client.gui != null && client.gui.hud.getChat() != null) {
                    ClientMessageCompat.chat(client, Component.literal("rennoTec: Waypoint is locked."));
                }
                return TapResult.LOCKED;
            }
            waypointManager.addMemberToClump(openClump, pos, "");
            context.saveWaypoints();
            return TapResult.ADDED_TO_CLUMP;
        }

        // remove() consumes the snapshot, so each removed waypoint can be restored only once.
        QuickWaypointSnapshot cached = sessionCache.remove(new QuickWaypointKey(context.foldedContextKeyForCurrent(), pos.asLong()));
        // A block whose waypoint was removed by an earlier tap gets that waypoint back instead of
        // a new one.
        if (cached != null) {
            restoreFromSession(pos, cached);
            context.saveWaypoints();
            return TapResult.RESTORED_NORMAL;
        }

        // The container from navigation is applied first, then party placement runs. The container
        // is then read back from the manager, because placement may have moved the waypoint, and
        // menu navigation follows the real location.
        Waypoint created = waypointManager.createWaypoint(pos, "", context.pickNewWaypointColor(Waypoint.Type.NORMAL), context.defaultIconId(), false, Waypoint.Type.NORMAL);
        context.applyDefaultsToNewWaypoint(pos, created);
        applyQuickCreateContainerToWaypoint(created, container);
        context.placeNewUserWaypointInParty(created);
        container = actualContainerForWaypoint(created);
        boolean exitedDeaths = resetWaypointMenuNavigationIfDeathsFolderActive(nav);
        boolean navChanged = navigateToContainerAfterQuickCreateIfNeeded(nav, container);
        // Saved before listeners hear of the navigation change, so an open menu reads the stored
        // state.
        context.saveWaypoints();
        if (exitedDeaths || navChanged) {
            context.notifyWaypointMenuNavigationChangedIfOpen();
        }
        return TapResult.CREATED_NORMAL;
    }

    /**
     * Clears every remembered snapshot; restores then fall back to creating new waypoints.
     */
    public void clearSessionCache() {
        sessionCache.clear();
    }

    /**
     * Only NORMAL waypoints are remembered. A newer removal at the same block replaces the older
     * snapshot.
     */
    private void cacheForSession(BlockPos pos, Waypoint waypoint) {
        if (pos == null || waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) return;
        WaypointManager manager = context.waypointManager();
        // The key pairs the current context key with the packed position, so the same coordinates
        // in another world or dimension never match.
        sessionCache.put(new QuickWaypointKey(context.foldedContextKeyForCurrent(), pos.asLong()),
                new QuickWaypointSnapshot(waypoint, manager.getGroupIdForWaypoint(waypoint.getId()),
                        manager.getFolderIdForWaypoint(waypoint.getId())));
    }

    /**
     * Recreates the waypoint with the snapshot's values. It rejoins its group, or else its folder,
     * only if that container still exists.
     */
    private void restoreFromSession(BlockPos pos, QuickWaypointSnapshot cached) {
        WaypointManager manager = context.waypointManager();
        Waypoint src = cached.waypoint();
        // Created from the snapshot's name, colour, icon and lock flag; the setters below copy the
        // rest of its appearance.
        Waypoint created = manager.createWaypoint(pos, src.getName(), src.getColor(), src.getIconId(), src.isLocked(), Waypoint.Type.NORMAL);
        created.setColorHsv(src.getHueDeg(), src.getSaturation(), src.getValue());
        created.setDisplayMode(src.getDisplayMode());
        created.setLabelType(src.getLabelType());
        created.setIconLabelMode(src.getIconLabelMode());
        created.setHidden(src.isHidden());
        created.setSourcePresetId(src.getSourcePresetId());
        created.setLabelComposition(src.getLabelComposition());
        created.setLabelGlobals(src.getLabelGlobals());
        created.setBlockModelShape(src.getBlockModelShape());
        // Overrides are copied as they were, unset ones included, so the defaults the manager
        // applied on creation do not remain.
        created.setOutlineOpacityPercentOverride(src.getOutlineOpacityPercentOverride());
        created.setFillOpacityPercentOverride(src.getFillOpacityPercentOverride());
        created.setOutlineThicknessOverride(src.getOutlineThicknessOverride());
        created.setIconScaleOverride(src.getIconScaleOverride());
        created.setShowDistanceOverride(src.getShowDistanceOverride());
        created.setRenderThroughWallsOverride(src.getRenderThroughWallsOverride());
        created.setLabelFadeRangeOverride(src.getLabelFadeStartBlocksOverride(), src.getLabelFadeEndBlocksOverride());

        // A cached id only counts if it still resolves to a waypoint of the matching type.
        Waypoint group = cached.groupId() != null ? manager.getById(cached.groupId()) : null;
        Waypoint folder = cached.folderId() != null ? manager.getById(cached.folderId()) : null;
        // Group wins over folder. With neither, the waypoint stays where createWaypoint put it.
        if (group != null && group.getType() == Waypoint.Type.GROUP) {
            manager.addMemberToGroup(group, created);
        } else if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
            manager.addMemberToFolder(folder, created);
        }
    }

    /**
     * Record equality on both fields is what lets a later tap at the same block find the snapshot.
     */
    private record QuickWaypointKey(String contextKey, long posLong) {}

    /** The removed waypoint, no longer held by the manager, and the containers it was in. */
    private record QuickWaypointSnapshot(Waypoint waypoint, String groupId, String folderId) {}

    /**
     * A floating waypoint can be tap-removed only if it is in the menu's current scope and not
     * hidden, directly or through its group, under that navigation.
     */
    private boolean allowsFloatingRemoval(Waypoint waypoint) {
        WaypointMenuNavigation.State nav = WaypointMenuContextService.peekNavigation(context.foldedContextKeyForCurrent());
        return context.allowsWaypointInWaypointMenuNavigationScope(waypoint.getId())
                && !context.waypointManager().isHiddenIncludingGroup(waypoint, nav);
    }

    private boolean resetWaypointMenuNavigationIfDeathsFolderActive(WaypointMenuNavigation.State nav) {
        return QuickCreateNavigationService.resetIfDeathsFolderActive(nav, context.waypointManager());
    }

    private boolean navigateToContainerAfterQuickCreateIfNeeded(
            WaypointMenuNavigation.State nav,
            QuickCreateNavigationService.QuickCreateContainer container
    ) {
        return QuickCreateNavigationService.navigateToContainerAfterQuickCreate(nav, container, context.waypointManager());
    }

    private QuickCreateNavigationService.QuickCreateContainer resolveQuickCreateContainer(WaypointMenuNavigation.State nav) {
        return QuickCreateNavigationService.resolveContainer(nav, context.waypointManager());
    }

    private void applyQuickCreateContainerToWaypoint(
            Waypoint created,
            QuickCreateNavigationService.QuickCreateContainer container
    ) {
        QuickCreateNavigationService.applyContainerToWaypoint(created, container, context.waypointManager());
    }

    /**
     * Reads where the manager actually filed the waypoint. A group id wins, and the folder is only
     * looked up when there is no group. The container is built as (folderId, groupId), and both
     * are null for a null waypoint.
     */
    private QuickCreateNavigationService.QuickCreateContainer actualContainerForWaypoint(Waypoint waypoint) {
        WaypointManager manager = context.waypointManager();
        String groupId = waypoint == null ? null : manager.getGroupIdForWaypoint(waypoint.getId());
        String folderId = groupId == null && waypoint != null ? manager.getFolderIdForWaypoint(waypoint.getId()) : null;
        return new QuickCreateNavigationService.QuickCreateContainer(
                folderId,
                groupId
        );
    }

    /**
     * The client is not used; ending a hold only finishes the paint session.
     */
    private void finishHoldSession(Minecraft client) {
        finishPaintSession();
    }

    /**
     * Any failure is logged and shown in chat, and gives NONE; a drag that follows then starts
     * without forceAdd.
     */
    private TapResult safeHandleTap(Minecraft client, BlockPos pos) {
        try {
            return handleTap(client, pos);
        } catch (Throwable t) {
            context.logger().error("Quick waypoint tap failed", t);
            if (client != null && client.gui != null && client.gui.hud.getChat() != null) {
                ClientMessageCompat.chat(client, Component.literal("rennoTec: Quick create failed. Reopen the client and try again."));
            }
            return TapResult.NONE;
        }
    }

    private void safeFinishHoldSession(Minecraft client) {
        try {
            finishHoldSession(client);
        } catch (Throwable t) {
            context.logger().error("Quick waypoint hold session finish failed", t);
        }
    }

    /**
     * Starts painting, seeded at the tapped block if there was a tap, else at the hover block. The
     * seed is painted at once. When paintCurrentImmediately is set and the aim has already moved,
     * the current block is painted too, so no block is skipped on the transition.
     */
    private void enterPaintMode(Minecraft client, boolean forceAddMode, boolean paintCurrentImmediately) {
        if (client == null || client.player == null || client.level == null) return;
        if (!hoverValid && !tapPerformed) return;

        long seedPosLong = tapPerformed ? tapPosLong : (hoverValid ? hoverPosLong : 0L);
        // A packed value of 0 is treated as no seed.
        if (seedPosLong == 0L) return;
        long currentPosLong = hoverValid ? hoverPosLong : seedPosLong;
        // Set before startPaintSessionAt, so finishPress ends the session properly even if the
        // start returns early.
        held = true;
        startPaintSessionAt(client, seedPosLong, forceAddMode);
        hasLastPaintPos = true;
        lastPaintPosLong = seedPosLong;
        paintAt(client, seedPosLong);
        if (paintCurrentImmediately && currentPosLong != seedPosLong) {
            lastPaintPosLong = currentPosLong;
            paintAt(client, currentPosLong);
        }
    }

    /**
     * Paints only when the target moves to a new block; resting on one block does nothing.
     */
    private void tickPaintSession(Minecraft client) {
        if (!hoverValid) return;

        long posLong = hoverPosLong;
        if (hasLastPaintPos && posLong == lastPaintPosLong) return;

        hasLastPaintPos = true;
        lastPaintPosLong = posLong;
        paintAt(client, posLong);
    }

    /**
     * Decides this session's mode. forceAdd means add. A seed inside an allowed, unlocked, open
     * clump means subtract from that clump. A seed on an allowed, unlocked normal waypoint means
     * subtract normals only. Otherwise it adds, with paintClumpId null until applyPaintAt picks or
     * creates a clump.
     */
    private void startPaintSessionAt(Minecraft client, long seedPosLong, boolean forceAddMode) {
        WaypointManager waypointManager = context.waypointManager();
        paintSubtractMode = false;
        paintSubtractSinglesOnly = false;
        paintClumpId = null;
        paintOwnClump = false;
        paintDirty = false;
        // Container and clump rule are fixed here from the navigation state at session start.
        WaypointMenuNavigation.State nav = WaypointMenuContextService.peekNavigation(context.foldedContextKeyForCurrent());
        paintContainer = resolveQuickCreateContainer(nav);
        paintAllowClumpInteraction = nav == null
                || nav.stack().isEmpty()
                || nav.activeType() != WaypointMenuNavigation.ScopeType.ITEM;
        if (client == null || client.player == null || client.level == null) return;
        if (seedPosLong == 0L) return;

        tmpQuickPos.set(BlockPos.getX(seedPosLong), BlockPos.getY(seedPosLong), BlockPos.getZ(seedPosLong));

        if (forceAddMode) return;

        // A clump outside the menu's scope is treated as absent, so the seed falls through to the
        // normal-waypoint check.
        Waypoint clumpAt = waypointManager.getClumpAt(tmpQuickPos);
        if (clumpAt != null && clumpAt.getType() == Waypoint.Type.CLUMP && !context.allowsWaypointInWaypointMenuNavigationScope(clumpAt.getId())) {
            clumpAt = null;
        }
        if (clumpAt != null && clumpAt.getType() == Waypoint.Type.CLUMP && !clumpAt.isLocked() && waypointManager.isClumpOpen(clumpAt.getId())) {
            paintSubtractMode = true;
            paintClumpId = clumpAt.getId();
            return;
        }

        Waypoint normalAt = waypointManager.getNormalAt(tmpQuickPos);
        if (normalAt != null && normalAt.getType() == Waypoint.Type.NORMAL && !normalAt.isLocked()) {
            if (!context.allowsWaypointInWaypointMenuNavigationScope(normalAt.getId())) return;
            paintSubtractMode = true;
            paintSubtractSinglesOnly = true;
        }
    }

    /**
     * Every edit in a session goes through here, so both the save and the notification see it.
     */
    private void markPaintChanged() {
        paintDirty = true;
        paintChangeCount++;
    }

    private void paintAt(Minecraft client, long posLong) {
        if (client == null || client.player == null || client.level == null) return;
        paintAt(posLong);
    }

    /**
     * Listeners are notified once per call when anything changed, even if applyPaintAt throws
     * after a change.
     */
    void paintAt(long posLong) {
        long previousChange = paintChangeCount;
        try {
            applyPaintAt(posLong);
        } finally {
            if (paintChangeCount != previousChange) {
                context.notifyWaypointsChanged();
            }
        }
    }

    /**
     * Applies one painted block according to the session's mode. Subtract modes only remove; add
     * mode finds or creates the target clump, then adds the block to it.
     */
    private void applyPaintAt(long posLong) {
        WaypointManager waypointManager = context.waypointManager();

        tmpQuickPos.set(BlockPos.getX(posLong), BlockPos.getY(posLong), BlockPos.getZ(posLong));
        String seedNameForNewMember = "";

        if (paintSubtractMode) {
            // Singles-only subtract removes normal waypoints and never touches clump members.
            if (paintSubtractSinglesOnly) {
                Waypoint normalAt = waypointManager.getNormalAt(tmpQuickPos);
                if (normalAt == null || normalAt.isLocked()) return;
                if (!context.allowsWaypointInWaypointMenuNavigationScope(normalAt.getId())) return;
                waypointManager.removeWaypoint(normalAt);
                markPaintChanged();
                return;
            }

            if (paintClumpId == null) return;
            Waypoint clump = waypointManager.getById(paintClumpId);
            ClumpData data = clump == null ? null : waypointManager.getClumpData(paintClumpId);
            if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) return;
            if (!waypointManager.isClumpOpen(paintClumpId) || clump.isLocked()) return;

            // Blocks outside the session's clump are ignored.
            if (!data.contains(tmpQuickPos)) return;
            ClumpData.Member removed = waypointManager.removeMemberFromClump(paintClumpId, tmpQuickPos);
            if (removed == null) return;
            markPaintChanged();
            // An emptied clump is deleted and the session targets no clump, so later blocks in
            // this subtract session do nothing.
            if (data.size() <= 0) {
                waypointManager.removeWaypoint(clump);
                paintClumpId = null;
                paintOwnClump = false;
            }
            return;
        }

        // In add mode, the first block that needs a clump fixes the session's clump: a single
        // adjacent open clump if allowed, otherwise a new one created here.
        if (paintClumpId == null) {
            Waypoint adjacent = getSingleAdjacentOpenClumpFast(tmpQuickPos);
            if (adjacent != null && (!paintAllowClumpInteraction || !context.allowsWaypointInWaypointMenuNavigationScope(adjacent.getId()))) {
                adjacent = null;
            }
            if (adjacent != null && adjacent.getType() == Waypoint.Type.CLUMP && !adjacent.isLocked()) {
                paintClumpId = adjacent.getId();
            } else {
                Integer seedColor = null;
                float seedHueDeg = 0f;
                float seedSaturation = 0f;
                float seedValue = 1f;

                // If the block holds something other than an allowed, unlocked normal waypoint,
                // nothing is painted. A normal waypoint is removed, and its name and colour seed
                // the new clump.
                if (waypointManager.isOccupied(tmpQuickPos)) {
                    Waypoint normalAt = waypointManager.getNormalAt(tmpQuickPos);
                    if (normalAt == null || normalAt.isLocked()) return;
                    if (!context.allowsWaypointInWaypointMenuNavigationScope(normalAt.getId())) return;
                    seedNameForNewMember = normalAt.getName() == null ? "" : normalAt.getName();
                    seedColor = normalAt.getColor();
                    seedHueDeg = normalAt.getHueDeg();
                    seedSaturation = normalAt.getSaturation();
                    seedValue = normalAt.getValue();
                    waypointManager.removeWaypoint(normalAt);
                }

                BlockPos stablePos = tmpQuickPos.immutable();
                // The seeded colour and HSV are set again after applyDefaultsToNewWaypoint, so the
                // defaults cannot overwrite the absorbed waypoint's colour.
                int clumpColor = seedColor != null ? seedColor : context.pickNewWaypointColor(Waypoint.Type.CLUMP);
                Waypoint createdClump = waypointManager.createWaypoint(stablePos, "", clumpColor, context.defaultIconId(), false, Waypoint.Type.CLUMP);
                context.applyDefaultsToNewWaypoint(stablePos, createdClump);
                // Opened so that later blocks can join it while painting; finishPaintSession
                // resets it to the configured default.
                waypointManager.setClumpOpen(createdClump.getId(), true);
                if (seedColor != null) {
                    createdClump.setColor(seedColor);
                    createdClump.setColorHsv(seedHueDeg, seedSaturation, seedValue);
                }
                applyQuickCreateContainerToWaypoint(createdClump, paintContainer);
                context.placeNewUserWaypointInParty(createdClump);
                // As in handleTap, menu navigation follows the container the clump actually landed
                // in after party placement.
                paintContainer = actualContainerForWaypoint(createdClump);
                WaypointMenuNavigation.State nav = WaypointMenuContextService.peekNavigation(context.foldedContextKeyForCurrent());
                boolean exitedDeaths = resetWaypointMenuNavigationIfDeathsFolderActive(nav);
                boolean navChanged = navigateToContainerAfterQuickCreateIfNeeded(nav, paintContainer);
                if (exitedDeaths || navChanged) {
                    context.notifyWaypointMenuNavigationChangedIfOpen();
                }
                paintClumpId = createdClump.getId();
                paintOwnClump = true;
                markPaintChanged();
            }
        }

        // Re-read on every paint, so a clump deleted, closed or locked elsewhere stops the session
        // from adding.
        Waypoint clump = waypointManager.getById(paintClumpId);
        ClumpData data = clump == null ? null : waypointManager.getClumpData(paintClumpId);
        if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) return;
        if (!waypointManager.isClumpOpen(paintClumpId) || clump.isLocked()) return;

        if (data.contains(tmpQuickPos)) return;

        // A normal waypoint at the block becomes a member, keeping its name; other types, locked
        // ones and out-of-scope ones block the block.
        Waypoint existing = waypointManager.getWaypointAt(tmpQuickPos);
        if (existing != null) {
            if (!context.allowsWaypointInWaypointMenuNavigationScope(existing.getId())) return;
            if (existing.getType() != Waypoint.Type.NORMAL) return;
            if (existing.isLocked()) return;

            String name = existing.getName() == null ? "" : existing.getName();
            BlockPos stablePos = tmpQuickPos.immutable();
            waypointManager.removeWaypoint(existing);
            if (waypointManager.addMemberToClump(clump, stablePos, name)) {
                markPaintChanged();
            }
            return;
        }

        // An empty block joins with the name of any normal waypoint absorbed above, or an empty
        // name.
        if (waypointManager.addMemberToClump(clump, tmpQuickPos.immutable(), seedNameForNewMember)) {
            markPaintChanged();
        }
    }

    /**
     * Ends a paint session and saves only if something changed.
     */
    private void finishPaintSession() {
        WaypointManager waypointManager = context.waypointManager();

        if (paintClumpId == null) {
            if (paintDirty) context.saveWaypoints();
            return;
        }

        Waypoint clump = waypointManager.getById(paintClumpId);
        ClumpData data = clump == null ? null : waypointManager.getClumpData(paintClumpId);
        if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) {
            if (paintDirty) context.saveWaypoints();
            return;
        }

        // A clump left with no members is deleted, which also marks the session changed so the
        // deletion is saved.
        if (data.size() <= 0) {
            waypointManager.removeWaypoint(clump);
            markPaintChanged();
        } else if (paintOwnClump) {
            ModConfig cfg = context.config();
            // The configured default is clumpEditDefault, or open when no config is available. The
            // reset applies only to clumps this session created.
            boolean openDefault = cfg == null || cfg.clumpEditDefault;
            waypointManager.setClumpOpen(paintClumpId, openDefault);
        }

        if (paintDirty) context.saveWaypoints();
    }
}
