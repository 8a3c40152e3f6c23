package com.rennotec;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class StartTest {
    @Test
    void loaderCreatesTheMainEntryPoint() throws Exception {
        Main.loadMods();
        assertInstanceOf(WaypointsMod.class, Main.ENTRY_POINTS.get("main").getFirst());
    }
}
