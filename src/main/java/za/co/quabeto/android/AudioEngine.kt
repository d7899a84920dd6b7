/*
 * Records microphone audio, encodes each fixed-size frame with Opus and hands it out as a packed
 * AudioFrame; received frames are decoded and played on the speaker. Capture and playback each run
 * on their own thread. The caller's thread only flips the volatile capturing and player fields,
 * which those loops check to know when to stop. Received frames pass through JitterBuffer, whose
 * synchronized put and poll are the only link between the thread that enqueues and the playback
 * thread.
 */
package za.co.quabeto.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import kotlin.concurrent.thread
import za.co.quabeto.core.AudioConfig.BITRATE_CEILING
import za.co.quabeto.core.AudioConfig.BITRATE_FLOOR
import za.co.quabeto.core.AudioConfig.BITRATE_TARGET
import za.co.quabeto.core.AudioConfig.CHANNELS
import za.co.quabeto.core.AudioConfig.COMPLEXITY
import za.co.quabeto.core.AudioConfig.ENABLE_AEC
import za.co.quabeto.core.AudioConfig.ENABLE_AGC
import za.co.quabeto.core.AudioConfig.ENABLE_NOISE_SUPPRESSION
import za.co.quabeto.core.AudioConfig.EXPECTED_PACKET_LOSS_PCT
import za.co.quabeto.core.AudioConfig.FRAME_MS
import za.co.quabeto.core.AudioConfig.FRAME_SAMPLES
import za.co.quabeto.core.AudioConfig.JITTER_MAX_MS
import za.co.quabeto.core.AudioConfig.JITTER_MIN_MS
import za.co.quabeto.core.AudioConfig.JITTER_TARGET_MS
import za.co.quabeto.core.AudioConfig.SAMPLE_RATE_HZ
import za.co.quabeto.core.AudioConfig.USE_DTX
import za.co.quabeto.core.AudioConfig.USE_INBAND_FEC
import za.co.quabeto.core.AudioFrame

/** Voice in and out: microphone -> Opus -> [AudioFrame]s while capturing, and received frames ->
 *  [JitterBuffer] -> Opus -> speaker. */
class AudioEngine {
  @Volatile var capturing = false
    private set
  private val jitter = JitterBuffer()
  /**
   * The playback thread. The loop in play runs only while this still points at it, so setting it
   * to null ends that loop.
   */
  @Volatile private var player: Thread? = null

