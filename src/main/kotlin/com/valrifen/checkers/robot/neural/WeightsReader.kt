package com.valrifen.checkers.robot.neural

/**
 * Parses a binary weights file. Little-endian throughout.
 *
 * Refuses anything it does not recognise rather than guessing.
 */
internal class WeightsReader(private val bytes: ByteArray) {

    private var at = 0

    fun read(): Network {
        // Refuses a file too short for the magic before comparing it.
        val magic = take(MAGIC.size)
        require(magic.contentEquals(MAGIC)) { "Not a weights file: the magic is ${magic.contentToString()}" }
        val version = u16()
        require(version == Network.FORMAT_VERSION) {
            "Weights file version $version can't be read; this code reads version ${Network.FORMAT_VERSION}"
        }

        val layerCount = u16()
        val equalCostDepth = u16()
        val flags = u16()
        // Only the PASSED bit may be set; any other bit refuses the file.
        if ((flags and PASSED.inv()) != 0) {
            throw IllegalArgumentException("Unknown weights file flags $flags")
        }
        // Signed.
        val outputMultiplier = i32()
        val outputShift = shift()

        // The model id is a u16 byte length followed by that many UTF-8 bytes.
        val modelId = take(u16()).decodeToString()

        // Network reads its first and last layers, so a file with zero layers is refused here.
        require(layerCount >= 1) { "A network needs at least one layer" }
        // Each layer's header is inputs, outputs, shift, in that order, all before any weights.
        val shape = List(layerCount) { Triple(u16(), u16(), shift()) } // inputs, outputs, shift

        // A layer's inputs are the previous layer's outputs, and the head has one output.
        for (index in 1 until layerCount) {
            require(shape[index].first == shape[index - 1].second) {
                "Layer ${index + 1} has ${shape[index].first} inputs, but layer $index has " +
                    "${shape[index - 1].second} outputs"
            }
        }
        require(shape.last().second == 1) { "The last layer has ${shape.last().second} outputs, not 1" }

        val layers = shape.map { (inputs, outputs, shift) ->
            require(inputs >= 1 && outputs >= 1) { "A layer has no inputs or no outputs" }
            // The layer's size is checked against what is left before its arrays are allocated.
            require(outputs * 4L + inputs * outputs * 2L <= bytes.size - at) {
                "The weights file is truncated at byte ${bytes.size}"
            }
            val biases = IntArray(outputs) { i32() }
            // Stored as u16 and reinterpreted as signed, so 0xFFFF reads as -1.
            val weights = ShortArray(inputs * outputs) { u16().toShort() }
            Network.Layer(inputs, outputs, shift, biases, weights)
        }

        // The checksum covers every byte before it, from the magic to the last weight.
        val expected = Crc32.of(bytes, 0, at)
        val checksum = i32()
        require(checksum == expected) { "The weights file fails its checksum" }
        // The checksum must be the file's last four bytes; anything after it refuses the file.
        require(at == bytes.size) { "${bytes.size - at} unexpected bytes after the weights file's checksum" }

        return Network(modelId, equalCostDepth, (flags and PASSED) != 0, outputMultiplier, outputShift, layers)
    }

    private fun take(count: Int): ByteArray {
        require(count <= bytes.size - at) { "The weights file is truncated at byte ${bytes.size}" }
        return bytes.copyOfRange(at, at + count).also { at += count }
    }

    // Bytes are signed in Kotlin; pull the value out as unsigned.
    private fun u8(): Int {
        require(at < bytes.size) { "The weights file is truncated at byte ${bytes.size}" }
        return bytes[at++].toInt() and 0xFF
    }

    private fun u16(): Int = u8() or (u8() shl 8)

    /**
     * Low half first; shifting the high half left 16 restores the sign bit.
     */
    private fun i32(): Int = u16() or (u16() shl 16)

    /** A shift, read as a u16 and refused above 31. */
    private fun shift(): Int = u16().also { require(it <= 31) { "A shift of $it is more than 31" } }

    private companion object {

        /** The flag bit saying the file passed. */
        const val PASSED = 1

        val MAGIC = "CKNN".encodeToByteArray()
    }
}
