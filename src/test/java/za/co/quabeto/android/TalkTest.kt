/*
 * Talk tests run end to end and on the jitter buffer alone. Robolectric's shadow microphone is fed
 * a 440 Hz tone, and a peer receives and plays it. The test captures the PCM that AudioTrack is
 * given and counts zero crossings, which shows the tone came through the codec and network.
 * Hardware PTT broadcasts and key events are shown to key the floor. The last test feeds the
 * JitterBuffer frames out of order and with gaps, and checks what each poll returns.
 */
package za.co.quabeto.android

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import za.co.quabeto.core.AudioFrame
import za.co.quabeto.core.PttState.IDLE
import za.co.quabeto.core.PttState.RECEIVING
import za.co.quabeto.core.PttState.TRANSMITTING

class TalkTest : AppTest() {
  @Test fun heldTalkControlSendsTheVoiceThatTheOtherSidePlays() {
    var t = 0
    ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
        // A 440 Hz sine at amplitude 8000, sampled at 48000 Hz; t runs on across reads, so the
        // wave stays continuous between buffers.
        for (i in 0 until n) a[off + i] = (8000 * sin(2 * PI * 440 * t++ / 48000)).toInt().toShort()
        return n
      }
    } }
    val heard = ByteArrayOutputStream()
    // The listener's writes and the test's reads go through one lock on heard.
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(heard) { heard.write(data) } }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
      val a = name("a")
      loginAs(a)
      val b = peer(name("b"))
      until { app.presence.value.size == 2 }
      val talk = compose.onNodeWithText("PTT")
      talk.performTouchInput { down(center) }
      until { app.uiState.value == TRANSMITTING && b.state == RECEIVING && b.talker == a }
      see("TRANSMITTING")
      // Moving the main looper on by two seconds moves the talk timer on to 2.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
      assertEquals(2, app.talkSeconds.intValue)
      // The server refuses it because the floor holder is another user.
      b.startTalk(0) // denied while A holds the floor
      until { b.state == RECEIVING }
      // 48000 bytes is 24000 16-bit samples, which is half a second at 48 kHz.
      until { synchronized(heard) { heard.size() } > 48000 } // half a second played at B
      talk.performTouchInput { up() }
      until { app.uiState.value == IDLE && b.state == IDLE }
      val pcm = synchronized(heard) { heard.toByteArray() }
      val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
      // 9600 samples / 48000 Hz = 0.2 s, and 440 Hz × 0.2 s = 88 cycles with two crossings each;
      // the check allows 16 either way.
      val w = s.copyOfRange(s.size - 9600, s.size) // the last 0.2 s: 440 Hz crosses zero 176 times
      val crossings = (1 until w.size).count { (w[it - 1] < 0) != (w[it] < 0) }
      assertTrue("zero crossings $crossings", crossings in 160..192)
      // A peak above 3000, against the 8000 sent, shows the tone arrived with its level and not as
      // near-silence.
      assertTrue(w.maxOf { it.toInt() } > 3000)
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener)
      // Clearing the source stops later tests from being fed the sine.
      ShadowAudioRecord.clearSource()
    }
  }

  @Test fun hardwarePttBroadcastsAndKeysTalk() {
    loginAs(name("h"))
    // Two different broadcast actions both key the floor: one starts talk and one ends it.
    app.sendBroadcast(Intent("com.sonim.intent.action.PTT_KEY_DOWN"))
    until { app.uiState.value == TRANSMITTING }
    app.sendBroadcast(Intent("android.intent.action.PTT.up"))
    until { app.uiState.value == IDLE }
    val down = KeyEvent(KeyEvent.ACTION_DOWN, 541)
    assertTrue(app.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1))) // a held key's repeat: taken, not fired
    compose.waitForIdle()
    assertEquals(IDLE, app.uiState.value)
    app.dispatchKeyEvent(down)
    until { app.uiState.value == TRANSMITTING }
    app.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
    until { app.uiState.value == IDLE }
  }

  @Test fun jitterBufferOrdersDropsLateFramesAndConceals() {
    val jb = JitterBuffer()
    // Frame n carries seq n, timestamp n × 20 ms and a single payload byte n, so each polled
    // payload names its frame.
    fun put(vararg seqs: Int) = seqs.forEach { jb.put(AudioFrame.pack(it, it * 20, byteArrayOf(it.toByte())), 1000) }
    // Each poll gives the frame's payload and, when it is already buffered, the next frame's
    // payload; both are reduced to their first byte.
    fun poll() = jb.poll()?.let { (opus, after) -> opus?.get(0)?.toInt() to after?.get(0)?.toInt() }
    put(10, 12)
    assertNull(poll()) // 40 ms buffered: below the 60 ms target
    put(11)
    assertEquals(listOf(10 to 11, 11 to 12, 12 to null), List(3) { poll() }) // in seq order
    // A frame for a seq already played is dropped, so nothing is queued.
    put(11) // its slot was played
    assertNull(poll())
    put(13, 15, 16)
    assertEquals(13 to null, poll())
    assertEquals(null to 15, poll()) // 14 lost: concealed from 15's FEC
    assertEquals(15 to 16, poll())
    put(17, 19)
    assertEquals(16 to 17, poll())
    assertEquals(17 to null, poll())
    assertNull(poll()) // 18 missing with only 20 ms behind it: it may still come
    put(20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30)
    assertEquals(21 to 22, poll()) // held to 200 ms: 19 and 20 dropped
  }
}
