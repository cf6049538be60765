package app.device.source

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Default [ConnectedDeviceProvider]: shells out to `adb` and `xcrun`.
 *
 * - Each lookup catches its own errors and falls back to an empty list.
 *
 * - Missing-tool detection: on failure the offending
 *   [MissingTool.ADB_MISSING] / [MissingTool.XCODE_MISSING] is added to the
 *   shared issue set; on success it's removed.
 *
 * - ADB devices, available AVDs, iOS simulators and physical iOS devices
 *   are fetched in parallel.
 */
class SystemDeviceSource(
    private val issues: MutableStateFlow<Set<MissingTool>>,
    private val runner: CommandRunner = SystemCommandRunner,
    private val xcodeEnabled: Boolean = XcodeEnvironment.isMacOs,
) : ConnectedDeviceProvider {

    override suspend fun listConnectedDevices(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        val android = async { fetchAdbDevices() }
        val avds = async { fetchAvailableAvds() }
        val iosSims = async { fetchIosSimulators() }
        val iosPhysical = async { fetchIosPhysicalDevices() }

        val adbDevices = android.await()
        val availableAvds = avds.await()
        val simulators = iosSims.await()
        val physicalDevices = iosPhysical.await()
        // Order is Android (physical, running emulators, shutdown AVDs), then simulators, then
        // physical iOS devices.
        mergeEmulators(adbDevices, availableAvds) + simulators + physicalDevices
    }

    /**
     * For each running emulator (serial starts with "emulator-"), ask ADB for
     * its AVD name. Add AVDs that have no running instance as "Shutdown" entries.
     */
    private suspend fun mergeEmulators(
        adbDevices: List<ConnectedDevice>,
        availableAvds: List<String>,
    ): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        // For each running emulator, ask ADB for its AVD name.
        val running = adbDevices.filter { it.serial.startsWith("emulator-") }
        // Non-emulator serials pass through untouched and stay first in the merged result.
        val nonEmulators = adbDevices.filter { !it.serial.startsWith("emulator-") }

        // Keyed by the ConnectedDevice itself, so two emulators with equal fields would collapse
        // into one entry; serials differ per emulator, so in practice each gets its own name.
        val avdNames = running
            .map { async { it to resolveAvdName(it.serial) } }
            .awaitAll()
            .toMap()

        val enrichedRunning = running.map { dev ->
            dev.copy(avdName = avdNames[dev])
        }

        // AVDs that are defined but have no running instance → Shutdown.
        val runningAvdNames = avdNames.values.filterNotNull().toSet()
        // An AVD whose running instance failed to report a name is not in runningAvdNames, so it
        // also appears here as Shutdown alongside its running entry.
        val shutdown = availableAvds
            .filter { avd -> avd !in runningAvdNames }
            .map { avd ->
                ConnectedDevice(
                    serial = "avd:$avd",
                    state = "Shutdown",
                    platform = DevicePlatform.ANDROID,
                    model = avd.replace('_', ' '),
                    avdName = avd,
                )
            }

        nonEmulators + enrichedRunning + shutdown
    }

    private fun resolveAvdName(serial: String): String? {
        return try {
            val output = runner.runCommand(serial, "emu", "avd", "name")
            // The console echoes "OK" after the name; blank lines and that acknowledgement are
            // skipped so the first remaining line is the AVD name, or null when none is printed.
            val name = output.lines().firstOrNull { it.isNotBlank() && it != "OK" }?.trim()
            AppLogger.d("SystemDeviceSource", "resolveAvdName($serial) = $name")
            name
        } catch (e: Exception) {
            AppLogger.w("SystemDeviceSource", "resolveAvdName($serial) FAILED: ${e.message}")
            null
        }
    }

    /**
     * Runs `emulator -list-avds` to get all defined AVD names (running or not).
     * The emulator binary's path comes from [CommandRunner.runShell].
     */
    private fun fetchAvailableAvds(): List<String> {
        return try {
            val emuBinary = runner.runShell("emulator")
            val output = runner.runProcess(listOf(emuBinary, "-list-avds"))
            if (output.exitCode != 0) {
                AppLogger.w("SystemDeviceSource", "fetchAvailableAvds exitCode=${output.exitCode} (cmd=$emuBinary)")
                return emptyList()
            }
            output.stdout
                .lines()
                .map { it.trim() }
                .filter {
                    // Emulator diagnostics share stdout with the AVD list; these prefixes and any
                    // line containing a space are dropped so only bare names remain.
                    it.isNotBlank() &&
                    !it.startsWith("INFO") &&
                    !it.startsWith("WARNING") &&
                    !it.startsWith("ERROR") &&
                    !it.startsWith("PANIC") &&
                    !it.startsWith("Android") &&
                    !it.contains(" ")  // AVD names never have spaces; this excludes emulator log lines
                }
        } catch (e: Exception) {
            AppLogger.e("SystemDeviceSource", "fetchAvailableAvds FAILED: ${e.message}", e)
            emptyList()
        }
    }

    private suspend fun fetchAdbDevices(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        try {
            val output = runner.runCommand(null, "devices")
            val parsed = AdbDeviceParser.parse(output)
            val devices = parsed.map { ConnectedDevice(serial = it.serial, state = it.state, platform = DevicePlatform.ANDROID) }
            // Cleared before the per-device detail fetches, so a detail failure never reinstates
            // the missing-ADB flag.
            issues.update { it - MissingTool.ADB_MISSING }
            // Fetch detailed props for online devices in parallel.
            devices.map { dev ->
                async { if (dev.isOnline) fetchDeviceDetails(dev) else dev }
            }.awaitAll()
        } catch (e: Exception) {
            AppLogger.e("SystemDeviceSource", "fetchAdbDevices FAILED: ${e.message}", e)
            // Only a failure to launch the binary marks ADB as missing; other errors leave the
            // issue set unchanged, so a prior flag persists.
            if (e.message?.contains("Cannot run program") == true) {
                issues.update { it + MissingTool.ADB_MISSING }
            }
            emptyList()
        }
    }

    private suspend fun fetchIosSimulators(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        try {
            val result = runner.runProcess(listOf("xcrun", "simctl", "list", "devices", "--json"))
            if (result.exitCode != 0) {
                AppLogger.w("SystemDeviceSource", "xcrun simctl exitCode=${result.exitCode}")
                // Flag missing Xcode when the output matches the known pattern.
                if (xcodeEnabled && XcodeEnvironment.xcodeErrorRegex.containsMatchIn(result.stdout)) {
                    issues.update { it + MissingTool.XCODE_MISSING }
                }
                return@withContext emptyList()
            }
            // Cleared before parsing, so a JSON parse failure below still leaves Xcode marked as
            // present.
            issues.update { it - MissingTool.XCODE_MISSING }
            DeviceJsonParser.parseDevices(result.stdout)
        } catch (e: Exception) {
            AppLogger.e("SystemDeviceSource", "fetchIosSimulators FAILED: ${e.message}", e)
            if (xcodeEnabled && e.message?.contains("Cannot run program") == true) {
                issues.update { it + MissingTool.XCODE_MISSING }
            }
            emptyList()
        }
    }

    /**
     * Lists physical iOS devices using `xcrun devicectl list devices`.
     * Returns an empty list when devicectl is not available.
     */
    private suspend fun fetchIosPhysicalDevices(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        var tmp: File? = null
        try {
            tmp = File.createTempFile("devicectl", ".json")
            val result = runner.runProcess(listOf("xcrun", "devicectl", "list", "devices", "-j", tmp.absolutePath))
            // devicectl writes its JSON to the file rather than stdout; a missing file means it
            // produced no result.
            if (result.exitCode != 0 || !tmp.exists()) {
                AppLogger.d("SystemDeviceSource", "devicectl not available (exit=${result.exitCode}), skipping physical iOS")
                return@withContext emptyList()
            }
            DeviceJsonParser.parseDeviceArray(tmp.readText())
        } catch (e: Exception) {
            AppLogger.d("SystemDeviceSource", "fetchIosPhysicalDevices: not available (${e.message})")
            emptyList()
        } finally {
            // Runs on every path, including the early return, so the temp file is removed whenever
            // it was created.
            tmp?.delete()
        }
    }

    private suspend fun fetchDeviceDetails(device: ConnectedDevice): ConnectedDevice = withContext(Dispatchers.IO) {
        try {
            // Read every shell prop we need in one adb invocation, one per line.
            val cmd = "echo RELEASE=\$(getprop ro.build.version.release)\n" +
                "echo SDK=\$(getprop ro.build.version.sdk)\n" +
                "echo MODEL=\$(getprop ro.product.model)\n" +
                "echo MFR=\$(getprop ro.product.manufacturer)\n" +
                "echo ABI=\$(getprop ro.product.cpu.abi)\n" +
                "wm size"
            // One adb round-trip per device; output lines look like "SDK=34", parsed into a
            // key/value map below.
            val out = runner.runCommand(device.serial, "shell", cmd)
            val lines = out.lines()
            val props = mutableMapOf<String, String>()
            for (line in lines) {
                val idx = line.indexOf('=')
                // Requires idx > 0 so lines with no key, such as "=x" or lines without '=', are
                // ignored; a duplicate key keeps the last value.
                if (idx > 0) props[line.substring(0, idx).trim()] = line.substring(idx + 1).trim()
            }
            // "wm size" prints "Physical size: 1080x2400" and possibly an override line; only the
            // first line containing "size:" is used, yielding "1080x2400".
            val resolution = lines.firstOrNull { it.contains("size:", ignoreCase = true) }
                ?.let { Regex("""\d+x\d+""").find(it)?.value }
            device.copy(
                androidRelease = props["RELEASE"]?.takeIf { it.isNotBlank() },
                androidSdk = props["SDK"]?.takeIf { it.isNotBlank() },
                model = props["MODEL"]?.takeIf { it.isNotBlank() },
                manufacturer = props["MFR"]?.takeIf { it.isNotBlank() },
                cpuAbi = props["ABI"]?.takeIf { it.isNotBlank() },
                resolution = resolution,
            )
        } catch (e: Exception) {
            AppLogger.w("SystemDeviceSource", "fetchDeviceDetails(${device.serial}) FAILED: ${e.message}")
            // On any failure the device is returned without details rather than dropped from the
            // list.
            device
        }
    }
}
