/*
 * Implements CommandRunner by handing most calls straight to shared process and adb utilities.
 * Only runForExitCode builds and starts its own process.
 */
package app.device.source

import ge.devtool.app.util.AdbCommandRunner
import ge.devtool.app.util.ProcessRunner

object SystemCommandRunner : CommandRunner {
    override fun runCommand(serial: String?, vararg args: String) = AdbCommandRunner.runCommand(serial, *args)

    override fun runProcess(command: List<String>) = ProcessRunner.runBlocking(command, mergeErrorStream = true)

    override fun runShell(command: String) = ProcessRunner.resolveCommand(command)

    // Starts the process detached with its output discarded and returns its pid.
    override fun runForExitCode(command: List<String>): Long {
        val process =
            ProcessRunner.configure(ProcessBuilder(command))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        // Closing stdin right after start gives the child end-of-input at once instead of an open
        // pipe.
        process.outputStream.close()
        // Returned without waiting, so the child may still be running.
        return process.pid()
    }

    override suspend fun listSimulatorNames(runtimeId: String?) = AdbCommandRunner.listSimulators(runtimeId)

    override suspend fun sendTap(udid: String?, x: Int, y: Int) = AdbCommandRunner.sendTap(udid, x, y)
}