  fun startCapture(onFrame: (ByteArray) -> Unit) {
    if (capturing) return
    // Set before the thread starts, so a second startCapture returns at once instead of opening a
    // second recorder.
    capturing = true
    thread(name = "ptt-capture") {
      // The buffer is at least FRAME_SAMPLES * 4 bytes, which is two frames of 16-bit mono
      // samples, or the platform minimum if that is larger.
      val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(FRAME_SAMPLES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
      val id = rec.audioSessionId
      // Each available effect is attached to the recorder's session and enabled; they are released
      // after the recorder once the loop ends.
      val effects = listOfNotNull(
        if (ENABLE_AEC && AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(id) else null,
        if (ENABLE_NOISE_SUPPRESSION && NoiseSuppressor.isAvailable()) NoiseSuppressor.create(id) else null,
        if (ENABLE_AGC && AutomaticGainControl.isAvailable()) AutomaticGainControl.create(id) else null,
      ).onEach { it.enabled = true }
      val enc = OpusEncoder(SAMPLE_RATE_HZ, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        // A target outside [BITRATE_FLOOR, BITRATE_CEILING] is sent at the nearer bound.
        bitrate = BITRATE_TARGET.coerceIn(BITRATE_FLOOR, BITRATE_CEILING)
        complexity = COMPLEXITY
        useInbandFEC = USE_INBAND_FEC
        useDTX = USE_DTX
        packetLossPercent = EXPECTED_PACKET_LOSS_PCT
      }
      val pcm = ShortArray(FRAME_SAMPLES)
      // Reused for every frame. encode may fill at most opus.size bytes and returns how many it
      // wrote, which copyOf keeps; the copy is needed because the next encode overwrites this
      // array.
      val opus = ByteArray(1275)
      val start = System.nanoTime()
      var seq = 0
      rec.startRecording()
      while (capturing) {
        var n = 0
        // Fills a whole frame across short reads; a read that returns nothing or an error waits
        // one frame time and tries again.
        while (capturing && n < FRAME_SAMPLES) {
          val r = rec.read(pcm, n, FRAME_SAMPLES - n)
          if (r <= 0) Thread.sleep(FRAME_MS.toLong()) else n += r
        }
        // Capture stopped partway through a frame, so the partial frame is discarded without being
        // encoded.
        if (n < FRAME_SAMPLES) break
        val len = enc.encode(pcm, 0, FRAME_SAMPLES, opus, 0, opus.size)
        onFrame(AudioFrame.pack(seq, seq * FRAME_MS, opus.copyOf(len)))
        seq++
        // the microphone paces capture; keep to real time where it returns at once
        val ahead = seq * FRAME_MS - (System.nanoTime() - start) / 1_000_000
        if (ahead > 0) Thread.sleep(ahead)
      }
      rec.stop()
      rec.release()
      effects.forEach { it.release() }
    }
  }

  fun stopCapture() { capturing = false }

  /** A received frame; playback starts with the first one. */
  fun enqueue(frame: ByteArray) {
    if (frame.size < AudioFrame.HEADER_BYTES) return
    jitter.put(frame)
    // Double-checked under the engine's lock, so concurrent first frames start only one playback
    // thread.
    if (player == null) synchronized(this) { if (player == null) player = thread(name = "ptt-playback") { play() } }
  }

  private fun play() {
    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE_HZ).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
      .setBufferSizeInBytes(FRAME_SAMPLES * 2 * JITTER_MAX_MS / FRAME_MS)
      .setTransferMode(AudioTrack.MODE_STREAM).build()
    val dec = OpusDecoder(SAMPLE_RATE_HZ, CHANNELS)
    val pcm = ShortArray(FRAME_SAMPLES)
    val bytes = ByteBuffer.allocate(FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
    track.play()
    while (player === Thread.currentThread()) {
      val slot = jitter.poll()
      if (slot == null) { Thread.sleep(FRAME_MS / 2L); continue }
      val (opus, after) = slot
      // A received payload decodes normally. A lost frame is rebuilt from the next frame's FEC
      // data when that frame has arrived; otherwise the decoder conceals it from its own state.
      val n = when {
        opus != null -> dec.decode(opus, 0, opus.size, pcm, 0, FRAME_SAMPLES, false)
        after != null -> dec.decode(after, 0, after.size, pcm, 0, FRAME_SAMPLES, true) // in-band FEC
        else -> dec.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false) // concealment
      }
      bytes.clear()
      // n is the number of samples decoded; they are written little-endian from position 0, and n
      // * 2 bytes of the backing array go to the track.
      bytes.asShortBuffer().put(pcm, 0, n)
      // bytes, not shorts: the platform takes either, and Robolectric's track only the bytes
      track.write(bytes.array(), 0, n * 2)
    }
    track.stop()
    track.release()
  }

  fun release() {
    capturing = false
    // Clearing player ends the playback loop after its current frame; a later enqueue then starts
    // a fresh playback thread.
    player = null
  }
}

/** Orders received frames by seq and holds them between the jitter bounds of AudioConfig:
 *  playback starts once JITTER_TARGET_MS are buffered, the oldest frames go beyond JITTER_MAX_MS,
 *  a frame that comes after its slot was played is dropped, and a missing frame is given up as lost
 *  once JITTER_MIN_MS of later frames wait behind it. A pause longer than JITTER_MAX_MS starts a new stream. */
internal class JitterBuffer {
  /**
   * Opus payloads keyed by seq, so firstKey is always the oldest frame held.
   */
  private val frames = TreeMap<Int, ByteArray>()
  /**
   * The seq of the slot that poll hands out next; put drops any frame below it as too late.
   */
  private var next = 0
  private var playing = false
  private var lastArrival = 0L

  /**
   * Counts frames, not the seq span, so a missing frame in the middle adds nothing.
   */
  private fun bufferedMs() = frames.size * FRAME_MS

  @Synchronized fun put(frame: ByteArray, nowMs: Long = System.nanoTime() / 1_000_000) {
    val seq = AudioFrame.seqOf(frame)
    // A silence longer than JITTER_MAX_MS since the last arrival drops everything held and
    // restarts buffering from this frame.
    if (nowMs - lastArrival > JITTER_MAX_MS) { frames.clear(); playing = false; next = seq }
    lastArrival = nowMs
    if (seq < next) return
    frames[seq] = AudioFrame.opusOf(frame)
    // Trims from the oldest end. With JITTER_MAX_MS 200 and FRAME_MS 20, an eleventh frame drops
    // the oldest, and next moves past it.
    while (bufferedMs() > JITTER_MAX_MS) next = frames.pollFirstEntry().key + 1
  }

  /** The next slot to play: (its Opus payload, the following one) — a null payload is a lost frame,
   *  concealed from the following one's FEC where that has come. Null while buffering. */
  @Synchronized fun poll(): Pair<ByteArray?, ByteArray?>? {
    // Playback starts at the lowest seq held once JITTER_TARGET_MS is buffered, skipping any gap
    // before that seq.
    if (!playing) {
      if (bufferedMs() < JITTER_TARGET_MS) return null
      playing = true
      next = frames.firstKey()
    }
    val opus = frames.remove(next)
    // The expected frame is missing. If nothing else is held, the buffer falls back to buffering.
    // If less than JITTER_MIN_MS waits behind the gap, poll returns null without moving next, so
    // the frame can still arrive.
    if (opus == null) {
      if (frames.isEmpty()) playing = false
      if (bufferedMs() < JITTER_MIN_MS) return null
    }
    // The slot is now given out, whether played or lost. The following payload is only peeked, not
    // removed, so it still plays in its own slot.
    next++
    return opus to frames[next]
  }
}
