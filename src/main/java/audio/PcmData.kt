package audio

/**
 * Decoded audio as interleaved 16-bit samples, [channelCount] per frame, at [sampleRate] Hz.
 */
class PcmData(val samples: ShortArray, val sampleRate: Int, val channelCount: Int)
