/*
 * Starts the desktop bridge between a flight simulator and the tablets, or runs a one-off tool
 * (MSFS probe, icon writer, PNG snapshot) and exits. In normal use a SwitchingAdapter feeds
 * aircraft state to HelperServer, whose onState callback writes each state into one shared
 * StateFlow. The Compose window reads that flow to redraw, and HelperCdu reads it on demand.
 * Settings changes go through SettingsSync and can preview the key-click sound. The window lives
 * in a tray application that records its floating bounds so they can be saved on exit. Top-level
 * helpers list LAN addresses, find monitor edges, drag an undecorated window and restore saved
 * bounds.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window

import com.dornetec.simcdu.core.CduModel
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SettingsSync
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.core.UnitColour
import com.dornetec.simcdu.helper.msfs.Cj4Adapter
import com.dornetec.simcdu.helper.msfs.MsfsAdapter
import com.dornetec.simcdu.helper.msfs.MsfsProbe
import com.dornetec.simcdu.helper.xplane.XPlaneAdapter

import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window as AwtWindow
import java.io.File
import java.net.BindException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import javax.swing.JFrame
import javax.swing.JOptionPane

import kotlin.system.exitProcess

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.skia.EncodedImageFormat

/** Entry point. With no arguments it starts the tray app. Options:
 *    -h, --help        print the usage line
 *    --demo            demo mode for the simulator adapter
 *    --port N          TCP port (default 10847)
 *    --console         no window: just log to stdout until killed
 *    --unit L|C|R|COM  unit picked at start
 *    --snapshot F      render one CDU state to PNG file F and exit (no window)
 *    --model 737|747|777
 *    --colour grey|brown
 *    --size WxH        snapshot size in dp
 *    --landscape       landscape layout
 *    --fullscreen      open the window full-screen
 *    --msfs-probe N ... run the MSFS probe and exit
 *    --icons DIR       write the app icons to DIR and exit
 */
