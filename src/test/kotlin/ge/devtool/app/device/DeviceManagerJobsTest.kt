/*
 * End-to-end tests of DeviceManager against the stubs/ tools, which read device files under
 * STUB_STATE. Helpers write those files, the test starts or refreshes monitoring, then blocks
 * until a state flow reaches the expected value. Each test begins with empty state and log
 * folders, and audit.log under devtool.home is read to check the recorded device events.
 */
package ge.devtool.app.device

import app.device.source.CommandRunner
import app.device.source.MissingTool
import app.device.source.SystemCommandRunner
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * One test per job, through DeviceManager as the start builds it, driving the stand-ins in stubs/
 * (Surefire puts them first on PATH and points STUB_STATE and devtool.home into target/).
 */
class DeviceManagerJobsTest {
    private val state = File(System.getenv("STUB_STATE"))
    private val home = File(System.getProperty("devtool.home"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Lazy, so the manager is built inside the test body after clean has emptied the folders, and
     * never for tests that use only SystemCommandRunner.
     */
    private val manager by lazy { DeviceManager(scope) { "test" } }

    @BeforeEach
    fun clean() {
        // Removes device files and logs from earlier tests, so every test starts with no devices
        // and no audit.log.
        state.deleteRecursively()
        home.deleteRecursively()
    }

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Writes state/KIND/NAME with one line per entry and a final newline; for example,
     * write("avds", "Pixel_8", "ro.product.model=sdk") creates avds/Pixel_8 holding that single
     * line.
     */
    private fun write(kind: String, name: String, vararg lines: String) =
        File(state, kind).apply { mkdirs() }.resolve(name).writeText(lines.joinToString("\n", postfix = "\n"))

    /**
     * An online adb device; extra lines add properties such as ro.product.model.
     */
    private fun phone(serial: String, vararg lines: String) = write("android", serial, "state=device", *lines)

    /**
     * A simulator under the iOS 17.2 runtime, named iPhone 15.
     */
    private fun simulator(udid: String, state: String, available: Boolean = true) = write(
        "ios", udid, "runtime=com.apple.CoreSimulator.SimRuntime.iOS-17-2", "name=iPhone 15", "state=$state",
        "available=$available",
    )

    /**
     * Empty until something has been audited.
     */
    private fun audit() = File(home, "audit.log").takeIf { it.exists() }?.readLines().orEmpty()

    /**
     * Blocks for up to 15 seconds for the first value matching predicate, the current value
     * included, and fails with a timeout otherwise.
     */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { first(predicate) } }

    /**
     * Fails unless exactly one device has that serial.
     */
    private fun device(serial: String) = manager.devices.value.single { it.serial == serial }

    @Test
    fun `discovers adb devices, emulators, AVDs, simulators and iOS devices and selects the first online`() {
        // Expected order: adb devices, then AVDs that are not running, then simulators, then
        // physical iOS devices.
        phone(
            "R58M", "size=1080x2400", "ro.product.model=Pixel 7", "ro.product.manufacturer=Google",
            "ro.build.version.release=14", "ro.build.version.sdk=34", "ro.product.cpu.abi=arm64-v8a",
        )
        // Pixel_8 runs as emulator-5554, so it appears only under that serial. Small_Tablet is not
        // running, so it is listed as avd:Small_Tablet, Shutdown, with the underscore turned into
        // a space in its model.
        write("android", "emulator-5554", "state=device", "avd=Pixel_8")
        write("avds", "Pixel_8", "ro.product.model=sdk")
        write("avds", "Small_Tablet", "ro.product.model=sdk")
        simulator("SIM-1", "Booted")
        // Unavailable, so SIM-2 is left out.
        simulator("SIM-2", "Booted", available = false)
        write("phones", "PHONE-1", "name=Ann", "marketingName=iPhone 15 Pro", "tunnelState=connected", "transportType=network")
        manager.startMonitoring()

        val devices = manager.devices.await { it.isNotEmpty() }
        assertEquals(
            listOf(
                ConnectedDevice(
                    "R58M", "device", ANDROID, model = "Pixel 7", manufacturer = "Google", androidRelease = "14",
                    androidSdk = "34", cpuAbi = "arm64-v8a", resolution = "1080x2400",
                ),
                ConnectedDevice("emulator-5554", "device", ANDROID, avdName = "Pixel_8"),
                ConnectedDevice("avd:Small_Tablet", "Shutdown", ANDROID, model = "Small Tablet", avdName = "Small_Tablet"),
                ConnectedDevice(
                    "SIM-1", "Booted", IOS, model = "iPhone 15", manufacturer = "Apple", rawVersion = "17.2",
                    displayVersion = "iOS 17.2",
                ),
                ConnectedDevice("PHONE-1", "connected", IOS, model = "iPhone 15 Pro", manufacturer = "Apple", isPhysical = true),
            ),
            devices,
        )
        // R58M, the first online device, is selected without any call to selectDevice.
        assertEquals(devices[0], manager.selectedDevice.await { it != null })
    }

    @Test
    fun `reports adb missing while it cannot start and clears it once it runs`() {
        val adb = File("stubs/adb")
        try {
            // Makes the adb stub non-executable for everyone; the assertion checks that the change
            // took effect.
            assertTrue(adb.setExecutable(false, false))
            manager.startMonitoring()
            manager.categories.await { MissingTool.ADB_MISSING in it }
        } finally {
            // Restored in finally, so a failed wait still leaves the stub runnable for other
            // tests.
            adb.setExecutable(true, false)
        }
        // A fresh fetch with adb runnable again must clear ADB_MISSING.
        manager.stopMonitoring()
        manager.categories.await { MissingTool.ADB_MISSING !in it }
    }

    @Test
    fun `refresh fetches at once and scanning is true only while it runs`() = runBlocking {
        phone("R58M")
        // Started undispatched, so it is already collecting before the fetch starts and cannot
        // miss the short time scanning is true.
        val sawScanning = async(start = CoroutineStart.UNDISPATCHED) { manager.scanning.first { it } }
        manager.stopMonitoring()

        withTimeout(15_000) { sawScanning.await() }
        manager.devices.await { it.isNotEmpty() }
        manager.scanning.await { !it }
        assertEquals(listOf("R58M"), manager.devices.value.map { it.serial })
    }

    @Test
    fun `keeps the selection with the fresh object while online, else moves to the first online`() {
        phone("A1", "ro.product.model=First")
        phone("B2", "ro.product.model=Old")
        manager.startMonitoring()
        manager.devices.await { it.size == 2 }
        manager.selectDevice(device("B2"))

        // Same serial with a new model: after the fetch, the selection must be the new object, not
        // the one passed to selectDevice.
        phone("B2", "ro.product.model=New")
        manager.stopMonitoring()
        assertEquals("B2", manager.selectedDevice.await { it?.model == "New" }?.serial)

        // Once B2 goes offline, the selection moves to A1, the first online device.
        write("android", "B2", "state=offline")
        manager.stopMonitoring()
        assertEquals("A1", manager.selectedDevice.await { it?.serial != "B2" }?.serial)
    }

    @Test
    fun `boots and shuts down an iOS simulator`() {
        simulator("SIM-1", "Shutdown")
        manager.startMonitoring()
        manager.devices.await { it.isNotEmpty() }

        manager.watchSerial("SIM-1")
        // SIM-1 is in serials while it boots and leaves it once it is Booted.
        manager.serials.await { "SIM-1" in it }
        manager.devices.await { list -> list.any { it.serial == "SIM-1" && it.state == "Booted" } }
        manager.serials.await { it.isEmpty() }
        manager.unwatchSerial("SIM-1")
        manager.devices.await { list -> list.any { it.serial == "SIM-1" && it.state == "Shutdown" } }
        // Audit lines start with the time, hence endsWith.
        assertTrue(audit().any { it.endsWith("DEVICE Boot iOS simulator serial=SIM-1") })
        assertTrue(audit().any { it.endsWith("DEVICE Shutdown iOS simulator serial=SIM-1") })
    }

    @Test
    fun `boots an AVD as an emulator and kills it`() {
        write("avds", "Pixel_8", "ro.product.model=sdk_gphone64")
        manager.startMonitoring()
        manager.devices.await { list -> list.any { it.serial == "avd:Pixel_8" } }

        manager.trackSerial("Pixel_8")
        // While booting, the AVD is tracked under its name rather than a serial.
        manager.serials.await { "Pixel_8" in it }
        // The running emulator replaces the avd:Pixel_8 entry and takes its avdName and model from
        // the AVD's properties.
        manager.devices.await { list -> list.map { it.serial } == listOf("emulator-5554") }
        assertEquals("Pixel_8", device("emulator-5554").avdName)
        assertEquals("sdk_gphone64", device("emulator-5554").model)

        manager.untrackSerial("emulator-5554")
        // Stopping is tracked under the emulator serial, and the AVD entry returns once the
        // emulator is gone.
        manager.serials.await { "emulator-5554" in it }
        manager.devices.await { list -> list.map { it.serial } == listOf("avd:Pixel_8") }
        // The boot entry carries the AVD in details and has no serial.
        assertTrue(audit().any { it.endsWith("DEVICE Boot Android emulator details=avd=Pixel_8") })
        assertTrue(audit().any { it.endsWith("DEVICE Shutdown Android emulator serial=emulator-5554") })
    }

    @Test
    fun `runs an info command on a device and hands on a failure`() = runBlocking {
        phone("R58M", "ro.product.model=Pixel 7")
        // Only the property value comes back, without a trailing newline.
        assertEquals("Pixel 7", manager.requestInfo("R58M", "getprop ro.product.model"))
        val error = assertThrows<Exception> { runBlocking { manager.requestInfo("nope", "getprop ro.product.model") } }
        // The failure keeps adb's own error text in its message.
        assertTrue(error.message!!.contains("error: device 'nope' not found"), error.message)
    }

    @Test
    fun `hands on online Android serials after each poll, auditing each first sighting once`() {
        phone("R58M")
        // An offline device is listed but never audited as online.
        write("android", "OFF1", "state=offline")
        manager.startMonitoring()
        manager.devices.await { it.size == 2 }

        // Added without a refresh, so it must show up through the polling that monitoring does.
        phone("R58N")
        manager.devices.await { it.size == 3 }
        // The audit line can be written after the device list changes, so audit.log is polled
        // every 50 ms for up to 5 seconds.
        runBlocking { withTimeout(5_000) { while (audit().none { it.endsWith("serial=R58N") }) delay(50) } }
        val online = audit().filter { "Android device online" in it }.map { it.substringAfter("serial=") }
        // Each online serial appears once, in the order first seen, although R58M is seen in every
        // poll.
        assertEquals(listOf("R58M", "R58N"), online)
    }

    @Test
    fun `lists the names of the available simulators of a runtime`() = runBlocking {
        simulator("SIM-1", "Shutdown")
        simulator("SIM-2", "Shutdown", available = false)
        // SIM-3 belongs to another runtime and has no state line.
        write("ios", "SIM-3", "runtime=com.apple.CoreSimulator.SimRuntime.iOS-16-4", "name=iPhone 14", "available=true")
        val runner: CommandRunner = SystemCommandRunner

        assertEquals(listOf("iPhone 15"), runner.listSimulatorNames("com.apple.CoreSimulator.SimRuntime.iOS-17-2").getOrThrow())
        // Compared as a set, because the order across runtimes is not asserted.
        assertEquals(setOf("iPhone 15", "iPhone 14"), runner.listSimulatorNames(null).getOrThrow().toSet())
    }

    @Test
    fun `taps on a device`() = runBlocking {
        phone("R58M")
        val runner: CommandRunner = SystemCommandRunner

        assertTrue(runner.sendTap("R58M", 10, 20).isSuccess)
        // The stub records each tap in the device's file.
        assertTrue(File(state, "android/R58M").readLines().contains("tap=10 20"))
        // An unknown serial makes adb exit with a non-zero code, which sendTap returns as a failed
        // Result rather than throwing.
        assertTrue(runner.sendTap("nope", 1, 2).isFailure)
    }
}
