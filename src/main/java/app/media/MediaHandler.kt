/*
 * Combines the video track of one file with audio from another into an MPEG-4 file, using
 * Android's MediaExtractor, MediaCodec and MediaMuxer. mergeAudioVideo checks both sources, picks
 * the first video and audio tracks, and then takes one of four audio paths: mix the video's own
 * audio with the new audio, decode other compressed audio to PCM, pass AAC or AMR through
 * unchanged, or stream raw PCM through an AAC encoder. Every muxer track must be added before
 * start(), so any encoder is created and its output format read before samples are written.
 * Decoded audio becomes interleaved 16-bit PcmData, and each copy or encode loop drops samples
 * timed past the video's duration.
 */
package app.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import audio.PcmData
import audio.TrackInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

object MediaHandler {
  
  /**
   * Writes the video track of [videoPath] together with the audio of [audioPath] into [outputPath].
   * Audio that cannot be muxed as it is gets re-encoded to AAC; with [keepOriginalAudio] the video's
   * own audio is mixed in.
   */
  fun mergeAudioVideo(videoPath: String, audioPath: String, outputPath: String, keepOriginalAudio: Boolean) {
    // Each source gets its own extractor, so selecting a track in one never disturbs the other.
    val videoExtractor = MediaExtractor()
    val audioExtractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    var encoder: MediaCodec? = null
    // MediaMuxer.stop throws on a muxer that was never started, so this flag decides whether the
    // cleanup below may call it.
    var muxerStarted = false
    try {
      // Sources are checked before any output is created, so a bad input fails with a labelled
      // message and leaves no partial file.
      setValidatedSource(videoExtractor, videoPath, "视频文件")
      setValidatedSource(audioExtractor, audioPath, "音频文件")
      val videoTrack = findTrackByMime(videoExtractor, "video/")
        ?: throw IllegalArgumentException("视频文件中没有找到视频轨")
      val audioTrack = findTrackByMime(audioExtractor, "audio/")
        ?: throw IllegalArgumentException("音频文件中没有找到音频轨")
      val videoFormat = videoTrack.format
      val audioFormat = audioTrack.format
      // endTimeUs caps every audio and video path at the video's length. Without a duration key,
      // Long.MAX_VALUE means no cap, and mixAudio then skips its frame limit.
      val endTimeUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
        videoFormat.getLong(MediaFormat.KEY_DURATION)
      } else {
        Long.MAX_VALUE
      }
      val audioMime = audioFormat.getString(MediaFormat.KEY_MIME).orEmpty()
      val audioIsPcm = isSupportedPcm(audioMime)
      require(audioMime.startsWith("audio/")) { "选择的音频文件没有可用音频轨" }
      // When keepOriginalAudio is set but the video has no audio track, this is null and the code
      // takes the non-mixing paths.
      val originalAudioTrack = if (keepOriginalAudio) findTrackByMime(videoExtractor, "audio/") else null
      // parentFile is null for a bare file name, and in that case no directory is created.
      File(outputPath).parentFile?.mkdirs()
      val output = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      muxer = output
      if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
        output.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
      }
      // The video track is added with its own format and is copied later without re-encoding.
      val videoOutputTrack = output.addTrack(videoFormat)
      // Mixing decodes both tracks fully into memory before the muxer starts, so memory use grows
      // with the length of the audio.
      val mixed = if (originalAudioTrack != null) {
        mixAudio(videoPath, originalAudioTrack.index, audioPath, audioTrack.index, endTimeUs)
      } else {
        null
      }
      // AAC and AMR audio is muxed as it is; other compressed audio is decoded and re-encoded
      val decoded = if (mixed == null && !audioIsPcm &&
        audioMime != MediaFormat.MIMETYPE_AUDIO_AAC &&
        audioMime != MediaFormat.MIMETYPE_AUDIO_AMR_NB &&
        audioMime != MediaFormat.MIMETYPE_AUDIO_AMR_WB
      ) {
        decodeTrack(audioPath, audioTrack.index, endTimeUs)
      } else {
        null
      }
      val audioOutputTrack: Int
      // In every branch that uses an encoder, the track is added with the encoder's reported
      // output format rather than a hand-built one, because the muxer needs the real format at
      // addTrack time, before start.
      if (mixed != null) {
        encoder = createAacEncoder(mixed.sampleRate, mixed.channelCount)
        audioOutputTrack = output.addTrack(readEncoderOutputFormat(encoder))
      } else if (decoded != null) {
        encoder = createAacEncoder(decoded.sampleRate, decoded.channelCount)
        audioOutputTrack = output.addTrack(readEncoderOutputFormat(encoder))
      } else if (!audioIsPcm) {
        audioOutputTrack = output.addTrack(audioFormat)
      } else {
        // For raw PCM the encoder takes the source's own rate and channel count; getInteger throws
        // if the track format lacks either key.
        encoder = createAacEncoder(
          audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
          audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        )
        audioOutputTrack = output.addTrack(readEncoderOutputFormat(encoder))
      }
      output.start()
      muxerStarted = true
      // One direct buffer serves both the video copy and the pass-through audio copy. It is sized
      // to the largest KEY_MAX_INPUT_SIZE of the two formats, with a floor of 1 MiB.
      val buffer = ByteBuffer.allocateDirect(maxInputSize(videoFormat, audioFormat))
      // The whole video track is written before any audio sample.
      copySamples(videoExtractor, videoTrack.index, output, videoOutputTrack, buffer, endTimeUs)
      // The branch order matches the addTrack choice above, so each encoder feeds the track that
      // was created from its own format.
      when {
        mixed != null -> encodePcmToAac(
          mixed,
          encoder ?: throw IllegalStateException("AAC 编码器未初始化"),
          output,
          audioOutputTrack,
          endTimeUs
        )
        decoded != null -> encodePcmToAac(
          decoded,
          encoder ?: throw IllegalStateException("AAC 编码器未初始化"),
          output,
          audioOutputTrack,
          endTimeUs
        )
        audioIsPcm -> writePcmSamples(
          audioExtractor,
          audioTrack.index,
          audioFormat,
          encoder ?: throw IllegalStateException("AAC 编码器未初始化"),
          output,
          audioOutputTrack,
          endTimeUs
        )
        else -> copySamples(audioExtractor, audioTrack.index, output, audioOutputTrack, buffer, endTimeUs)
      }
    } finally {
      // Nested finally blocks make sure the muxer, extractors and encoder are still released when
      // stop throws.
      try {
        if (muxerStarted) {
          muxer?.stop()
        }
      } finally {
        muxer?.release()
        videoExtractor.release()
        audioExtractor.release()
        encoder?.stop()
        encoder?.release()
      }
    }
  }
  
  private fun setValidatedSource(extractor: MediaExtractor, path: String, label: String) {
    val displayPath = path.substringAfterLast('/').substringAfterLast('\\')
    if (!path.startsWith("content://", ignoreCase = true)) {
      File(path).also { file ->
        require(file.exists() && file.isFile && file.length() > 0L) {
          "$label 不存在、为空或无法访问：$displayPath"
        }
      }
    }
    // Any parse failure is rethrown as IllegalArgumentException, with the original exception kept
    // as its cause.
    try {
      extractor.setDataSource(path)
    } catch (exception: Exception) {
      throw IllegalArgumentException("$label 无法解析：$displayPath。请确认选择的是可播放的媒体文件", exception)
    }
  }
  
  /**
   * Tracks are scanned in index order and the first matching MIME prefix wins, so a file with two
   * audio tracks yields the lower index.
   */
  private fun findTrackByMime(source: MediaExtractor, prefix: String): TrackInfo? {
    for (index in 0 until source.trackCount) {
      val format = source.getTrackFormat(index)
      val mime = format.getString(MediaFormat.KEY_MIME)
      if (mime != null && mime.startsWith(prefix)) {
        return TrackInfo(index, format)
      }
    }
    return null
  }
  
  /**
   * Three MIME spellings count as raw PCM. They are sent to readRawPcm or writePcmSamples instead
   * of a decoder.
   */
  private fun isSupportedPcm(mime: String): Boolean {
    return mime == MediaFormat.MIMETYPE_AUDIO_RAW ||
      mime == "audio/x-raw" ||
      mime == "audio/pcm"
  }
  
  /**
   * A fresh extractor is opened on every call, so mixAudio can decode a track from a file the
   * caller already has open without touching that extractor's selection. It is released in the
   * finally block whatever happens.
   */
  private fun decodeTrack(sourcePath: String, trackIndex: Int, maxTimeUs: Long): PcmData {
    val extractor = MediaExtractor()
    return try {
      extractor.setDataSource(sourcePath)
      val format = extractor.getTrackFormat(trackIndex)
      val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
      if (isSupportedPcm(mime)) {
        readRawPcm(extractor, trackIndex, format, maxTimeUs)
      } else {
        decodeCompressed(extractor, trackIndex, format, mime, maxTimeUs)
      }
    } finally {
      extractor.release()
    }
  }
  
  private fun decodeCompressed(
    extractor: MediaExtractor,
    trackIndex: Int,
    format: MediaFormat,
    mime: String,
    maxTimeUs: Long
  ): PcmData {
    // The rate and channel count from the container are only starting values; the decoder's
    // INFO_OUTPUT_FORMAT_CHANGED replaces them, along with the PCM encoding.
    val codec = MediaCodec.createDecoderByType(mime)
    val output = ByteArrayOutputStream()
    var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
    var inputDone = false
    var outputDone = false
    
    return try {
      codec.configure(format, null, null, 0)
      codec.start()
      extractor.selectTrack(trackIndex)
      extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      val info = MediaCodec.BufferInfo()
      
      // Each pass offers at most one input buffer and drains at most one output buffer, both with
      // 10 ms timeouts. The loop ends only when an output buffer carries END_OF_STREAM.
      while (!outputDone) {
        if (!inputDone) {
          val inIndex = codec.dequeueInputBuffer(10_000L)
          if (inIndex >= 0) {
            val inputBuffer = codec.getInputBuffer(inIndex) ?: continue
            inputBuffer.clear()
            val size = extractor.readSampleData(inputBuffer, 0)
            val pts = extractor.sampleTime
            // End of stream is queued once the extractor runs dry or the next sample lies past the
            // cap. With maxTimeUs 5_000_000, a sample at 5_020_000 ends the input.
            if (size < 0 || pts > maxTimeUs) {
              codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              codec.queueInputBuffer(inIndex, 0, size, pts, extractor.sampleFlags)
              extractor.advance()
            }
          }
        }
        
        when (val outIndex = codec.dequeueOutputBuffer(info, 10_000L)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val outputFormat = codec.outputFormat
            sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            pcmEncoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
              outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
              AudioFormat.ENCODING_PCM_16BIT
            }
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          else -> {
            if (outIndex >= 0) {
              val outputBuffer = codec.getOutputBuffer(outIndex)
              if (outputBuffer != null && info.size > 0) {
                // Output past the cap is dropped, but its buffer is still released below, so the
                // decoder keeps running until END_OF_STREAM arrives.
                if (info.presentationTimeUs <= maxTimeUs) {
                  outputBuffer.position(info.offset)
                  outputBuffer.limit(info.offset + info.size)
                  writePcmBuffer(output, outputBuffer, pcmEncoding)
                }
              }
              codec.releaseOutputBuffer(outIndex, false)
              if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true
              }
            }
          }
        }
      }
      
      // The bytes are reread as little-endian shorts. writePcmBuffer only ever writes whole
      // shorts, so the division by 2 leaves no remainder.
      val pcmBytes = output.toByteArray()
      val sampleCount = pcmBytes.size / 2
      val samples = ShortArray(sampleCount)
      ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
      PcmData(samples, sampleRate, channelCount)
    } finally {
      try {
        extractor.unselectTrack(trackIndex)
      } catch (_: Exception) {
      }
      codec.stop()
      codec.release()
    }
  }
  
  /**
   * Reads an already-raw PCM track without a codec, converting each container sample to 16-bit
   * with writePcmBuffer.
   */
  private fun readRawPcm(
    extractor: MediaExtractor,
    trackIndex: Int,
    format: MediaFormat,
    maxTimeUs: Long
  ): PcmData {
    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    } else {
      AudioFormat.ENCODING_PCM_16BIT
    }
    val buffer = ByteBuffer.allocateDirect(maxInputSize(format))
    val output = ByteArrayOutputStream()
    extractor.selectTrack(trackIndex)
    try {
      extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      while (true) {
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        // The stop test runs before advance, so the sample that crosses the cap is never written.
        if (size < 0 || extractor.sampleTime > maxTimeUs) {
          break
        }
        buffer.position(0)
        buffer.limit(size)
        writePcmBuffer(output, buffer, pcmEncoding)
        extractor.advance()
      }
    } finally {
      // The track is unselected even when a read or conversion throws.
      extractor.unselectTrack(trackIndex)
    }
    val pcmBytes = output.toByteArray()
    val sampleCount = pcmBytes.size / 2
    val samples = ShortArray(sampleCount)
    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
    return PcmData(samples, sampleRate, channelCount)
  }
  
  /**
   * Converts the bytes between the buffer's position and limit to 16-bit little-endian. slice()
   * reads through a separate position, leaving the caller's buffer unchanged. 8-bit is unsigned:
   * 0xFF gives 127 shl 8 = 32512 and 0x00 gives -32768. Float is clamped to [-1, 1] and scaled by
   * 32767, so 0.5 becomes 16383. A trailing partial sample is skipped, and any other encoding
   * throws.
   */
  private fun writePcmBuffer(output: ByteArrayOutputStream, buffer: ByteBuffer, encoding: Int) {
    val data = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
    when (encoding) {
      AudioFormat.ENCODING_PCM_8BIT -> {
        while (data.hasRemaining()) {
          val sample8 = (data.get().toInt() and 0xFF) - 128
          writeShortLe(output, (sample8 shl 8).toShort())
        }
      }
      AudioFormat.ENCODING_PCM_16BIT -> {
        while (data.remaining() >= 2) {
          writeShortLe(output, data.short)
        }
      }
      AudioFormat.ENCODING_PCM_FLOAT -> {
        while (data.remaining() >= 4) {
          val value = data.float
          val scaled = (if (value < -1f) -1f else if (value > 1f) 1f else value) * Short.MAX_VALUE
          writeShortLe(output, scaled.toInt().toShort())
        }
      }
      else -> throw IllegalArgumentException("暂不支持此 PCM 编码：$encoding")
    }
  }
  
  /**
   * Writes the low byte first, which matches the little-endian order used when the bytes are read
   * back.
   */
  private fun writeShortLe(output: ByteArrayOutputStream, value: Short) {
    output.write(value.toInt() and 0xFF)
    output.write((value.toInt() shr 8) and 0xFF)
  }
  
  /**
   * The result never falls below 1 MiB (1_048_576). A format that declares a 2 MiB max input size
   * raises it to 2 MiB.
   */
  private fun maxInputSize(vararg formats: MediaFormat): Int {
    var result = 1024 * 1024
    formats.forEach { format ->
      if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
        result = max(result, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
      }
    }
    return result
  }
  
  /**
   * Copies compressed samples unchanged, keeping each sample's flags so sync frames stay marked.
   * It stops at end of stream or at the first sample with a negative or over-cap time. Data always
   * starts at offset 0 because readSampleData writes there.
   */
  private fun copySamples(
    source: MediaExtractor,
    sourceTrack: Int,
    output: MediaMuxer,
    outputTrack: Int,
    buffer: ByteBuffer,
    endTimeUs: Long
  ) {
    val info = MediaCodec.BufferInfo()
    source.selectTrack(sourceTrack)
    try {
      source.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      while (true) {
        buffer.clear()
        val size = source.readSampleData(buffer, 0)
        if (size < 0) {
          break
        }
        val pts = source.sampleTime
        if (pts < 0 || pts > endTimeUs) {
          break
        }
        info.set(0, size, pts, source.sampleFlags)
        output.writeSampleData(outputTrack, buffer, info)
        source.advance()
      }
    } finally {
      source.unselectTrack(sourceTrack)
    }
  }
  
  /**
   * The target rate prefers the added audio, then the original, then 44100. The output is stereo
   * when either input has more than one channel.
   */
  private fun mixAudio(
    videoPath: String,
    videoAudioTrack: Int,
    audioPath: String,
    audioTrack: Int,
    maxTimeUs: Long
  ): PcmData {
    val originalAudio = decodeTrack(videoPath, videoAudioTrack, maxTimeUs)
    val addedAudio = decodeTrack(audioPath, audioTrack, maxTimeUs)
    val sampleRate = when {
      addedAudio.sampleRate > 0 -> addedAudio.sampleRate
      originalAudio.sampleRate > 0 -> originalAudio.sampleRate
      else -> 44_100
    }
    val channelCount = if (originalAudio.channelCount > 1 || addedAudio.channelCount > 1) 2 else 1
    
    // Each track's length is converted to target-rate frames. For example, 96000 stereo shorts at
    // 48000 Hz mixed at 44100 Hz gives 48000 frames, then 48000 * 44100 / 48000 = 44100 frames.
    val originalFrames = if (originalAudio.sampleRate <= 0 || originalAudio.channelCount <= 0) 0L else {
      originalAudio.samples.size / originalAudio.channelCount * sampleRate.toLong() / originalAudio.sampleRate
    }
    val addedFrames = if (addedAudio.sampleRate <= 0 || addedAudio.channelCount <= 0) 0L else {
      addedAudio.samples.size / addedAudio.channelCount * sampleRate.toLong() / addedAudio.sampleRate
    }
    var outputFrames = max(originalFrames, addedFrames)
    if (maxTimeUs != Long.MAX_VALUE) {
      // The cap converts microseconds to frames: 10_000_000 µs at 44100 Hz allows 441000 frames.
      outputFrames = outputFrames.coerceAtMost(maxTimeUs * sampleRate / 1_000_000L)
    }
    // This throws when both decodes are empty, or when the cap rounds down to zero frames.
    require(outputFrames > 0) { "没有可写入的音频数据" }
    // Guards the cast below, because a ShortArray cannot be longer than Int.MAX_VALUE.
    require(outputFrames * channelCount <= Int.MAX_VALUE) { "音频过长，暂不支持一次性混音" }
    val mixed = ShortArray((outputFrames * channelCount).toInt())
    
    for (frame in 0 until outputFrames) {
      for (channel in 0 until channelCount) {
        // The two tracks are summed and then clamped, so 30000 + 10000 = 40000 is stored as 32767.
        val sample = sampleInterpolated(addedAudio, frame, channel, sampleRate, channelCount) +
          sampleInterpolated(originalAudio, frame, channel, sampleRate, channelCount)
        mixed[frame.toInt() * channelCount + channel] = sample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
      }
    }
    
    return PcmData(mixed, sampleRate, channelCount)
  }
  
  /**
   * Maps a target frame to a fractional source position and interpolates linearly between the two
   * nearest frames. With a 22050 Hz source and a 44100 Hz target, frame 3 maps to 1.5, halfway
   * between frames 1 and 2. Positions past the end return 0, so the shorter track is padded with
   * silence, and the upper neighbour is clamped to the last frame.
   */
  private fun sampleInterpolated(
    pcm: PcmData,
    frame: Long,
    channel: Int,
    targetRate: Int,
    targetChannels: Int
  ): Int {
    val totalFrames = if (pcm.channelCount <= 0) 0 else pcm.samples.size / pcm.channelCount
    if (totalFrames == 0 || pcm.sampleRate <= 0) {
      return 0
    }
    
    val sourcePosition = frame.toDouble() * pcm.sampleRate / targetRate
    val lower = sourcePosition.toLong()
    if (lower >= totalFrames) {
      return 0
    }
    
    val upper = (lower + 1).coerceAtMost(totalFrames - 1L)
    val lowerSample = sampleAt(pcm, lower.toInt(), channel, targetChannels)
    val upperSample = sampleAt(pcm, upper.toInt(), channel, targetChannels)
    val fraction = sourcePosition - lower
    return (lowerSample + (upperSample - lowerSample) * fraction).toInt()
  }
  
  /**
   * Maps the source channels onto the target channels. An equal count is read directly, a mono
   * source is repeated on every channel, and a downmix to mono averages all channels. Otherwise
   * the channel index is clamped to the last source channel, so a 6-channel source mixed to stereo
   * supplies channels 0 and 1.
   */
  private fun sampleAt(pcm: PcmData, frame: Int, channel: Int, targetChannels: Int): Int {
    val channelCount = pcm.channelCount
    val offset = frame * channelCount
    if (channelCount == targetChannels) {
      return pcm.samples[offset + channel].toInt()
    }
    if (channelCount == 1) {
      return pcm.samples[offset].toInt()
    }
    if (targetChannels == 1) {
      var sum = 0
      for (index in 0 until channelCount) {
        sum += pcm.samples[offset + index].toInt()
      }
      return sum / channelCount
    }
    return pcm.samples[offset + channel.coerceAtMost(channelCount - 1)].toInt()
  }
  
  /**
   * Configures AAC-LC at 128 kbps. The 64 KiB max input size sets how much PCM each input buffer
   * in the encode loops can hold. The codec is already started when it is returned.
   */
  private fun createAacEncoder(sampleRate: Int, channelCount: Int): MediaCodec {
    val format = MediaFormat.createAudioFormat(
      MediaFormat.MIMETYPE_AUDIO_AAC,
      sampleRate,
      channelCount
    )
    format.setInteger(
      MediaFormat.KEY_AAC_PROFILE,
      MediaCodecInfo.CodecProfileLevel.AACObjectLC
    )
    format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
    return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
      configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      start()
    }
  }
  
  /**
   * Polls the idle encoder up to 100 times with a 10 ms timeout, about one second in all, until it
   * reports its output format. Any buffer dequeued meanwhile is released. If the format never
   * arrives, it throws.
   */
  private fun readEncoderOutputFormat(encoder: MediaCodec): MediaFormat {
    val info = MediaCodec.BufferInfo()
    repeat(100) {
      when (val outIndex = encoder.dequeueOutputBuffer(info, 10_000L)) {
        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> return encoder.outputFormat
        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
        else -> {
          if (outIndex >= 0) {
            encoder.releaseOutputBuffer(outIndex, false)
          }
        }
      }
    }
    error("无法获取 AAC 编码器输出格式")
  }
  
  /**
   * Fills each input buffer with as many whole shorts as fit. The timestamp comes from the chunk's
   * first frame: at 44100 Hz stereo, a startOffset of 88200 shorts is frame 44100, which is
   * 1_000_000 µs. The last non-empty chunk carries END_OF_STREAM; with no samples at all, an empty
   * buffer carries it.
   */
  private fun encodePcmToAac(
    pcm: PcmData,
    encoder: MediaCodec,
    output: MediaMuxer,
    audioTrack: Int,
    maxTimeUs: Long
  ) {
    val info = MediaCodec.BufferInfo()
    var sampleOffset = 0
    var inputDone = false
    var outputDone = false
    
    while (!outputDone) {
      if (!inputDone) {
        val inIndex = encoder.dequeueInputBuffer(10_000L)
        if (inIndex >= 0) {
          val inputBuffer = encoder.getInputBuffer(inIndex) ?: continue
          inputBuffer.clear()
          // putShort follows the buffer's byte order, which is big-endian by default, so
          // little-endian is set on every reused buffer.
          inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
          val startOffset = sampleOffset
          while (sampleOffset < pcm.samples.size && inputBuffer.remaining() >= 2) {
            inputBuffer.putShort(pcm.samples[sampleOffset])
            sampleOffset += 1
          }
          val bytes = (sampleOffset - startOffset) * 2
          val frame = startOffset / pcm.channelCount
          val pts = frame * 1_000_000L / pcm.sampleRate
          if (bytes == 0) {
            encoder.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            val flags = if (sampleOffset >= pcm.samples.size) {
              inputDone = true
              MediaCodec.BUFFER_FLAG_END_OF_STREAM
            } else {
              0
            }
            encoder.queueInputBuffer(inIndex, 0, bytes, pts, flags)
          }
        }
      }
      
      when (val outIndex = encoder.dequeueOutputBuffer(info, 10_000L)) {
        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
        else -> {
          if (outIndex >= 0) {
            val outputBuffer = encoder.getOutputBuffer(outIndex) ?: continue
            // Codec-config buffers are not written as samples, because the track format taken from
            // readEncoderOutputFormat already carries that data.
            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              encoder.releaseOutputBuffer(outIndex, false)
              continue
            }
            // Encoded frames past the cap are dropped, but draining goes on until END_OF_STREAM so
            // every buffer is returned to the encoder.
            if (info.size > 0 && info.presentationTimeUs <= maxTimeUs) {
              outputBuffer.position(info.offset)
              outputBuffer.limit(info.offset + info.size)
              output.writeSampleData(audioTrack, outputBuffer, info)
            }
            encoder.releaseOutputBuffer(outIndex, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true
            }
          }
        }
      }
    }
  }
  
  /**
   * Streams a raw PCM track chunk by chunk: each extractor sample is converted to 16-bit and
   * queued to the AAC encoder, and the encoded frames go straight to the muxer.
   */
  private fun writePcmSamples(
    source: MediaExtractor,
    sourceTrack: Int,
    format: MediaFormat,
    encoder: MediaCodec,
    output: MediaMuxer,
    audioTrack: Int,
    maxTimeUs: Long
  ) {
    val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    } else {
      AudioFormat.ENCODING_PCM_16BIT
    }
    val bytesPerSample = when (encoding) {
      AudioFormat.ENCODING_PCM_16BIT -> 2
      AudioFormat.ENCODING_PCM_8BIT -> 1
      AudioFormat.ENCODING_PCM_FLOAT -> 4
      else -> throw IllegalArgumentException("暂不支持此 PCM 编码：$encoding")
    }
    // Kept at least 1 so the timestamp step below never divides by zero.
    val bytesPerFrame = (channelCount * bytesPerSample).coerceAtLeast(1)
    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    // Samples are read here first, since the encoder takes them converted to 16-bit PCM.
    val sampleBuffer = ByteBuffer.allocateDirect(maxInputSize(format))
    val pcm16 = ByteArrayOutputStream()
    source.selectTrack(sourceTrack)
    try {
      source.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      var presentationUs = 0L
      var inputDone = false
      var outputDone = false
      
      while (!outputDone) {
        if (!inputDone) {
          val inIndex = encoder.dequeueInputBuffer(10_000L)
          if (inIndex >= 0) {
            val inputBuffer = encoder.getInputBuffer(inIndex) ?: continue
            inputBuffer.clear()
            sampleBuffer.clear()
            val size = source.readSampleData(sampleBuffer, 0)
            // When the extractor reports no time, the running estimate from the previous chunk is
            // used instead.
            val pts = source.sampleTime.takeIf { it >= 0 } ?: presentationUs
            if (size < 0 || pts > maxTimeUs) {
              encoder.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              sampleBuffer.position(0)
              sampleBuffer.limit(size)
              // Resetting the stream keeps only the current chunk's converted bytes for this input
              // buffer.
              pcm16.reset()
              writePcmBuffer(pcm16, sampleBuffer, encoding)
              inputBuffer.put(pcm16.toByteArray())
              // The queued size is the converted 16-bit byte count, which differs from the source
              // size for 8-bit and float input.
              encoder.queueInputBuffer(inIndex, 0, pcm16.size(), pts, 0)
              // The next timestamp estimate comes from the source bytes: 4096 bytes of 16-bit
              // stereo at 48000 Hz is 4096 * 1_000_000 / 4 / 48000 = 21333 µs later.
              presentationUs = pts + size * 1_000_000L / bytesPerFrame / sampleRate
              source.advance()
            }
          }
        }
        
        // A new BufferInfo is created on every pass, so no flags or sizes carry over from an
        // earlier dequeue.
        val info = MediaCodec.BufferInfo()
        when (val outIndex = encoder.dequeueOutputBuffer(info, 10_000L)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
          else -> {
            if (outIndex >= 0) {
              val outputBuffer = encoder.getOutputBuffer(outIndex) ?: continue
              if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                encoder.releaseOutputBuffer(outIndex, false)
                continue
              }
              if (info.size > 0 && info.presentationTimeUs <= maxTimeUs) {
                outputBuffer.position(info.offset)
                outputBuffer.limit(info.offset + info.size)
                output.writeSampleData(audioTrack, outputBuffer, info)
              }
              encoder.releaseOutputBuffer(outIndex, false)
              if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true
              }
            }
          }
        }
      }
    } finally {
      source.unselectTrack(sourceTrack)
    }
  }

}
