/*
 * Parses the command line, then either renders one CDU screen to a PNG or runs the bridge: a
 * simulator adapter feeds aircraft state to a server for the tablets, and a Compose desktop window
 * with a tray menu shows the same CDU. Aircraft state flows from the server's onState callback
 * into a state flow that the window collects, and the window forwards keys to a HelperCdu. The
 * tray, the window and a SettingsSync that offers each change to the tablets all share one
 * settings object. The aircraft being flown picks a settings profile whose window geometry is then
 * applied. The server must start before discovery is announced and addresses are printed, because
 * both use its bound port.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Tray
import com.dornetec.simcdu.core.CduModel
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.core.UnitColour
import com.dornetec.simcdu.helper.msfs.MsfsProbe
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.io.File
import java.net.BindException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.skia.EncodedImageFormat

/**
 * SIM CDU Bridge: connects to the simulator, serves the tablets and shows the CDU in a desktop
 * window with a tray icon. `--console` runs without the window; `--snapshot` renders one screen
 * to a PNG and exits.
 */
fun main(args: Array<String>) {
    var port = SimCdu.DEFAULT_PORT
    var demo = false
    var snapshot: String? = null
    var snapModel = CduModel.AUTO
    var startLandscape = false
    var snapColour = UnitColour.AUTO
    var snapSize: DpSize? = null
    var snapSettings = false
    var forcedUnit: String? = null
    var consoleMode = false
    var startFullScreen = false
    var i = 0
    // Moves i to the option's value and returns it, or null past the end; the i++ at the bottom of
    // the loop then steps over the value. For "--port 8000" at i = 0, argValue() moves i to 1 and
    // returns "8000", and the loop continues at 2.
    fun argValue() = args.getOrNull(++i)

    while (i < args.size) {
        // A branch given a bad or missing value calls error, which throws IllegalStateException
        // and ends main before anything starts; --help, --msfs-probe and --icons do their work and
        // return.
        when (args[i]) {
            "--help", "-h" -> {
                println(
                    "sim-cdu [--demo] [--port N] [--console] [--unit L|C|R|COM] [--landscape] [--fullscreen]" +
                        " [--snapshot out.png [--model 737|747|777] [--colour grey|brown] [--size WxH] [--settings]]",
                ); return
            }
            "--demo" -> demo = true
            "--port" -> port = argValue()?.toIntOrNull() ?: error("--port needs a number")
            "--unit" -> {
                val u = argValue()?.uppercase() ?: error("--unit needs L, C, R or COM")
                // COM is accepted as it is; any other code must be one that CduSide.fromCode
                // recognises.
                if (u != "COM" && CduSide.fromCode(u) == null) error("--unit needs L, C, R or COM")
                forcedUnit = u
            }
            "--snapshot" -> snapshot = argValue() ?: error("--snapshot needs a file name")
            "--model" -> snapModel = CduModel.fromKey(argValue()) ?: error("--model needs 737, 747 or 777")
            "--colour" -> snapColour = UnitColour.fromKey(argValue()) ?: error("--colour needs grey or brown")
            "--console" -> consoleMode = true   // run headless instead of the desktop window
            "--fullscreen" -> startFullScreen = true
            "--size" -> {
                // "1100x900" gives [1100, 900]; parts that are not whole numbers are dropped, so
                // "1100x" or "1100x9x9" leaves a count other than two and fails the check below.
                val parts = argValue()?.split("x")?.mapNotNull { it.toIntOrNull() }
                if (parts == null || parts.size != 2) error("--size needs WIDTHxHEIGHT")
                snapSize = DpSize(parts[0].dp, parts[1].dp)
            }
            "--settings" -> snapSettings = true   // --snapshot: render the settings dialog open
            "--msfs-probe" -> { MsfsProbe.run(args[++i].toInt(), args.drop(i + 1)); return }
            "--landscape" -> startLandscape = true
            "--icons" -> { IconGen.writeAll(File(argValue() ?: error("--icons needs a folder"))); return }
            else -> error("unknown option ${args[i]}")
        }
        i++
    }

    // A snapshot returns here, so no server, discovery or window is started for it.
    if (snapshot != null) {
        val unitCode = forcedUnit ?: "L"   // a snapshot shows the pilot's CDU by default
        // This adapter discards its simulator log; writeSnapshot starts and stops it itself.
        val snapshotAdapter = SwitchingAdapter(simulators { }, startInDemo = demo)
        writeSnapshot(File(snapshot), unitCode, snapshotAdapter, startLandscape, snapSize, snapSettings) {
            it.cduModel = snapModel; it.unitColour = snapColour
        }
        return
    }

    // Holds only the latest state: each new value replaces the last, and collectors see the
    // current one.
    val aircraftState = MutableStateFlow(AircraftState())   // observed by the window
    val adapter: Adapter = SwitchingAdapter(simulators { println(it) }, startInDemo = demo, log = { println(it) })
    val server = HelperServer(adapter, port, log = { println(it) })
    // Assigned before server.start() below.
    server.onState = { aircraftState.value = it }
    val settings = HelperSettings()
    forcedUnit?.let { settings.pick(it) }   // command line overrides the saved selection
    // The stamps are read from and written back to settings.syncStamps, so they outlive a restart.
    val sync = com.dornetec.simcdu.core.SettingsSync(
        settings,
        com.dornetec.simcdu.core.SettingsSync.decodeStamps(settings.syncStamps),
        persist = { settings.syncStamps = com.dornetec.simcdu.core.SettingsSync.encodeStamps(it) },
    )
    server.settingsSync = sync
    // Every settings change is offered to the tablets; a new click sound or level is also previewed.
    val feedback = DesktopKeyFeedback({ settings.clickOn }, { settings.clickStyle }, { settings.clickLevel })
    // Remembers the last click style and level so the change handler previews a sound only when
    // one of them differs; toggling any other setting, such as always-on-top, leaves the pair
    // equal and plays nothing.
    var lastClickSound = settings.clickStyle to settings.clickLevel
    settings.onChange = {
        sync.localChanges()
        val sound = settings.clickStyle to settings.clickLevel
        if (sound != lastClickSound) {
            lastClickSound = sound
            feedback.preview()
        }
    }

    try {
        // Must succeed before server.localPort is read below.
        server.start()
    } catch (e: BindException) {
        // Most likely another copy is running. Say so clearly instead of dying with a stack trace;
        // without a console, also say it in a dialog.
        val message = "SIM CDU Bridge can't use port $port: ${e.message}.\n\n" +
            "Is SIM CDU Bridge already running? Close it and start again."
        System.err.println(message)
        if (!consoleMode) JOptionPane.showMessageDialog(null, message, "SIM CDU Bridge", JOptionPane.ERROR_MESSAGE)
        // The adapter is stopped before exiting with status 1.
        adapter.stop()
        exitProcess(1)
    }
    // Announces the port actually bound, as server.localPort reports it; the shutdown hook closes
    // the announcement when the process ends.
    val discovery = Discovery.announce(server.localPort) { println(it) }
    Runtime.getRuntime().addShutdownHook(Thread { discovery.close() })
    // Each local IPv4 address gets the port appended, for example a.b.c.d becoming "a.b.c.d:10847"
    // with the default port; with no usable interface the list is empty.
    val addresses = localAddresses().map { "$it:${server.localPort}" }
    println("Enter one of these addresses in the app: ${addresses.joinToString(", ")}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })

    // The main thread joins itself, which blocks until the process is ended; the shutdown hooks
    // above then close the server and discovery.
    if (consoleMode) { Thread.currentThread().join(); return }

    val cduText = SkiaCduText()
    // Missing fonts are only reported; the window still opens.
    if (cduText.missing.isNotEmpty()) println("Fonts not found: ${cduText.missing}")
    application {
        // A --landscape start ignores the saved geometry.
        val wantedState = if (startLandscape) null else savedBounds(settings)
        // Remembered so orientation and full screen are worked out once, not on every
        // recomposition; a saved size wider than tall, such as 1100 x 900, starts in landscape.
        val ui = remember {
            WindowUiState().apply {
                fullScreen = startFullScreen
                landscape = startLandscape || (wantedState?.let { it.size.width > it.size.height } ?: false)
            }
        }
        val windowScope = rememberCoroutineScope()
        // Remembered so recompositions keep one HelperCdu; its setup pages run in the window's
        // coroutine scope.
        val cdu = remember {
            HelperCdu(
                settings,
                SetupPages(windowScope, true),
                adapter,
                { aircraftState.value },
                helperVersion(),
            )
        }
        val startFloating = wantedState
        // Without saved bounds the window opens at the default size for the orientation at a
        // platform-chosen position; it starts maximised only when that was saved and --landscape
        // was not given.
        val windowState = rememberWindowState(
            size = startFloating?.size ?: windowSize(startLandscape),
            position = startFloating?.position ?: WindowPosition.PlatformDefault,
            placement = if (settings.winMaximized && !startLandscape) WindowPlacement.Maximized
                        else WindowPlacement.Floating,
        )
        // The geometry the window floats (and saves) at, kept while it is neither maximised nor
        // full screen so it can be returned to.
        val floatingGeometry = remember {
            // Seeded from the initial state; the collector below updates it only while the window
            // floats, and saveWindow and leaving full screen read it.
            SavedBounds(windowState.position, windowState.size)
        }
        // The placement to restore on leaving full screen, and what applyWindow changes while full
        // screen is on.
        val placementBeforeFullscreen = remember { mutableStateOf(windowState.placement) }
        // Filled in from inside the Window content so effects outside it can reach the window.
        val windowHandle = remember { mutableStateOf<java.awt.Window?>(null) }

        // Only floating values are copied, so maximised or full-screen bounds never replace the
        // geometry to return to.
        LaunchedEffect(windowState) { collectFloatingBounds(windowState, floatingGeometry) }
        // Leaving full screen returns to the earlier placement and, when floating, to the floating geometry.
        LaunchedEffect(ui.fullScreen) {
            // Runs again on every full-screen toggle.
            syncFullscreen(ui, windowState, floatingGeometry, placementBeforeFullscreen, windowHandle)
            // Each toggle ends by asking the window for focus, once the Window content has
            // published its handle.
            windowHandle.value?.requestFocus()
        }
        // With start-minimised set the application opens with the window hidden, reachable from
        // the tray.
        val windowShown = remember { mutableStateOf(!settings.startMinimized) }
        val windowsStartup = remember { mutableStateOf(WindowsStartup.enabled()) }
        // When the startup entry already exists it is set again on every launch.
        LaunchedEffect(Unit) { refreshWindowsStartup() }
        // Minimising hides the window to the tray; showWindow clears the minimised flag again.
        LaunchedEffect(windowState) { collectMinimized(windowState, windowShown) }

        val icon = painterResource("icon.png")
        Tray(
            icon = icon,
            tooltip = "SIM CDU Bridge",
            onAction = { showWindow(windowState, windowShown) },
        ) {
            Item("Show SIM CDU Bridge") { showWindow(windowState, windowShown) }
            // Opens the window first, then the settings dialog through the shared UI state.
            Item("Settings…") { showWindow(windowState, windowShown); ui.settingsOpen = true }
            Separator()
            CheckboxItem("Always on top", checked = settings.alwaysOnTop) { settings.alwaysOnTop = it }
            CheckboxItem("Show status bar", checked = settings.showStatusBar) { settings.showStatusBar = it }
            CheckboxItem("Show title bar", checked = settings.showTitleBar) { settings.showTitleBar = it }
            Separator()
            CheckboxItem("Start minimised", checked = settings.startMinimized) { settings.startMinimized = it }
            // Disabled when WindowsStartup.exe is null; after a change the checkbox shows what
            // WindowsStartup.enabled() reports, not the value asked for.
            CheckboxItem("Start with Windows", checked = windowsStartup.value, enabled = WindowsStartup.exe != null) {
                WindowsStartup.set(it)
                windowsStartup.value = WindowsStartup.enabled()
            }
            Separator()
            Item("Exit") { quit(this@application, server, floatingGeometry, settings, windowState) }
        }
        val live = aircraftState.collectAsState()
        // The last aircraft the simulator reported; it picks the settings profile.
        val flown = remember { mutableStateOf<Pair<String, String?>?>(null) }
        // Only a reported addon updates the choice, so a null report keeps the last profile.
        LaunchedEffect(live.value.addon, live.value.aircraft) { AddonFlownEffect(live, flown).run() }
        val flownPair = flown.value
        // Worked out on every recomposition, but the effect below runs only when the result
        // changes.
        val wanted = settings.profileFor(flownPair?.first, flownPair?.second)
        // A profile change saves the old profile's window geometry and brings the new one's.
        LaunchedEffect(wanted) {
            WindowProfileSwitch(wanted, settings, floatingGeometry, windowState, ui, placementBeforeFullscreen).run()
        }
        val keyboardCapture = remember {
            // Keys go to the unit selected in settings at the moment of the event, so changing
            // units needs no new capture.
            KeyboardInput { key, isDown ->
                if (isDown) cdu.press(key, settings.unit) else cdu.release(key, settings.unit)
            }
        }
        // F11 and Esc are taken for full screen and the settings before keys reach the CDU.
        val windowKeys = remember { FullScreenKeyHandler(ui, keyboardCapture) }
        // Decorations can only change on a new window, so the window is recreated when they do.
        key(settings.showTitleBar) {
            // While the settings dialog is open only F11 and Esc are captured, leaving typing to the
            // dialog; visibility follows windowShown, which the tray and the minimise handler
            // change.
            Window(
                onCloseRequest = { quit(this@application, server, floatingGeometry, settings, windowState) },
                state = windowState,
                visible = windowShown.value,
                title = "SIM CDU Bridge",
                icon = icon,
                undecorated = !settings.showTitleBar,
                alwaysOnTop = settings.alwaysOnTop,
                onPreviewKeyEvent = {
                    (!ui.settingsOpen || it.key == Key.F11 || it.key == Key.Escape) && windowKeys.handle(it)
                },
            ) {
                // Published for the full-screen effect's requestFocus call.
                windowHandle.value = window
                // Each time the window is shown it is brought in front of other windows.
                LaunchedEffect(windowShown.value) { bringToFrontIfShown(this@Window, windowShown) }
                // Falls back to the bare port when no local IPv4 address was found.
                val endpoint = addresses.joinToString(", ").ifEmpty { "port ${server.localPort}" }
                // Read again every second, so the count follows tablets coming and going.
                val tablets = produceState(server.clientCount) { while (true) { value = server.clientCount; delay(1000) } }.value
                // Singular for exactly one client: "1 tablet", but "3 tablets" for three.
                val status = "${adapter.name} · ${if (tablets == 1) "1 tablet" else "$tablets tablets"} · $endpoint"
                // Rotating resets the window to the default size for the new orientation, dropping
                // any custom size; without a title bar the title area drags the window through
                // moveWindow, and edge tests use this window.
                HelperScreen(
                    state = live.value, status = status,
                    text = cduText, cdu = cdu,
                    fullScreen = ui.fullScreen, onToggleFullScreen = { ui.fullScreen = !ui.fullScreen },
                    landscape = ui.landscape,
                    onToggleLandscape = {
                        ui.landscape = !ui.landscape
                        // Rotating changes the CDU's shape; resize the window to the new proportions.
                        windowState.size = windowSize(ui.landscape)
                    },
                    feedback = feedback,
                    screenEdge = { off, vertical -> monitorEdge(window, off, vertical) },
                    showBar = settings.showStatusBar,
                    barModifier =
                        if (settings.showTitleBar) Modifier else Modifier.moveWindow(window),
                    settingsOpen = ui.settingsOpen,
                    onSettingsOpen = { ui.settingsOpen = it },
                    about = listOf(
                        "Simulator" to adapter.name,
                        "Tablets connected" to server.clientCount.toString(),
                        "Address for the tablets" to endpoint,
                    ),
                    // The startup entry is offered only where it can be set.
                    windowOptions = WindowOptions(
                        startWithWindows = if (WindowsStartup.exe != null) windowsStartup.value else null,
                        onStartWithWindows = {
                            WindowsStartup.set(it)
                            windowsStartup.value = WindowsStartup.enabled()
                        },
                    ),
                )
            }
        }
    }
}

/** One screen rendering straight to a PNG - for unattended verification of the layout. */
fun writeSnapshot(
    out: File,
    unitOrCom: String,
    adapter: Adapter,
    landscape: Boolean = false,
    windowSize: DpSize? = null,
    settingsOpen: Boolean = false,
    setup: (HelperSettings) -> Unit = {},
) {
    // Separate from the running helper's settings; the caller's block adjusts it after the unit is
    // picked.
    val settings = HelperSettings(null)
    settings.pick(unitOrCom)
    setup(settings)
    val unit = settings.unit
    // The latch is released by the adapter's callback; state keeps the newest report whichever
    // thread delivers it.
    val latch = CountDownLatch(1)
    val state = AtomicReference(AircraftState())
    // Wait for the unit's first line to show something other than blank or the bridge's own page.
    adapter.start { live ->
        state.set(live)
        // Counts down when the first 24 characters of the unit's first line are not blank and do
        // not contain "SIM CDU"; a unit with no text, or still on the bridge's own page, keeps the
        // wait going.
        if (live.units[unit]?.text?.get(0)?.take(24)?.let { it.isNotBlank() && !it.contains("SIM CDU") } == true) latch.countDown()
    }
    // The result of await is ignored: after 15 seconds without a suitable page the snapshot uses
    // whatever arrived.
    latch.await(15, TimeUnit.SECONDS)
    Thread.sleep(1_000)   // let further updates arrive before capturing
    val seen = state.get()
    // Stopped before rendering, so the picture shows the state captured here.
    adapter.stop()
    val text = SkiaCduText()
    if (text.missing.isNotEmpty()) println("Fonts not found: ${text.missing}")
    // The given size, or the window size for the orientation.
    val pageSize = windowSize ?: windowSize(landscape)
    // At density 1 one dp is one pixel, so the default portrait size gives a 560 x 900 pixel PNG.
    val scene = ImageComposeScene(pageSize.width.value.toInt(), pageSize.height.value.toInt(), Density(1f)) {
        val snapshotScope = rememberCoroutineScope()
        val snapshotCdu = remember {
            // The CDU reads the captured state, which no longer changes.
            HelperCdu(settings, SetupPages(snapshotScope, true), adapter, { seen })
        }
        HelperScreen(
            state = seen, status = "${adapter.name} · snapshot", text = text,
            cdu = snapshotCdu,
            fullScreen = false, onToggleFullScreen = {},
            landscape = landscape, onToggleLandscape = {},
            settingsOpen = settingsOpen, onSettingsOpen = {},
            about = listOf(
                "Simulator" to adapter.name,
                "Tablets connected" to "0",
                "Address for the tablets" to "192.168.1.20:10847",
            ),
            windowOptions = WindowOptions(startWithWindows = false, onStartWithWindows = {}),
        )
    }
    // Rendered once and closed before the bytes are written.
    val png = scene.render()
    scene.close()
    // Stops with an error when encoding returns no data.
    out.writeBytes(png.encodeToData(EncodedImageFormat.PNG)?.bytes ?: error("PNG encoding failed"))
    println("Wrote ${out.absolutePath}")
}

/** The IPv4 addresses a phone on the same network could use to reach this helper. */
fun localAddresses(): List<String> =
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .flatMap { it.inetAddresses.toList().filterIsInstance<Inet4Address>().map { a -> a.hostAddress } }

/** The simulator bridges this helper knows how to drive. */
fun simulators(log: (String) -> Unit): Adapter = AnySimAdapter(
    listOf(
        com.dornetec.simcdu.helper.xplane.XPlaneAdapter(log = log),
        com.dornetec.simcdu.helper.msfs.MsfsAdapter(log),
        com.dornetec.simcdu.helper.msfs.Cj4Adapter(log = log),
    ),
)

/**
 * Which screen edge the window point [rootPx] (in window pixels) lies against: vertically 1 at a
 * top edge and -1 at a bottom edge, horizontally 1 at a right edge and -1 at a left edge, 0 for
 * none. Where both apply, [vertical] picks which one is returned.
 */
fun monitorEdge(window: java.awt.Window, rootPx: Offset, vertical: Boolean): Int {
    // Offsets are measured from a JFrame's content pane, otherwise from the window itself.
    val content: Container = (window as? JFrame)?.contentPane ?: window
    // locationOnScreen throws when the component is not showing, and that case reports no edge.
    val origin = runCatching { content.locationOnScreen }.getOrNull() ?: return 0
    // rootPx is in device pixels; dividing by the horizontal scale gives screen coordinates, so at
    // scale 1.5 a point 300 pixels in lies 200 units right of the origin. The same factor is used
    // for both axes.
    val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
    val x = origin.x + rootPx.x / scale
    val y = origin.y + rootPx.y / scale
    // Failing to list the screens also reports no edge.
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration.bounds }
    }.getOrNull() ?: return 0
    // A point is on the desktop when any attached screen contains it, so a gap between monitors
    // counts as off.
    fun onDesktop(px: Double, py: Double): Boolean = screens.any { it.contains(px, py) }
    val m = EDGE_MARGIN
    // If the point 6 units above is off every screen the point lies against a top edge (1);
    // otherwise the point 6 below is tested for a bottom edge (-1). Top wins when both are off.
    val v = if (!onDesktop(x, y - m)) 1
            else if (!onDesktop(x, y + m)) -1
            else 0
    // Right is tested before left in the same way.
    val h = if (!onDesktop(x + m, y)) 1
            else if (!onDesktop(x - m, y)) -1
            else 0
    // At a top-left corner v is 1 and h is -1, so vertical true returns 1 and false returns -1;
    // with a single edge that one is returned whatever vertical is.
    return if (v != 0 && h != 0) (if (vertical) v else h) else if (v != 0) v else h
}

