package cz.cyranix

import android.app.Service
import android.os.SystemClock
import com.google.mlkit.vision.common.InputImage
import cz.cyranix.core.CornerPrompts
import cz.cyranix.core.CornerSpec
import cz.cyranix.core.Gender
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.MenuLine
import cz.cyranix.core.MenuWord
import cz.cyranix.core.PhoneFollow
import cz.cyranix.core.PhoneFreeSide
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.PhoneRead
import cz.cyranix.core.PhoneTracker
import cz.cyranix.core.PhoneZone
import cz.cyranix.core.WorldPrompt
import cz.cyranix.core.WorldPrompts
import cz.cyranix.core.WorldTracker
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// This file shows part of the class TranslatorService. This part covers the world-prompt and
// phone-prompt settings, the world-prompt check and the reset of phone following. Members that
// this part uses but that are declared in other parts:
// private fun getRecognizer(): TextRecognizer
// fun tp(msg: String)
// private fun dropWorld()
// private fun showWorldAll(ov: SubtitleOverlay)
// private fun brightP90(c: StreamReader.MenuCrop, rect: Rect): Int
// suspend fun menuTranslate(s: String, z: Boolean = false, s1: String? = null): String
// fun collectTexts(s: String, list: List<String>, s1: String? = null)
class TranslatorService : Service() {

    companion object {
        @Volatile private var paused = false
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val WORLD_SLOW_MS: Long
    private var reader: StreamReader? = null
    /** Trvanie posledneho OCR (porovnava sa s WORLD_SLOW_MS). */
    @Volatile private var lastOcrMs: Long = 0
    @Volatile private var cornerJob: Job? = null
    @Volatile private var worldJob: Job? = null
    @Volatile private var worldOn = false
    /** generacia svetoveho regretera (po Reset sa stare vysledky nepouziju) */
    @Volatile private var worldGen = 0
    @Volatile private var prompts = false
    /** meno postavy -> zenska postava (Gender.F); nacitane z profilu */
    @Volatile private var objCast: Map<String, Boolean> = emptyMap()
    @Volatile private var phoneSpec: CornerSpec? = null
    @Volatile private var phoneOn = false
    @Volatile private var phoneOver = false
    @Volatile private var phoneFree = false
    private val phoneFreeSide = PhoneFreeSide()
    @Volatile private var phoneFreeList = false
    private var worldCheckAt = 0L
    private var phoneCheckAt = 0L
    private var phoneGrid: IntArray? = null
    @Volatile internal var overlay: SubtitleOverlay? = null
    /** Cas, kedy bol pri pomalom OCR zobrazeny titulok. */
    @Volatile private var worldSubtitleAt = 0L
    @Volatile private var phoneShown = false
    @Volatile private var worldTracker = WorldTracker()
    @Volatile private var phoneTracker: PhoneTracker? = null
    @Volatile private var phoneZone: PhoneZone? = null
    @Volatile private var phoneRef: PhoneMotion.Profile? = null
    @Volatile private var phoneRefX = 0f
    @Volatile private var phoneRefY = 0f
    @Volatile private var phoneFollow: PhoneFollow? = null
    @Volatile private var phoneBase: PhoneRead? = null
    @Volatile private var phoneFreeBase: FloatArray? = null
    @Volatile private var worldItems: List<Pair<String, WorldPrompt>>? = null
    @Volatile private var phoneGen = 0

    private fun loadWorldSettings() {
        worldOn = Prefs.worldPrompts(this) && GameProfiles.of(Prefs.gameId(this)).cornerSpec != null
        // Bumping the generation makes any check still in flight discard its result.
        worldGen++
        worldTracker = WorldTracker()
        // Zero lets the next startWorld pass the interval test at once, because now minus zero
        // always exceeds the gap.
        worldCheckAt = 0L
        if (!worldOn) overlay?.hideWorld()
    }

    private fun startWorld(now: Long, ov: SubtitleOverlay) {
        if (!worldOn || paused) return
        // Only one world check runs at a time.
        if (worldJob?.isActive == true) return
        // While a corner job is active, world checks run at most once per 2500 ms.
        if (cornerJob?.isActive == true && now - worldCheckAt < 2500L) return
        val slow = lastOcrMs > WORLD_SLOW_MS
        // pri pomalom OCR a zobrazenom titulku sa svet nekontroluje
        if (ov.isShown && slow) {
            worldSubtitleAt = now
            if (worldTracker.current.isNotEmpty()) dropWorld()
            return
        }
        // After a slow OCR with a subtitle shown, checks wait 1500 ms once the subtitle goes away.
        if (slow && now - worldSubtitleAt < 1500L) return
        // Example: with no subtitle and no prompt shown, a check is due 1000 ms after the last
        // one. With a prompt shown it is due after 700 ms, and with a subtitle shown after 2000
        // ms.
        val gap = if (ov.isShown) 2000L else if (worldTracker.current.isEmpty()) 1000L else 700L
        if (now - worldCheckAt < gap) return
        worldCheckAt = now
        worldJob = scope.launch {
            try {
                checkWorld(ov)
            } catch (e: Exception) {
                // chyby kontroly sa ignoruju
            }
        }
    }

    private suspend fun checkWorld(ov: SubtitleOverlay) {
        val r = reader ?: return
        val crop = r.grabWorld(0.12f, 0.12f, 0.88f, 0.86f) ?: return
        // Captured before the OCR await so that a reload of settings during recognition, which
        // bumps worldGen, makes this result get dropped.
        val gen = worldGen
        // Captured so the update goes to the tracker that was current when the check began, since
        // loadWorldSettings replaces worldTracker.
        val tracker = worldTracker
        val t0 = SystemClock.uptimeMillis()
        val text = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        // medzitym pauza alebo zmena nastaveni -> vysledok sa zahodi
        if (paused || gen != worldGen) return
        val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val box = line.boundingBox ?: return@mapNotNull null
            val words = line.elements.mapNotNull { el ->
                val b = el.boundingBox ?: return@mapNotNull null
                // Word boxes are shifted by the crop offset into full-frame coordinates.
                MenuWord(el.text, b.left + crop.x0, b.top + crop.y0, b.right + crop.x0, b.bottom + crop.y0, -1)
            }
            MenuLine(line.text, box.left + crop.x0, box.top + crop.y0, box.right + crop.x0, box.bottom + crop.y0,
                brightP90(crop, box), words)
        }
        val (found, changed) = tracker.update(WorldPrompts.read(lines, crop.fullW, crop.fullH) { l ->
            WorldPrompts.iconLeft(crop.gray, crop.w, crop.h, l.left - crop.x0, l.top - crop.y0, l.bottom - crop.y0)
        })
        // An unchanged result leaves the current display as it is.
        if (!changed) return
        if (found.isEmpty()) {
            worldItems = emptyList()
            showWorldAll(ov)
            tp("WORLD|off")
            return
        }
        val items = found.map { p ->
            menuTranslate(CornerPrompts.titleCase(p.text)).uppercase(Locale.ROOT) to p
        }
        // Checked again because the translations suspend, and pausing, a reload or a slow OCR with
        // a subtitle may have happened in the meantime.
        if (paused || gen != worldGen || (ov.isShown && lastOcrMs > WORLD_SLOW_MS)) return
        worldItems = items
        showWorldAll(ov)
        collectTexts("predmet", found.map { it.text })
        tp("WORLD|show|" + found.joinToString(",") { it.text } + "|ocr=" + (SystemClock.uptimeMillis() - t0) + "ms")
    }

