/*
 * Reads the friends or party menu that the server opens after a "friends list" or "party" command.
 * When the scan starts on a CompatScreen, the menu is created and installed as the player's
 * container menu without opening a screen; otherwise it is tracked by container id on the normal
 * screen. open catches the menu and content marks when its slots have arrived. tick then reads the
 * slots and clicks Next Page through the friends pages. finish restores the inventory menu,
 * reports the collected friends and runs the callback. All state is static, and an empty requested
 * string means idle; between scans, tick still watches a list menu that is shown.
 */
package com.rennotec.client.hoplite;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatScreen;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;

final class HopliteMenuScan {
    /**
     * requested holds "friends", "party" or empty; deadline allows ten seconds per scan; readAfter
     * delays each read of the menu.
     */
    private static String requested = ""; private static long deadline; private static long readAfter;
    private static Screen origin; private static AbstractContainerMenu hidden;
    private static int visibleContainer = -1; private static Runnable done;
    /**
     * collected holds lower-case online friend names across pages; pages holds the ids of pages
     * already read.
     */
    private static final Set<String> collected = new HashSet<>(); private static final Set<String> pages = new HashSet<>();
    /**
     * completedContainer is the id whose slot contents have arrived, set through content;
     * visibleSnapshot is the last idle reading.
     */
    private static String visibleSnapshot = ""; private static int completedContainer = -1;
    /**
     * Until this time, party menus that arrive while idle are closed unseen.
     */
    private static long ignorePartyMenusUntil;

    private HopliteMenuScan() {}
    static Screen backgroundScreen() {
        Screen current = ClientScreenCompat.screen(Minecraft.getInstance());
        return current instanceof CompatScreen ? current : null;
    }
    static void content(int id) { completedContainer = id; }
    static boolean suppressSound() { return requested.equals("friends") && hidden != null; }
    static void cancelPartyScan() {
        if (!requested.equals("party")) return;
        // Opens a five-second window in which open closes a party menu that arrives late.
        ignorePartyMenusUntil = System.currentTimeMillis() + 5_000L;
        finish(false);
    }

