package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
final class SettingsSectionButton extends CompatAbstractWidget {
    static final int TOP_OFFSET = 5;
    static final int HEIGHT = 17;

    /**
     * 5 + 10 = 15. The divider is drawn at t + TOP_OFFSET + DIVIDER_OFFSET = t + 20, which is
     * header.y + 15 and three pixels below the bottom of the 17-pixel row.
     */
    static final int DIVIDER_OFFSET = TOP_OFFSET + 10;

    static final int BODY_OFFSET = 20;

    private final SettingsScreen screen;
    private final SettingsHeader header;
    private final SettingsSectionState state;
    private final Runnable toggle;

    SettingsSectionButton(SettingsScreen screen, SettingsHeader header,
            SettingsSectionState state, Runnable toggle) {
        // The row is inset 9 from each side of the panel, and its width is clamped to at least 1.
        // For example, panelWidth 10 gives 1 instead of -8. The top sits TOP_OFFSET above
        // header.y.
        super(screen.panelLeft + 9, header.y - TOP_OFFSET,
                Math.max(1, screen.panelWidth - 18), HEIGHT, class_2561.method_43473());
        this.screen = screen;
        this.header = header;
        this.state = state;
        this.toggle = toggle;
    }

    void refreshMessage() {
        // The message is built from state at call time and does not follow later toggles on its
        // own.
        method_25355(class_2561.method_43470((state.expanded() ? "Collapse " : "Expand ")
                + header.text));
    }

    @Override
    public boolean method_25405(double mx, double my) {
        // A point counts only when it lies between contentTop (inclusive) and contentBottom
        // (exclusive). A row outside that band never counts, even where the point is inside its
        // own bounds.
        return my >= screen.contentTop && my < screen.contentBottom
                && super.method_25405(mx, my);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean consumed) {
        // Any rejected event returns false without toggling. Only button value 0 toggles.
        if (event == null || !field_22763 || !field_22764
                || event.method_74245() != 0
                || !method_25405(event.comp_4798(), event.comp_4799())) {
            return false;
        }
        toggle.run();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Only key codes 257, 335 and 32 toggle, and only while method_25370() is true. Any other
        // key goes to the superclass handler.
        if (event == null || !field_22763 || !field_22764 || !method_25370()
                || (event.comp_4795() != 257 && event.comp_4795() != 335
                && event.comp_4795() != 32)) {
            return super.method_25404(event);
        }
        toggle.run();
        return true;
    }

    @Override
    public void method_48579(class_332 context, int mx, int my, float delta) {
        int l = method_46426();
        int t = method_46427();
        int r = l + method_25368();
        boolean hovered = method_25405(mx, my);
        if (hovered) {
            context.method_25294(l, t, r, t + method_25364(), 0x1fffffff);
        }
        class_327 font = screen.screenFont();
        String marker = state.expanded() ? "v" : ">";
        int markerX = r - font.method_1727(marker) - 5;
        // The title is cut to leave room for the marker. With r = l + 200 and a 6-pixel marker,
        // markerX = l + 189 and the title gets 175 pixels starting at l + 5. The width is clamped
        // at 0 for narrow rows.
        class_2561 title = class_2561.method_43470(font.method_27523(
                header.text, Math.max(0, markerX - l - 14)));
        // A header with a target page gets an extra formatting style on its title.
        if (header.targetPage() != null) title = title.method_27661()
                .method_27692(class_124.field_1073);
        context.method_51439(font, title, l + 5, t + 5, header.color(), false);
        context.method_51439(font, class_2561.method_43470(marker), markerX, t + 5,
                hovered ? 0xffeaeaea : 0xffb8b8b8, false);
        if (state.expanded()) {
            int y = t + TOP_OFFSET + DIVIDER_OFFSET;
            context.method_25294(l + 5, y, r - 5, y + 1, 0x31ffffff);
        }
    }

    @Override
    protected void method_47399(class_6382 output) {
        output.method_37034(class_6381.field_33788, method_25369());
    }
}
