/*
 * Samples a 4-second looping animation into three values from 0 to 1: where the travelling dot is,
 * how strong it is, and how brightly the folder glows on arrival. With animation off it returns
 * fixed values.
 */
package com.rennotec.client.screen;

record PartyPowerPulse(float position, float strength, float arrival) {
    static final long PERIOD_MILLIS = 4_000L;

    float actionIntensity(boolean hovered) {
        return hovered ? 1.0f : 0.20f + arrival * 0.45f;
    }

    static PartyPowerPulse sample(long elapsedMillis, boolean animated) {
        if (!animated) {
            return new PartyPowerPulse(0.5f, 0.0f, 0.35f);
        }
        float phase = Math.floorMod(elapsedMillis, PERIOD_MILLIS) / (float) PERIOD_MILLIS;
        // Position crosses the first 65% of the period and then holds at 1, while strength is a
        // sine hump over that span and zero after it. Arrival is a sine hump from phase 0.45 to
        // 0.95; phase 0.7 gives sin(0.5π) = 1.
        float position = Math.min(1.0f, phase / 0.65f);
        float strength = phase < 0.65f ? (float) Math.sin(position * Math.PI) : 0.0f;
        float arrivalPhase = (phase - 0.45f) / 0.5f;
        float arrival = phase >= 0.45f && phase < 0.95f
                ? (float) Math.sin(arrivalPhase * Math.PI)
                : 0.0f;
        return new PartyPowerPulse(position, strength, arrival);
    }
}
