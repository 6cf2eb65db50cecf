/*
 * Prints the two outputs made from one video and one audio file, so their bytes can be read by eye
 * instead of being asserted. The first pass replaces the video's sound with the audio, and the
 * second keeps the video's sound and mixes the audio into it.
 */
package app.media

import android.media.MediaFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

/**
 * Replaces a video's sound with an audio file, then mixes the two. Robolectric hosts android.media:
 * its extractor serves the tracks registered below, its codecs pass PCM through and its muxer
 * writes the samples one after another, so each output holds the video's bytes and then the audio.
 * Run with `mvn -B test -Dtest=MergeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MergeExample {
  
  @Test
  fun merge() {
    val dir = Files.createTempDirectory("merge").toFile()
    // The one byte keeps the file from being empty. Its tracks are registered with the extractor
    // under the file's path.
    fun file(name: String, vararg tracks: Pair<MediaFormat, ByteArray>) = File(dir, name).also { file ->
      file.writeBytes(byteArrayOf(0))
      tracks.forEach { (format, bytes) ->
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes)
      }
    }
    // 16-bit little-endian mono PCM at 8 kHz: the video's sound is 256, 512; the audio is 1, 2, 3.
    fun pcm(vararg bytes: Byte) =
      MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8_000, 1) to bytes
    val videoTrack = MediaFormat.createVideoFormat("video/avc", 320, 240) to byteArrayOf(7, 7, 7, 7)
    // The video's four 7s come first in each output.
    val video = file("video.mp4", videoTrack, pcm(0, 1, 0, 2))
    val audio = file("audio.wav", pcm(1, 0, 2, 0, 3, 0))
    
    // Replacing gives 7 7 7 7 followed by the audio's PCM as it is, 1 0 2 0 3 0. Mixing adds 256 +
    // 1 = 257 and 512 + 2 = 514 on the first two frames, which are written as 1 1 and 2 2.
    for (keepOriginalAudio in listOf(false, true)) {
      val output = File(dir, if (keepOriginalAudio) "mixed.mp4" else "merged.mp4")
      MediaHandler.mergeAudioVideo(video.path, audio.path, output.path, keepOriginalAudio)
      println("${output.name}: ${output.readBytes().joinToString(" ")}")
    }
  }
}