/** How far past the point [monitorEdge] looks for the end of the desktop. */
private const val EDGE_MARGIN = 6.0

/** Drags [window] with the pointer, for a window without a title bar; uses screen coordinates. */
fun Modifier.moveWindow(window: java.awt.Window): Modifier = this.pointerInput(window) {
    // The pointer and window positions are noted at drag start; each move places the window at its
    // start plus the pointer's total travel, so 30 right and 10 down moves a window at (100, 100)
    // to (130, 110). MouseInfo gives screen coordinates, which do not shift as the window moves.
    var start = Point()
    var at = Point()
    // Each drag change is consumed so no other handler acts on it; a null pointer info skips that
    // step.
    detectDragGestures(
        onDragStart = {
            start = MouseInfo.getPointerInfo().location
            at = window.location
        },
        onDrag = { change, _ ->
            change.consume()
            val now = MouseInfo.getPointerInfo()?.location ?: return@detectDragGestures
            window.setLocation((at.x + now.x - start.x), (at.y + now.y - start.y))
        },
    )
}

/**
 * The saved window geometry, or null when none under 200 x 200 was saved. The saved position is
 * kept only when the title bar area would lie on an attached screen.
 */
fun savedBounds(settings: HelperSettings): SavedBounds? {
    // Under 200 in either dimension counts as nothing saved, and the caller falls back to
    // defaults.
    if (settings.winW < 200 || settings.winH < 200) return null
    val size = DpSize(settings.winW.dp, settings.winH.dp)
    // A band 30 units tall at the saved top edge, inset 40 from each side: for a 560-wide window
    // at x = 100 it spans x 140 to 620. The width is kept at least 1.
    val titleBand = Rectangle(settings.winX + 40, settings.winY, (settings.winW - 80).coerceAtLeast(1), 30)
    // Any failure to list the screens counts as not on a screen.
    val onAttachedMonitor = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { it.defaultConfiguration.bounds.intersects(titleBand) }
    }.getOrDefault(false)
    // A position off every screen is replaced by the platform default while the saved size is
    // kept, so a window saved on a detached monitor reopens where the platform places it.
    val position = if (onAttachedMonitor) WindowPosition(settings.winX.dp, settings.winY.dp) else WindowPosition.PlatformDefault
    return SavedBounds(position, size)
}

