/*
 * Converts subtitle appearance between app preferences and TV messages: message packs nine current
 * settings into one TvSettings message, while apply writes a single change received from the TV
 * into the matching preference. TvIdle posts each change to apply on the main thread and then
 * calls ensure, which sends message back, so the TV sees the stored result.
 */
package cz.cyranix

import android.content.Context
import cz.cyranix.core.TvSettings

/**
 * Převod vzhledu titulků mezi nastavením aplikace a zprávami [TvSettings].
 */
object TvLookPrefs {
    /** Aktuální vzhled jako zpráva pro TV. */
    fun message(c: Context): String = TvSettings.message(
        Prefs.opacity(c), Prefs.textSize(c), Prefs.matchSize(c),
        Prefs.layout(c).position, Prefs.showOriginal(c),
        Prefs.barPad(c), Prefs.coloredSpeaker(c),
        Prefs.origSp(c), Prefs.textColorIndex(c))

    /** Zapíše změnu vzhledu z TV do nastavení; velikost 0 znamená přizpůsobit velikost. */
    fun apply(c: Context, ch: TvSettings.Change) {
        // Every variant updates one setting except text size, which can touch two; a position
        // change keeps the rest of the current layout.
        when (ch) {
            is TvSettings.Change.Opacity -> Prefs.setOpacity(c, ch.percent)
            is TvSettings.Change.TextSize ->
                if (ch.sp == 0) Prefs.setMatchSize(c, true) else {
                    // A nonzero size, such as 18, switches matching off and stores 18; with 0 only
                    // the flag changes and the stored size stays as it was.
                    Prefs.setMatchSize(c, false); Prefs.setTextSize(c, ch.sp)
                }
            is TvSettings.Change.Position -> Prefs.setLayout(
                c, Prefs.layout(c).withPosition(ch.position))
            is TvSettings.Change.Original -> Prefs.setShowOriginal(c, ch.show)
            is TvSettings.Change.Pad -> Prefs.setBarPad(c, ch.pad)
            is TvSettings.Change.Names -> Prefs.setColoredSpeaker(c, ch.colored)
            is TvSettings.Change.OrigSize -> Prefs.setOrigSp(c, ch.sp)
            is TvSettings.Change.TextColor -> Prefs.setTextColorIndex(c, ch.index)
        }
    }
}
