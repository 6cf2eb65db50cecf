/*
 * Checks MediaHandler.mergeAudioVideo from start to finish. Each test registers fake tracks for
 * temporary files, runs a merge, cuts the video's bytes off the front of the output and compares
 * what is left with the expected audio bytes. The helpers build the formats and the little-endian
 * 16-bit samples, media registers tracks under a path, and mix runs a merge that keeps the
 * original sound. A test that registers tracks again for a path it has already used calls
 * ShadowMediaExtractor.reset first, so each path starts with no tracks.
 */
package app.media

import android.media.AudioFormat
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs MediaHandler on Robolectric's media shadows: the extractor serves the tracks registered for
 * a path, codecs pass their input through and the muxer writes the sample bytes one after another,
 * so an output file is the video's bytes followed by the audio bytes that MediaHandler computed.
 */
@RunWith(RobolectricTestRunner::class)
class MediaHandlerTest {
  
  /**
   * TemporaryFolder gives each test a fresh directory, so file names such as video.mp4 can be
   * reused from one test to the next.
   */
  @get:Rule
  val folder = TemporaryFolder()
  
  /**
   * Every video track carries these four bytes. merge checks that the output begins with them and
   * then cuts them off.
   */
  private val videoBytes = byteArrayOf(1, 2, 3, 4)
  
