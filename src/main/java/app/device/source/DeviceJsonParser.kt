/*
 * Turns the JSON output of the iOS device-listing tools into ConnectedDevice records, returning an
 * empty list on any shape it cannot read. Both public parsers first cut the JSON object out of the
 * raw output, then walk the simulator or physical-device layout. The asString and asBoolean
 * helpers let absent or mistyped fields read as null instead of throwing.
 */
package app.device.source

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parsers for the JSON device lists of the iOS toolchain: simulators (`devices` keyed by
 * runtime) and physical devices (`result.devices`).
 */
object DeviceJsonParser {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses a simulator list whose `devices` object maps
     * `com.apple.CoreSimulator.SimRuntime.*` keys to arrays of simulators.
     */
    fun parseDevices(output: String): List<ConnectedDevice> {
        // Output with no parsable object yields an empty list; a missing or non-object devices key
        // is treated as an empty map.
        val root = extractJsonObject(output) ?: return emptyList()
        val devicesRoot = root["devices"] as? JsonObject ?: emptyMap()
        return devicesRoot.flatMap { (runtime, entries) ->
            val array = entries as? JsonArray ?: JsonArray(emptyList())
            parseSimulators(runtime, array)
        }
    }

    /**
     * Parses a physical device list found under `result.devices`.
     */
    fun parseDeviceArray(output: String): List<ConnectedDevice> {
        val root = extractJsonObject(output) ?: return emptyList()
        val result = root["result"] as? JsonObject ?: return emptyList()
        val devices = result["devices"] as? JsonArray ?: return emptyList()
        // Array items that are not JSON objects are skipped, as are devices without a string
        // identifier.
        return devices.mapNotNull { value ->
            val obj = value as? JsonObject
            obj?.let { parseDevice(it) }
        }
    }

    /**
     * Parses the text from the first '{' to the last '}', so text printed before or after the JSON
     * is ignored; for "warn\n{...}\n" only "{...}" is parsed.
     */
    private fun extractJsonObject(output: String): JsonObject? {
        val start = output.indexOf('{')
        val end = output.lastIndexOf('}')
        // Returns null when there is no brace pair in order, such as "}{" or text without braces.
        if (start < 0 || end < start) return null
        return try {
            // A top-level value that is not an object makes jsonObject throw, and the catch below
            // turns that into null.
            json.parseToJsonElement(output.substring(start, end + 1)).jsonObject
        } catch (e: Exception) {
            AppLogger.e("IosDeviceListParser", "Device list is not JSON: ${e.message}", e)
            null
        }
    }

    /**
     * Only SimRuntime keys are parsed; the version captured from the key has its dashes
     * turned into dots. Unavailable simulators are skipped.
     */
    private fun parseSimulators(runtime: String, array: JsonArray): List<ConnectedDevice> {
        val prefix = "com.apple.CoreSimulator.SimRuntime."
        if (!runtime.startsWith(prefix)) return emptyList()
        // A runtime key that the version regex does not match drops all of its simulators.
        val version = IosVersionPatterns.getIosVersionRegex().find(runtime)?.groupValues?.get(1) ?: return emptyList()
        // If the captured group is 17-2, rawVersion becomes 17.2 and displayVersion becomes iOS
        // 17.2.
        val displayVersion = version.replace("-", ".")

        return array.filterIsInstance<JsonObject>().filter { entry ->
            entry["isAvailable"].asBoolean() == true
        }.mapNotNull { entry ->
            val udid = entry["udid"].asString() ?: return@mapNotNull null
            val name = entry["name"].asString() ?: return@mapNotNull null
            val state = entry["state"].asString() ?: return@mapNotNull null
            ConnectedDevice(
                serial = udid,
                state = state,
                platform = DevicePlatform.IOS,
                model = name,
                manufacturer = "Apple",
                rawVersion = displayVersion,
                displayVersion = "iOS $displayVersion"
            )
        }
    }

    private fun parseDevice(entry: JsonObject): ConnectedDevice? {
        val udid = entry["identifier"].asString() ?: return null
        val conn = entry["connectionProperties"] as? JsonObject
        val deviceProps = entry["deviceProperties"] as? JsonObject

        // Without connectionProperties, both values are null and the device is reported offline.
        val tunnelState = conn?.get("tunnelState").asString()
        val transport = conn?.get("transportType").asString()
        // The marketing name is preferred; a blank one falls back to deviceProperties.name.
        val friendly = deviceProps?.get("name").asString() ?: "Unknown"
        // A missing marketingName defaults to iPhone, so the name fallback applies only to a blank
        // one.
        val hwMarketing = (entry["hardwareProperties"] as? JsonObject)?.get("marketingName").asString() ?: "iPhone"

        // Either an established tunnel or a wired transport counts as connected.
        val isConnected =
            tunnelState == "connected" || transport == "wired"

        return ConnectedDevice(
            serial = udid,
            state = if (isConnected) "connected" else "offline",
            platform = DevicePlatform.IOS,
            model = hwMarketing.ifBlank { friendly },
            manufacturer = "Apple",
            isPhysical = true
        )
    }

    private fun JsonElement?.asString(): String? {
        val primitive = this as? JsonPrimitive ?: return null
        // Numbers, booleans and JSON null give null here, because only string primitives pass.
        return primitive.takeIf { it.isString }?.contentOrNull
    }

    private fun JsonElement?.asBoolean(): Boolean? {
        val primitive = this as? JsonPrimitive ?: return null
        // Returns null for non-primitives and for primitives whose content is not a boolean.
        return primitive.booleanOrNull
    }
}
