package com.rennotec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The parts a trap's blocks are assigned to (see TrapData). No code names a part, and nothing uses
 * TrapData, so the set is empty.
 */
@Environment(EnvType.CLIENT)
public enum TrapPart {
}
