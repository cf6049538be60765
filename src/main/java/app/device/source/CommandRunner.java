/*
 * Declares the command execution that device sources rely on: blocking calls returning output
 * text, an exit code or a ProcessOutput, plus two coroutine-style calls that list simulators and
 * send taps.
 */
package app.device.source;

import ge.devtool.app.util.ProcessOutput;

import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Abstraction over OS-level command execution.
 */
public interface CommandRunner {
    String runCommand(String serial, String... args);

    String runShell(String command);

    long runForExitCode(List<String> command);

    ProcessOutput runProcess(List<String> command);

    /**
     * The result arrives through the continuation wrapped in Result, so a failure is delivered as
     * a value rather than thrown.
     */
    Object listSimulatorNames(String runtimeId, Continuation<? super Result<? extends List<String>>> continuation);

    Object sendTap(String udid, int x, int y, Continuation<? super Result<Unit>> continuation);
}
