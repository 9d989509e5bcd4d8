/*
 * The tray's "Start with Windows": an entry under the current user's Run key in the Windows
 * registry, read and written through reg.exe. Anywhere but Windows there is no executable to
 * register, exe is null and nothing is read or written.
 */
package com.dornetec.simcdu.helper

import java.util.concurrent.TimeUnit

/** Starting the helper when the user logs on to Windows. */
object WindowsStartup {
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE_NAME = "SIM CDU Bridge"

    /** The program Windows should start, or null where autostart can't be set. */
    val exe: String? =
        if (System.getProperty("os.name").orEmpty().startsWith("Windows"))
            ProcessHandle.current().info().command().orElse(null)
        else null

    /** Whether the Run entry exists. */
    fun enabled(): Boolean = exe != null && reg("query", RUN_KEY, "/v", VALUE_NAME)

    /** Adds or removes the Run entry; a failure leaves the entry as it was. */
    fun set(on: Boolean) {
        val path = exe ?: return
        if (on) reg("add", RUN_KEY, "/v", VALUE_NAME, "/t", "REG_SZ", "/d", "\"$path\"", "/f")
        else reg("delete", RUN_KEY, "/v", VALUE_NAME, "/f")
    }

    /** Points an existing entry at the current executable; creates none. */
    fun refresh() {
        if (enabled()) set(true)
    }

    /** Runs reg.exe with [args]; true when it ends with status 0 within ten seconds. */
    private fun reg(vararg args: String): Boolean = runCatching {
        val p = ProcessBuilder(listOf("reg.exe") + args)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0
    }.getOrDefault(false)
}
