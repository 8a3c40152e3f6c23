/*
 * Builds a label composition with a block icon and a text element, lays it out for a waypoint
 * through LabelCompositionLayoutEngine.layout, and checks the vertical stacking of the result. It
 * then hides the text and lays out the same composition again.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.TextElement;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LabelCompositionLayoutEngineTest {
    /**
     * Visible elements stack in layer order, centred on the anchor, with a gap of 3 px times the smaller content
     * scale between neighbours; hidden ones take no room.
     */
    @Test
    void elementsStackCentredInLayerOrder() {
        LabelComposition comp = new LabelComposition();
        // Text comes first in layerOrder, so elements.get(0) is expected to be the text and get(1)
        // the icon.
        comp.layerOrder = List.of("text", "icon");
        comp.icon = new IconElement();
        comp.icon.source = IconElement.Source.BLOCK;
        comp.text = new TextElement();
        // The text element is expected to show this waypoint's name, "Alpha".
        Waypoint wp = new Waypoint("w", new BlockPos(0, 64, 0), "Alpha", 0xFF0000, "minecraft:stone", false, Waypoint.Type.NORMAL);

        var layout = LabelCompositionLayoutEngine.layout(new Font(), new ModConfig(), comp, wp, 10, 10.0);
        assertEquals(2, layout.elements.size());
        var text = layout.elements.get(0);
        var icon = layout.elements.get(1);
        assertEquals("text", text.kind);
        assertEquals("Alpha", text.text);
        float gap = 3f * Math.min(text.contentScale, icon.contentScale);
        // Worked through: totalH = text height + gap + icon height. The text top sits at
        // -totalH/2, the icon top one gap below the text bottom, and the icon bottom at +totalH/2,
        // so the stack is centred on 0.
        assertEquals(-layout.totalH / 2f, text.bgRect.y, 1e-4f);
        assertEquals(text.bgRect.y + text.bgRect.h + gap, icon.bgRect.y, 1e-4f);
        assertEquals(layout.totalH / 2f, icon.bgRect.y + icon.bgRect.h, 1e-4f);

        comp.text.visible = false;
        var iconOnly = LabelCompositionLayoutEngine.layout(new Font(), new ModConfig(), comp, wp, 10, 10.0);
        assertEquals(1, iconOnly.elements.size());
        // With the text hidden, no gap is added, so the total height is the icon's background
        // height alone.
        assertEquals(icon.bgRect.h, iconOnly.totalH, 1e-4f);
    }
}
