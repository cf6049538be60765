package ge.devtool.app.storage

/**
 * Appends "time category action serial=… details=…" lines (the parts given) to audit.log, beside
 * app.log.
 */
object AuditLog {
    fun log(category: String, action: String, serial: String? = null, details: String? = null) {
        // Null serial or details are left out. For example, ("DEVICE", "Boot Android emulator",
        // details = "avd=Pixel_8") writes "DEVICE Boot Android emulator details=avd=Pixel_8".
        val parts = listOfNotNull(category, action, serial?.let { "serial=$it" }, details?.let { "details=$it" })
        AppLogger.append("audit.log", parts.joinToString(" "))
    }
}
