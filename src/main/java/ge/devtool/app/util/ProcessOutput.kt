/*
 * Exit code and text output of a finished process, filled by ProcessRunner.runBlocking.
 */
package ge.devtool.app.util

data class ProcessOutput(val exitCode: Int, val stdout: String)
