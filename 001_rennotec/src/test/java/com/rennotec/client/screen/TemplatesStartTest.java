/*
 * Builds a two-member template in memory, writes it as an export file, then runs one long scripted
 * session over it. The session drops the file on the Templates page, tries Share and Edit, builds
 * a group from the template through the list's + menu, saves a new template named FarmB from that
 * group, and deletes the first. The test ends by reading the templates file the session wrote.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rennotec.StartHarness;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A dropped .wtemplate is imported on the Templates page, Share reaches the save dialog (none without a
 * display), Edit opens the group settings; the list's "+" menu uses it; a template is made from the group it built;
 * the first one is deleted.
 */
class TemplatesStartTest {
    /**
     * Holds the template file to drop; JUnit removes it after the test.
     */
    @TempDir Path files;

    /**
     * Builds a NORMAL template member with the given offsets and name, leaving its other fields at
     * their defaults.
     */
    private static WaypointTemplates.Member member(int dx, int dy, String name) {
        WaypointTemplates.Member member = new WaypointTemplates.Member();
        member.dx = dx;
        member.dy = dy;
        member.type = Waypoint.Type.NORMAL;
        member.name = name;
        return member;
    }

    @Test
    void aTemplateIsImportedUsedMadeFromAGroupAndDeleted() throws Exception {
        WaypointTemplates.Template farm = new WaypointTemplates.Template();
        farm.name = "Farm";
        farm.members = List.of(member(0, 0, "Door"), member(2, 1, "Chest"));
        // The file name comes from the service, so the dropped file is named as an export would
        // name it.
        Path dropped = files.resolve(TemplateImportExportService.defaultTemplateExportFileName(farm));
        Files.writeString(dropped, TemplateImportExportService.buildTemplateExportJson(farm));

        // The script drops the file with the drop command, then returns to the Templates page
        // after the group is built to delete the first template.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick",
                "click 240 34", "tick 6", "drop " + dropped, "tick 8", "screen",
                "click 276 82", "tick 20", "click 325 82", "tick 8", "screen", "click 354 202", "tick 8", "key escape", "tick",
                "key key.rennotec.open_menu tap", "tick 8", "click 35 42", "tick 8", "click 150 200", "tick 8",
                "click 282 55", "tick 8", "click 40 55 right", "tick 8", "click 60 60", "tick 8", "type B",
                "click 248 178", "tick 8", "screen", "key escape", "tick",
                "key key.rennotec.open_settings tap", "tick 8", "click 40 67", "tick 8", "click 240 34", "tick 8",
                "click 370 82", "tick 8", "click 328 176", "tick 8");

        String out = session.output();
        // Imported: Farm confirms the drop reached the import.
        assertTrue(out.contains("text: Imported: Farm"), out);
        assertTrue(out.contains("text: Export canceled."), out);
        assertTrue(out.contains("text: Template Group Settings"), out);
        // Door (0, -60, 0) is the built group's member as listed; FarmB is the template saved from
        // it after typing B.
        assertTrue(out.contains("text: Door (0, -60, 0)") && out.contains("text: Template saved: FarmB"), out);
        List<String> names = new ArrayList<>();
        // Parses rennotec_templates.json and collects each template's name in file order.
        for (JsonElement template : JsonParser.parseString(Files.readString(session.file("rennotec/config/rennotec_templates.json")))
                .getAsJsonObject().getAsJsonArray("templates")) {
            names.add(template.getAsJsonObject().get("name").getAsString());
        }
        // Exactly FarmB must remain: the imported Farm was deleted and the new template was saved.
        assertEquals(List.of("FarmB"), names, out);
    }
}
