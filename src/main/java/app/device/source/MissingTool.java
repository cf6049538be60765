/*
 * Two values naming which external tool is absent, ADB or Xcode.
 */
package app.device.source;

public enum MissingTool {
    ADB_MISSING,
    XCODE_MISSING
}
