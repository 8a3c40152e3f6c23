/*
 * Shows a SharedFolderLocalNotice as a modal. initModal sizes the panel from the wrapped height of
 * the paragraphs, then places a "Keep local" button and, optionally, a "Sharing access" button
 * along the bottom. contentHeight uses the same line step and paragraph gap as renderModalContent,
 * so the measured height follows the text that is drawn.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Modal explanation for a folder that changed from an automatically-synced copy to local-only editing. */
public final class SharedFolderLocalNoticeScreen extends ScaledModalScreen {
    private static final Identifier FOLDER =
            CompatId.of("rennotec", "textures/gui/icons/folder_closed.png");

    private final SharedFolderLocalNotice notice;
    private final Runnable openAccess;

    public SharedFolderLocalNoticeScreen(Screen parent, SharedFolderLocalNotice notice, Runnable openAccess) {
        super(parent, Component.literal(notice.title()), 470, 270, 220);
        this.notice = notice;
        this.openAccess = openAccess;
    }

    /**
     * The result is 36 for the icon and heading row plus, for each paragraph, its wrapped line
     * count times (lineHeight + 3) plus a 10 gap. With a lineHeight of 9, a two-line paragraph
     * adds 2 * 12 + 10 = 34.
     */
    private int contentHeight(int textWidth) {
        int h = 36;
        for (String paragraph : notice.paragraphs()) {
            h += font.split(Component.literal(paragraph), textWidth).size() * (font.lineHeight + 3) + 10;
        }
        return h;
    }

    @Override protected int minimumLayoutWidth() { return 494; }
    /**
     * The 44 header and 46 footer match the panel formula in initModal.
     */
    @Override protected int minimumLayoutHeight() { return 44 + contentHeight(434) + 46 + 24; }

    @Override
    protected void initModal() {
        // Padding must be set before panelHeight, because the text width for wrapping is derived
        // from it.
        padding = 18;
        panelHeight = 44 + contentHeight(panelWidth - padding * 2) + 46;
        // The panel is centred vertically again once its height is known.
        this.panelY = (this.height - panelHeight) / 2;
        int buttonY = panelY + panelHeight - padding - 24;
        addModalWidget(new UiButton(panelX + panelWidth - padding - 90, buttonY, 90, 24,
                Component.literal("Keep local"), this::closeToParent, true));
        // Without permission from the notice or a non-null callback, only "Keep local" appears.
        if (notice.showAccessAction() && openAccess != null) {
            addModalWidget(new UiButton(panelX + padding, buttonY, 140, 24,
                    Component.literal("Sharing access"), openAccess));
        }
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX + padding;
        int y = panelY + 42;
        GuiCompat.blit(graphics, FOLDER, x, y, 0.0F, 0.0F, 16, 16, 16, 16, 0xFFBFC7D0);
        graphics.drawString(font, notice.reasonTitle(), x + 25, y + 4, 0xFFEAEAEA, false);
        y += 34;
        for (String paragraph : notice.paragraphs()) {
            // Each paragraph wraps to the same width that initModal measured, so the lines fit the
            // computed panel height.
            for (FormattedCharSequence line : font.split(Component.literal(paragraph), panelWidth - padding * 2)) {
                graphics.drawString(font, line, x, y, 0xFFBFC7D0, false);
                y += font.lineHeight + 3;
            }
            y += 10;
        }
    }
}
