/*
 * Packs and reads audio frames: an 8-byte header holding a sequence number and a millisecond
 * timestamp, each a little-endian 32-bit int, followed by the Opus bytes.
 */
package za.co.quabeto.core

/**
 * Audio frame: 8-byte header (seq, tsMs) followed by the Opus payload.
 * All ints are little-endian.
 */
object AudioFrame {
    const val HEADER_BYTES = 8

    fun pack(seq: Int, tsMs: Int, opus: ByteArray): ByteArray {
        val out = ByteArray(HEADER_BYTES + opus.size)
        putU32LE(out, 0, seq)
        putU32LE(out, 4, tsMs)
        opus.copyInto(out, HEADER_BYTES)
        return out
    }

    fun seqOf(frame: ByteArray): Int    = getU32LE(frame, 0)
    fun tsMsOf(frame: ByteArray): Int   = getU32LE(frame, 4)
    /**
     * Copies everything after the header, so an 8-byte frame gives an empty array and a shorter
     * one throws.
     */
    fun opusOf(frame: ByteArray): ByteArray =
        frame.copyOfRange(HEADER_BYTES, frame.size)

    private fun putU32LE(b: ByteArray, o: Int, v: Int) {
        b[o]   = (v          and 0xff).toByte()
        b[o+1] = (v ushr  8  and 0xff).toByte()
        b[o+2] = (v ushr 16  and 0xff).toByte()
        b[o+3] = (v ushr 24  and 0xff).toByte()
    }

    /**
     * Masking each byte with 0xff stops sign extension: bytes ff 00 00 00 give 255, not -1.
     */
    private fun getU32LE(b: ByteArray, o: Int): Int =
        (b[o].toInt()   and 0xff)       or
        ((b[o+1].toInt() and 0xff) shl 8)  or
        ((b[o+2].toInt() and 0xff) shl 16) or
        ((b[o+3].toInt() and 0xff) shl 24)
}
