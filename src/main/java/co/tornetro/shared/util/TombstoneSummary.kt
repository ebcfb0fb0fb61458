/*
 * Turns a serialized native crash tombstone into a short text report by decoding the protobuf wire
 * format by hand through a private cursor class. render makes one pass over the top-level message,
 * recording the crashing thread id, command line, signal and abort message, and keeping every
 * thread map entry as a sub-cursor because the id may come after the threads. After the pass it
 * picks the thread whose key equals that id and prints its name and frames. Nested messages are
 * read through sub-cursors over the same byte array, so each is decoded only when it is rendered.
 */
package co.tornetro.shared.util

/**
 * Renders a native crash tombstone (protobuf) into a short, crash-reporter style backtrace by
 * decoding the wire format directly.
 *
 * `tombstone_proto.proto` field numbers used:
 *
 * Tombstone:        6 tid · 9 cmdline · 10 signal_info · 14 abort_message · 16 threads (map entry: 1 key · 2 value)
 * Thread:           2 name · 4 current_backtrace[]
 * BacktraceFrame:   1 rel_pc · 4 function_name · 5 function_offset · 6 file_name · 8 build_id
 * Signal:           2 name · 4 code_name · 8 has_fault_address · 9 fault_address
 */
object TombstoneSummary {

    // Tombstone
    private const val T_TID = 6
    private const val T_CMDLINE = 9
    private const val T_SIGNAL = 10
    private const val T_ABORT_MESSAGE = 14
    private const val T_THREADS = 16

    // Thread
    private const val TH_NAME = 2
    private const val TH_FRAMES = 4

    // BacktraceFrame
    private const val F_REL_PC = 1
    private const val F_FUNCTION_NAME = 4
    private const val F_FUNCTION_OFFSET = 5
    private const val F_FILE_NAME = 6
    private const val F_BUILD_ID = 8

    // Signal (used nested inside T_SIGNAL)
    private const val S_NAME = 2
    private const val S_CODE_NAME = 4
    private const val S_HAS_FAULT_ADDRESS = 8
    private const val S_FAULT_ADDRESS = 9

    /** Renders [data] as a crash-reporter style backtrace, or null if the crashing thread is not found. */
    fun render(data: ByteArray, maxFrames: Int): String? {
        val whole = Reader(data, 0, data.size)
        // Stays -1 until the tid field is read.
        var tid = -1L
        var cmdline: String? = null
        var signal = ""
        var abort: String? = null
        // Threads are map entries keyed by thread id; only the crashing thread (key == tid) is rendered.
        val candidates = ArrayList<Pair<Long, Reader>>()
        while (whole.more()) {
            val (field, wire) = whole.tag()
            when {
                field == T_TID && wire == 0 -> tid = whole.varint()
                field == T_ABORT_MESSAGE && wire == 2 -> abort = whole.string()
                // Later occurrences fail this guard and fall through to skip, so only the first
                // cmdline value is printed.
                field == T_CMDLINE && wire == 2 && cmdline == null -> cmdline = whole.string()
                // A missing signal field leaves signal empty, and the report still prints an empty
                // "signal: " line.
                field == T_SIGNAL && wire == 2 -> signal = renderSignal(whole.bytes())
                field == T_THREADS && wire == 2 -> {
                    val t = whole.bytes()
                    var id = -1L
                    var value: Reader? = null
                    while (t.more()) {
                        val (f, w) = t.tag()
                        when {
                            // Each map entry is its own small message: key as varint field 1,
                            // thread message as length-delimited field 2.
                            f == 1 && w == 0 -> id = t.varint()
                            f == 2 && w == 2 -> value = t.bytes()
                            else -> t.skip(w)
                        }
                    }
                    // An entry with no value is dropped; an entry with no key is kept under id -1.
                    value?.let { candidates.add(id to it) }
                }
                else -> whole.skip(wire)
            }
        }
        // Only the first entry whose key matches tid is used, and with no match the whole render
        // returns null.
        val thread = candidates.firstOrNull { it.first == tid }?.second
            ?: return null

        return buildString {
            cmdline?.let { append("cmdline: ").append(it).append('\n') }
            append("signal: ").append(signal).append('\n')
            // The abort message is cut to 2000 characters.
            abort?.let { append("abort: ").append(it.take(2000)).append('\n') }
            appendRenderedThread(thread, maxFrames)
        }
    }

