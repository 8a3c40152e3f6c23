/*
 * Tests how WaypointCoordinateClipboardParser reads the first whole-number triple from pasted
 * text, with the name written before it. Text without a usable triple, or text that is JSON,
 * returns null.
 */
package com.rennotec.client;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WaypointCoordinateClipboardParserTest {
    @Test
    void readsTheFirstTripleAndItsNamePrefix() {
        // Only the first triple, 100, 64, -200, is used; the later 1 2 3 is ignored. The colon
        // after "Base" is not part of the prefix.
        WaypointCoordinateClipboardParser.Parsed parsed = WaypointCoordinateClipboardParser.parse("Base: 100, 64, -200 (spawn 1 2 3)");
        assertEquals(new BlockPos(100, 64, -200), parsed.position());
        assertEquals("Base", parsed.namePrefix());
        // Slash and bar work as separators, and a leading plus sign is accepted.
        assertEquals(new BlockPos(-1, 2, 3), WaypointCoordinateClipboardParser.parse("-1/2|+3").position());
        // The dash and the space before the bracketed triple are trimmed from the prefix.
        assertEquals("Spawn", WaypointCoordinateClipboardParser.parse("Spawn - (1 2 3)").namePrefix());
        // A decimal coordinate makes the whole text fail rather than being rounded.
        assertNull(WaypointCoordinateClipboardParser.parse("Base: 100.5, 64, -200"));
    }

    @Test
    void refusesJsonAndTextWithoutATriple() {
        // JSON objects, arrays and text with only two numbers give null.
        assertNull(WaypointCoordinateClipboardParser.parse("{\"x\": 1, \"y\": 2, \"z\": 3}"));
        assertNull(WaypointCoordinateClipboardParser.parse("[1, 2, 3]"));
        assertNull(WaypointCoordinateClipboardParser.parse("12 34"));
    }
}
