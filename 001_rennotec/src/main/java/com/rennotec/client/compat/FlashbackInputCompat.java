package com.rennotec.client.compat;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class FlashbackInputCompat {
    /**
     * Resolved once at class load; while it is null, keyboardCaptured always returns false.
     */
    private static final Hooks HOOKS = resolve();

    private FlashbackInputCompat() {}

    public static boolean keyboardCaptured() {
        return HOOKS != null && HOOKS.keyboardCaptured();
    }

    /**
     * Null when the editor isn't loaded (or its shape changed), so that case degrades to
     * "not captured" instead of throwing on the input path.
     */
    private static Hooks resolve() {
        try {
            ClassLoader loader = FlashbackInputCompat.class.getClassLoader();
            // Loaded without initialising the class, so probing does not run the editor's static
            // setup.
            Class<?> replayUi = Class.forName("com.moulberry.flashback.editor.ui.ReplayUI", false, loader);
            return bind(replayUi);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Fails if any of the four methods is missing, so a Hooks is either fully bound or never
     * created. The last two are looked up on getIO's declared return type.
     */
    static Hooks bind(Class<?> replayUi) throws ReflectiveOperationException {
        Method getIO = replayUi.getMethod("getIO");
        return new Hooks(
                replayUi.getMethod("isActive"),
                getIO,
                getIO.getReturnType().getMethod("getWantCaptureKeyboard"),
                getIO.getReturnType().getMethod("getWantTextInput"));
    }

    /**
     * Reflective handles keep rennoTec loadable with Flashback absent. {@code getIO()} is only
     * read once {@code isActive()} has returned true.
     */
    @Environment(EnvType.CLIENT)
    record Hooks(Method active, Method io, Method captureKeyboard, Method textInput) {
        /**
         * Any reflective failure, a null IO object or a non-Boolean result counts as not captured.
         */
        boolean keyboardCaptured() {
            try {
                if (!Boolean.TRUE.equals(active.invoke(null))) return false;
                Object imgui = io.invoke(null);
                return imgui != null
                        && (Boolean.TRUE.equals(captureKeyboard.invoke(imgui))
                                || Boolean.TRUE.equals(textInput.invoke(imgui)));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return false;
            }
        }
    }
}