    private fun loadPhoneSettings() {
        val profile = GameProfiles.of(Prefs.gameId(this))
        // If two characters share a name, toMap keeps the last one.
        objCast = profile.characters.flatMap { c -> c.allNames.map { it to (c.gender == Gender.F) } }.toMap()
        phoneSpec = profile.cornerSpec
        phoneOn = Prefs.phonePanel(this) && phoneSpec != null
        phoneOver = Prefs.phoneOver(this)
        // Free mode is never on together with phoneOver.
        phoneFree = !phoneOver && Prefs.phoneFree(this)
        phoneZone = PhoneZone(profile.phoneSpots)
        phoneGen++
        phoneTracker = PhoneTracker()
        phoneCheckAt = 0L
        phoneGrid = null
        resetPhoneFollow()
        if (!phoneOn && phoneShown) {
            phoneShown = false
            overlay?.hidePhone()
        }
    }

    private fun resetPhoneFollow() {
        phoneBase = null
        phoneRef = null
        phoneRefX = 0f
        phoneRefY = 0f
        phoneFreeSide.reset()
        phoneFreeBase = null
        phoneFreeList = false
        // The follow factor is 0.003 with phoneOver and 0.012 without it.
        phoneFollow = PhoneFollow(if (phoneOver) 0.003f else 0.012f)
        // Puts the panel back at zero shift so it matches the cleared reference.
        overlay?.phoneShift(0f, 0f)
    }
}
