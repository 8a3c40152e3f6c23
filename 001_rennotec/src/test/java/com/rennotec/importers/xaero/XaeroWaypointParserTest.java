/*
 * Checks that XaeroWaypointParser.parseLine reads colon-separated waypoint lines into a Parsed
 * record, and that it returns null when a coordinate is not a number or the height is the "~"
 * placeholder.
 */
package com.rennotec.importers.xaero;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class XaeroWaypointParserTest {
    @Test
    void readsNameCoordinatesIndexedColorAndDisabledFlag() {
        XaeroWaypointParser.Parsed p = XaeroWaypointParser.parseLine("waypoint:Home:H:10:64:-5:12:true:0:gui.xaero_default:false:0:0:false");
        // The colour field 12 is expected to come back as 0xFF5555, and the "true" after it as the
        // disabled flag.
        assertEquals(new XaeroWaypointParser.Parsed("Home", 10, 64, -5, 0xFF5555, true), p);
    }

    @Test
    void readsBareHexColorAsHex() {
        // The six-digit colour field is expected to be read as hexadecimal, so "123456" becomes
        // 0x123456 and not decimal 123456.
        assertEquals(0x123456, XaeroWaypointParser.parseLine("waypoint:Base:B:1:2:3:123456:false").rgb());
    }

    @Test
    void rejectsLineWithNonNumericCoordinate() {
        assertNull(XaeroWaypointParser.parseLine("waypoint:Broken:B:x:64:z:0:false"));
    }

    @Test
    void rejectsLineWithPlaceholderHeight() {
        assertNull(XaeroWaypointParser.parseLine("waypoint:Cave:C:10:~:-5:12:false:0:gui.xaero_default:false:0:0:false"));
    }
}