fun main(args: Array<String>) {
    // Defaults for every option; an option given twice keeps its last value, because each branch
    // simply reassigns.
    var port = 10847
    var demo = false
    var console = false
    var snapshotFile: String? = null
    var snapSize: DpSize? = null
    var landscape = false
    var fullscreen = false
    var unitArg: String? = null
    var modelArg: CduModel = CduModel.AUTO
    var colourArg: UnitColour = UnitColour.AUTO
    // A manual index loop lets options that take a value advance i with ++i inside their branch;
    // the shared i++ at the end then steps past that value.
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull()
                ?: error("--port needs a number")
            "--demo" -> demo = true
            "--console" -> console = true
            "--snapshot" -> snapshotFile = args.getOrNull(++i) ?: error("--snapshot needs a file name")
            "--size" -> {
                // "560x900" splits into [560, 900]; mapNotNull drops parts that aren't numbers, so
                // "560xabc" leaves one part and fails the size check.
                val p = args.getOrNull(++i)?.split("x")?.mapNotNull { it.toIntOrNull() }
                if (p == null || p.size != 2) error("--size needs WIDTHxHEIGHT")
                snapSize = DpSize(p[0].dp, p[1].dp)
            }
            "--unit" -> unitArg = args.getOrNull(++i)?.uppercase()
                ?.takeIf { it == "COM" || CduSide.fromCode(it) != null }
                ?: error("--unit needs L, C, R or COM")
            "--model" -> modelArg = CduModel.fromKey(args.getOrNull(++i))
                ?: error("--model needs 737, 747 or 777")
            "--colour" -> colourArg = UnitColour.fromKey(args.getOrNull(++i))
                ?: error("--colour needs grey or brown")
            "--landscape" -> landscape = true
            "--fullscreen" -> fullscreen = true
            "--msfs-probe" -> {
                // Runs instead of the normal flow and never returns to it.
                MsfsProbe.run(args[i + 1].toInt(), args.drop(i + 2))
                // Returning skips the server and window entirely; everything after the probe's
                // number is handed to the probe as its argument list.
                return
            }
            "--icons" -> {
                // Dev tool: write the app icons.
                val dir = File(args.getOrNull(++i) ?: error("--icons needs a folder"))
                // The icons are written and the process ends without parsing the remaining
                // options.
                IconGen.writeAll(dir)
                return
            }
            "-h", "--help" -> {
                println(
                    "sim-cdu [--demo] [--port N] [--console] [--unit L|C|R|COM] [--landscape] [--fullscreen] " +
                        "[--snapshot out.png [--model 737|747|777] [--colour grey|brown] [--size WxH]]"
                )
                return
            }
            else -> error("unknown option $a")
        }
        // Steps past the option itself; options with a value have already moved i onto it.
        i++
    }

    // Headless render of the CDU artwork to one PNG.
    snapshotFile?.let {
        // The snapshot adapter's log discards everything and no server or window is ever started.
        val adapter = SwitchingAdapter(simulators {}, demo = demo)
        // With no --unit the left unit "L" is rendered; model and colour are applied in the setup
        // lambda, after writeSnapshot has picked the unit.
        writeSnapshot(File(it), unitArg ?: "L", adapter, landscape = landscape, windowSize = snapSize) { s ->
            s.cduModel = modelArg
            s.unitColour = colourArg
        }
        return
    }

    // Latest aircraft state, replaced by the server's onState, collected by the window and read by
    // HelperCdu through a lambda.
    val proxy = MutableStateFlow(AircraftState())
    val adapter = SwitchingAdapter(simulators { println(it) }, demo = demo) { println(it) }
    val server = HelperServer(adapter, port) { println(it) }
    server.onState = { proxy.value = it }
    val settings = HelperSettings()
    // A unit given on the command line is picked before the settings are handed to SettingsSync.
    unitArg?.let { settings.pick(it) }
    // Sync stamps are decoded from the stored settings, and every new set of stamps is encoded
    // straight back into them.
    val sync = SettingsSync(
        settings, SettingsSync.decodeStamps(settings.syncStamps),
        { settings.syncStamps = SettingsSync.encodeStamps(it) },
    )
    server.settingsSync = sync
    val keyFeedback = DesktopKeyFeedback(
        { settings.clickOn },
        { settings.clickStyle },
        { settings.clickLevel },
    )
    // A change of click style or level plays a preview of the new sound.
    var sound = settings.clickStyle to settings.clickLevel
    // Every settings change is reported to the sync first, whether or not it affects the sound.
    settings.onChange = {
        sync.localChanges()
        val changed = settings.clickStyle to settings.clickLevel
        if (changed != sound) {
            sound = changed
            keyFeedback.preview()
        }
    }
    // A BindException from start means the port is already in use.
    try {
        server.start()
    } catch (e: BindException) {
        // Port taken, usually by another running copy: report and quit.
        val message = "SIM CDU Bridge can't use port $port: ${e.message}.\n\n" +
            "Is SIM CDU Bridge already running? Close it and start again."
        System.err.println(message)
        if (!console) {
            JOptionPane.showMessageDialog(
                null, message, "SIM CDU Bridge", JOptionPane.ERROR_MESSAGE,
            )
        }
        // The adapter is stopped before exitProcess ends the process with status 1.
        adapter.stop()
        exitProcess(1)
    }
    // Announce this helper on the LAN so tablets can find it.
    val discovery = Discovery.announce(server.localPort) { println(it) }
    // Shutdown hooks close discovery and the server when the process ends, including a killed
    // console run.
    Runtime.getRuntime().addShutdownHook(Thread { discovery.close() })
    // One "address:port" entry per usable IPv4 address; with none, the list is empty and the
    // status bar falls back to "port N".
    val addresses = localAddresses().map { "$it:${server.localPort}" }
    println("Enter one of these addresses in the app: ${addresses.joinToString(", ")}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })

    if (console) {
        // No window at all: serve until the process is killed.
        Thread.currentThread().join()
        return
    }

    // Fonts are loaded once and shared by every recomposition of the screen.
    val text = SkiaCduText()
    if (text.missing.isNotEmpty()) println("Fonts not found: ${text.missing}")

    application {
        // With --landscape the saved rectangle is ignored, so the landscape launch size and
        // default position apply.
        val savedBounds = if (landscape) null else savedBounds(settings)
        // Window display state: full-screen and orientation.
        val ui = remember {
            WindowUiState().also {
                it.fullScreen = fullscreen
                // Landscape when the flag is set or the saved rectangle is wider than tall; a
                // saved 1100x900 gives landscape, 560x900 gives portrait.
                it.landscape = landscape || (savedBounds?.let { b -> b.size.width > b.size.height } ?: false)
            }
        }
        val scope = rememberCoroutineScope()
        // Created once per composition; the state lambda returns the current proxy value at each
        // call rather than a copy taken here.
        val cdu = remember { HelperCdu(settings, SetupPages(scope, true), adapter, { proxy.value }, helperVersion()) }
        // Without saved bounds: 560x900 dp portrait or 1100x900 dp landscape at the platform's
        // default position.
        val restoredSize = savedBounds?.size ?: windowSize(landscape)
        val restoredPos = savedBounds?.position ?: WindowPosition.PlatformDefault
        // Starts maximised only when the last exit was maximised and the window isn't in landscape
        // mode.
        val winState = rememberWindowState(
            placement = if (settings.winMaximized && !landscape) WindowPlacement.Maximized
            else WindowPlacement.Floating,
            position = restoredPos,
            size = restoredSize,
        )
        // Last floating bounds, restored when leaving full screen and saved on exit.
        val floating = remember { SavedBounds(winState.position, winState.size) }
        val placementBeforeFullscreen = remember { mutableStateOf(winState.placement) }
        val awtWindow = remember { mutableStateOf<AwtWindow?>(null) }
        // With "Start minimised" on, only the tray icon appears at launch; the window stays hidden
        // until shown.
        val shown = remember { mutableStateOf(!settings.startMinimized) }
        // Mirrors the autostart entry for the tray checkbox, read once at startup and again after
        // each toggle.
        val asEntry = remember { mutableStateOf(WindowsStartup.enabled()) }

        // Remember the floating rectangle every time it changes.
        LaunchedEffect(winState) {
            // Emits on any change of placement, position or size; only floating values are stored,
            // so maximised or full-screen bounds never overwrite the restore rectangle.
            snapshotFlow { Triple(winState.placement, winState.position, winState.size) }
                .collect { (placement, position, size) ->
                    if (placement == WindowPlacement.Floating) {
                        floating.size = size
                        floating.position = position
                    }
                }
        }
        // Enter full screen, or go back to the placement and bounds from before it.
        LaunchedEffect(ui.fullScreen) {
            // Also runs on first composition; with full screen off it then only reapplies the
            // starting placement and bounds.
            if (ui.fullScreen) {
                placementBeforeFullscreen.value = winState.placement
                winState.placement = WindowPlacement.Fullscreen
            } else {
                winState.placement = placementBeforeFullscreen.value
                // Only a floating window gets the stored rectangle back; a maximised one keeps its
                // maximised bounds.
                if (winState.placement == WindowPlacement.Floating) {
                    winState.size = floating.size
                    winState.position = floating.position
                }
            }
        }
        // Keep the autostart entry pointing at the current executable.
        LaunchedEffect(Unit) {
            // Rewriting an existing entry keeps its target current; nothing is created when
            // autostart is off.
            if (WindowsStartup.enabled()) WindowsStartup.set(true)
        }
        // Minimising hides the window into the tray.
        LaunchedEffect(winState) {
            // A minimised window is hidden instead, so it leaves the taskbar and returns only
            // through the tray.
            snapshotFlow { winState.isMinimized }.collect { if (it) shown.value = false }
        }

        val image = painterResource("icon.png")

        // Clicking the tray icon and the "Show" item both un-minimise and un-hide through
        // showWindow.
        Tray(
            icon = image,
            tooltip = "SIM CDU Bridge",
            onAction = { showWindow(winState, shown) },
            menu = {
                Item("Show SIM CDU Bridge", onClick = { showWindow(winState, shown) })
                Separator()
                CheckboxItem(
                    "Always on top",
                    checked = settings.alwaysOnTop,
                    onCheckedChange = { settings.alwaysOnTop = it },
                )
                CheckboxItem(
                    "Show status bar",
                    checked = settings.showStatusBar,
                    onCheckedChange = { settings.showStatusBar = it },
                )
                CheckboxItem(
                    "Show title bar",
                    checked = settings.showTitleBar,
                    onCheckedChange = { settings.showTitleBar = it },
                )
                Separator()
                CheckboxItem(
                    "Start minimised",
                    checked = settings.startMinimized,
                    onCheckedChange = { settings.startMinimized = it },
                )
                CheckboxItem(
                    "Start with Windows",
                    checked = asEntry.value,
                    enabled = WindowsStartup.exe != null,
                    onCheckedChange = {
                        WindowsStartup.set(it)
                        asEntry.value = WindowsStartup.enabled()
                    },
                )
                Separator()
                Item("Exit", onClick = { quit(this@application, server, floating, settings, winState) })
            }
        )

        // Each new state from the server recomposes the screen.
        val state by proxy.collectAsState()
        // Key presses and releases go to whichever unit is selected at the moment of the event,
        // not at creation.
        val input = remember { KeyboardInput { side, pressed ->
            if (pressed) cdu.press(side, settings.unit) else cdu.release(side, settings.unit)
        } }

        // Switching the title bar on or off recreates the window.
        key(settings.showTitleBar) {
            // The close button and the tray's Exit share one path, so bounds are saved either way.
            val onExit = { quit(this@application, server, floating, settings, winState) }
            Window(
                onCloseRequest = onExit,
                state = winState,
                visible = shown.value,
                title = "SIM CDU Bridge",
                icon = image,
                undecorated = !settings.showTitleBar,
                alwaysOnTop = settings.alwaysOnTop,
                onPreviewKeyEvent = { input.handle(it) },
            ) {
                awtWindow.value = window
                // Each time the window becomes shown, for example from the tray, it is raised
                // above other windows.
                LaunchedEffect(shown.value) {
                    if (shown.value) window.toFront()
                }
                // Rebuilt on each recomposition; with one client the middle part reads "1 tablet",
                // with zero "0 tablets".
                val status = buildString {
                    append(adapter.name)
                    append(" · ")
                    val n = server.clientCount
                    append(if (n == 1) "1 tablet" else "$n tablets")
                    append(" · ")
                    append(addresses.joinToString(", ").ifEmpty { "port ${server.localPort}" })
                }
                // Without a title bar the window moves by dragging its content.
                val titleDrag = if (settings.showTitleBar) Modifier
                    else Modifier.moveWindow(window)
                HelperScreen(
                    state = state,
                    linkStatus = status,
                    text = text,
                    cdu = cdu,
                    isFullScreen = ui.fullScreen,
                    onToggleFullScreen = { ui.fullScreen = !ui.fullScreen },
                    isLandscape = ui.landscape,
                    onToggleOrientation = { ui.landscape = !ui.landscape; winState.size = windowSize(ui.landscape) },
                    keyFeedback = keyFeedback,
                    onHitTest = { at, vertical -> monitorEdge(window, at, vertical) },
                    showStatusBar = settings.showStatusBar,
                    modifier = titleDrag,
                )
            }
        }
    }
}

