/*
 * Developer preview screen that plays any of the six celebration variants without touching account
 * state; openDemo opens it only when DeveloperPreviewState is enabled. Variant buttons re-arm the
 * shared clock, and the play button starts it and picks a title. Each render frame advances the
 * clock and maps its seconds through MembershipCelebrationTiming.effectTime. The effect, player
 * face, bolt and revealed text are all drawn from that one effect time.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.dev.DeveloperPreviewState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Developer-only harness for previewing celebration variants. */
public final class MembershipCelebrationScreen extends CompatScreen {
    /**
     * The order matches the variant numbers MembershipCelebrationRenderer takes: 0–2 are drawn
     * there, and 3 and up by the path renderer.
     */
    private static final String[] NAMES = {
        "Swirl", "Aurora", "Constellation", "Arc", "Current", "Comets"
    };
    /**
     * Uses the same 7.4 s total as MembershipCelebrationTiming.TOTAL_SECONDS.
     */
    private final MembershipCelebrationClock clock = new MembershipCelebrationClock(7.4);
    private int variant;
    private UiButton play;
    private String celebrationTitle = "";

    private MembershipCelebrationScreen(int variant) {
        super(Component.literal("Membership celebration demos"));
        // floorMod wraps out-of-range values, e.g. −1 becomes 5.
        this.variant = Math.floorMod(variant, NAMES.length);
    }

    public static void openDemo(int variant) {
        if (DeveloperPreviewState.enabled()) {
            Minecraft.getInstance().setScreenAndShow(new MembershipCelebrationScreen(variant));
        }
    }

    @Override
    protected void init() {
        // Three buttons per row, capped at 100 px; a 200 px wide screen gives (200 − 32) / 3 = 56.
        int buttonWidth = Math.min(100, (width - 32) / 3);
        for (int i = 0; i < NAMES.length; i++) {
            final int index = i;
            addRenderableWidget(new UiButton(
                    width / 2 - (buttonWidth * 3 + 12) / 2 + (i % 3) * (buttonWidth + 6),
                    30 + (i / 3) * 24,
                    buttonWidth,
                    20,
                    Component.literal(NAMES[i]),
                    () -> select(index)));
        }
        // init also reruns on resize, so the label and active state are rebuilt from the clock
        // rather than reset.
        play = addRenderableWidget(new UiButton(
                width / 2 - 72,
                height - 55,
                144,
                22,
                Component.literal(!clock.started() ? "Continue" : clock.finished() ? "Replay" : "Playing…"),
                this::play));
        play.active = !clock.started() || clock.finished();
    }

    private void select(int index) {
        variant = index;
        // Selecting re-arms the play button as Continue, whatever state the previous run was in.
        clock.reset();
        play.active = true;
        play.setMessage(Component.literal("Continue"));
    }

    private void play() {
        // Presses during a run are ignored; the title is chosen before start so the first revealed
        // frame already has it.
        if (clock.started() && !clock.finished()) {
            return;
        }
        celebrationTitle = MembershipCelebrationCopy.chooseTitle();
        clock.start();
        play.active = false;
        play.setMessage(Component.literal("Playing…"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The clock advances before anything is drawn so this frame's finished check and effect
        // time agree.
        clock.advance(System.nanoTime(), minecraft.isWindowActive());
        if (clock.finished()) {
            play.active = true;
            play.setMessage(Component.literal("Replay"));
        }
        graphics.fill(0, 0, width, height, 0xFF090D17);
        int cx = width / 2;
        // Centred vertically, but kept at least 134 px above the bottom to leave room for the text
        // and play button.
        int cy = Math.min(height / 2, height - 134);
        double t = MembershipCelebrationTiming.effectTime(clock.seconds());
        // Clips effects to the band between the variant buttons and the footer; Math.max keeps the
        // clip at least 1 px tall in tiny windows.
        graphics.enableScissor(0, 80, width, Math.max(81, height - 64));
        if (clock.started()) {
            // The radius fits the smaller of width and height: at 480 × 300 it is min(200, max(35,
            // 77.5)) = 77.5.
            MembershipCelebrationRenderer.render(
                    graphics, variant, cx, cy, Math.min(width / 2.4, Math.max(35, (height - 145) / 2.0)), t);
        }
        // The face starts 8 px lower and eases up over the first 1.5 effect seconds.
        int faceY = cy - 24 + (int) Math.round(
                (1.0 - MembershipCelebrationRenderer.ease(t / 1.5)) * 8.0);
        SharePlayerFace.render(graphics, minecraft.getUser().getName(), cx - 24, faceY, 48);
        if (t > 1.6) {
            PartyPowerActionVisuals.bolt(graphics, cx + 17, faceY + 34, 0xFFFFE4A0);
        }
        // Title and status fade in from effect time 1.65 s over 0.6 s while sliding up 8 px; below
        // 0.02 they are skipped.
        double reveal = MembershipCelebrationRenderer.ease((t - 1.65) / 0.6);
        if (!clock.started()) {
            graphics.drawCenteredString(font, "Ready for your big moment?", cx, cy + 42, 0xFFEBDCC0);
        } else if (reveal > 0.02) {
            int y = cy + 40 + (int) ((1.0 - reveal) * 8.0);
            graphics.drawCenteredString(
                    font,
                    celebrationTitle,
                    cx,
                    y,
                    MembershipCelebrationRenderer.color(0xFFE4A0, reveal));
            graphics.drawCenteredString(
                    font,
                    "Your membership is active.",
                    cx,
                    y + 17,
                    MembershipCelebrationRenderer.color(0xB7BCCB, reveal));
        }
        // Header and footer are drawn after the scissor is removed so they are not clipped.
        graphics.disableScissor();
        graphics.drawCenteredString(font, "CELEBRATION DEMO / " + NAMES[variant], cx, 13, 0xFFE4C98A);
        graphics.drawCenteredString(font, "Visual preview only · no account changes", cx, height - 23, 0xFF8A93A7);
        // Widgets are drawn last, on top of the scene.
        super.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event != null) {
            // Six consecutive key codes select variants 0–5; 40 and 88 are the same return and
            // keypad-enter scancodes MembershipOfferButton handles.
            if (event.key() >= 30 && event.key() <= 35) {
                select(event.key() - 30);
                return true;
            }
            if (event.key() == 40 || event.key() == 88) {
                play();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the preview is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(null);
    }
}
