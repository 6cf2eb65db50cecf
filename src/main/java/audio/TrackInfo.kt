package audio

import android.media.MediaFormat

/**
 * A track of a media file: its [index] in the extractor and its [format].
 */
class TrackInfo(val index: Int, val format: MediaFormat)