/** One rendered CDU state to a PNG, no window and no interaction needed (`--snapshot`). */
fun writeSnapshot(
    out: File,
    unitOrCom: String,
    adapter: Adapter,
    landscape: Boolean = false,
    windowSize: DpSize? = null,
    setup: (HelperSettings) -> Unit = {},
) {
    // A separate settings object for this render; the unit is picked before setup so model and
    // colour settings apply to it.
    val settings = HelperSettings(null)
    settings.pick(unitOrCom)
    setup(settings)
    val unit = settings.unit

    // Wait up to 15 s for a frame whose first line has real content other than "SIM CDU".
    val fresh = CountDownLatch(1)
    val state = AtomicReference(AircraftState())
    adapter.start {
        state.set(it)
        val ready = it.units[unit]?.text?.get(0)?.take(24)
            ?.let { first -> first.isNotBlank() && "SIM CDU" !in first } == true
        if (ready) fresh.countDown()
    }
    fresh.await(15, TimeUnit.SECONDS)
    // After the wait, one more second lets later frames replace the stored state.
    Thread.sleep(1_000) // let further frames arrive
    val frame = state.get()
    // The adapter stops before rendering, so the scene draws one fixed frame.
    adapter.stop()

    val text = SkiaCduText()
    if (text.missing.isNotEmpty()) println("Fonts not found: ${text.missing}")
    // Density 1 makes dp equal pixels: a 560x900 dp size yields a 560x900 px PNG.
    val size = windowSize ?: windowSize(landscape)
    val widthPx = size.width.value.toInt()
    val heightPx = size.height.value.toInt()
    val scene = ImageComposeScene(widthPx, heightPx, Density(1f)) {
        val scope = rememberCoroutineScope()
        // Built without a version argument, unlike the windowed app's HelperCdu.
        val cdu = remember { HelperCdu(settings, SetupPages(scope, true), adapter, { frame!! }) }
        HelperScreen(frame!!, "${adapter.name} · snapshot", text, cdu,
            isFullScreen = false, onToggleFullScreen = {},
            isLandscape = landscape, onToggleOrientation = {})
    }
    val image = scene.render()
    // The rendered image is kept after the scene is closed and then encoded.
    scene.close()
    // A null result from PNG encoding stops the render with an error instead of writing an empty
    // file.
    val bytes = image.encodeToData(EncodedImageFormat.PNG)?.bytes
        ?: error("PNG encoding failed")
    out.writeBytes(bytes)
    println("Wrote ${out.absolutePath}")
}

