/*
 * Starts the game's class loader through Main.bootstrap, loads an audit class inside it and runs
 * that class as a Callable, expecting an empty report.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MixinsApplyTest {
    @Test
    @SuppressWarnings("unchecked")
    void everyListedMixinAppliesThroughTheStartsLoader() throws Exception {
        ClassLoader loader = Main.bootstrap();
        // The class is loaded by name through the returned loader, not imported, so it is defined
        // by that loader and sees classes as that loader provides them.
        Callable<String> audit = (Callable<String>) Class.forName("com.rennotec.MixinAuditDriver", true, loader)
                .getDeclaredConstructor().newInstance();
        // Any returned text counts as a failure report and is shown in the assertion message.
        assertEquals("", audit.call());
    }
}
