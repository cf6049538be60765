/*
 * Checks the text parsers on fixed tool output: AdbDeviceParser on adb devices text, and
 * DeviceJsonParser on simctl and physical-device JSON. The inputs include noise around the JSON,
 * missing fields and invalid text.
 */
package app.device.source

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.IOS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeviceParsersTest {

    @Test
    fun `adb devices output skips the header, daemon and blank lines and keeps each state`() {
        // Serials and states are separated by tabs, which trimIndent keeps; the daemon, header and
        // blank lines must yield no entry.
        val output = """
            * daemon not running; starting now at tcp:5037
            * daemon started successfully
            List of devices attached
            R58M	device
            emulator-5554	offline

            0123ABC	unauthorized
        """.trimIndent()

        // States that are not online, such as offline and unauthorized, are still returned, in
        // input order.
        assertEquals(
            listOf(
                AdbDeviceParser.Entry("R58M", "device"),
                AdbDeviceParser.Entry("emulator-5554", "offline"),
                AdbDeviceParser.Entry("0123ABC", "unauthorized"),
            ),
            AdbDeviceParser.parse(output),
        )
    }

    @Test
    fun `simulators come from SimRuntime keys with a version, available and complete entries only`() {
        // Only A and E pass: B is unavailable, C lacks isAvailable, D lacks a name, and the
        // watchOS key and the key outside SimRuntime are skipped. The xcrun note and the trailing
        // text around the JSON are ignored.
        val output = """
            xcrun: note: some text before
            {"devices": {
              "com.apple.CoreSimulator.SimRuntime.iOS-17-2": [
                {"udid": "A", "name": "iPhone 15", "state": "Booted", "isAvailable": true},
                {"udid": "B", "name": "iPhone 15 Pro", "state": "Shutdown", "isAvailable": false},
                {"udid": "C", "name": "iPhone SE", "state": "Shutdown"},
                {"udid": "D", "state": "Shutdown", "isAvailable": true}
              ],
              "com.apple.CoreSimulator.SimRuntime.iOS-16-4-1": [
                {"udid": "E", "name": "iPhone 14", "state": "Shutdown", "isAvailable": true}
              ],
              "com.apple.CoreSimulator.SimRuntime.watchOS-10-2": [
                {"udid": "F", "name": "Watch", "state": "Shutdown", "isAvailable": true}
              ],
              "other.iOS-17-2": [
                {"udid": "G", "name": "Other", "state": "Shutdown", "isAvailable": true}
              ]
            }}
            trailing text
        """.trimIndent()

        // The runtime key's suffix becomes the version: iOS-16-4-1 yields rawVersion 16.4.1 and
        // displayVersion iOS 16.4.1.
        assertEquals(
            listOf(
                ConnectedDevice("A", "Booted", IOS, model = "iPhone 15", manufacturer = "Apple", rawVersion = "17.2", displayVersion = "iOS 17.2"),
                ConnectedDevice("E", "Shutdown", IOS, model = "iPhone 14", manufacturer = "Apple", rawVersion = "16.4.1", displayVersion = "iOS 16.4.1"),
            ),
            DeviceJsonParser.parseDevices(output),
        )
        // Unparseable text gives an empty list rather than an exception.
        assertEquals(emptyList<ConnectedDevice>(), DeviceJsonParser.parseDevices("{not json}"))
    }

    @Test
    fun `physical devices are connected by tunnel or wire and named by marketing name, else by name`() {
        // P2 counts as connected through its wired transport despite a disconnected tunnel, and
        // its empty marketing name falls back to the device name. P3 has no connection data and no
        // hardware properties.
        val output = """
            {"result": {"devices": [
              {"identifier": "P1", "connectionProperties": {"tunnelState": "connected", "transportType": "network"},
               "deviceProperties": {"name": "Ann"}, "hardwareProperties": {"marketingName": "iPhone 15 Pro"}},
              {"identifier": "P2", "connectionProperties": {"tunnelState": "disconnected", "transportType": "wired"},
               "deviceProperties": {"name": "Bob"}, "hardwareProperties": {"marketingName": ""}},
              {"identifier": "P3", "deviceProperties": {"name": "Cy"}},
              {"deviceProperties": {"name": "No identifier"}},
              "not an object"
            ]}}
        """.trimIndent()

        // The entry without an identifier and the bare string are dropped; P3 is expected to be
        // offline with the model iPhone.
        assertEquals(
            listOf(
                ConnectedDevice("P1", "connected", IOS, model = "iPhone 15 Pro", manufacturer = "Apple", isPhysical = true),
                ConnectedDevice("P2", "connected", IOS, model = "Bob", manufacturer = "Apple", isPhysical = true),
                ConnectedDevice("P3", "offline", IOS, model = "iPhone", manufacturer = "Apple", isPhysical = true),
            ),
            DeviceJsonParser.parseDeviceArray(output),
        )
    }
}
