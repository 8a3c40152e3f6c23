/*
 * Runs template export and import from the editor screen. Export and browse-import open the file
 * dialog on a new thread so the game thread is not blocked. They then use mc.execute to return to
 * the client thread, where the file is written or read and the status line is set. Browsing and
 * file drops both end in importTemplatePath, which checks the file and stores its folder. On
 * success it reloads the screen and selects the new template.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointTemplates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

final class TemplateLibraryImportExport {
    private TemplateLibraryImportExport() {}

    static void shareTemplate(TemplateEditorScreen screen, WaypointTemplates.Template template) {
        if (screen == null || template == null || screen.minecraftClient() == null) return;
        // The JSON and file name are built before the thread starts, so the export holds the
        // template as it was when sharing began.
        String json = TemplateImportExportService.buildTemplateExportJson(template);
        String defaultFile = TemplateImportExportService.defaultTemplateExportFileName(template);
        screen.setStatus("Opening save dialog...", 0xFFBFC7D0);
        Minecraft mc = screen.minecraftClient();
        new Thread(() -> {
            TemplateImportExportService.syncLastNativeDialogDirFromConfig();
            // Loading the stored folder first makes the dialog open where the last import or
            // export happened.
            Path chosen = TemplateImportExportService.openTemplateFileDialog("Export Template", TemplateImportExportService.SAVE, defaultFile);
            mc.execute(() -> {
                if (chosen == null) {
                    screen.setStatus("Export canceled.", 0xFFBFC7D0);
                    return;
                }
                Path out = ExportFileUtil.ensureExtension(chosen, TemplateImportExportService.EXTENSION);
                TemplateImportExportService.persistLastImportExportDir(out);
                try {
                    Path dir = out.toAbsolutePath().getParent();
                    // Missing folders are created first; any write error becomes the failure
                    // status instead of propagating.
                    if (dir != null) Files.createDirectories(dir);
                    Files.writeString(out, json == null ? "" : json);
                    screen.setStatus("Saved: " + out.getFileName(), 0xFF8FE88F);
                } catch (Exception ignored) {
                    screen.setStatus("Template export failed.", 0xFFFF8A8A);
                }
            });
        }, "rennotec-template-export-dialog").start();
    }

    static void browseImportTemplate(TemplateEditorScreen screen) {
        if (screen == null || screen.minecraftClient() == null) return;
        screen.setStatus("Opening import dialog...", 0xFFBFC7D0);
        Minecraft mc = screen.minecraftClient();
        new Thread(() -> {
            TemplateImportExportService.syncLastNativeDialogDirFromConfig();
            Path chosen = TemplateImportExportService.openTemplateFileDialog("Import Template", TemplateImportExportService.LOAD, "");
            mc.execute(() -> {
                if (chosen == null) {
                    screen.setStatus("Import canceled.", 0xFFBFC7D0);
                    return;
                }
                importTemplatePath(screen, chosen);
            });
        }, "rennotec-template-import-dialog").start();
    }

    static void importTemplatePath(TemplateEditorScreen screen, Path path) {
        if (screen == null) return;
        if (path == null) {
            screen.setStatus("Import canceled.", 0xFFBFC7D0);
            return;
        }
        // The file checks also run here because this method is called directly with a dialog path,
        // not only from the drop handler.
        if (!Files.isRegularFile(path) || !ExportFileUtil.hasExtension(path.getFileName().toString(), TemplateImportExportService.EXTENSION)) {
            screen.setStatus("Drop a .wtemplate file to import.", 0xFFFFC36A);
            return;
        }
        // The folder is stored before importing, so it is remembered even when the file turns out
        // invalid.
        TemplateImportExportService.persistLastImportExportDir(path);
        try {
            String importedName = TemplateImportExportService.importTemplateFile(path);
            if (importedName == null || importedName.isBlank()) {
                screen.setStatus("Template import failed.", 0xFFFF8A8A);
                return;
            }
            screen.setStatus("Imported: " + importedName, 0xFF8FE88F);
            screen.closeImportModal();
            // reload must come before the selection so the list already holds the new template
            // when its name is looked up.
            screen.reload();
            screen.selectTemplateByName(importedName);
        } catch (Exception ignored) {
            screen.setStatus("Template import failed.", 0xFFFF8A8A);
        }
    }

    static void onFilesDrop(TemplateEditorScreen screen, List<Path> paths) {
        if (screen == null) return;
        if (paths == null || paths.isEmpty()) {
            screen.setStatus("Drop a .wtemplate file to import.", 0xFFFFC36A);
            return;
        }
        // Only the first regular file with the template extension is imported; later files in the
        // same drop are ignored, and a drop without one shows the hint.
        for (Path path : paths) {
            if (path == null || !Files.isRegularFile(path)) continue;
            if (ExportFileUtil.hasExtension(path.getFileName().toString(), TemplateImportExportService.EXTENSION)) {
                importTemplatePath(screen, path);
                return;
            }
        }
        screen.setStatus("Drop a .wtemplate file to import.", 0xFFFFC36A);
    }
}
