package ge.devtool.app.storage

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

/**
 * Appends "time LEVEL tag: message" lines to app.log in the folder of the `devtool.home` property
 * (default `.devtool` in the user's home).
 */
object AppLogger {
    fun d(tag: String, message: String) = write("DEBUG", tag, message)

    fun i(tag: String, message: String) = write("INFO", tag, message)

    fun w(tag: String, message: String) = write("WARN", tag, message)

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        // When a throwable is given, its stack trace follows on new lines with the trailing
        // newline trimmed. Null adds nothing.
        val trace = throwable?.let { t -> "\n" + StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().trimEnd() }
        write("ERROR", tag, message + trace.orEmpty())
    }

    private fun write(level: String, tag: String, message: String) = append("app.log", "$level $tag: $message")

    /** Appends "time line" to [fileName] in the log folder, creating the folder when missing. */
    @Synchronized
    internal fun append(fileName: String, line: String) {
        // The folder is resolved on every line, so a devtool.home set after startup, as the tests
        // do, takes effect on the next write.
        val home = System.getProperty("devtool.home") ?: File(System.getProperty("user.home"), ".devtool").path
        val folder = File(home).apply { mkdirs() }
        File(folder, fileName).appendText("${LocalDateTime.now()} $line\n")
    }
}
