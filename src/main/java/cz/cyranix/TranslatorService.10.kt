package cz.cyranix

import android.app.Service
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.mlkit.vision.common.InputImage
import cz.cyranix.core.PhoneCard
import cz.cyranix.core.PhoneFollow
import cz.cyranix.core.PhoneFreeSide
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.PhoneNotice
import cz.cyranix.core.PhoneRead
import cz.cyranix.core.PhoneScreen
import cz.cyranix.core.PhoneTracker
import cz.cyranix.core.PhoneZone
import cz.cyranix.core.sms
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

class TranslatorService : Service() {

    @Volatile private var phoneBase: PhoneRead? = null
    @Volatile private var phoneFree = false
    @Volatile private var phoneFreeBase: FloatArray? = null
    @Volatile private var phoneFreeList = false
    @Volatile private var phoneGen = 0
    @Volatile private var phoneOver = false
    @Volatile private var phoneRef: PhoneMotion.Profile? = null
    @Volatile private var phoneRefX = 0f
    @Volatile private var phoneRefY = 0f
    @Volatile private var phoneShown = false
    private var reader: StreamReader? = null
    @Volatile private var phoneTracker = PhoneTracker()
    @Volatile private var phoneDiag: String? = null
    @Volatile private var phoneZone = PhoneZone()
    /** Posun zobrazeného čtení za pohybem obrazovky. */
    @Volatile private var phoneFollow = PhoneFollow()
    private val phoneFreeSide = PhoneFreeSide()
    @Volatile private var phoneBlankImages: List<Bitmap> = emptyList()

