/*
 * Exposes device discovery and simulator/emulator lifecycle through read-only StateFlows, handing
 * each mutable backing flow to the collaborator that writes it. The poller fills devices, scanning
 * and selection, and the system device source fills missing-tool categories. Both lifecycle
 * managers share the serial set. Serials the poller reports go on to the loader, and both
 * lifecycle managers get a callback that makes the poller refresh.
 */
package ge.devtool.app.device

import app.device.source.CommandRunner
import devicesource.DeviceLoader
import app.device.source.DevicePoller
import app.device.source.EmulatorLifecycleManager
import app.device.source.MissingTool
import app.device.source.SimulatorLifecycleManager
import app.device.source.SystemCommandRunner
import app.device.source.SystemDeviceSource
import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinates connected-device discovery and simulator/emulator lifecycle.
 *
 * Owns the device, scanning, missing-tool, selection and serial StateFlows and delegates the work
 * to [DevicePoller], [DeviceLoader], [SimulatorLifecycleManager] and [EmulatorLifecycleManager],
 * which run their commands through the given [CommandRunner].
 */
class DeviceManager(
    private val scope: CoroutineScope,
    private val nameProvider: () -> String,
    runner: CommandRunner,
    dispatcher: CoroutineDispatcher,
) {
    /** Constructor that defaults to the system command runner + Dispatchers.IO. */
    constructor(scope: CoroutineScope, nameProvider: () -> String) : this(
        scope,
        nameProvider,
        SystemCommandRunner,
        Dispatchers.IO,
    )

    /**
     * Written by the poller, which receives this mutable flow; callers only see the read-only view
     * below.
     */
    private val _devices = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    val devices: StateFlow<List<ConnectedDevice>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /**
     * Filled by the SystemDeviceSource built for the poller.
     */
    private val _categories = MutableStateFlow<Set<MissingTool>>(emptySet())
    val categories: StateFlow<Set<MissingTool>> = _categories.asStateFlow()

    /**
     * Both selectDevice and the poller can replace this value, so the last write wins; null means
     * nothing is selected.
     */
    private val _selectedDevice = MutableStateFlow<ConnectedDevice?>(null)
    val selectedDevice: StateFlow<ConnectedDevice?> = _selectedDevice.asStateFlow()

    /**
     * One set is shared by both lifecycle managers, so simulator and emulator serials end up in
     * the same flow.
     */
    private val _serials = MutableStateFlow<Set<String>>(emptySet())
    val serials: StateFlow<Set<String>> = _serials.asStateFlow()

    fun selectDevice(device: ConnectedDevice) {
        _selectedDevice.value = device
    }

    /**
     * Declared before poller so it is already initialised by the time the poller's onSerial lambda
     * can reach it.
     */
    private val deviceLoader = DeviceLoader(scope, runner, dispatcher)

    /** Each serial reported by the poller is handed to [deviceLoader]. */
    private val poller = DevicePoller(
        scope = scope,
        devices = _devices,
        busy = _scanning,
        selected = _selectedDevice,
        fetcher = SystemDeviceSource(_categories, runner),
        onSerial = { serial -> deviceLoader.onDeviceSerial(serial) },
    )

    // ── simulator / emulator lifecycle ───────────────────────────────

    private val simulatorManager = SimulatorLifecycleManager(scope, _serials, { stopMonitoring() }, runner, dispatcher)

    /**
     * Both managers' callbacks run stopMonitoring, which asks the poller to refresh rather than
     * stopping it.
     */
    private val emulatorManager = EmulatorLifecycleManager(scope, _serials, { stopMonitoring() }, runner, dispatcher)

    /** Starts device polling. */
    fun startMonitoring() {
        poller.start()
    }

    fun stopMonitoring() {
        poller.refresh()
    }

    fun watchSerial(serial: String) {
        simulatorManager.boot(serial)
    }

    fun unwatchSerial(serial: String) {
        simulatorManager.shutdown(serial)
    }

    /**
     * Takes an AVD name, not a serial; the emulator is booted from that name.
     */
    fun trackSerial(avdName: String) {
        emulatorManager.bootEmulator(avdName)
    }

    fun untrackSerial(serial: String) {
        emulatorManager.shutdownEmulator(serial)
    }

    /**
     * Suspends until the loader answers for this serial and command, and returns that result
     * unchanged.
     */
    suspend fun requestInfo(serial: String, command: String) =
        deviceLoader.requestInfo(serial, command)
}