/** This machine's IPv4 addresses on active, non-loopback, non-virtual interfaces. */
fun localAddresses(): List<String> {
    // Interfaces that are down, loopback or virtual are dropped, IPv6 addresses are filtered out,
    // and an interface with several IPv4 addresses contributes each of them.
    val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
    return ifaces.filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .flatMap { nif ->
            Collections.list(nif.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress }
        }
}

/** The simulators probed for: X-Plane, MSFS and the CJ4 on MSFS. */
fun simulators(log: (String) -> Unit): Adapter =
    AnySimAdapter(listOf(XPlaneAdapter(log = log), MsfsAdapter(log), Cj4Adapter(log = log)))

/** Distance in screen pixels probed beyond a point to find a desktop edge. */
private const val EDGE_MARGIN = 6.0

/** The screen edge next to a point of the window, given in root pixels: 1 or -1 when
 *  the desktop ends just above/right or below/left of it, 0 when there is no edge.
 *  With edges in both directions, [vertical] picks which one is reported. */
fun monitorEdge(window: AwtWindow, rootPx: Offset, vertical: Boolean): Int {
    // For a JFrame, root pixels count from the content pane, inside the decorations; any other
    // window uses its own origin.
    val host = window as? JFrame
    val panel = host?.contentPane ?: window
    // locationOnScreen throws while the window isn't showing; that case reports no edge.
    val origin = runCatching { panel.locationOnScreen }.getOrNull() ?: return 0
    // Root pixels are divided by the display scale to get AWT screen units; at a scale of 1.5,
    // root x 300 adds 200 to the origin.
    val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
    val x = origin.x + rootPx.x / scale
    val y = origin.y + rootPx.y / scale
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrNull() ?: return 0

    // The desktop is the union of all screen bounds, so a point in a gap between monitors counts
    // as off the desktop.
    fun onDesktop(px: Double, py: Double) = screens.any { it.contains(px, py) }

    // Above and right are tested first: a point at y 3 on a screen starting at y 0 finds y -3
    // off-desktop and gives top = 1.
    val top = if (!onDesktop(x, y - EDGE_MARGIN)) 1 else if (!onDesktop(x, y + EDGE_MARGIN)) -1 else 0
    val left = if (!onDesktop(x + EDGE_MARGIN, y)) 1 else if (!onDesktop(x - EDGE_MARGIN, y)) -1 else 0
    return when {
        // Near a corner both directions find an edge, and the caller's vertical flag chooses which
        // one is returned.
        top != 0 && left != 0 -> if (vertical) top else left
        top != 0 -> top
        else -> left
    }
}