    private suspend fun checkPhone(ov: SubtitleOverlay) {
        val zone = phoneZone.next(SystemClock.uptimeMillis())
        val fr = reader ?: return
        val crop = fr.grabPhone(zone[0], zone[1], zone[2], zone[3]) ?: return
        // Captured before OCR so a result that finishes after a pause or a generation bump is
        // dropped instead of shown.
        val gen = phoneGen
        val tr = phoneTracker
        val t0 = SystemClock.uptimeMillis()
        val fresh = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        // OCR suspends, so pause and generation are checked again once it returns.
        if (paused || gen != phoneGen) return
        val read = SystemClock.uptimeMillis() - t0
        val visLines = fresh.textBlocks.flatMap { it.lines }.mapNotNull { phoneLine(it, crop) }

        // Nejdřív čtení obrazovky, když nic nenajde, zkusí se karta.
        val screen = PhoneScreen
        var active = screen.read(visLines, crop.fullW, crop.fullH,
            { v -> screen.whiteCard(checkPhoneGray(screen, crop, v)) },
            { v -> screen.darkText(checkPhoneGray(screen, crop, v)) })
        if (active == null) {
            active = PhoneCard.read(visLines, crop.fullW, crop.fullH) { v ->
                PhoneCard.light(checkPhoneGray(screen, crop, v)) }
        }
        // Čtení v dolní části obrazovky, kde je zároveň oznámení SMS, se zahodí.
        if (active != null && active.top > 0.7f &&
            PhoneNotice.sms(visLines, crop.fullW, crop.fullH) != null) {
            active = null
        }

        val motionBox = active?.let { floatArrayOf(it.left, it.top, it.right, it.bottom) }
        // Reported even when the box is null, so the zone also learns about misses.
        phoneZone.found(motionBox, SystemClock.uptimeMillis())

        val (texts, changed) = tr.update(active?.paragraphs ?: emptyList())
        val diag = "PHONEP|read|lines=${visLines.size}|paras=${active?.paragraphs?.size ?: 0}|" +
            (if (active == null) "none" else if (changed) "new" else if (tr.waiting) "wait" else "same") +
            (if (zone !== PhoneZone.WIDE) "|vyrez" else "") +
            (if (active != null && active.tilt != 0f) "|naklon" else "")
        // Logged only when the summary differs from the last one, so an unchanged screen does not
        // repeat the line every frame.
        if (diag != phoneDiag) { phoneDiag = diag; tp(diag) }
        // Unchanged text means no new translation; only the follow offset moves.
        if (!changed) {
            // Text se nezměnil: zobrazené čtení se jen posune za pohybem.
            val a = phoneBase
            val bd = phoneFreeBase
            if (phoneFree && bd != null) {
                if (active != null && a != null && phoneShown) {
                    val target = phoneFreeSide.place(
                        floatArrayOf(active.left, active.top, active.right, active.bottom))
                    if (target != null) {
                        // In list mode the vertical shift comes from the read motion; otherwise it
                        // is the move of the placed side box since the last show.
                        val dy = if (phoneFreeList) PhoneMotion.delta(a, active).second
                                 else target[1] - bd[1]
                        phoneFollow.target(target[0] - bd[0], dy)
                    }
                }
                // Free placement never falls through to the motion follow below.
                return
            }
            // Cards are excluded from motion following on both the old and the new read.
            if (active != null && a != null && phoneShown && !active.card && !a.card) {
                val (dx, dy) = PhoneMotion.delta(a, active)
                cropProfile(crop,
                    floatArrayOf(active.left, active.top, active.right, active.bottom))
                    ?.let { p -> phoneRef = p; phoneRefX = dx; phoneRefY = dy }
                phoneFollow.target(dx, dy)
            }
            return
        }
        phoneBlankImages = emptyList()

        // Card and feed reads are used as they are; other reads first go through withPhoneColors.
        val useRead = active?.takeIf { it.card || it.feed } ?: active?.let { withPhoneColors(it) }
        if (texts.isEmpty() || useRead == null) {
            if (phoneShown) { phoneShown = false; ov.hidePhone(); tp("PHONEP|off") }
            resetPhoneFollow()
            return
        }

        // Karta se překládá odstavec po odstavci, jinak se překládají odstavce čtení souběžně.
        val showTexts = if (!useRead.card) coroutineScope {
            useRead.paragraphs.map { async { cardTranslate(it) } }.awaitAll()
        } else texts.map { cardTranslate(it) }
        val showTitle = if (useRead.card) useRead.title?.let { cardTranslate(it) } else useRead.title
        // Translation also suspends, so the stale check is repeated before any state changes.
        if (paused || gen != phoneGen) return
        val wasUp = phoneBase
        // Treated as a list when at least three paragraphs have a non-null name.
        val computedList = !useRead.card &&
            useRead.names.count { it != null } >= 3
        val cont = if (phoneFree) phoneFreeSide.place(
            floatArrayOf(useRead.left, useRead.top, useRead.right, useRead.bottom)) else null
        val wasCont = phoneFreeBase
        // Rebasing by the opposite of the move keeps the overlay where it was, e.g. side box x
        // going from 100 to 120 gives rebase(-20, …).
        if (cont != null && wasCont != null && wasUp != null && phoneShown &&
            computedList == phoneFreeList) {
            val dy = if (computedList) -PhoneMotion.delta(wasUp, useRead).second
                      else wasCont[1] - cont[1]
            phoneFollow.rebase(wasCont[0] - cont[0], dy)
        } else if (cont == null && wasCont == null && wasUp != null && phoneShown && !wasUp.card &&
            !useRead.card &&
            (screen.panel(wasUp)[0] < wasUp.left) ==
            (screen.panel(useRead)[0] < useRead.left)) {
            val (dx, dy) = PhoneMotion.delta(wasUp, useRead)
            phoneFollow.rebase(-dx, -dy)
        } else phoneFollow.reset()
        phoneFreeBase = cont
        phoneFreeList = computedList
        val displayPanel = cont ?: screen.panel(useRead)
        phoneBase = useRead
        phoneRef = if (useRead.card) null
                   else cropProfile(crop, floatArrayOf(useRead.left, useRead.top, useRead.right, useRead.bottom))
        // A new base starts with no offset from its reference profile.
        phoneRefX = 0f; phoneRefY = 0f
        ov.phoneShift(phoneFollow.x, phoneFollow.y)
        phoneShown = true
        if (phoneOver && !useRead.card) {
            // Každý neprázdný překlad přímo přes jeho řádek.
            val items = ArrayList<Pair<String, FloatArray>>()
            for (i in showTexts.indices) {
                // Paragraphs with a blank translation or without a box are skipped.
                val b = useRead.boxes.getOrNull(i)?.takeIf { showTexts[i].isNotBlank() } ?: continue
                items.add(showTexts[i] to b)
            }
            ov.showPhoneOver(items, useRead.lineH, displayPanel)
        } else if (computedList) {
            // Seznam: řádky překladu přes celou šířku panelu.
            val items = ArrayList<Pair<String, FloatArray>>()
            for (i in showTexts.indices) {
                val b = useRead.boxes.getOrNull(i)?.takeIf { showTexts[i].isNotBlank() } ?: continue
                // The box spans the full panel width but keeps the line's own top and bottom.
                items.add(showTexts[i] to floatArrayOf(displayPanel[0], b[1], displayPanel[2], b[3]))
            }
            ov.showPhoneOver(items, useRead.lineH, displayPanel, true)
        } else {
            val blanks = phoneBlankImages
            // Vynechá odstavce se stranou 'c' a prázdné odstavce bez obrázku.
            val kept = showTexts.indices.filter { i ->
                val c = useRead.sides.getOrNull(i) ?: 's'
                c != 'c' && (showTexts[i].isNotBlank() ||
                    blanks.getOrNull(i) != null)
            }
            ov.showPhone(showTitle, kept.map { showTexts[it] to (useRead.sides.getOrNull(it) ?: 's') },
                displayPanel, kept.map { blanks.getOrNull(it) }, cont != null)
        }
        startPhoneFollow(ov)
        val total = SystemClock.uptimeMillis() - t0
        val chars = texts.sumOf { it.length }
        tp("PHONEP|show|odstavcu=${texts.size}|znaku=$chars|ocr=${read}ms|celkem=${total}ms")
        val src = if (!useRead.card) useRead.paragraphs else texts
        collectTexts("telefon", if (useRead.card) src + useRead.title else src)
        // Each side is cut to 90 characters and the whole line to 900.
        tp("PHONEP|tr|" + src.indices.joinToString(" ¦ ") { i ->
            "${src[i].take(90)} → ${(showTexts.getOrNull(i) ?: "").take(90)}"
        }.take(900))
    }

    companion object {
        @Volatile private var paused = false
    }

}
