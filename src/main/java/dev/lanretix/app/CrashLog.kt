package dev.lanretix.app

import android.content.Context
import java.io.File

object CrashLog {
    private const val FILE = "last-crash.txt"
    private const val FRAMES = 8

    /** Wrap the default handler so an app-killing crash is kept, not lost. */
    fun install(context: Context) {
        val file = File(context.filesDir, FILE)
        reportPending(file)
        // Captured before replacing, so the crash still reaches the platform handler and the app
        // terminates normally.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Whatever happens here, finish by handing the crash to the
            // previous handler.
            runCatching {
                file.writeText(summary(thread, error))
                Profile.span("crash", error.javaClass.simpleName, 0.0, false)
                // Blocking flush, since the process dies right after the handler returns.
                Profile.flushBlocking()
            }
            default?.uncaughtException(thread, error)
        }
    }

    /** Report a crash left by the previous process, then forget it. */
    private fun reportPending(file: File) {
        if (!file.exists()) return
        // An unreadable file still gets deleted below, so a bad crash record is dropped rather
        // than retried on every launch.
        val text = runCatching { file.readText() }.getOrNull().orEmpty()
        // Deleting before reporting means a crash while reporting cannot make the same record
        // repeat on each start.
        file.delete()
        text.lines().filter { it.isNotBlank() }.forEachIndexed { index, frame ->
            Profile.span("crash", frame, index.toDouble(), false)
        }
        Profile.flushNow()
    }

    /** A compact summary: thread, exception class, root cause, then the top frames. */
    private fun summary(thread: Thread, error: Throwable): String {
        val root = rootOf(error)
        val text = StringBuilder()
        text.appendLine("${thread.name} ${error.javaClass.simpleName}" +
            if (root !== error) " <- ${root.javaClass.simpleName}" else "")
        // Frames come from the root cause, where the failure started, capped at eight lines.
        root.stackTrace.take(FRAMES).forEach { frame ->
            text.appendLine(frameOf(frame))
        }
        return text.toString()
    }

    private fun rootOf(error: Throwable): Throwable {
        var current = error
        // Walks cause links to the innermost one; the self-check stops a throwable that names
        // itself as its own cause.
        while (current.cause != null && current.cause !== current) {
            current = current.cause!!
        }
        return current
    }

    /** One frame as "Class.method:line" - enough to place it in the code. */
    private fun frameOf(frame: StackTraceElement): String =
        "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}"
}
