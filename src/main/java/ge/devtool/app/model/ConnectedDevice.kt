package ge.devtool.app.model

/**
 * One Android device, emulator or AVD, or one iOS simulator or device. [serial] is the adb serial,
 * `avd:NAME` for an AVD that is not running, or the iOS udid.
 */
data class ConnectedDevice(
    val serial: String,
    val state: String,
    val platform: DevicePlatform,
    val model: String? = null,
    val manufacturer: String? = null,
    val avdName: String? = null,
    val androidRelease: String? = null,
    val androidSdk: String? = null,
    val cpuAbi: String? = null,
    val resolution: String? = null,
    val rawVersion: String? = null,
    val displayVersion: String? = null,
    val isPhysical: Boolean = false,
) {
    /** "device" from adb, "Booted" from simctl, "connected" for a physical iOS device. */
    val isOnline: Boolean
        get() = state == "device" || state == "Booted" || state == "connected"
}
