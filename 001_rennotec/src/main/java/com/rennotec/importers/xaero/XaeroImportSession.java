/*
 * Tracks the state of one import screen: a scan keeps only profiles with a nonzero parsed total
 * and tries to restore the earlier choice, then an import runs on the chosen source and leaves a
 * status notice. Each begin call bumps a shared generation counter and returns it. Finish calls
 * carrying an older number are ignored, so a late result from a superseded scan or import cannot
 * overwrite newer state.
 */
package com.rennotec.importers.xaero;

import java.util.List;
import java.util.Objects;

/** Lifecycle state for an open source-first import screen. */
final class XaeroImportSession {
    enum Phase { IDLE, SCANNING, READY, SCAN_FAILED, IMPORTING, IMPORT_FAILED, COMPLETE }

    Phase phase = Phase.IDLE; XaeroWaypointImporter.ScanResult scan; XaeroWaypointImporter.Profile selected; List<XaeroWaypointImporter.Profile> sources = List.of();
    /**
     * previousKey survives the reset in beginScan, so a rescan can reselect the same folder.
     */
    String notice; private String previousKey; private long generation;

    boolean busy() { return phase == Phase.SCANNING || phase == Phase.IMPORTING; }
    boolean hasSource() { return selected != null && count(selected) > 0; }
    int count(XaeroWaypointImporter.Profile source) {
        // Yields 0 before any scan, for a null source, or for a profile missing from the scan map.
        XaeroWaypointImporter.ProfileScan parsed = scan == null || source == null ? null : scan.scansByProfile().get(source);
        return parsed == null ? 0 : parsed.total();
    }
    long beginScan() {
        if (selected != null) previousKey = selected.folderKey();
        phase = Phase.SCANNING; notice = null; scan = null; selected = null; sources = List.of();
        return ++generation;
    }
    void finishScan(long request, XaeroWaypointImporter.ScanResult result, XaeroWaypointImporter.Profile current, Throwable failure) {
        if (request != generation) return;
        if (failure != null || result == null) {
            phase = Phase.SCAN_FAILED; notice = "Could not read Xaero saves. Try scanning again."; return;
        }
        scan = result; sources = result.profiles().stream().filter(source -> count(source) > 0).toList();
        // The previous folder key wins, then current if it is listed, else nothing is selected.
        selected = sources.stream().filter(source -> Objects.equals(source.folderKey(), previousKey))
                .findFirst().orElse(sources.contains(current) ? current : null);
        phase = Phase.READY;
    }
    /**
     * A source outside sources clears the selection, and a finished or failed state returns to
     * READY.
     */
    void select(XaeroWaypointImporter.Profile source) { if (busy()) return; selected = sources.contains(source) ? source : null; notice = null; phase = Phase.READY; }
    long beginImport() {
        if (!hasSource() || busy()) throw new IllegalStateException("Choose a usable Xaero source first");
        phase = Phase.IMPORTING; notice = "Importing waypoints..."; return ++generation;
    }
    void finishImport(long request, XaeroWaypointImporter.ImportResult result, Throwable failure) {
        if (request != generation) return;
        if (failure == null && result != null) {
            phase = Phase.COMPLETE;
            // For example, 3 imported, 1 skipped and 0 replaced with no failed lines gives "3
            // imported, 1 skipped, 0 replaced."
            notice = result.imported() + " imported, " + result.skippedDuplicates()
                    + " skipped, " + result.overwritten() + " replaced"
                    + (result.failedLines() > 0 ? ", " + result.failedLines() + " unreadable" : "") + '.';
        } else {
            phase = Phase.IMPORT_FAILED; notice = "Import failed. Your source is unchanged; you can try again.";
        }
    }
}
