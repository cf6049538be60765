package devicesource

import app.device.source.CommandRunner
import ge.devtool.app.storage.AuditLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the online Android serials from the poller and runs info commands on devices.
 */
class DeviceLoader(
    private val scope: CoroutineScope,
    private val runner: CommandRunner,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * A concurrent set, so two threads reporting the same serial at once still get one audit line.
     * Entries are never removed, so a device that goes offline and returns is not logged again.
     */
    private val seen = ConcurrentHashMap.newKeySet<String>()

    /** Returns at once; only the first report of [serial] in this run is written to the audit log. */
    fun onDeviceSerial(serial: String) {
        // add() returns false when the serial is already present. This is the once-per-run rule.
        if (!seen.add(serial)) return
        // The file write runs on [dispatcher], off the poller's thread.
        scope.launch(dispatcher) {
            AuditLog.log("DEVICE", "Android device online", serial)
        }
    }

    /** The trimmed output of [command] run as a shell command on device [serial]. */
    suspend fun requestInfo(serial: String, command: String): String = withContext(dispatcher) {
        // The trim drops adb's trailing newline, so "getprop ro.product.model" gives "Pixel 7".
        runner.runCommand(serial, "shell", command).trim()
    }
}
