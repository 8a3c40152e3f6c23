package com.rennotec.render;

import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.TextElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LabelCompositionElementAccessTest {
    private static float dot(double degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    /** Visibility by angle: full up to the fade angle, none from the hide angle, linear in between; off means always full. */
    @Test
    void angleVisibilityFadesBetweenFadeAndHideAngles() {
        AngleVisibility visibility = new AngleVisibility();
        visibility.enabled = true;
        visibility.fadeAngleDeg = 10f;
        visibility.hideAngleDeg = 30f;
        assertEquals(1f, LabelCompositionElementAccess.angleAlpha(visibility, dot(5)), 1e-3f);
        assertEquals(0.5f, LabelCompositionElementAccess.angleAlpha(visibility, dot(20)), 1e-3f);
        assertEquals(0f, LabelCompositionElementAccess.angleAlpha(visibility, dot(40)), 1e-3f);
        visibility.enabled = false;
        assertEquals(1f, LabelCompositionElementAccess.angleAlpha(visibility, dot(40)), 1e-6f);
    }

    /** "Only when facing" keeps an element inside a cone of 5 degrees, fading it out by 9. */
    @Test
    void facingOnlyElementsFadeOutsideTheCone() {
        TextElement text = new TextElement();
        text.showOnlyWhenFacing = true;
        assertEquals(1f, LabelCompositionElementAccess.facingOnlyAlpha(text, dot(4)), 1e-3f);
        assertEquals(0.5f, LabelCompositionElementAccess.facingOnlyAlpha(text, dot(7)), 1e-3f);
        assertEquals(0f, LabelCompositionElementAccess.facingOnlyAlpha(text, dot(10)), 1e-3f);
        text.showOnlyWhenFacing = false;
        assertEquals(1f, LabelCompositionElementAccess.facingOnlyAlpha(text, dot(90)), 1e-6f);
    }
}
