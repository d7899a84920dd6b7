package za.co.quabeto.core

/**
 * Audio, codec and jitter-buffer parameters.
 */
object AudioConfig {
    const val SAMPLE_RATE_HZ = 48_000
    const val CHANNELS       = 1
    const val FRAME_MS       = 20
    /**
     * 48,000 Hz * 20 ms / 1000 = 960 samples per frame; changing the rate or frame length changes
     * this size.
     */
    const val FRAME_SAMPLES  = SAMPLE_RATE_HZ * FRAME_MS / 1000   // 960

    // Opus
    const val BITRATE_TARGET = 40_000     // bps
    const val BITRATE_FLOOR  = 24_000
    const val BITRATE_CEILING= 64_000
    const val COMPLEXITY     = 10         // 0..10
    const val USE_INBAND_FEC = true
    const val USE_DTX        = false
    const val EXPECTED_PACKET_LOSS_PCT = 10

    // Voice pre-filters: echo cancellation, noise suppression, gain control.
    const val ENABLE_AEC     = true
    const val ENABLE_NOISE_SUPPRESSION = true
    const val ENABLE_AGC     = true

    // Jitter buffer
    const val JITTER_MIN_MS    = 40
    /**
     * Target sits between the 40 ms floor and 200 ms cap.
     */
    const val JITTER_TARGET_MS = 60
    const val JITTER_MAX_MS    = 200
}