    /** Appends the thread name and up to [maxFrames] frames, then a count of the omitted frames. */
    private fun StringBuilder.appendRenderedThread(r: Reader, maxFrames: Int) {
        var count = 0
        while (r.more()) {
            val (field, wire) = r.tag()
            when {
                field == TH_NAME && wire == 2 -> append("thread: ").append(r.string()).append('\n')
                field == TH_FRAMES && wire == 2 -> {
                    val frame = r.bytes()
                    if (count < maxFrames) append(renderFrame(count, frame)).append('\n')
                    // With maxFrames 48 and 60 frames, 48 lines are printed and the line after the
                    // loop reads "… 12 more frames".
                    count++ // counts frames past the cap too
                }
                else -> r.skip(wire)
            }
        }
        if (count > maxFrames) append("… ${count - maxFrames} more frames\n")
    }

    private fun renderSignal(r: Reader): String {
        var name = ""
        var code = ""
        var hasFault = false
        var fault = 0L
        while (r.more()) {
            val (field, wire) = r.tag()
            when {
                field == S_NAME && wire == 2 -> name = r.string()
                field == S_CODE_NAME && wire == 2 -> code = r.string()
                field == S_HAS_FAULT_ADDRESS && wire == 0 -> hasFault = r.varint() != 0L
                field == S_FAULT_ADDRESS && wire == 0 -> fault = r.varint()
                else -> r.skip(wire)
            }
        }
        // For name SIGSEGV, code SEGV_MAPERR and fault 4096 this gives "SIGSEGV (SEGV_MAPERR)
        // fault addr 0x1000"; with both names absent it is " ()".
        return "$name ($code)" + if (hasFault) " fault addr 0x${java.lang.Long.toHexString(fault)}" else ""
    }

    private fun renderFrame(i: Int, r: Reader): String {
        var relPc = 0L
        var functionName = ""
        var functionOffset = 0L
        var fileName = ""
        var buildId = ""
        while (r.more()) {
            val (field, wire) = r.tag()
            when {
                field == F_REL_PC && wire == 0 -> relPc = r.varint()
                field == F_FUNCTION_NAME && wire == 2 -> functionName = r.string()
                field == F_FUNCTION_OFFSET && wire == 0 -> functionOffset = r.varint()
                field == F_FILE_NAME && wire == 2 -> fileName = r.string()
                field == F_BUILD_ID && wire == 2 -> buildId = r.string()
                else -> r.skip(wire)
            }
        }
        // A frame with function "f" and offset 12 gets " (f+12)"; the offset is printed in
        // decimal.
        val func = if (functionName.isNotEmpty()) " ($functionName+$functionOffset)" else ""
        val build = if (buildId.isNotEmpty()) " (BuildId: $buildId)" else ""
        // Strip the /data/app/ prefix and the two directory levels after it.
        val shortFile = fileName.substringAfterLast("/data/app/").let { sub ->
            if (sub == fileName) fileName else "…/" + sub.substringAfter("/").substringAfter("/")
        }
        // Frame 3 with rel_pc 0x1a2b renders as "#03 pc 0000000000001a2b  …/lib/x.so (f+12)", pc
        // zero-padded to 16 hex digits.
        return "#%02d pc %016x  %s%s%s".format(i, relPc, shortFile, func, build)
    }

    /** Cursor over a byte array, decoding protobuf wire-format primitives. */
    private class Reader(val b: ByteArray, var pos: Int, val end: Int) {
        /**
         * end is exclusive, so a sub-cursor never reads past its own message.
         */
        fun more(): Boolean = pos < end
        /**
         * Seven low bits per byte, least significant group first, until a byte without the high
         * bit; bytes 0x96 0x01 give 22 + (1 shl 7) = 150.
         */
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val byte = b[pos++].toLong()
                result = result or ((byte and 0x7FL) shl shift)
                if (byte and 0x80L == 0L) return result
                shift += 7
            }
        }
        /**
         * The low three bits are the wire type and the rest the field number; tag value 82 gives
         * field 10, wire 2, the signal message.
         */
        fun tag(): Pair<Int, Int> { val v = varint(); return (v ushr 3).toInt() to (v and 7).toInt() }
        /**
         * The sub-cursor shares the array without copying, and this cursor jumps past the payload
         * so the next tag is read correctly.
         */
        fun bytes(): Reader { val len = varint().toInt(); val sub = Reader(b, pos, pos + len); pos += len; return sub }
        /**
         * Decodes the length-delimited range as UTF-8, advancing past it through bytes().
         */
        fun string(): String { val r = bytes(); return String(b, r.pos, r.end - r.pos, Charsets.UTF_8) }
        /**
         * Only wire types 0, 1, 2 and 5 can be skipped; any other throws IllegalStateException
         * from error(), which readTombstone catches.
         */
        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                1 -> pos += 8          // 64-bit
                2 -> {                 // length-delimited
                    val len = varint().toInt()
                    pos += len
                }
                5 -> pos += 4          // 32-bit
                else -> error("wire $wire")
            }
        }
    }
}
