/*
 * Modal list of the player's shared cloud folders, paged, each with a Stop Sharing button behind a
 * confirmation popup. Every state change calls rebuild, which clears and recreates all widgets
 * through initModal, so buttons pick up the current page and the loading flag. The first layout
 * triggers a single load. The loading and loaded flags stop repeat requests, and each service
 * callback clears loading and rebuilds. Rows and their buttons share one slot formula so they stay
 * aligned.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CloudFoldersScreen extends ScaledModalScreen {
    private final WaypointSharingService sharing = WaypointSharingService.get();
    private List<WaypointSharingService.CloudFolder> folders = List.of();
    private boolean loaded;
    private boolean loading;
    private String status = "";
    private int page;
    private int rowsPerPage;

    CloudFoldersScreen(Screen parent) {
        super(parent, Component.literal("Cloud \u00b7 Shared folders"), 480, 360, 240);
    }

    @Override
    protected void initModal() {
        // Each row takes 46 pixels after 110 pixels of header and footer. For example, a 360-pixel
        // panel gives 250/46 = 5 rows, with at least 1 row.
        rowsPerPage = Math.max(1, (panelHeight - 110) / 46);
        // Keeps the page valid after the list shrinks. With 12 folders and 5 rows per page the
        // last page is 2, and an empty list pins the page to 0.
        page = Math.max(0, Math.min(page, (Math.max(1, folders.size()) - 1) / rowsPerPage));
        int bottomY = panelY + panelHeight - padding - buttonHeight;
        addModalWidget(new UiButton(panelX + padding, bottomY, 64, buttonHeight, Component.literal("Done"),
                this::closeToParent));
        UiButton refresh = new UiButton(panelX + padding + 70, bottomY, 70, buttonHeight,
                Component.literal("Refresh"), this::load);
        refresh.active = !loading;
        addModalWidget(refresh);
        // Paging buttons exist only when the folders overflow one page. Their enabled state is
        // recomputed on each rebuild.
        if (folders.size() > rowsPerPage) {
            UiButton previous = new UiButton(panelX + panelWidth - 150, bottomY, 64, buttonHeight,
                    Component.literal("Previous"), () -> {
                        page -= 1;
                        rebuild();
                    });
            previous.active = !loading && page > 0;
            addModalWidget(previous);
            UiButton next = new UiButton(panelX + panelWidth - 80, bottomY, 70, buttonHeight,
                    Component.literal("Next"), () -> {
                        page += 1;
                        rebuild();
                    });
            next.active = !loading && (page + 1) * rowsPerPage < folders.size();
            addModalWidget(next);
        }
        int firstVisible = page * rowsPerPage;
        int lastVisible = Math.min(folders.size(), firstVisible + rowsPerPage);
        for (int index = firstVisible; index < lastVisible; index++) {
            WaypointSharingService.CloudFolder folder = folders.get(index);
            // The slot index is the position within the page. firstVisible is a multiple of
            // rowsPerPage, so the modulo runs from 0 to rowsPerPage-1.
            UiButton stop = new UiButton(panelX + panelWidth - 102, panelY + 65 + ((index % rowsPerPage) * 46),
                    92, buttonHeight, Component.literal("Stop Sharing"),
                    () -> confirmStop(folder), true, UiButton.Style.DANGER);
            stop.active = !loading;
            addModalWidget(stop);
        }
        // Runs only on the first layout. Later rebuilds, including those from load itself, leave
        // loaded or loading set.
        if (!loaded && !loading) load();
    }

    private void load() {
        loading = true;
        status = "Loading\u2026";
        // Rebuilds at once so every button is disabled while the request is pending.
        rebuild();
        sharing.cloudFolders(result -> {
            loading = false;
            loaded = true;
            if (result.successful()) {
                folders = result.value();
                status = folders.isEmpty() ? "You have no shared folders." : "";
            } else {
                // On failure the previous folder list stays displayed, with the error as the
                // status.
                status = result.error();
            }
            rebuild();
        });
    }

    private void confirmStop(WaypointSharingService.CloudFolder folder) {
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this,
                Component.literal("Stop Sharing"),
                Component.literal("Stop sharing \"" + folder.name()
                        + "\"? This frees a cloud slot. Existing local copies are kept."),
                confirmed -> {
                    if (!confirmed) return;
                    loading = true;
                    rebuild();
                    sharing.stopCloudFolder(folder, result -> {
                        loading = false;
                        // A successful stop reloads the whole list from the service rather than
                        // editing it in place.
                        if (result.successful()) load();
                        else {
                            status = result.error();
                            rebuild();
                        }
                    });
                }, Component.literal("Stop Sharing"), Component.literal("Keep Sharing")));
    }

    private void rebuild() {
        clearWidgets();
        initModal();
    }

    @Override
    protected void renderModalContent(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int x = panelX + padding;
        g.drawString(font, folders.size() + " / 10 owned folders \u00b7 All worlds",
                x, panelY + 32, 0xFFEAEAEA, false);
        g.drawString(font, font.plainSubstrByWidth(status, panelWidth - padding * 2),
                x, panelY + 47, 0xFFBFC7D0, false);
        int firstVisible = page * rowsPerPage;
        int lastVisible = Math.min(folders.size(), firstVisible + rowsPerPage);
        for (int index = firstVisible; index < lastVisible; index++) {
            WaypointSharingService.CloudFolder folder = folders.get(index);
            int rowY = panelY + 65 + ((index % rowsPerPage) * 46);
            // Leaves room on the right for the 92-pixel Stop Sharing button placed 102 pixels from
            // the panel's right edge.
            int textWidth = panelWidth - 122;
            g.drawString(font, font.plainSubstrByWidth(folder.name(), textWidth),
                    x, rowY, 0xFFEAEAEA, false);
            g.drawString(font, font.plainSubstrByWidth(folder.serverKey(), textWidth),
                    x, rowY + 12, 0xFFBFC7D0, false);
            // Three text lines sit at 12-pixel steps inside each 46-pixel slot: name, server key,
            // then world and dimension.
            g.drawString(font, font.plainSubstrByWidth(folder.worldKey() + " \u00b7 " + folder.dimensionKey(),
                    textWidth), x, rowY + 24, 0xFFBFC7D0, false);
        }
    }
}
