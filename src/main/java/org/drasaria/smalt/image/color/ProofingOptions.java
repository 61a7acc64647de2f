package org.drasaria.smalt.image.color;

import java.util.Arrays;
import java.util.Objects;

/**
 * Options for a proofing transform: the rendering intent, whether out-of-gamut colors are flagged,
 * and the alarm values used to flag them.
 */
public final class ProofingOptions {
    /**
     * The alarm is three values; alarm(int) pads it with zeros for more channels.
     */
    private static final int[] DEFAULT_ALARM = {0x7F00, 0x7F00, 0x7F00};

    private static final ProofingOptions DEFAULTS =
            new ProofingOptions(RenderingIntent.PERCEPTUAL, false, DEFAULT_ALARM);

    private final RenderingIntent intent;
    private final boolean gamutCheck;
    private final int[] alarm;

    private ProofingOptions(RenderingIntent intent, boolean gamutCheck, int[] alarm) {
        this.intent = intent;
        this.gamutCheck = gamutCheck;
        this.alarm = alarm;
    }

    /**
     * Options for the proofing {@code intent}, flagging out-of-gamut colors with {@code alarm} (16-bit
     * output values, missing channels zero; the default alarm when none are given) when {@code gamutCheck}
     * is set.
     */
    public static ProofingOptions of(RenderingIntent intent, boolean gamutCheck, int... alarm) {
        Objects.requireNonNull(intent, "intent");
        return new ProofingOptions(intent, gamutCheck, alarm.length == 0 ? DEFAULT_ALARM : alarm.clone());
    }

    public RenderingIntent intent() {
        return intent;
    }

    public boolean gamutCheck() {
        return gamutCheck;
    }

    /**
     * A copy of the alarm values, padded with zeros to at least {@code channels} entries.
     */
    int[] alarm(int channels) {
        return Arrays.copyOf(alarm, Math.max(channels, alarm.length));
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares the alarm contents, since two equal options hold different
        // arrays.
        return o instanceof ProofingOptions that
                && intent == that.intent
                && gamutCheck == that.gamutCheck
                && Arrays.equals(alarm, that.alarm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(intent, gamutCheck, Arrays.hashCode(alarm));
    }

    @Override
    public String toString() {
        return "ProofingOptions[intent=" + intent + ", gamutCheck=" + gamutCheck
                + ", alarm=" + Arrays.toString(alarm) + "]";
    }
}
