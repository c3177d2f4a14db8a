package cz.cyranix

import android.app.Service
import cz.cyranix.core.MenuLine
import cz.cyranix.core.PhoneFollow
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.PhoneRead
import cz.cyranix.core.PhoneScreen
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TranslatorService : Service() {

    /** Gray samples of [line], with its screen box shifted into the coordinates of the menu [crop]. */
    private fun checkPhoneGray(screen: PhoneScreen, crop: StreamReader.MenuCrop, line: MenuLine) =
        screen.samples(crop.gray, crop.w, crop.h, line.left - crop.x0, line.top - crop.y0,
            line.right - crop.x0, line.bottom - crop.y0)

    /** Translates one read paragraph: named lines become "name: translation", marked lines are only
     *  trimmed, attached lines get a "› " prefix unless the strip is over them; feed posts are split
     *  into words (translated when they hold at least three letters) and hashtags kept as-is; other
     *  lines are translated with the title as context when they sit on the left side. */
    suspend fun phoneParagraph(read: PhoneRead, i: Int, p: String): String {
        // A name wins over every other rule, so a blank paragraph with a name returns just the
        // name, untranslated.
        read.names.getOrNull(i)?.let { nm -> return if (p.isBlank()) nm else nm + ": " + menuTranslate(p) }
        if (p.isBlank()) return p
        if (PhoneScreen.marks(p)) return p.trim()
        return when {
            read.attach.getOrNull(i) == true -> (if (phoneOver) "" else "› ") + menuTranslate(p)
            read.feed -> {
                val (words, tags) = PhoneScreen.hashtags(p)
                // Text with fewer than three letters, such as "ok" or "12:30", stays untranslated.
                listOf(if (words.count { it.isLetter() } >= 3) menuTranslate(words) else words,
                    tags).filter { it.isNotBlank() }.joinToString(" ")
            }
            else -> menuTranslate(p, title = if (read.sides.getOrNull(i) == 'l') read.title else null)
        }
    }

    @Volatile private var phoneFollowJob: Job? = null
    @Volatile var phoneOn = false
    @Volatile private var phoneRef: PhoneMotion.Profile? = null
    @Volatile private var phoneFreeBase: FloatArray? = null
    @Volatile var phoneShown = false
    @Volatile private var phoneRefX = 0f
    @Volatile private var phoneRefY = 0f
    @Volatile private var phoneOver = false
    @Volatile private lateinit var phoneFollow: PhoneFollow
    private var reader: StreamReader? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Moves the phone strip every 100 ms while it is shown and not paused: without a free base, the
     * gray profile of the reference box is matched against the current frame and a small shift
     * retargets the strip (PhoneFollow owns the animation).
     */
    private fun startPhoneFollow(ov: SubtitleOverlay) {
        // A running loop is kept, so two loops never step the same PhoneFollow at once.
        if (phoneFollowJob?.isActive == true) return
        phoneFollowJob = scope.launch {
            // The loop ends once the strip is hidden, the phone is off or reading is paused; a
            // later call starts a new loop.
            while (isActive && phoneShown && phoneOn && !paused) {
                // With a free base, no matching happens and step only carries on the current
                // animation.
                val target = if (phoneFreeBase != null) null else phoneRef
                val cur = if (target != null) reader?.grayProfile(target.box) else null
                // only a small measured shift moves the strip
                if (target != null && cur != null) PhoneMotion.shift(target, cur)?.let { (sx, sy) ->
                    if (abs(sx) < 0.08f && abs(sy) < 0.08f)
                        // The shift is added to the fixed reference position, not the current one,
                        // so repeated small shifts never accumulate.
                        phoneFollow.target(phoneRefX + sx, phoneRefY + sy)
                }
                if (phoneFollow.step()) ov.movePhone(phoneFollow.x, phoneFollow.y)
                delay(100)
            }
        }
    }
}
