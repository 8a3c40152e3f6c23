/*
 * Outcome of a file dialog: a kind plus a path set only by picked. isPicked also needs a non-null
 * path, so picked(null) reads as not picked.
 */
package com.rennotec.client.screen;

import java.nio.file.Path;

record FileDialogPick(FileDialogPickKind kind, Path path) {
    static FileDialogPick picked(Path path) {
        return new FileDialogPick(FileDialogPickKind.PICKED, path);
    }

    static FileDialogPick canceled() {
        return new FileDialogPick(FileDialogPickKind.CANCELED, null);
    }

    static FileDialogPick failed() {
        return new FileDialogPick(FileDialogPickKind.FAILED, null);
    }

    boolean isPicked() {
        return kind == FileDialogPickKind.PICKED && path != null;
    }

    boolean isCanceled() {
        return kind == FileDialogPickKind.CANCELED;
    }
}
