package com.valrifen.checkers.robot.neural

/**
 * CRC-32 (the zlib/PNG polynomial), checking a weights file for damage.
 *
 * Integrity, not security: a file whose checksum fails does not match what was written.
 */
internal object Crc32 {

    /** CRC-32 over `bytes[from until until]`. */
    fun of(bytes: ByteArray, from: Int, until: Int): Int {
        // Starting from all ones and inverting the result at the end makes this the standard zlib
        // CRC-32, not a bare polynomial remainder.
        var crc = -1
        for (index in from until until) {
            crc = TABLE[(crc xor bytes[index].toInt()) and 0xFF] xor (crc ushr 8)
        }
        return crc.inv()
    }

    private val TABLE = IntArray(256) { byte ->
        var c = byte
        // The reflected, LSB-first table: each entry is its byte shifted through eight polynomial
        // divisions.
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor POLYNOMIAL else c ushr 1 }
        c
    }

    /** `0xEDB88320` as a signed int: the zlib polynomial. */
    private const val POLYNOMIAL = 0xEDB88320.toInt()
}
