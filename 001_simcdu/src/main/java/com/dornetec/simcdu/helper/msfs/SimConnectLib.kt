/*
 * Declares a JNA binding that exposes a handful of SimConnect C functions as Kotlin methods, plus
 * a loader that finds and opens SimConnect.dll. A caller gets a connection pointer from
 * SimConnect_Open and passes it to every other call, reads incoming messages with
 * SimConnect_GetNextDispatch, and ends with SimConnect_Close. The companion constants are the
 * numeric values those calls expect or return. load walks an ordered list of candidate paths and
 * returns the first library JNA manages to bind.
 */
package com.dornetec.simcdu.helper.msfs

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

// ---- Minimal JNA binding for SimConnect.dll ----
//
// Only the small subset of SimConnect functions the helper needs is declared here.

interface SimConnectLib : Library {

    /**
     * The new connection pointer is written into handle, so this must succeed before any other
     * function here can be called. A null hwnd or eventHandle is passed to the DLL as NULL.
     */
    fun SimConnect_Open(
        handle: PointerByReference,
        name: String,
        hwnd: Pointer?,
        userEvent: Int,
        eventHandle: Pointer?,
        configIndex: Int,
    ): Int

    fun SimConnect_Close(handle: Pointer): Int

    /**
     * On return, data holds a pointer to the received message and size holds its length in bytes.
     * The message type is compared against the RECV_ constants below.
     */
    fun SimConnect_GetNextDispatch(
        handle: Pointer,
        data: PointerByReference,
        size: IntByReference,
    ): Int

    fun SimConnect_MapClientDataNameToID(
        handle: Pointer,
        name: String,
        clientDataId: Int,
    ): Int

    fun SimConnect_AddToClientDataDefinition(
        handle: Pointer,
        defineId: Int,
        offset: Int,
        sizeOrType: Int,
        epsilon: Float,
        datumId: Int,
    ): Int

    fun SimConnect_RequestClientData(
        handle: Pointer,
        clientDataId: Int,
        requestId: Int,
        defineId: Int,
        period: Int,
        flags: Int,
        origin: Int,
        interval: Int,
        limit: Int,
    ): Int

    /**
     * unitsName is nullable, so a null value reaches the DLL as NULL.
     */
    fun SimConnect_AddToDataDefinition(
        handle: Pointer,
        defineId: Int,
        datumName: String,
        unitsName: String?,
        datumType: Int,
        epsilon: Float,
        datumId: Int,
    ): Int

    fun SimConnect_RequestDataOnSimObject(
        handle: Pointer,
        requestId: Int,
        defineId: Int,
        objectId: Int,
        period: Int,
        flags: Int,
        origin: Int,
        interval: Int,
        limit: Int,
    ): Int

    fun SimConnect_MapClientEventToSimEvent(
        handle: Pointer,
        eventId: Int,
        eventName: String,
    ): Int

    fun SimConnect_TransmitClientEvent(
        handle: Pointer,
        objectId: Int,
        eventId: Int,
        data: Int,
        groupId: Int,
        flags: Int,
    ): Int

    companion object {
        // SIMCONNECT_RECV_ID constants we react to.
        const val RECV_EXCEPTION = 1
        const val RECV_OPEN = 2
        const val RECV_QUIT = 3
        const val RECV_SIMOBJECT_DATA = 8
        const val RECV_CLIENT_DATA = 16

        const val DATA_OFFSET = 40 // SIMCONNECT_RECV_SIMOBJECT_DATA: dwData starts at byte 40

        // Constants shared by the client-data and SimVar paths.
        const val CLIENT_DATA_PERIOD_VISUAL_FRAME = 2
        const val CLIENT_DATA_REQUEST_FLAG_CHANGED = 0x0000_0001

        /**
         * These have the same values as the CLIENT_DATA_ constants above (2 and 1), but are kept
         * under separate names for the SimVar request path.
         */
        const val PERIOD_VISUAL_FRAME = 2
        const val PERIOD_SECOND = 4
        const val DATA_REQUEST_FLAG_CHANGED = 0x0000_0001

        const val DATATYPE_FLOAT64 = 4
        const val DATATYPE_STRING256 = 9
        const val OBJECT_ID_USER = 0
        /**
         * As a signed Int, -1 has all 32 bits set.
         */
        const val UNUSED = -1
        const val GROUP_PRIORITY_HIGHEST = 1
        const val EVENT_FLAG_GROUPID_IS_PRIORITY = 0x0000_0010

        /**
         * Loads the first SimConnect.dll that can be loaded. Candidates are tried in order:
         * the app's resources directory and the working directory, the directory of a running
         * FlightSimulator.exe process, then a few common Steam library locations.
         * Returns null if none loads.
         */
        fun load(log: (String) -> Unit = {}): SimConnectLib? {
            // Candidates are tried in list order, so an earlier location wins whenever both
            // contain a loadable DLL.
            for (file in candidates()) {
                // Paths that don't exist are skipped silently, so only real load failures get
                // logged.
                if (!file.isFile) continue
                // runCatching catches Throwable, so a link error from a wrong-architecture or
                // broken DLL is logged and the search moves on instead of aborting.
                runCatching { Native.load(file.absolutePath, SimConnectLib::class.java) }
                    .onSuccess {
                        log("SimConnect: ${file.absolutePath}")
                        // This return is non-local: it exits load itself, not just the lambda.
                        return it
                    }
                    .onFailure { log("SimConnect: can't load ${file.absolutePath}: ${it.message}") }
            }
            return null
        }

        private fun candidates(): List<File> {
            val out = mutableListOf<File>()

            // 1) Bundled next to the app resources, or in the working directory.
            System.getProperty("compose.application.resources.dir")
                ?.let { out += File(it, "SimConnect.dll") }
            System.getProperty("user.dir")?.let { out += File(it, "SimConnect.dll") }

            // 2) Directory of a running simulator process.
            ProcessHandle.allProcesses().forEach { ph ->
                val cmd = ph.info().command().orElse(null) ?: return@forEach
                val exe = File(cmd)
                // File names are matched case-insensitively, so "flightsimulator.exe" also counts
                // as a match.
                if (exe.name.equals("FlightSimulator.exe", ignoreCase = true) ||
                    exe.name.equals("FlightSimulator2024.exe", ignoreCase = true)
                ) {
                    out += File(exe.parentFile, "SimConnect.dll")
                }
            }

            // 3) Common Steam library locations.
            val steamRoots = listOf(
                """C:\Program Files (x86)\Steam\steamapps\common""",
                """D:\SteamLibrary\steamapps\common""",
                """E:\SteamLibrary\steamapps\common""",
            )
            // Each root adds two candidate folders, giving six fixed paths in total.
            for (root in steamRoots) {
                out += File(root, """MicrosoftFlightSimulator\SimConnect.dll""")
                out += File(root, """Microsoft Flight Simulator 2024\SimConnect.dll""")
            }

            // distinctBy keeps the first occurrence and compares lowercased absolute paths, so
            // "C:\X\SimConnect.dll" and "c:\x\simconnect.dll" collapse into one entry while the
            // priority order is preserved.
            return out.distinctBy { it.absolutePath.lowercase() }
        }
    }
}
