/*
 * Turns one SimCDU daemon text line at a time into PSX messages, while collecting session facts
 * into SimInfo. The first word picks the branch: display commands return messages, and setup
 * commands replace fields of the info snapshot and return nothing. The decoder keeps state across
 * calls, so one instance should see the daemon's lines in order.
 */
package com.dornetec.simcdu.core

/**
 * Decodes SimCDU daemon messages into [PsxMessage]s and [SimInfo].
 * Returns a List because a radio line produces both its display and its
 * indicator update; the other branches produce at most one message.
 */
class SimCduDecoder {
    var info: SimInfo = SimInfo(); private set
    /**
     * Starts with 0x2000 plus every side's lcdBit set; "style" lines clear or set one side's bit
     * and resend the whole word.
     */
    private var pin2Prog = PsxSnapshot.DEFAULT_PIN2PROG

    /** Set once the daemon has sent "bye". */
    var serverQuit: Boolean = false; private set

    fun decode(line: String): List<PsxMessage> {
        val cmd = line.substringBefore(' ')
        // Empty when the line has no space, so "bye" gives cmd "bye" and args "".
        val args = line.substringAfter(' ', "")
        when (cmd) {
            "text", "colour" -> SimCdu.splitRowLine(line)?.let { (u, row, c) ->
                return listOf(PsxMessage.Qs(if (cmd == "text") u.textQs(row) else u.colourQs(row), c))
            }
            "lights" -> {
                val f = args.split(' ')
                val u = CduSide.fromCode(f.getOrElse(0) { "" }) ?: return emptyList()
                // A missing state field is passed on as "-".
                return listOf(PsxMessage.Qi(u.lightsQi, SimCdu.lightsFromWire(f.getOrElse(1) { "-" }).bits))
            }
            "blank" -> {
                val f = args.split(' ')
                val u = CduSide.fromCode(f.getOrElse(0) { "" }) ?: return emptyList()
                // Only a literal "1" blanks; anything else, or a missing field, sends 0.
                return listOf(PsxMessage.Qi(u.blankQi, if (f.getOrNull(1) == "1") 1 else 0))
            }
            "radio" -> SimCdu.parseRadio(line)?.let { r ->
                // padEnd(7) puts standby at offset 7; it never truncates, so a longer active value
                // shifts standby right.
                return listOf<PsxMessage>(
                    PsxMessage.Qs(r.panel.displayQs, r.active.padEnd(7) + r.standby.padEnd(7)),
                    PsxMessage.Qi(r.panel.indicatorsQi, r.lights),
                )
            }
            "style" -> {
                val f = args.split(' ')
                val u = CduSide.fromCode(f.getOrElse(0) { "" }) ?: return emptyList()
                pin2Prog = if (f.getOrNull(1) == "crt") pin2Prog and u.lcdBit.inv() else pin2Prog or u.lcdBit
                return listOf(PsxMessage.Qi(Psx.PIN2PROG_QI, pin2Prog))
            }

            "simcdu" -> info = info.copy(helperVersion = args.substringAfter(' ', ""))
            "aircraft" -> info = info.copy(aircraft = args)
            "units" -> {
                val us = args.split(' ').mapNotNull { CduSide.fromCode(it) }
                info = info.copy(units = us)
            }
            "keyboard" -> {
                val f = args.split(' ')
                val u = CduSide.fromCode(f.getOrElse(0) { "" }) ?: return emptyList()
                val k = CduKeyboard.fromWire(f.getOrElse(1) { "" }) ?: return emptyList()
                // Map addition replaces any earlier keyboard for the same unit.
                info = info.copy(keyboards = info.keyboards + (u to k))
            }
            "nav" -> SimCdu.parseNav(line)?.let { (r, n) -> info = info.copy(nav = info.nav + (r to n)) }
            "radios" -> info = info.copy(radios = args.split(' ').mapNotNull { c -> RcpSide.entries.firstOrNull { it.code == c } })
            "navs" -> info = info.copy(navs = args.split(' ').mapNotNull { c -> RcpSide.entries.firstOrNull { it.code == c } })
            "bye" -> serverQuit = true
        }
        // Setup commands, unknown commands and unparsable text, colour, radio or nav lines all end
        // here.
        return emptyList()
    }
}
