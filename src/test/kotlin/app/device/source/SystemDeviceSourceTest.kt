/*
 * Checks how SystemDeviceSource reports a missing Xcode in a shared issues flow, using a runner
 * whose simctl answer can be swapped between calls.
 */
package app.device.source

import ge.devtool.app.util.ProcessOutput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SystemDeviceSourceTest {

    /** Answers simctl with [simctl]; adb, emulator and devicectl find nothing. */
    private class ToolsRunner(var simctl: ProcessOutput) : CommandRunner {
        /**
         * Only the adb header, so no Android device is found.
         */
        override fun runCommand(serial: String?, vararg args: String) = "List of devices attached\n"
        override fun runShell(command: String) = command
        override fun runForExitCode(command: List<String>) = 0L
        override fun runProcess(command: List<String>) =
            if (command.take(2) == listOf("xcrun", "simctl")) simctl else ProcessOutput(1, "")
        override suspend fun listSimulatorNames(runtimeId: String?) = Result.success(emptyList<String>())
        override suspend fun sendTap(udid: String?, x: Int, y: Int) = Result.success(Unit)
    }

    @Test
    fun `xcode is reported missing on its error text when enabled, and cleared once simctl runs`() = runBlocking {
        val issues = MutableStateFlow<Set<MissingTool>>(emptySet())
        val runner = ToolsRunner(ProcessOutput(72, "xcrun: error: unable to find utility \"simctl\", not a developer tool"))

        // With xcodeEnabled false, the simctl error text is not reported.
        SystemDeviceSource(issues, runner, xcodeEnabled = false).listConnectedDevices()
        assertEquals(emptySet<MissingTool>(), issues.value)
        SystemDeviceSource(issues, runner, xcodeEnabled = true).listConnectedDevices()
        assertEquals(setOf(MissingTool.XCODE_MISSING), issues.value)

        // A successful simctl run on the same flow removes the earlier XCODE_MISSING.
        runner.simctl = ProcessOutput(0, """{"devices": {}}""")
        SystemDeviceSource(issues, runner, xcodeEnabled = true).listConnectedDevices()
        assertEquals(emptySet<MissingTool>(), issues.value)
    }
}
