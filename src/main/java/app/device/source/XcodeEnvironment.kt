/*
 * Detects a macOS host from os.name and holds a pattern matching simctl or xcode-select error
 * output.
 */
package app.device.source

object XcodeEnvironment {
    val isMacOs: Boolean =
        System.getProperty("os.name").orEmpty().lowercase().contains("mac")

    val xcodeErrorRegex =
        Regex(
            "unable to find utility \"simctl\"|" +
                "command line tools instance|" +
                "xcode-select: error",
        )
}
