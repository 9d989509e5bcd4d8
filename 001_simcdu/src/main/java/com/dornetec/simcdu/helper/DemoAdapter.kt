/*
 * Runs a DemoFmc on one worker thread and turns what it writes into AircraftState snapshots. The
 * FMC fills per-side text, colour, light and blank tables through putQs and putQi, and publish
 * hands a copy of them to the callback given to start. Key events are handled on that same thread.
 * Only clrDown is written from the caller's thread, which is why it is a concurrent map.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.DemoFmc
import com.dornetec.simcdu.core.SimCdu
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// built-in demo adapter: drives a DemoFmc from the CDU key events

class DemoAdapter : Adapter {
  override val name = "Demo (747-400)"

  // all FMC work runs on one daemon worker thread
  private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "demo-fmc").apply { isDaemon = true } }
  private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

  private var fmc: DemoFmc? = null
  private var onState: (AircraftState) -> Unit = {}

  private val text = CduSide.entries.associateWith { Array(ROWS) { "" } }
  private val colour = CduSide.entries.associateWith { Array(ROWS) { "" } }
  private val lights = HashMap<CduSide, Int>()
  private val blank = HashMap<CduSide, Int>()
  private val clrDown = ConcurrentHashMap<CduSide, Boolean>()

  /**
   * An index inside a side's textBase or colourBase window of 14 rows sets that row. One index may
   * hit several sides or none.
   */
  private fun putQs(i: Int, v: String) {
    CduSide.entries.forEach { u ->
      if (i in u.textBase until u.textBase + ROWS) text.getValue(u)[i - u.textBase] = v
      if (i in u.colourBase until u.colourBase + ROWS) colour.getValue(u)[i - u.colourBase] = v
    }
  }

  /**
   * Indices that match no side's lightsQi or blankQi are ignored.
   */
  private fun putQi(i: Int, v: Int) {
    CduSide.entries.forEach { u ->
      if (i == u.lightsQi) lights[u] = v
      if (i == u.blankQi) blank[u] = v
    }
  }

  /**
   * toList copies the rows so later writes don't change a published state. Missing lights default
   * to 0, and any nonzero blank value means blank.
   */
  private fun publish() {
    onState(AircraftState(
      title = "SIM CDU demo: 747-400F to Amsterdam",
      units = CduSide.entries.associateWith { u ->
        UnitState(
          text.getValue(u).toList(), colour.getValue(u).toList(),
          CduLights(lights[u] ?: 0), blank = (blank[u] ?: 0) != 0,
        )
      },
    ))
  }

  override fun start(onState: (AircraftState) -> Unit) {
    this.onState = onState
    scope.launch {
      lateinit var f: DemoFmc
      // Publishes only while f is still the current FMC. lateinit lets the lambda refer to f
      // before it is assigned.
      f = DemoFmc(::putQs, ::putQi, scope) { if (fmc === f) publish() }
      fmc = f
      f.start()
      publish()
    }
  }

  override fun key(e: SimCdu.KeyEvent) {
    scope.launch {
      // Keys that arrive while no FMC exists are dropped.
      val d = fmc ?: return@launch
      if (e.down) {
        d.press(e.key, e.unit); publish()
        // holding CLR for 600 ms triggers a hold-clear
        if (e.key == CduKey.Clr) {
          // clrDown is updated on the caller's thread, so after the delay it shows whether CLR is
          // still held on this unit.
          delay(600)
          if (clrDown[e.unit] == true) { d.holdClear(e.unit); publish() }
        }
      } else {
        d.release(e.key, e.unit)
      }
    }
    if (e.key == CduKey.Clr) clrDown[e.unit] = e.down
  }

  // ATOMIC: the queued stop still runs although the scope is cancelled right after.
  @OptIn(DelicateCoroutinesApi::class)
  override fun stop() {
    scope.launch(start = CoroutineStart.ATOMIC) { fmc?.stop(); fmc = null }
    scope.cancel()
    executor.shutdown()
  }
}