    /**
     * Returns false without sending anything unless the scan is idle, a player and connection
     * exist, a CompatScreen is shown and only the inventory menu is open.
     */
    static boolean start(String command, Runnable callback) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!requested.isEmpty() || minecraft.player == null || minecraft.getConnection() == null
                || backgroundScreen() == null || minecraft.player.containerMenu != minecraft.player.inventoryMenu) return false;
        requested = command; origin = ClientScreenCompat.screen(minecraft); done = callback; deadline = System.currentTimeMillis() + 10_000L;
        collected.clear(); pages.clear(); minecraft.getConnection().sendCommand(command.equals("friends") ? "friends list" : "party");
        return true;
    }

    /**
     * Returns true when the packet was dealt with here, by closing the menu or installing it
     * hidden, and false to let it open normally.
     */
    static boolean open(ClientboundOpenScreenPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        String title = packet.getTitle().getString();
        int id = packet.getContainerId();
        MenuType<?> type = packet.getType();
        if (HoplitePartyIntegration.active() && requested.isEmpty() && minecraft.isSameThread()
                && System.currentTimeMillis() < ignorePartyMenusUntil
                && HopliteMenuTitles.party(title)) {
            // With another screen shown, the menu is left to open.
            if (!(ClientScreenCompat.screen(minecraft) instanceof CompatScreen)) return false;
            if (minecraft.getConnection() != null) {
                minecraft.getConnection().send(new ServerboundContainerClosePacket(id));
            }
            return true;
        }
        if (!HoplitePartyIntegration.active() || requested.isEmpty() || !minecraft.isSameThread()) return false;
        boolean expected = requested.equals("friends") ? HopliteMenuTitles.friends(title) : HopliteMenuTitles.party(title);
        // A menu of the other kind ends the scan as failed and still opens.
        if (!expected) { finish(false); return false; }
        Screen current = ClientScreenCompat.screen(minecraft);
        // If the player moved to another screen since start, the scan fails; on a CompatScreen the
        // menu is also closed on the server and swallowed.
        if (current != origin || minecraft.player == null) {
            boolean canSuppress = current instanceof CompatScreen;
            finish(false);
            if (canSuppress && minecraft.getConnection() != null) {
                minecraft.getConnection().send(new ServerboundContainerClosePacket(id));
            }
            return canSuppress;
        }
        if (!(origin instanceof CompatScreen)) {
            // Friends menus wait 350 ms before the first read; party menus wait none.
            visibleContainer = id; completedContainer = -1; readAfter = System.currentTimeMillis() + (requested.equals("party") ? 0 : 350); return false;
        }
        // Read the menu in the background without replacing the current screen
        hidden = type.create(id, minecraft.player.getInventory());
        // Reset so the new menu is not read before its own contents arrive.
        completedContainer = -1;
        minecraft.player.containerMenu = hidden;
        readAfter = System.currentTimeMillis() + (requested.equals("party") ? 0 : 350); return true;
    }

    static boolean closed(int id) {
        // A shown menu closes normally, while the close of a hidden one is consumed here.
        if (visibleContainer == id) { finish(false); return false; }
        if (hidden == null || hidden.containerId != id) return false;
        finish(false); return true;
    }

    static boolean system(String raw) {
        if (requested.isEmpty()) return false;
        // Only these two exact messages end a scan; the result is true only when a party scan was
        // ended.
        if (!raw.equals("You are not in a party!") && !raw.equals("You are not the leader of this party!")) return false;
        boolean cancelledPartyScan = requested.equals("party");
        finish(false);
        return cancelledPartyScan;
    }

    static void tick(Minecraft minecraft) {
        if (!HoplitePartyIntegration.active()) { finish(false); visibleSnapshot = ""; return; }
        if (requested.isEmpty()) {
            // While idle, the shown container whose contents arrived is read each tick, but only a
            // changed listing goes to observe, with scanning false.
            if (ClientScreenCompat.screen(minecraft) instanceof AbstractContainerScreen<?> currentScreen
                    && currentScreen.getMenu().containerId == completedContainer) {
                var content = items(currentScreen.getMenu());
                String snapshot = content.toString();
                if (!snapshot.equals(visibleSnapshot)) { visibleSnapshot = snapshot; observe(content, false); }
            } else visibleSnapshot = "";
            return;
        }
        if (System.currentTimeMillis() >= deadline || minecraft.player == null) {
            finish(false);
            return;
        }
        AbstractContainerMenu menu;
        // A shown scan needs its container screen still open; a hidden scan needs the original
        // screen still current.
        if (visibleContainer >= 0) {
            Screen currentScreen = ClientScreenCompat.screen(minecraft);
            if (!(currentScreen instanceof AbstractContainerScreen<?> screen)
                    || screen.getMenu().containerId != visibleContainer) { finish(false); return; }
            menu = screen.getMenu();
        } else {
            if (ClientScreenCompat.screen(minecraft) != origin) { finish(false); return; }
            menu = hidden;
        }
        if (menu == null || menu.containerId != completedContainer
                || System.currentTimeMillis() < readAfter) return;
        var items = items(menu);
        if (items.isEmpty()) return;
        boolean friendsList = isFriends(items);
        boolean partyList = isParty(items);
        // Menus of the wrong kind or only partly loaded are retried on later ticks until the
        // deadline.
        if (requested.equals("friends") ? !friendsList : !partyList) return;
        // The page id lists every item as slot:name, e.g. "[10:Steve, 53:Next Page]"; a page
        // already seen, such as one a click has not yet replaced, is skipped.
        String pageId = items.stream().map(item -> item.slot + ":" + item.name).toList().toString();
        if (!pages.add(pageId)) return;
        observe(items, true);
        var next = items.stream().filter(item -> item.name.equals("Next Page")).findFirst().orElse(null);
        boolean reachedOffline = friendsList && items.stream().anyMatch(HopliteMenuScan::isOfflineFriend);
        // Party menus end after one page; friends pages stop at the first offline friend, a
        // missing Next Page, 30 pages or a missing gameMode, all counted as success.
        if (!friendsList || reachedOffline || next == null || pages.size() >= 30 || minecraft.gameMode == null) { finish(true); return; }
        // Left-clicks Next Page, then waits 450 ms before reading the new page.
        minecraft.gameMode.handleContainerInput(menu.containerId, next.slot, 0, ContainerInput.PICKUP, minecraft.player);
        readAfter = System.currentTimeMillis() + 450L;
    }

    private static boolean isFriends(java.util.List<Item> items) {
        return items.stream().anyMatch(item -> item.name.equals("Friends List"))
                && items.stream().anyMatch(item -> item.lore.stream().anyMatch(line -> line.contains("This shows all of your friends")));
    }
    private static boolean isParty(java.util.List<Item> items) {
        return items.stream().anyMatch(item -> item.lore.stream().anyMatch(line -> line.equals("Parties are cross-network and allow")));
    }
    private static boolean isFriend(Item item) {
        return item.lore.stream().anyMatch(line -> line.contains("Click to Remove Friend"));
    }
    private static boolean isOfflineFriend(Item item) {
        return isFriend(item) && item.lore.stream().anyMatch(line -> line.equals("Offline"));
    }

    private static void observe(java.util.List<Item> items, boolean scanning) {
        if (isFriends(items)) {
            Set<String> online = new HashSet<>();
            // Only friend items with an "Online" lore line count.
            for (Item item : items) if (isFriend(item) && item.lore.stream().anyMatch(line -> line.equals("Online"))) {
                String name = HoplitePartyState.username(item.name); if (!name.isBlank()) online.add(name.toLowerCase(Locale.ROOT));
            }
            if (scanning) collected.addAll(online); else HoplitePartyIntegration.observeFriends(online, false);
        }
        if (isParty(items)) {
            java.util.List<HoplitePartyState.Member> members = new java.util.ArrayList<>();
            // The leader's item name carries the U+E311 glyph
            for (Item item : items) if (item.lore.stream().anyMatch(line -> line.startsWith("Status:"))) {
                String name = HoplitePartyState.username(item.name); if (!name.isBlank()) members.add(new HoplitePartyState.Member(name, item.name.indexOf(0xe311) >= 0));
            }
            // During a scan even an empty roster is reported; outside a scan an empty roster is
            // ignored.
            if (scanning || !members.isEmpty()) HoplitePartyIntegration.roster(members);
        }
    }

    private record Item(int slot, String name, java.util.List<String> lore) {}
    /**
     * A chest of 27 slots plus 36 inventory slots yields items from indices 0 to 26, and a menu of
     * 36 slots or fewer yields none. Lore lines are normalized; names are kept raw.
     */
    private static java.util.List<Item> items(AbstractContainerMenu menu) {
        java.util.List<Item> result = new java.util.ArrayList<>();
        // The last 36 slots belong to the player's inventory
        for (int index = 0; index < Math.max(0, menu.slots.size() - 36); index++) {
            var stack = menu.slots.get(index).getItem(); if (stack.isEmpty()) continue;
            java.util.List<String> lore = new java.util.ArrayList<>();
            var data = stack.get(net.minecraft.core.component.DataComponents.LORE);
            if (data != null) for (var line : data.lines()) lore.add(HoplitePartyState.normalize(line.getString()));
            result.add(new Item(index, stack.getHoverName().getString(), lore));
        }
        return result;
    }

    private static void finish(boolean success) {
        if (requested.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // A failed party scan opens the ignore window so that its late menu gets closed.
        if (!success && requested.equals("party")) ignorePartyMenusUntil = System.currentTimeMillis() + 5_000L;
        // Only a successful friends scan reports collected, and it passes true where the idle path
        // passes false.
        if (success && requested.equals("friends")) HoplitePartyIntegration.observeFriends(Set.copyOf(collected), true);
        // The hidden menu is closed on the server and the inventory menu restored only if the
        // hidden menu is still installed.
        if (hidden != null && minecraft.player != null && minecraft.player.containerMenu == hidden) {
            if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundContainerClosePacket(hidden.containerId));
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        }
        // State is cleared before the callback, which runs later on the client thread.
        Runnable callback = done; requested = ""; hidden = null; visibleContainer = -1; done = null;
        collected.clear(); pages.clear();
        if (callback != null) minecraft.execute(callback);
    }
}
