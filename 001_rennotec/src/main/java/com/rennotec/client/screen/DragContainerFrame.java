/*
 * Holds an immutable indent value together with a selected-in-chain flag as one frame of drag
 * state.
 */
package com.rennotec.client.screen;

final class DragContainerFrame {
    final int indent;
    final boolean selectedInChain;

    DragContainerFrame(int indent, boolean selectedInChain) {
        this.indent = indent;
        this.selectedInChain = selectedInChain;
    }
}
