package ge.devtool.app.util

import java.io.File

/**
 * Finds and runs the external tools (adb, emulator, xcrun…), looking in the Android SDK's folders
 * before PATH.
 */
object ProcessRunner {

    /** `platform-tools` and `emulator` of $ANDROID_HOME, else of $ANDROID_SDK_ROOT. */
    private fun sdkFolders(): List<File> {
        // ANDROID_HOME wins when both are set. With neither set, only PATH is searched.
        val sdk = System.getenv("ANDROID_HOME") ?: System.getenv("ANDROID_SDK_ROOT") ?: return emptyList()
        return listOf(File(sdk, "platform-tools"), File(sdk, "emulator"))
    }

    /**
     * The absolute path of the first executable called [name] in the SDK folders, then in PATH;
     * [name] unchanged when there is none, so that starting it fails with "Cannot run program".
     */
    fun resolveCommand(name: String): String {
        // Empty PATH entries are dropped, so the current directory is never searched by accident.
        val path = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
        return (sdkFolders() + path)
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath ?: name
    }

    /** Puts the SDK folders in front of the child's PATH. */
    fun configure(builder: ProcessBuilder): ProcessBuilder {
        val env = builder.environment()
        // If the child had no PATH, it gets only the SDK folders.
        env["PATH"] = (sdkFolders().map { it.path } + listOfNotNull(env["PATH"])).joinToString(File.pathSeparator)
        return builder
    }

    /**
     * Runs [command] to its end and returns its exit code and output; stderr is merged into the
     * output when [mergeErrorStream] is set, else discarded. A failure to start is thrown.
     */
    fun runBlocking(command: List<String>, mergeErrorStream: Boolean = false): ProcessOutput {
        val builder = configure(ProcessBuilder(command))
        // Stderr is discarded rather than left in a pipe nobody reads, which could fill and stall
        // the child.
        if (mergeErrorStream) builder.redirectErrorStream(true) else builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        // Closing stdin gives a tool that reads input an immediate end of input instead of a wait.
        process.outputStream.close()
        // All output is read before waitFor. Waiting first could deadlock once the output fills
        // the pipe buffer.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        return ProcessOutput(process.waitFor(), output)
    }
}
