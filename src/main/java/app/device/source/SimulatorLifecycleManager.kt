/*
 * Boots and shuts down iOS simulators in the background, marking each udid as busy in a shared
 * state flow while its commands run. Each call returns at once, and the work runs in the given
 * scope on the given dispatcher. That work logs and audits the action, runs the simctl steps
 * through the runner, pauses a second and then calls onChanged. The finally block clears the udid
 * whether the steps succeed or throw.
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
import kotlin.time.Duration.Companion.milliseconds

class SimulatorLifecycleManager(
    private val scope: CoroutineScope,
    private val udids: MutableStateFlow<Set<String>>,
    private val onChanged: () -> Unit,
    private val runner: CommandRunner,
    private val dispatcher: CoroutineDispatcher,
) {
    fun boot(udid: String) {
        scope.launch(dispatcher) {
            AppLogger.i("SimulatorLifecycleManager", "bootSimulator: udid=$udid")
            AuditLog.log("DEVICE", "Boot iOS simulator", udid)
            // update retries its lambda atomically, so concurrent calls for different udids keep
            // each other's entries.
            udids.update { it + udid }
            try {
                runner.runProcess(listOf("xcrun", "simctl", "boot", udid))
                runner.runProcess(listOf("open", "-a", "Simulator"))
                delay(1000.milliseconds)
                // Skipped when a command throws, so listeners are not notified on failure.
                onChanged()
                AppLogger.i("SimulatorLifecycleManager", "bootSimulator: done udid=$udid")
            } catch (e: Exception) {
                AppLogger.e("SimulatorLifecycleManager", "bootSimulator FAILED: ${e.message}", e)
            } finally {
                // Runs on success, failure or cancellation, so a thrown command does not leave the
                // udid marked busy.
                udids.update { it - udid }
            }
        }
    }

    fun shutdown(udid: String) {
        scope.launch(dispatcher) {
            AppLogger.i("SimulatorLifecycleManager", "shutdownSimulator: udid=$udid")
            AuditLog.log("DEVICE", "Shutdown iOS simulator", udid)
            udids.update { it + udid }
            try {
                runner.runProcess(listOf("xcrun", "simctl", "shutdown", udid))
                delay(1000.milliseconds)
                onChanged()
                AppLogger.i("SimulatorLifecycleManager", "shutdownSimulator: done udid=$udid")
            } catch (e: Exception) {
                AppLogger.e("SimulatorLifecycleManager", "shutdownSimulator FAILED: ${e.message}", e)
            } finally {
                udids.update { it - udid }
            }
        }
    }
}