/** The window size for the orientation. */
fun windowSize(landscape: Boolean): DpSize =
    if (landscape) DpSize(1100.dp, 900.dp)
    else DpSize(560.dp, 900.dp)

/** The implementation version from the jar manifest, or empty when there is none. */
fun helperVersion(): String =
    HelperSettings::class.java.`package`?.implementationVersion.orEmpty()

/**
 * Only an absolute position is stored, so a platform-default position leaves the earlier winX/winY
 * untouched, and an unspecified size leaves winW/winH; dp values are truncated to whole numbers,
 * and the maximised flag reflects the placement at exit, so full screen stores false.
 */
fun saveWindow(floating: SavedBounds, settings: HelperSettings, winState: WindowState) {
    (floating.position as? WindowPosition.Absolute)
        ?.let { settings.winX = it.x.value.toInt(); settings.winY = it.y.value.toInt() }
    floating.size.takeIf { it != DpSize.Unspecified }
        ?.let { settings.winW = it.width.value.toInt(); settings.winH = it.height.value.toInt() }
    settings.winMaximized = (winState.placement == WindowPlacement.Maximized)
}

/** Moves the window to the saved geometry; in full screen only the placement to return to changes. */
fun applyWindow(
    settings: HelperSettings,
    floating: SavedBounds,
    ui: WindowUiState,
    windowState: WindowState,
    placementBeforeFull: MutableState<WindowPlacement>,
) {
    // With no usable saved geometry (under 200 in either dimension) nothing changes.
    val bounds = savedBounds(settings) ?: return
    floating.position = bounds.position
    floating.size = bounds.size
    // Orientation follows the saved proportions, as at start-up.
    ui.landscape = bounds.size.width > bounds.size.height
    val placement = if (settings.winMaximized) WindowPlacement.Maximized else WindowPlacement.Floating
    if (ui.fullScreen) {
        placementBeforeFull.value = placement
        return
    }
    windowState.placement = placement
    // A maximised placement leaves bounds to the platform; the floating geometry set above
    // is what the window later returns to.
    if (placement == WindowPlacement.Floating) {
        windowState.position = bounds.position
        windowState.size = bounds.size
    }
}

/** Save the window bounds, stop the server and leave the application. */
private fun quit(app: ApplicationScope, server: HelperServer, floating: SavedBounds, settings: HelperSettings, winState: WindowState) {
    // A failure while saving is swallowed so the server still closes and the application still
    // exits.
    runCatching { saveWindow(floating, settings, winState) }
    server.close()
    app.exitApplication()
}

/** Un-minimise as well as un-hide the window. */
private fun showWindow(winState: WindowState, shown: MutableState<Boolean>) {
    // Both flags are needed: minimising also cleared shown, so restoring must un-minimise and make
    // the window visible again.
    winState.isMinimized = false
    shown.value = true
}
