/*
 * Builds a Brigadier templatepreview command branch, generic over the source type, whose
 * subcommands only forward to TemplatePreviewDevState setters; each executor returns 1, and the
 * state ignores the setters while developer preview is off.
 */
package com.rennotec.client.dev;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;

final class TemplatePreviewDevCommands {
    private TemplatePreviewDevCommands() {}

    static <S> LiteralArgumentBuilder<S> branch() {
        LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("templatepreview");
        for (TemplatePreviewDevState.Mode mode : TemplatePreviewDevState.Mode.values()) {
            // CUSTOM gets no literal because it is only reached through angle; the other modes
            // appear as lowercase names such as top or isometric.
            if (mode != TemplatePreviewDevState.Mode.CUSTOM) {
                root.then(LiteralArgumentBuilder.<S>literal(mode.name().toLowerCase(Locale.ROOT))
                        .executes(ctx -> { TemplatePreviewDevState.setCamera(mode); return 1; }));
            }
        }
        // Brigadier rejects yaw outside -360..360 and pitch outside 0..90 before the executor
        // runs; setAngle then wraps yaw into 0..360.
        root.then(LiteralArgumentBuilder.<S>literal("angle")
                .then(RequiredArgumentBuilder.<S, Double>argument("yaw", DoubleArgumentType.doubleArg(-360, 360))
                        .then(RequiredArgumentBuilder.<S, Double>argument("pitch", DoubleArgumentType.doubleArg(0, 90))
                                .executes(ctx -> {
                                    TemplatePreviewDevState.setAngle(DoubleArgumentType.getDouble(ctx, "yaw"),
                                            DoubleArgumentType.getDouble(ctx, "pitch"));
                                    return 1;
                                }))));
        root.then(LiteralArgumentBuilder.<S>literal("labels")
                .then(LiteralArgumentBuilder.<S>literal("on").executes(ctx -> { TemplatePreviewDevState.setLabels(true); return 1; }))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(ctx -> { TemplatePreviewDevState.setLabels(false); return 1; })));
        // reset restores the default custom camera and turns labels off.
        root.then(LiteralArgumentBuilder.<S>literal("reset").executes(ctx -> { TemplatePreviewDevState.reset(); return 1; }));
        return root;
    }
}
