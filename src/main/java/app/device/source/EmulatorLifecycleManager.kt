/*
 * Starts and stops emulators on background coroutines, keeping a name in the shared
 * running-emulators set while each operation is in progress. Both operations follow the same
 * order: log and audit, add the marker, run the command through the runner, wait a fixed time,
 * call the refresh callback, then remove the marker in finally so it clears on failure too. Caught
 * exceptions are logged, not rethrown.
 */
package app.device.source

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Because runningEmulators is a set, two overlapping calls for the same name share one entry, and
 * the first call to finish removes it while the other is still running.
 */
class EmulatorLifecycleManager(
    private val scope: CoroutineScope,
    private val runningEmulators: MutableStateFlow<Set<String>>,
    private val onRefresh: () -> Unit,
    private val runner: CommandRunner,
    private val dispatcher: CoroutineDispatcher,
) {

    fun bootEmulator(avdName: String) {
        scope.launch(dispatcher) {
            AppLogger.i("EmulatorLifecycleManager", "bootEmulator: avdName=$avdName")
            AuditLog.log("DEVICE", "Boot Android emulator", details = "avd=$avdName")
            // Mark the AVD as busy while it boots
            runningEmulators.update { it + avdName }
            try {
                // The text returned for "emulator" is used as the executable in the launch command
                // below.
                val exe = runner.runShell("emulator")
                AppLogger.d("EmulatorLifecycleManager", "bootEmulator: resolved emulator=$exe")
                val pid = runner.runForExitCode(listOf(exe, "-avd", avdName))
                AppLogger.i("EmulatorLifecycleManager", "bootEmulator: emulator process started pid=$pid")
                // Give the emulator a moment before refreshing
                delay(5000)
                onRefresh()
                AppLogger.i("EmulatorLifecycleManager", "bootEmulator: refresh done for avd=$avdName")
            } catch (e: Exception) {
                AppLogger.e("EmulatorLifecycleManager", "bootEmulator FAILED: ${e.message}", e)
            } finally {
                // Clear the busy marker
                runningEmulators.update { it - avdName }
            }
        }
    }

    /**
     * The busy marker here is the device serial, not an AVD name, so the shared set can hold both
     * kinds of keys.
     */
    fun shutdownEmulator(serial: String) {
        scope.launch(dispatcher) {
            AppLogger.i("EmulatorLifecycleManager", "shutdownEmulator: serial=$serial")
            AuditLog.log("DEVICE", "Shutdown Android emulator", serial = serial)
            runningEmulators.update { it + serial }
            try {
                runner.runCommand(serial, "emu", "kill")
                // A fixed two-second wait, shorter than the five seconds used after a boot, runs
                // before the device list is refreshed.
                delay(2000)
                onRefresh()
                AppLogger.i("EmulatorLifecycleManager", "shutdownEmulator: done serial=$serial")
            } catch (e: Exception) {
                AppLogger.e("EmulatorLifecycleManager", "shutdownEmulator FAILED: ${e.message}", e)
            } finally {
                runningEmulators.update { it - serial }
            }
        }
    }
}