/** Drag the undecorated window. Moves relative to the press point in absolute
 *  screen coordinates. */
fun Modifier.moveWindow(window: AwtWindow): Modifier = pointerInput(window) {
    // Screen positions of the pointer and the window when the drag started.
    var origin = Point()
    // Keying pointerInput on the window restarts gesture detection if a different window is
    // passed.
    var windowStart = Point()
    detectDragGestures(
        onDragStart = {
            origin = MouseInfo.getPointerInfo().location
            windowStart = window.location
        },
        onDrag = { change, _ ->
            change.consume()
            MouseInfo.getPointerInfo()?.location?.let { cur ->
                window.setLocation(
                    windowStart.x + cur.x - origin.x,
                    windowStart.y + cur.y - origin.y,
                )
            }
        },
    )
}

/** Stored floating-window rectangle, or null when none of at least 200x200 was saved.
 *  A position whose title bar is on no current screen falls back to the platform default. */
fun savedBounds(settings: HelperSettings): SavedBounds? {
    // Either side under 200, including never-saved zeros, counts as no saved rectangle.
    if (settings.winW < 200 || settings.winH < 200) return null
    val size = DpSize(settings.winW.dp, settings.winH.dp)
    // Only the title-bar strip has to be on a screen.
    val probe = Rectangle(settings.winX + 40, settings.winY, (settings.winW - 80).coerceAtLeast(1), 30)
    // If the screens can't be queried the strip counts as off-screen: the size is kept, the
    // position falls back to the default.
    val visible = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices.any { it.defaultConfiguration.bounds.intersects(probe) }
    }.getOrDefault(false)
    val position = if (visible) WindowPosition(settings.winX.dp, settings.winY.dp)
        else WindowPosition.PlatformDefault
    return SavedBounds(position, size)
}

/** Launch size of the window for the given orientation. */
fun windowSize(landscape: Boolean): DpSize = if (landscape) DpSize(1100.dp, 900.dp) else DpSize(560.dp, 900.dp)

/** Version of the installed jar, or "" when there is no manifest version. */
fun helperVersion(): String =
    HelperSettings::class.java.`package`?.implementationVersion ?: ""

/**
 * Only an absolute position is stored, so a platform-default position leaves the earlier winX/winY
 * untouched, and an unspecified size leaves winW/winH; dp values are truncated to whole numbers,
 * and the maximised flag reflects the placement at exit, so full screen stores false.
 */
private fun saveWindow(floating: SavedBounds, settings: HelperSettings, winState: WindowState) {
    (floating.position as? WindowPosition.Absolute)
        ?.let { settings.winX = it.x.value.toInt(); settings.winY = it.y.value.toInt() }
    floating.size.takeIf { it != DpSize.Unspecified }
        ?.let { settings.winW = it.width.value.toInt(); settings.winH = it.height.value.toInt() }
    settings.winMaximized = (winState.placement == WindowPlacement.Maximized)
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
