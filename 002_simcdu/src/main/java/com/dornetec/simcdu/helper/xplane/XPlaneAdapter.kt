/*
 * Connects the CDU helper to X-Plane's web API and keeps the display in step with the sim. A
 * repeating tick makes a connection and then subscribes to the aircraft-path dataref. When that
 * path changes, a profile is chosen, its dataref and command names are turned into numeric ids,
 * and those ids are subscribed. Each incoming batch of values updates a cache and rebuilds the
 * AircraftState. Key and knob events are turned into command calls. All shared state is read and
 * written only on the single "xplane" executor thread.
 */
package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.ALL_CDU_KEYS
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.helper.Adapter
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.HelperServer
import com.dornetec.simcdu.helper.startPage
import com.dornetec.simcdu.helper.xplane.XPlaneWebApi.Companion.bytes
import com.dornetec.simcdu.helper.xplane.XPlaneWebApi.Companion.number
import com.dornetec.simcdu.helper.xplane.XPlaneWebApi.Companion.text
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * X-Plane over its built-in web API (default port 8086). Follows the sim in any
 * aircraft for which one of the profiles matches.
 */
class XPlaneAdapter(
    private val port: Int = 8086,
    private val log: (String) -> Unit = {},
) : Adapter {

    // Reads as plain "X-Plane" until a profile is chosen, and as "X-Plane: " plus the profile name
    // after that.
    override val name: String get() = "X-Plane" + (profile?.let { ": ${it.name}" } ?: "")

    // Order matters: selectProfile takes the first profile that matches, so ZiboProfile wins over
    // LaminarFmsProfile when both match.
    private val profiles = listOf(ZiboProfile, LaminarFmsProfile)

    // Everything touching the socket or the dataref mirror runs here; the UI and
    // the websocket read thread only hand over parsed values and key events.
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "xplane").apply { isDaemon = true }
    }
    // Set in start. Until then it is a no-op, so status pages pushed earlier are lost.
    private var onState: (AircraftState) -> Unit = {}

    private var api: XPlaneWebApi? = null
    private var version: String? = null
    // Web API id of the ACF_PATH dataref. It is null whenever there is no live session.
    private var acfId: Long? = null
    // Starts empty on each connect, so the first aircraft path that arrives differs from it and
    // triggers profile selection.
    private var acfPath = ""
    private var profile: XPlaneProfile? = null

    private val idByName = HashMap<String, Long>()       // dataref name → web API id
    private val values = HashMap<Long, JsonElement>()    // last value seen per id
    private val commandIds = HashMap<String, Long>()     // command path → web API id
    // The simulator, status and aircraft of the last start page pushed. Clearing it lets the next
    // status call through even if it repeats.
    private var lastStatus = ""

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        waitingForXPlane()
        // Fixed delay: each tick starts 3 seconds after the previous one ends. Any exception is
        // caught, because a periodic task that throws is never run again. drop then resets the
        // session so the next tick reconnects from scratch.
        exec.scheduleWithFixedDelay(
            { try { tick() } catch (e: Exception) { log("X-Plane: $e"); drop() } },
            0, 3, TimeUnit.SECONDS
        )
    }

    // The colour is not part of the key, so a repeat of the same page with only a different colour
    // is suppressed.
    private fun status(simulator: String?, status: String, colour: Char = 'a', aircraft: String? = null) {
        val key = "$simulator|$status|$aircraft"
        if (key == lastStatus) return
        lastStatus = key
        onState(startPage(HelperServer.VERSION, simulator, status, colour, aircraft))
    }

    private fun waitingForXPlane() = status(null, "WAITING FOR X-PLANE")

    /** One connect/poll step: ensure we have a live session, then subscribe. */
    private fun tick() {
        // While the socket is open, polling does nothing further; all updates come in through
        // onValues.
        if (api?.isOpen == true) return // live, packets flow in via onValues

        // These callbacks run on the websocket read thread. They are re-posted to exec so the
        // cache and maps are only touched on one thread.
        val a = XPlaneWebApi(port,
            onValues = { v -> exec.execute { onValues(v) } },
            onClosed = { why -> exec.execute { log("X-Plane connection $why"); drop() } },
        )
        val v = a.version()
        // No version answer means nothing is replying on the port.
        if (v == null) { waitingForXPlane(); return }

        val acf = a.lookup(listOf(ACF_PATH))[ACF_PATH]
        // No id for the aircraft-path dataref means no aircraft is loaded yet. No socket is opened
        // in that case, and the next tick tries again.
        if (acf == null) { status("X-PLANE $v", "WAITING FOR A FLIGHT"); return }

        a.connect()
        api = a
        version = v
        acfId = acf
        acfPath = ""
        log("Connected to X-Plane $v")
        a.subscribe(listOf(acf)) // onValues picks the profile once the aircraft path arrives
    }

    // Clears everything tied to the session. lastStatus is reset so the waiting page is sent even
    // if it was the last one shown.
    private fun drop() {
        api?.close()
        api = null
        profile = null
        acfId = null
        acfPath = ""
        idByName.clear()
        values.clear()
        commandIds.clear()
        lastStatus = ""
        waitingForXPlane()
    }

    private fun onValues(v: Map<Long, JsonElement>) {
        values.putAll(v)
        // The profile is only re-selected when this batch carries the aircraft path and its text
        // has changed. Every batch still republishes.
        acfId?.let { if (it in v) {
            val path = text(values[it])
            if (path != acfPath) { acfPath = path; selectProfile() }
        } }
        publish()
    }

    /** Pick a profile for the loaded aircraft and (re)subscribe its datarefs. */
    private fun selectProfile() {
        val a = api ?: return
        // The aircraft-path dataref is subscribed again right away, so later aircraft changes are
        // still noticed.
        a.unsubscribeAll()
        idByName.clear()
        commandIds.clear()
        acfId?.let { a.subscribe(listOf(it)) }
        profile = null

        // Resolve each profile's probe dataref; the ones that exist tell which
        // profiles the loaded aircraft can match.
        val known = a.lookup(profiles.map { it.probe }.distinct()).keys
        val p = profiles.firstOrNull { it.matches(acfPath, known) }

        log("Aircraft: $acfPath → ${p?.name ?: "not supported"}")
        if (p == null) {
            lastStatus = "" // force the page out even if it was shown before
            // For example, ".../B737/b738.acf" (or "...\\B737\\b738.acf") becomes "B738", cut to at most 24 characters.
            status("X-PLANE ${version ?: ""}".trim(), "NOT SUPPORTED", 'a',
                acfPath.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.').uppercase().take(24))
            return
        }

        // Every command that any CDU key of any unit can map to. Keys without a mapping give null
        // and are dropped.
        val cduCommands = p.units.flatMap { unit ->
            ALL_CDU_KEYS.flatMap { key ->
                listOfNotNull(p.command(unit, key))
            }
        }
        // For knobs, both the clockwise and counter-clockwise commands are resolved.
        val radioCommands = p.radioPanels.flatMap { radio ->
            RcpButton.entries.mapNotNull { p.radioCommand(radio, it) } +
                RcpKnob.entries.flatMap { knob ->
                    listOfNotNull(p.knobCommand(radio, knob, up = true), p.knobCommand(radio, knob, up = false))
                }
        }
        val navCommands = p.navPanels.flatMap { nav ->
            RcpButton.entries.mapNotNull { p.navCommand(nav, it) } +
                RcpKnob.entries.flatMap { knob ->
                    listOfNotNull(p.navKnobCommand(nav, knob, up = true), p.navKnobCommand(nav, knob, up = false))
                }
        }
        val cmds = cduCommands + radioCommands + navCommands
        val refs = p.datarefs + p.radioDatarefs + p.navDatarefs

        // Only names that X-Plane knows get ids. Unknown names read as defaults in publish.
        idByName += a.lookup(refs)
        commandIds += a.lookup(cmds, commands = true)
        log("${p.name}: ${idByName.size} of ${refs.size} datarefs, ${commandIds.size} of ${cmds.size} commands")
        profile = p
        // Only resolved ids are subscribed. The aircraft-path id stays subscribed from the earlier
        // call.
        a.subscribe(idByName.values)
    }

    /** Build AircraftState from the current value cache and push it to the UI. */
    private fun publish() {
        // With no profile nothing is published, so any start page stays on screen.
        val p = profile ?: return
        // A missing id or an uncached value reads as "", 0.0 or an empty array, so the profile
        // always gets a value.
        val units = p.state(
            text = { n -> idByName[n]?.let { text(values[it]) } ?: "" },
            number = { n -> idByName[n]?.let { number(values[it]) } ?: 0.0 },
            bytes = { n -> idByName[n]?.let { bytes(values[it]) } ?: ByteArray(0) },
        )
        val radios = p.radios { n -> idByName[n]?.let { number(values[it]) } ?: 0.0 }
        val navs = p.navs { n -> idByName[n]?.let { number(values[it]) } ?: 0.0 }
        lastStatus = "" // a session has been on screen in between
        onState(AircraftState(
            title = "X-Plane: ${p.name}",
            units = units,
            radios = radios,
            navs = navs,
            addon = p.name,
            aircraft = acfPath.substringAfterLast('/').substringAfterLast('\\')
                .substringBeforeLast('.').ifEmpty { null },
        ))
    }

    // Runs on exec. The event is ignored when there is no profile, the key has no command, or the
    // command has no id. The down flag is sent as-is, so press and release are both forwarded.
    override fun key(e: SimCdu.KeyEvent) = exec.execute {
        val p = profile ?: return@execute
        val cmd = p.command(e.unit, e.key) ?: return@execute
        val id = commandIds[cmd] ?: return@execute
        try {
            api?.setCommand(id, e.down)
        } catch (ex: Exception) {
            log("X-Plane key: $ex")
        }
    }

    override fun radioKey(e: SimCdu.RadioKeyEvent) = exec.execute {
        val p = profile ?: return@execute
        val cmd = p.radioCommand(e.panel, e.button) ?: return@execute
        val id = commandIds[cmd] ?: return@execute
        try {
            api?.setCommand(id, e.down)
        } catch (ex: Exception) {
            log("X-Plane radio: $ex")
        }
    }


    override fun radioKnob(e: SimCdu.RadioKnobEvent) = exec.execute {
        val p = profile ?: return@execute
        // The sign of clicks sets the direction, and its size sets how many times the command
        // fires. For example, -3 fires the counter-clockwise command three times. Zero clicks fire
        // nothing.
        val cmd = p.knobCommand(e.panel, e.knob, e.clicks > 0) ?: return@execute
        val id = commandIds[cmd] ?: return@execute
        try {
            repeat(kotlin.math.abs(e.clicks)) { api?.triggerCommand(id) }
        } catch (ex: Exception) {
            log("X-Plane knob: $ex")
        }
    }

    override fun navKey(e: SimCdu.NavKeyEvent) = exec.execute {
        val p = profile ?: return@execute
        val cmd = p.navCommand(e.panel, e.button) ?: return@execute
        val id = commandIds[cmd] ?: return@execute
        try {
            api?.setCommand(id, e.down)
        } catch (ex: Exception) {
            log("X-Plane nav: $ex")
        }
    }

    override fun navKnob(e: SimCdu.NavKnobEvent) = exec.execute {
        val p = profile ?: return@execute
        // Same direction and repeat rule as radioKnob, but for nav panels.
        val cmd = p.navKnobCommand(e.panel, e.knob, e.clicks > 0) ?: return@execute
        val id = commandIds[cmd] ?: return@execute
        try {
            repeat(kotlin.math.abs(e.clicks)) { api?.triggerCommand(id) }
        } catch (ex: Exception) {
            log("X-Plane nav knob: $ex")
        }
    }

    override fun stop() {
        // The close is queued before shutdown, so it still runs. After shutdown the periodic tick
        // is not started again.
        exec.execute { api?.close(); api = null }
        exec.shutdown()
    }

    companion object {
        /**
         * Dataref whose text value identifies the loaded aircraft file. Changes to it drive
         * profile selection.
         */
        const val ACF_PATH = "sim/aircraft/view/acf_relative_path"
    }
}
