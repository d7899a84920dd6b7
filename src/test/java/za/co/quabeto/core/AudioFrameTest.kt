/*
 * Checks AudioFrame's wire format: an 8-byte header of seq and timestamp, each as a little-endian
 * Int, followed by the opus payload, and that reading back keeps high bytes unsigned.
 */
package za.co.quabeto.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioFrameTest {
  @Test fun packsAHeaderOfTwoLittleEndianIntsBeforeThePayload() {
    val opus = ByteArray(60) { it.toByte() }
    val f = AudioFrame.pack(0x01020304, 0x0A0B0C0D, opus)
    assertEquals(AudioFrame.HEADER_BYTES + 60, f.size)
    // Little-endian: 0x01020304 is stored as bytes 4, 3, 2, 1.
    assertArrayEquals(byteArrayOf(4, 3, 2, 1, 0x0D, 0x0C, 0x0B, 0x0A), f.copyOf(8))
    assertEquals(0x01020304, AudioFrame.seqOf(f))
    assertEquals(0x0A0B0C0D, AudioFrame.tsMsOf(f))
    assertArrayEquals(opus, AudioFrame.opusOf(f))
  }

  @Test fun highBytesReadBackWithoutSignExtension() {
    // 0xFF sits in the low byte; if sign-extended it would read back as -1.
    val f = AudioFrame.pack(0xFF, -2, ByteArray(0))
    assertEquals(0xFF, AudioFrame.seqOf(f))
    assertEquals(-2, AudioFrame.tsMsOf(f))
    assertEquals(0, AudioFrame.opusOf(f).size)
  }
}
