/*
 * Draws the model's boxes into an image through TemplateStructureDrawing, then compresses each row
 * into horizontal runs of one identical ARGB colour and drops fully transparent runs. The result
 * holds the clamped size and an unmodifiable copy of the span list. An empty model returns no
 * spans without drawing.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.List;

/** Run-length encoded raster of the drawn template structure. */
final class TemplateStructureRaster {
    static final int MAX_SIZE = 768;

    /** Horizontal opaque run of one color in final-template raster coordinates. */
    record Span(int x0, int x1, int y, int argb) {}

    record Raster(int size, List<Span> spans) {}

    private TemplateStructureRaster() {
    }

    static Raster build(TemplateStructureModel.Model model, int requestedSize) {
        // Size is clamped to 8..MAX_SIZE: a request of 2000 gives 768, and a request of 3 gives 8.
        int size = Math.max(8, Math.min(MAX_SIZE, requestedSize));
        if (model.boxes().isEmpty()) {
            return new Raster(size, List.of());
        }
        var image = TemplateStructureDrawing.draw(model.boxes(), size);
        List<Span> spans = new ArrayList<>();
        for (int y = 0; y < size; y++) {
            int x = 0;
            while (x < size) {
                int argb = image.getRGB(x, y);
                int start = x++;
                // x ends exclusive, so a row whose pixels 0..2 share one colour yields a span with
                // x0=0 and x1=3.
                while (x < size && image.getRGB(x, y) == argb) {
                    x++;
                }
                // Fully transparent runs are skipped
                if ((argb >>> 24) != 0) {
                    spans.add(new Span(start, x, y, argb));
                }
            }
        }
        return new Raster(size, List.copyOf(spans));
    }
}
