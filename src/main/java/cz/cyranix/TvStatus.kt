/*
 * Builds a colour-tagged status summary for the TV: rows() collects pairs of a colour key ("ok",
 * "info", "pozor") and a text, and message() passes them to TvSender.statusMessage. Every row is
 * read fresh from shared state in TranslatorService, Ps5Link, Ps5Probe, OfflineTranslator and
 * Prefs. ps5Problem supplies the PlayStation text that rows() shows instead of the link stage, and
 * sticky() tests the same state.
 */
package cz.cyranix

import android.content.Context
import cz.cyranix.core.Console
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.LinkStatus
import cz.cyranix.core.Ps5
import cz.cyranix.core.TvSender

/**
 * Řádky stavového přehledu (barva, text) a z nich sestavená zpráva pro TV.
 */
object TvStatus {
    fun message(c: Context): String = TvSender.statusMessage(rows(c))
    /**
     * True only during a non-demo run, and then when a PS5 is asleep or the link stage is STALLED,
     * NO_IMAGE or FAILED; otherwise true exactly when the offline model for the chosen language is
     * not ready.
     */
    fun sticky(c: Context): Boolean =
        TranslatorService.running && !TranslatorService.demo &&
            if (Prefs.console(c) == Console.PLAYSTATION && Ps5Link.asleep) true
            else when (TranslatorService.linkStatus().stage) {
                LinkStatus.Stage.STALLED, LinkStatus.Stage.NO_IMAGE,
                LinkStatus.Stage.FAILED -> true
                else -> !OfflineTranslator.isReady(Prefs.lang(c))
            }

    /**
     * What keeps the PS5 link from running, as the user can mend it: the login passcode, Remote Play
     * taken by another device, or the console's refusal; null when nothing is known.
     */
    fun ps5Problem(c: Context): String? = when {
        // Checked first, so the passcode text hides otherDevice and any refusal, but only while
        // the link is not connected.
        Ps5Link.needsLoginPin && Ps5Link.state != Ps5.Link.CONNECTED -> "ps5_login_fail"
        Ps5Link.otherDevice -> "ls_other_device"
        else -> when (Ps5Link.refusal) {
            Ps5.Refusal.ACCOUNT -> "ps5_ref_account"
            Ps5.Refusal.IN_USE -> "ls_other_device"
            Ps5.Refusal.CRASH -> "ps5_ref_crash"
            Ps5.Refusal.VERSION -> "ps5_ref_version"
            Ps5.Refusal.UNREACHABLE -> "ps5_ref_unreachable"
            Ps5.Refusal.UNKNOWN -> "ps5_ref_unknown"
            null -> null
        }
    }?.let { tx(c, it).replace("%s", Prefs.psnName(c).ifEmpty { "?" }) }

    fun rows(c: Context): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val con = Prefs.console(c)
        val problem = if (con == Console.PLAYSTATION) ps5Problem(c) else null
        val consoleName = when (con) {
            Console.PLAYSTATION -> Prefs.ps5Host(c)?.name
            Console.XBOX -> if (XboxAccount.ready(c)) XboxAccount.consoleName(c) else null
        } ?: if (con == Console.XBOX) "Xbox" else "PS5"
        val running = TranslatorService.running && !TranslatorService.demo
        val dev = tx(c, if (NetInfo.isHandheld(c)) "tvs_dev_phone" else "tvs_dev_box")

        // The device row exists only when sending to the TV is on.
        if (Prefs.tvSend(c)) {
            val (col, msg) = if (!running) "pozor" to tx(c, "tvs_off")
                             else "ok" to tx(c, "tvs_run")
            out.add(col to "$dev · $msg")
        }
        if (running) {
            val (col, msg) = when {
                // Sleep is tested before problem, so a sleeping PS5 shows the sleep text even when
                // ps5Problem has one.
                con == Console.PLAYSTATION && Ps5Link.asleep ->
                    "pozor" to tx(c, "h_con_sleep")
                problem != null -> "pozor" to problem
                else -> when (TranslatorService.linkStatus().stage) {
                    LinkStatus.Stage.IMAGE -> "ok" to tx(c, "tv_st_on")
                    LinkStatus.Stage.STALLED, LinkStatus.Stage.NO_IMAGE ->
                        "pozor" to tx(c, "h_con_noimg")
                    LinkStatus.Stage.FAILED -> "pozor" to tx(c, "h_con_fail")
                    LinkStatus.Stage.PAUSED ->
                        "info" to tx(c, "st_paused").lowercase()
                    else -> "info" to tx(c, "h_con_wait")
                }
            }
            out.add(col to "$consoleName · $msg")
        } else {
            val probe = if (con == Console.PLAYSTATION) Ps5Probe.state else null
            // Unpaired is always pozor; when paired, ok needs the probe to be ON and no problem,
            // so a paired Xbox, whose probe is null, still gets pozor.
            val col = if (!Prefs.consoleReady(c)) "pozor"
                      else if (probe == Ps5Probe.State.ON && problem == null) "ok" else "pozor"
            val msg = when {
                !Prefs.consoleReady(c) -> tx(c, "sum_nopair")
                problem != null -> problem
                probe == Ps5Probe.State.ON -> tx(c, "h_con_on")
                probe == Ps5Probe.State.REST -> tx(c, "h_con_sleep")
                else -> tx(c, "h_con_ready")
            }
            out.add(col to "$consoleName · $msg")
        }

        // Colour is pozor without the model, otherwise ok while running and info when idle.
        out.add((if (OfflineTranslator.isReady(Prefs.lang(c))) (if (running) "ok" else "info") else "pozor") to (
            if (!OfflineTranslator.isReady(Prefs.lang(c)))
                tx(c, "w_model").replace("%s", Prefs.langPair(c))
            else "${Prefs.langPair(c)} · ${tx(c, if (DeeplTranslator.active(c))
                "dl_mode_on" else "h_offline")}"
        ))

        val gid = Prefs.gameId(c); val g = GameProfiles.of(gid)
        val guess = Prefs.gameGuess(c)?.let { GameProfiles.of(it) }
        // A guess adds a pozor row ending in "?", prefixed by the chosen title unless the id is
        // "all"; without a guess, only a non-"all" game gets a row.
        if (guess != null)
            out.add("pozor" to ((if (g.id != "all") "${g.title} · " else "") +
                                "${guess.title}?"))
        else if (g.id != "all") out.add((if (running) "ok" else "info") to g.title)
        return out
    }
}
