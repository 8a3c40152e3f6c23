/*
 * Gates a settings row on whether the server permits a sharing feature. Optionally, it also checks
 * whether the extra features are enabled in the client config. As a BooleanSupplier it can be
 * stored as a row's enabled check, which lets the screen recognise server-restricted rows and
 * overlay a lock widget with a tooltip.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.protocol.WaypointsFeature;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;

record SettingsServerRestriction(WaypointsFeature feature, boolean requiresExtras) implements BooleanSupplier {
    static final String LABEL = "Restricted by server";

    SettingsServerRestriction(WaypointsFeature feature) {
        this(feature, false);
    }

    @Override
    public boolean getAsBoolean() {
        // Both conditions must hold, and the extras check runs only when requiresExtras is set.
        return ServerFeaturePolicy.allows(feature)
                && (!requiresExtras || ExtraFeatures.enabled(WaypointsClient.getConfig()));
    }

    /**
     * This looks only at the server policy, so a row disabled just by extras is not reported as
     * restricted.
     */
    static boolean restricted(BooleanSupplier enabled) {
        return enabled instanceof SettingsServerRestriction policy && !ServerFeaturePolicy.allows(policy.feature());
    }

    static void addLock(SettingsScreen screen, AbstractWidget owner, String label) {
        if (screen.searchIndexingMode || screen.screenFont() == null) return;
        // If several rows share the label, reduce keeps the last one added.
        RowText row = screen.rowTexts.stream().filter(r -> Objects.equals(r.label, label))
                .reduce((previous, current) -> current).orElse(null);
        if (row == null || !(row.enabledSupplier instanceof SettingsServerRestriction policy)) return;
        SettingsRestrictionLock lock = new SettingsRestrictionLock(owner, policy);
        screen.addSettingsWidget(lock);
        screen.putTip(lock, "Restricted by server");
    }
}
