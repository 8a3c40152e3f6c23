package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/** Crash-safe staging for restoring the complete rennoTec save directory. */
public final class FullBackupRestore {
    /**
     * Set before the restore is attempted, so a failed restore is not tried again later in the
     * same session.
     */
    private static boolean checked;

    private FullBackupRestore() {}

    private static Path request(Path game) { return game.resolve(".rennotec-restore"); }

    /** Validates the package completely before it may be committed to rennotec/. */
    public static synchronized Path schedule(Path game, Path archive) throws IOException {
        Path request = request(game);
        // A request that already exists is still waiting to be applied or cleaned up at startup,
        // so a second one is refused.
        if (Files.exists(request)) throw new IOException("A restore is already pending recovery.");
        // The package is built under a temporary name in the game directory and only renamed to
        // the request name once complete. A half-written package is never taken for a request.
        Path preparing = Files.createTempDirectory(game, ".rennotec-restore-preparing-");
        try {
            Path copy = preparing.resolve("backup.zip");
            // The size cap of 545259520 bytes (520 MiB) is checked before anything is copied.
            if (Files.size(archive) > 545259520L) throw new IOException("Backup archive is too large.");
            Files.copy(archive, copy);
            // Extracting into a throwaway tree checks the whole archive now. The real extraction
            // is repeated from the copied zip when the request is applied.
            FullBackupArchive.extract(copy, preparing.resolve("validated"));
            FullBackupArchive.deleteTree(preparing.resolve("validated"));
            // While this marker exists the restore is uncommitted. applyPending treats a request
            // without it as already committed.
            Files.writeString(preparing.resolve("ready"), "Restore this validated archive before loading user data.");
            // After the move the preparing path is gone. On any earlier failure the finally block
            // discards the partial package.
            Files.move(preparing, request);
            return request;
        } finally { FullBackupArchive.deleteTree(preparing); }
    }

    /** Applies a pending request once, before user data is loaded. */
    public static synchronized void beforeLoad() {
        if (checked) return;
        checked = true;
        try { applyPending(ModPaths.gameDir().toAbsolutePath().normalize()); }
        catch (IOException e) {
            // Stops loading rather than continuing with data in an unknown state; the request
            // directory is left for the next start.
            throw new IllegalStateException("rennoTec restore could not finish safely. Original files are preserved; see .rennotec-restore.", e);
        }
    }

    /** Applies one journal state; already committed requests merely move their original tree aside. */
    public static void applyPending(Path game) throws IOException { applyPending(game, () -> {}); }

    /**
     * reload runs after the swap and again after a rollback; the public overload passes a no-op.
     */
    static void applyPending(Path game, Runnable reload) throws IOException {
        Path request = request(game), live = game.resolve("rennotec"), rollback = request.resolve("original");
        if (!Files.exists(request)) return;
        // No marker means the swap was committed, so only the original tree is moved aside.
        if (!Files.exists(request.resolve("ready"))) { finishCommitted(game, request, rollback); return; }
        FullBackupArchive.checkParents(game, request);
        // An original tree beside a live marker means an earlier attempt stopped mid-swap. It is
        // put back before the staged tree is rebuilt.
        if (Files.exists(rollback)) { FullBackupArchive.deleteTree(live); Files.move(rollback, live); }
        Path stage = request.resolve("staged");
        // Clears a staged tree left by an interrupted attempt.
        FullBackupArchive.deleteTree(stage);
        FullBackupArchive.extract(request.resolve("backup.zip"), stage);
        // Live files the archive does not carry over are kept in the staged tree.
        if (Files.exists(live)) try (Stream<Path> files = Files.walk(live)) {
            for (Path file : files.filter(candidate -> Files.isRegularFile(candidate)).toList()) {
                FullBackupArchive.checkParents(live, file);
                // Separators are normalised so the path checks see the same form on every
                // platform.
                String name = live.relativize(file).toString().replace('\\', '/');
                boolean portable = FullBackupArchive.allowed(name);
                if (portable && FullBackupArchive.legacyPath(name))
                    // Legacy paths are replaced only when their current bytes are recognised.
                    portable = Files.size(file) <= 67108864L
                            && FullBackupArchive.legacyContent(Files.readAllBytes(file));
                if (!portable) {
                    Path target = stage.resolve(name);
                    Files.createDirectories(target.getParent());
                    // Kept files overwrite any archive copy at the same path.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The name must keep the before-restore-<digits>.zip form that finishCommitted checks.
        Path recovery = game.resolve("rennotec-backups").resolve("before-restore-" + Instant.now().toEpochMilli() + ".zip");
        FullBackupArchive.createRecovery(live, recovery);
        // Journalled so a later startup can name the moved-aside original even after a crash.
        Files.writeString(request.resolve("recovery-name"), recovery.getFileName().toString());
        boolean existed = Files.exists(live);
        // The original tree is moved inside the request, where a restart finds it again.
        if (existed) Files.move(live, rollback);
        try {
            Files.move(stage, live);
            reload.run();
            // Deleting the marker is the commit point; any failure before this rolls back.
            Files.delete(request.resolve("ready"));
        } catch (IOException | RuntimeException e) {
            // Any still-pending debounced write would target the live path.  Force it to finish before erasing it.
            WaypointStorage.flushPendingSaves();
            FullBackupArchive.deleteTree(live);
            if (existed) Files.move(rollback, live);
            // The request is removed only after the rolled-back data reloads.
            try { reload.run(); FullBackupArchive.deleteTree(request); }
            catch (RuntimeException recoveryFailure) { e.addSuppressed(recoveryFailure); }
            throw e;
        }
        try { finishCommitted(game, request, rollback); }
        catch (IOException cleanup) {
            // The replacement has already been reloaded.  Failing to move away the .original tree
            // is only logged and retried at startup.
            LoggerFactory.getLogger("rennotec").warn("Backup restored; original-tree cleanup will retry at startup", cleanup);
        }
    }

    private static void finishCommitted(Path game, Path request, Path rollback) throws IOException {
        if (Files.exists(rollback)) {
            // Refuses to move the original away when the live tree is not a directory.
            if (!Files.isDirectory(game.resolve("rennotec"))) throw new IOException("Interrupted restore is missing live data.");
            String name = Files.readString(request.resolve("recovery-name"));
            // The journal text becomes part of a path. Only this exact form keeps the destination
            // inside rennotec-backups.
            if (!name.matches("before-restore-[0-9]+\\.zip")) throw new IOException("Invalid recovery journal.");
            Path destination = game.resolve("rennotec-backups").resolve(name + ".original");
            Files.createDirectories(destination.getParent());
            Files.move(rollback, destination);
        }
        FullBackupArchive.deleteTree(request);
    }
}