  private fun media(name: String, vararg tracks: Pair<MediaFormat, ByteArray>): String {
    // The single byte keeps the file from being empty, because an empty video file is rejected, as
    // reportsMistakesWithTheirMessages shows. What the extractor actually serves comes from the
    // registered tracks.
    val file = File(folder.root, name).apply { writeBytes(byteArrayOf(0)) }
    // Tracks are registered in argument order, so the video track comes first and any sound
    // follows it.
    tracks.forEach { (format, bytes) ->
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes)
    }
    return file.path
  }
  
  /**
   * Sound tracks are optional. When durationUs is given, it is set as KEY_DURATION on the video
   * track, and it bounds a mix, as cutsTheMixAtTheVideosDuration shows.
   */
  private fun video(vararg sound: Pair<MediaFormat, ByteArray>, durationUs: Long? = null): String {
    val format = MediaFormat.createVideoFormat("video/avc", 16, 16)
    durationUs?.let { format.setLong(MediaFormat.KEY_DURATION, it) }
    return media("video.mp4", format to videoBytes, *sound)
  }
  
  /**
   * Pairs an audio format with its bytes. KEY_PCM_ENCODING is set only when an encoding is passed;
   * otherwise the format has no such key.
   */
  private fun audio(mime: String, rate: Int, channels: Int, bytes: ByteArray, encoding: Int? = null) =
    MediaFormat.createAudioFormat(mime, rate, channels).apply {
      encoding?.let { setInteger(MediaFormat.KEY_PCM_ENCODING, it) }
    } to bytes
  
  private fun pcm16(rate: Int, channels: Int, vararg samples: Int) =
    audio(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels, le(*samples))
  
  /**
   * Writes each int as a little-endian 16-bit sample after truncating it with toShort; for
   * example, 300 becomes the bytes 44, 1.
   */
  private fun le(vararg samples: Int): ByteArray {
    val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { buffer.putShort(it.toShort()) }
    return buffer.array()
  }
  
  /** Merges and returns what the output holds after the video's bytes. */
  private fun merge(video: String, audio: String, keepOriginalAudio: Boolean): ByteArray {
    val output = File(folder.root, "out/merged.mp4")
    MediaHandler.mergeAudioVideo(video, audio, output.path, keepOriginalAudio)
    val bytes = output.readBytes()
    // Fails the test unless the video track's bytes come first and unchanged.
    assertArrayEquals(videoBytes, bytes.copyOf(videoBytes.size))
    return bytes.copyOfRange(videoBytes.size, bytes.size)
  }
  
  /**
   * Always keeps the original audio, so the video's sound and the added track are mixed.
   * durationUs is passed on to the video track.
   */
  private fun mix(
    videoSound: Pair<MediaFormat, ByteArray>,
    added: Pair<MediaFormat, ByteArray>,
    durationUs: Long? = null
  ) =
    merge(video(videoSound, durationUs = durationUs), media("added.wav", added), true)
  
  @Test
  fun copiesAacAndAmrAudioAsItIs() {
    for (mime in listOf(MediaFormat.MIMETYPE_AUDIO_AAC, "audio/3gpp", "audio/amr-wb")) {
      // The same file names are reused in every pass of the loop, so the tracks registered for the
      // previous mime type are cleared first.
      ShadowMediaExtractor.reset()
      val added = media("added.m4a", audio(mime, 8_000, 1, byteArrayOf(9, 8, 7)))
      assertArrayEquals(mime, byteArrayOf(9, 8, 7), merge(video(), added, false))
    }
  }
  
  @Test
  fun encodesRawPcmThroughTheAacEncoder() {
    val added = media("added.wav", pcm16(8_000, 1, 100, -200, 300))
    assertArrayEquals(le(100, -200, 300), merge(video(), added, false))
    // 8-bit PCM reaches the encoder as 16-bit samples.
    ShadowMediaExtractor.reset()
    // These are unsigned 8-bit samples: 128 maps to 0, 255 maps to (255 - 128) * 256 = 32_512, and
    // 0 maps to -32_768.
    val bytes = byteArrayOf(128.toByte(), 255.toByte(), 0)
    val eightBit = audio(MediaFormat.MIMETYPE_AUDIO_RAW, 8_000, 1, bytes, AudioFormat.ENCODING_PCM_8BIT)
    assertArrayEquals(le(0, 32_512, -32_768), merge(video(), media("added.wav", eightBit), false))
  }
  
  @Test
  fun decodesOtherCompressedAudioAndReencodesIt() {
    // The pass-through decoder yields the bytes as 16-bit PCM, so the trailing odd byte is dropped.
    val mp3 = audio(MediaFormat.MIMETYPE_AUDIO_MPEG, 8_000, 1, byteArrayOf(5, 6, 7, 8, 9))
    val added = media("added.mp3", mp3)
    assertArrayEquals(byteArrayOf(5, 6, 7, 8), merge(video(), added, false))
  }
  
  @Test
  fun mixesTheAddedAudioIntoTheVideosSound() {
    // Both tracks have the same rate and channel count, so samples add frame by frame: 10 + 100 =
    // 110.
    assertArrayEquals(le(110, 220, 330), mix(pcm16(8_000, 1, 10, 20, 30), pcm16(8_000, 1, 100, 200, 300)))
  }
  
  @Test
  fun replacesTheSoundWhenAVideoWithoutSoundIsToBeMixed() {
    val added = media("added.m4a", audio(MediaFormat.MIMETYPE_AUDIO_AAC, 8_000, 1, byteArrayOf(9, 8, 7)))
    // The video has no sound, so there is nothing to mix. The AAC bytes are copied unchanged even
    // though keepOriginalAudio is true.
    assertArrayEquals(byteArrayOf(9, 8, 7), merge(video(), added, true))
  }
  
  @Test
  fun resamplesTheVideosSoundToTheAddedAudiosRate() {
    // 2 frames at 4 kHz become 4 frames at 8 kHz, interpolated and held on the last frame; the
    // shorter added audio adds silence after its end.
    assertArrayEquals(le(1_000, 550, 100, 100), mix(pcm16(4_000, 1, 0, 100), pcm16(8_000, 1, 1_000, 500)))
  }
  
  @Test
  fun feedsAMonoSourceToBothChannelsOfAStereoMix() {
    // The mono sample 1 goes to both channels of the first stereo frame (10 + 1, 20 + 1), and 2
    // goes to both channels of the second (30 + 2, 40 + 2).
    assertArrayEquals(le(11, 21, 32, 42), mix(pcm16(8_000, 1, 1, 2), pcm16(8_000, 2, 10, 20, 30, 40)))
  }
  
  @Test
  fun clampsSumsToSixteenBits() {
    val loud = pcm16(8_000, 1, 30_000, -30_000)
    // 30_000 + 30_000 = 60_000 is clamped to 32_767, and -60_000 is clamped to -32_768.
    assertArrayEquals(le(32_767, -32_768), mix(loud, loud))
  }
  
  @Test
  fun cutsTheMixAtTheVideosDuration() {
    // 250 us at 8 kHz is 2 frames.
    assertArrayEquals(le(11, 22), mix(pcm16(8_000, 1, 1, 2, 3, 4), pcm16(8_000, 1, 10, 20, 30, 40), 250L))
  }
  
  @Test
  fun convertsEightBitAndFloatPcmBeforeMixing() {
    // 8-bit 128, 255, 0 are 0, 32_512, -32_768; float 0.5, -1.5 (clamped to -1), 0.25 are scaled by
    // 32_767 and truncated.
    val bytes = byteArrayOf(128.toByte(), 255.toByte(), 0)
    val eightBit = audio(MediaFormat.MIMETYPE_AUDIO_RAW, 8_000, 1, bytes, AudioFormat.ENCODING_PCM_8BIT)
    val floats = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
      .putFloat(0.5f).putFloat(-1.5f).putFloat(0.25f).array()
    val float = audio("audio/x-raw", 8_000, 1, floats, AudioFormat.ENCODING_PCM_FLOAT)
    // The sums per frame are 0 + 16_383 = 16_383, 32_512 - 32_767 = -255 and -32_768 + 8_191 =
    // -24_577.
    assertArrayEquals(le(16_383, -255, -24_577), mix(eightBit, float))
  }
  
  @Test
  fun reportsMistakesWithTheirMessages() {
    val output = File(folder.root, "out.mp4").path
    // Runs a merge that must throw IllegalArgumentException and returns the exception's message
    // for comparison.
    fun failure(video: String, audio: String, keepOriginalAudio: Boolean = false): String? =
      assertThrows(IllegalArgumentException::class.java) {
        MediaHandler.mergeAudioVideo(video, audio, output, keepOriginalAudio)
      }.message
    
    val added = media("added.m4a", audio(MediaFormat.MIMETYPE_AUDIO_AAC, 8_000, 1, byteArrayOf(1)))
    val missing = File(folder.root, "missing.mp4").path
    // The message names the file by its name alone, not its full path. A missing file and an empty
    // file give the same text.
    assertEquals("视频文件 不存在、为空或无法访问：missing.mp4", failure(missing, added))
    val empty = folder.newFile("empty.mp4").path
    assertEquals("视频文件 不存在、为空或无法访问：empty.mp4", failure(empty, added))
    val soundOnly = media("sound-only.mp4", audio(MediaFormat.MIMETYPE_AUDIO_AAC, 8_000, 1, byteArrayOf(1)))
    assertEquals("视频文件中没有找到视频轨", failure(soundOnly, added))
    // This video's sound track has no samples, so with keepOriginalAudio true, mixing it with an
    // empty added track leaves nothing to write.
    val silentVideo = video(pcm16(8_000, 1))
    val noSound = media("no-sound.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16) to byteArrayOf(1))
    assertEquals("音频文件中没有找到音频轨", failure(silentVideo, noSound))
    assertEquals("没有可写入的音频数据", failure(silentVideo, media("silence.wav", pcm16(8_000, 1)), true))
    // 24-bit packed PCM is not among the handled encodings, and the message carries the encoding's
    // number.
    val packed24 = AudioFormat.ENCODING_PCM_24BIT_PACKED
    val pcm24 = media("pcm24.wav", audio(MediaFormat.MIMETYPE_AUDIO_RAW, 8_000, 1, byteArrayOf(1, 2, 3), packed24))
    assertEquals("暂不支持此 PCM 编码：$packed24", failure(silentVideo, pcm24))
  }
}
