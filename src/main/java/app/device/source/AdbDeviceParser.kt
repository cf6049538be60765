package app.device.source

/**
 * Parses the output of `adb devices`.
 */
object AdbDeviceParser {

    /**
     * Serial is the first field and state the second, both as adb prints them.
     */
    data class Entry(val serial: String, val state: String)

    /**
     * One entry per "SERIAL<whitespace>STATE" line; the "List of devices attached" header, daemon
     * lines starting with "*" and blank lines are skipped.
     */
    fun parse(output: String): List<Entry> =
        output.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("*") && !it.startsWith("List of devices attached") }
            .mapNotNull { line ->
                val parts = line.split(Regex("\\s+"))
                // Lines with a single field are dropped. Fields after the second, such as those
                // `adb devices -l` adds, are ignored.
                if (parts.size >= 2) Entry(parts[0], parts[1]) else null
            }
}
