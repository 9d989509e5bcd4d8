/*
 * Opens SimConnect, registers every expanded variable spec in one data definition requested each
 * sim frame, and maps the event numbers from the ! specs. It then polls dispatch until the
 * deadline. Inside that loop it transmits one queued event every 1.5 seconds, and for each data
 * message it prints the values that differ from the last ones seen. The client is closed once the
 * deadline passes.
 */
package com.dornetec.simcdu.helper.msfs

import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/** Live inspection of SimConnect variables and events. */
object MsfsProbe {
    /**
     * Connect to MSFS/SimConnect and print every change of the given variables
     * for [seconds]. A spec is `name@unit` (unit defaults to `number`); a range
     * `a..b` in the name expands to one variable per number. A spec prefixed
     * with `!` is an event number to fire once; a `+` or `-` suffix picks the
     * direction.
     */
    fun run(seconds: Int, specs: List<String>) {
        // Specs without ! become variables, one per number of a range, and their order sets each
        // value's slot in the data message.
        val vars = specs.filterNot { it.startsWith("!") }.flatMap { expand(it) }
        // Event specs keep any +/- suffix here; it is stripped wherever the number is parsed.
        val events = specs.filter { it.startsWith("!") }.map { it.drop(1) }

        val lib = SimConnectLib.load(::println) ?: error("SimConnect.dll not found")

        val hPtr = PointerByReference()
        val opened = lib.SimConnect_Open(hPtr, "SIM CDU probe", null, 0, null, 0)
        check(opened >= 0) { "MSFS not running" }
        val h = hPtr.value
        // The client is closed however the probe ends, also when a spec fails to parse.
        try {
            for ((name, unit) in vars) {
                // Every variable joins definition 1 as FLOAT64, so each one takes 8 bytes in the
                // returned data.
                lib.SimConnect_AddToDataDefinition(h, 1, name, unit, SimConnectLib.DATATYPE_FLOAT64, 0.0f, SimConnectLib.UNUSED)
            }
            lib.SimConnect_RequestDataOnSimObject(h, 1, 1, SimConnectLib.OBJECT_ID_USER, 3 /* SIM_FRAME */, SimConnectLib.DATA_REQUEST_FLAG_CHANGED, 0, 0, 0)
            // Each event number is mapped once even if listed repeatedly, so !5+ and !5- share the
            // single mapping of 0x11000 + 5; a non-numeric spec throws here.
            val eventNumbers = events.map { it.trimEnd('+', '-').toInt() }
            for (n in eventNumbers.toSet()) {
                lib.SimConnect_MapClientEventToSimEvent(h, 0x11000 + n, "#${0x11000 + n}")
            }

            // NaN never equals itself, so the first data message prints every variable.
            val last = DoubleArray(vars.size) { Double.NaN }
            var fired = 0
            // The first event waits 1.5 s after setup, and each later one waits 1.5 s after the
            // previous one.
            var nextFire = System.currentTimeMillis() + 1500
            val deadline = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < deadline) {
                if (fired < events.size && System.currentTimeMillis() > nextFire) {
                    val ev = events[fired++]
                    val n = 0x11000 + ev.trimEnd('+', '-').toInt()
                    println("press $ev")
                    val flags = when {
                        ev.endsWith("+") -> intArrayOf(Pmdg737.MOUSE_WHEEL_UP)
                        ev.endsWith("-") -> intArrayOf(Pmdg737.MOUSE_WHEEL_DOWN)
                        else -> intArrayOf(Pmdg737.MOUSE_LEFT_SINGLE, Pmdg737.MOUSE_LEFT_RELEASE)
                    }
                    for (flag in flags) {
                        // With no suffix, two transmits go out with different flag values; with + or
                        // -, only one does.
                        lib.SimConnect_TransmitClientEvent(h, SimConnectLib.OBJECT_ID_USER, n, flag, SimConnectLib.GROUP_PRIORITY_HIGHEST, SimConnectLib.EVENT_FLAG_GROUPID_IS_PRIORITY)
                    }
                    nextFire = System.currentTimeMillis() + 1500
                }
                val ppData = PointerByReference()
                val cbData = IntByReference()
                // A negative result means nothing was dispatched, so the loop sleeps 20 ms instead of
                // spinning.
                if (lib.SimConnect_GetNextDispatch(h, ppData, cbData) < 0) {
                    Thread.sleep(20)
                    continue
                }
                val p = ppData.value
                when (p.getInt(8)) {
                    SimConnectLib.RECV_SIMOBJECT_DATA -> {
                        // Variable i is read at byte offset 40 + 8*i, so the third variable is at 56.
                        val changed = vars.indices.filter { p.getDouble(SimConnectLib.DATA_OFFSET + 8L * it) != last[it] }
                        changed.forEach { last[it] = p.getDouble(SimConnectLib.DATA_OFFSET + 8L * it) }
                        // A line is printed for every data message, even when no value changed.
                        println("%tT ".format(System.currentTimeMillis()) +
                            changed.joinToString("  ") { "${vars[it].first}=${fmt(last[it])}" })
                    }
                    SimConnectLib.RECV_EXCEPTION ->
                        println("exception ${p.getInt(12)} index ${p.getInt(20)}")
                }
            }
        } finally {
            lib.SimConnect_Close(h)
        }
    }

    /**
     * Whole numbers under 1e9 in magnitude print without decimals, so 3.0 prints as 3; other
     * values get three decimals, so 2.5 prints as 2.500.
     */
    private fun fmt(d: Double) = if (d == Math.floor(d) && Math.abs(d) < 1e9) d.toLong().toString()
    else "%.3f".format(d)

    private fun expand(spec: String): List<Pair<String, String>> {
        // A missing @unit defaults to number, and anything after a second @ is dropped.
        val (raw, unit) = spec.split('@').let { it[0] to (it.getOrNull(1) ?: "number") }
        // Names other than L: variables have underscores turned into spaces, so PLANE_ALTITUDE
        // becomes PLANE ALTITUDE.
        val name = if (raw.startsWith("L:")) raw else raw.replace('_', ' ')
        val m = Regex("(\\d+)\\.\\.(\\d+)").find(name)
        if (m != null) {
            // Only the first range is expanded, so L:X_1..3 gives L:X_1, L:X_2 and L:X_3; if a is
            // greater than b, the range is empty and the spec yields no variable.
            val (a, b) = m.groupValues[1].toInt() to m.groupValues[2].toInt()
            return (a..b).map { name.replaceRange(m.range, it.toString()) to unit }
        }
        return listOf(name to unit)
    }

}
