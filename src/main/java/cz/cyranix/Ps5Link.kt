/*
 * Keeps a Remote Play session to a paired PS5 going on one worker thread. start queues
 * connectWhenAwake, which either polls while the console rests or opens a Session through connect.
 * Library callbacks arrive in onEvent. A quit drops the session and hands off to failed, which
 * counts short sessions, may lower the resolution or give up, and schedules the next attempt with
 * a growing delay, first waking the console or rediscovering its address when that applies. Link
 * status lives in companion fields that other code reads, while only this class writes them. stop
 * raises a flag that each reconnect step checks, then drops the session and shuts the executor
 * down.
 */
package cz.cyranix

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.metallic.chiaki.lib.Codec
import com.metallic.chiaki.lib.ConnectInfo
import com.metallic.chiaki.lib.ConnectVideoProfile
import com.metallic.chiaki.lib.ConnectedEvent
import com.metallic.chiaki.lib.CreateError
import com.metallic.chiaki.lib.DiscoveryService
import com.metallic.chiaki.lib.Event
import com.metallic.chiaki.lib.LoginPinRequestEvent
import com.metallic.chiaki.lib.QuitEvent
import com.metallic.chiaki.lib.Session
import com.metallic.chiaki.lib.VideoFPSPreset
import com.metallic.chiaki.lib.VideoResolutionPreset
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Ps5
import cz.cyranix.core.Ps5Host
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Remote Play link to a paired PS5: connects, hands video frames on through [onVideo]
 * and reconnects after any ending.
 */
class Ps5Link(
    private val ctx: Context,
    private var host: Ps5Host,
    highRes: Boolean,
    private val needKey: () -> Boolean = { false },
    private val onVideo: (ByteArray) -> Boolean
) : ConsoleLink {

    // These fields belong to the class, not the instance, so a second Ps5Link writes the same
    // status the first one did.
    companion object {
        private const val TAG = "TestPreklad"
        @Volatile var state: Ps5.Link = Ps5.Link.OFF; private set
        @Volatile var reason: String? = null; private set
        /**
         * uptimeMillis of the last ConnectedEvent, reset to 0 whenever a new attempt starts or the
         * link stops.
         */
        @Volatile var connectedSince: Long = 0; private set
        /**
         * Becomes true on the first PIN request and is cleared only by the next ConnectedEvent.
         */
        @Volatile var needsLoginPin: Boolean = false; private set
        /** Why the previous connection ended, as reported by the library. */
        @Volatile var endedByConsole: String? = null; private set
        /** Console in rest mode — a state, not an error. */
        @Volatile var asleep: Boolean = false; private set

        /** The session was taken over by another device (same account connected elsewhere). */
        @Volatile var otherDevice: Boolean = false; private set

        /** Why the console refused the session, read from the session log. */
        @Volatile var refusal: Ps5.Refusal? = null; private set

        /** Recent endings with time of day, oldest first, at most 8. */
        private val endings = ArrayDeque<String>()
        /**
         * Copied under the lock so callers get a snapshot that later endings cannot change.
         */
        fun recentEndings(): List<String> = synchronized(endings) { endings.toList() }
        private fun noteEnding(line: String) {
            synchronized(endings) {
                endings.addLast(line)
                // A ninth entry pushes out the oldest, so the list never holds more than 8.
                while (endings.size > 8) endings.removeFirst()
            }
        }

        /**
         * Passed to Session as its log, deleted by connect once over 400,000 bytes, and tail-read
         * in onEvent when a session is refused.
         */
        fun logFile(ctx: Context) = File(ctx.cacheDir, "ps5-spojeni.txt")

        /** Builds one video profile to check that the library and its presets work. */
        fun selfTest(): String = try {
            // Catches Throwable, so errors as well as exceptions come back as a FAIL string
            // instead of propagating.
            val p = ConnectVideoProfile.preset(
                VideoResolutionPreset.RES_720P, VideoFPSPreset.FPS_30, Codec.CODEC_H264)
            "ok ${p.width}x${p.height}@${p.maxFPS} ${p.bitrate}kb"
        } catch (e: Throwable) {
            "FAIL ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    // Starts at highRes and can only turn false, through LOWER_QUALITY in failed; even while true,
    // 1080p also needs Ps5.allowHighRes for the current network.
    private var useHigh: Boolean = highRes

    // One thread for all connection work.
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "tp-ps5") }
    // Raised by stop before its queued cleanup runs, so tasks already waiting on exec return
    // early.
    @Volatile private var stopped = false
    // Non-null from just before s.start() until drop; connect and connectWhenAwake return while it
    // is set, so a link opens only one session at a time.
    private var session: Session? = null
    // Incremented on each pass through failed and reset only by a stable session; it drives the
    // retry delay, the FAILED state, waking and relocation.
    private var failures = 0
    // The pending reconnect; each path cancels it before scheduling another.
    private var retry: ScheduledFuture<*>? = null
    /** Set once any session connected; from then on the console is no longer woken. */
    @Volatile private var everConnected = false
    /** Start of the current session; 0 until it connects. */
    @Volatile private var sessionConnectedAt = 0L
    // Sessions that connected but ended before Ps5.STABLE_SESSION_MS; Ps5.afterShortSessions turns
    // this count into retry, lower quality or give up.
    private var shortSessions = 0

    // Throttle state for requestKey: time of the last request and how many have been made.
    private var idrAt = 0L
    private var idrCount = 0

    // Called from the video callback whenever needKey returns true.
    private fun requestKey(s: Session) {
        val now = SystemClock.elapsedRealtime()
        // At 30 fps with needKey true, this sends about one request per second instead of 30.
        if (now - idrAt < 1000) return // at most one request per second
        idrAt = now
        // A throwing requestIdr is logged as result -1 instead of breaking the video callback.
        val result = try { s.requestIdr() } catch (_: Throwable) { -1 }
        // Logs the 1st, 11th, 21st… request, because before holds the count prior to incrementing.
        val before = idrCount++
        if (before % 10 == 0) log("kl\u00ed\u010dov\u00fd sn\u00edmek vy\u017e\u00e1d\u00e1n (${idrCount}×, v\u00fdsledek $result)")
    }

    // Each message goes to logcat, DiagLog and EventFile with the same PS5| prefix.
    private fun log(msg: String) {
        Log.i("TP_TEST", "PS5|$msg")
        DiagLog.add("PS5|$msg")
        EventFile.add("PS5|$msg")
    }

    // Clears the previous ending's flags right away so readers stop seeing them, then does the
    // real work on exec.
    override fun start() { stopped = false; endedByConsole = null; otherDevice = false; refusal = null; asleep = false; exec.execute { connectWhenAwake() } }

    // Set at the start of logConsoles, so discovery is logged once per instance even if it throws.
    private var consolesLogged = false
    /** Logs the consoles on the network and whether the paired one is among them. */
    private fun logConsoles() {
        consolesLogged = true
        try {
            // An empty hex id matches no console by id, so only the address comparison can
            // identify it.
            val want = Ps5.hex(host.mac)
            val all = Ps5Pairing.discover(1500)
            // mine is the console whose discovery id equals the paired id, regardless of its
            // address.
            val mine = all.firstOrNull { want.isNotEmpty() && it.id.equals(want, true) }
            log("v s\u00edti: " + (if (all.isEmpty()) "\u017e\u00e1dn\u00e1 konzole"
                else all.joinToString("; ") { "${it.name} ${it.ip} \u2026${it.id.takeLast(4)} ${if (it.standby) "klid" else "zapnut\u00e1"}${if (it.ps5) "" else " (PS4)"}" }))
            // Three outcomes: not found (with a note if another console holds the stored address),
            // found at a new address, or found where expected.
            log("sp\u00e1rov\u00e1no: ${host.name} ${host.ip} \u2026${want.takeLast(4)} \u00b7 \u00fa\u010det ${Prefs.psnName(ctx).ifEmpty { "?" }} \u00b7 ${
                when {
                    mine == null -> if (all.any { it.ip == host.ip }) "na adrese ${host.ip} je JIN\u00c1 konzole" else "sp\u00e1rovan\u00e1 konzole v s\u00edti nenalezena"
                    mine.ip != host.ip -> "konzole m\u00e1 novou adresu ${mine.ip}"
                    else -> "nalezena, adresa sed\u00ed"
                }
            }")
        } catch (t: Throwable) { log("v s\u00edti: chyba hled\u00e1n\u00ed ${t.javaClass.simpleName}") }
    }

    /** Waits while the console rests (unless it should be woken), otherwise connects. */
    private fun connectWhenAwake() {
        // Guards against a duplicate attempt when an old retry fires while a session is open.
        if (stopped || session != null) return
        if (!consolesLogged) logConsoles()
        // Before the first connection the console may be woken instead of waited for.
        if ((everConnected || !Prefs.ps5Wake(ctx)) && sleeping()) {
            // Logged only on the transition into waiting, not on every 8 s poll.
            if (!asleep) log("console in rest mode, waiting (wake off)")
            // Clears the error fields so readers see WAITING without a stale error.
            asleep = true; reason = null; endedByConsole = null; refusal = null; otherDevice = false; state = Ps5.Link.WAITING
            retry?.cancel(false)
            // Polls discovery every 8 s until the console leaves rest mode or the link stops.
            retry = exec.schedule({ connectWhenAwake() }, 8000, TimeUnit.MILLISECONDS)
            return
        }
        asleep = false
        connect()
    }

    /** Whether the paired console, found by address or id, answers discovery as resting. */
    private fun sleeping(): Boolean {
        return try {
            val want = Ps5.hex(host.mac)
            // Matches by stored address or by id, so a console that changed its address is still
            // recognised.
            val c = Ps5Pairing.discover(1500).firstOrNull {
                it.ip == host.ip || (want.isNotEmpty() && it.id.equals(want, true))
            } ?: return false
            // A console that is missing, or a discovery that throws, gives false, so a connect is
            // tried instead of waiting forever.
            c.standby
        } catch (_: Throwable) { false }
    }

    private fun connect() {
        if (stopped || session != null) return
        // connectedSince and sessionConnectedAt go back to 0 so an early failure is counted as
        // never connected.
        state = Ps5.Link.CONNECTING
        connectedSince = 0
        sessionConnectedAt = 0
        try {
            // Keep the session log from growing without bound.
            val logf = logFile(ctx)
            // A log at 500,000 bytes is deleted before the session reopens it; one at 300,000
            // keeps growing.
            try { if (logf.length() > 400_000) logf.delete() } catch (_: Exception) {}

            val net = NetInfo.kind(ctx)
            // 1080p only when useHigh still holds and Ps5.allowHighRes accepts the network kind;
            // otherwise 720p.
            val res = if (useHigh && Ps5.allowHighRes(net)) VideoResolutionPreset.RES_1080P else VideoResolutionPreset.RES_720P
            val profile = ConnectVideoProfile.preset(res, VideoFPSPreset.FPS_30, Codec.CODEC_H264)
            log("profile ${profile.width}x${profile.height} ${profile.bitrate}kb net=$net")

            val s = Session(
                ConnectInfo(true, host.ip, host.registKey, host.morning, profile),
                logf.absolutePath,
                false
            )
            s.setEventCallback { e -> onEvent(s, e) }
            // The callback returns onVideo's answer; the key-frame request comes after the frame
            // is handed on.
            s.setVideoCallback { buf ->
                val kept = onVideo(buf)
                if (needKey()) requestKey(s)
                kept
            }
            // Stored before start, so an event that calls drop during start can still clear it by
            // identity.
            session = s
            val code = s.start()
            log("connect " + host.ip + " → " + code)
            // A failed start never produces events, so the session is dropped and the failure
            // counted here.
            if (!code.isSuccess()) {
                reason = code.toString()
                drop(s)
                failed()
            }
        } catch (e: CreateError) {
            reason = e.errorCode.toString()
            log("create error ${e.errorCode}")
            failed()
        } catch (t: Throwable) {
            reason = t.javaClass.simpleName
            log("error $t")
            failed()
        }
    }

    // Runs on the library's callback thread; any step that ends a session is posted to exec.
    private fun onEvent(s: Session, e: Event) {
        when (e) {
            is ConnectedEvent -> {
                log("connected")
                state = Ps5.Link.CONNECTED
                reason = null; endedByConsole = null; otherDevice = false; refusal = null
                needsLoginPin = false
                // One timestamp feeds connectedSince, connectedAt and sessionConnectedAt.
                connectedSince = SystemClock.uptimeMillis()
                connectedAt = connectedSince
                sessionConnectedAt = connectedSince
                // From now on a resting console is waited for and never woken.
                everConnected = true
            }
            is LoginPinRequestEvent -> {
                // The stored 4-digit login PIN is sent once; a wrong or missing one ends the link.
                log("login pin requested")
                needsLoginPin = true
                val pin = Prefs.ps5LoginPin(ctx)
                // A second request flagged pinIncorrect, or a stored PIN not 4 characters long,
                // ends the link.
                if (pin.length == 4 && !e.pinIncorrect) s.setLoginPin(pin)
                else {
                    // Sets FAILED and schedules no retry on this path.
                    exec.execute { reason = "login-pin"; drop(s); state = Ps5.Link.FAILED }
                }
            }
            is QuitEvent -> {
                // -1 when the session never connected.
                val duration = if (sessionConnectedAt > 0) (SystemClock.uptimeMillis() - sessionConnectedAt) / 1000 else -1
                val qr = e.reason
                val qs = e.reasonString.orEmpty()
                val net = NetInfo.kind(ctx)
                log("quit $qr $qs | trvalo=${duration}s | s\u00ed\u0165=$net | pokus=${failures + 1}")
                // Prefers a non-blank reason string, otherwise the enum value's text.
                reason = e.reasonString?.takeIf { it.isNotBlank() } ?: e.reason.toString()
                // Ps5.otherDevice classifies the quit from the code value and the text.
                if (Ps5.otherDevice(e.reason.value, e.reasonString)) {
                    otherDevice = true
                    log("quit: Remote Play p\u0159evzalo jin\u00e9 za\u0159\u00edzen\u00ed (stejn\u00fd \u00fa\u010det p\u0159ipojen\u00fd jinde)")
                }
                // Refused before connecting: read the tail of the session log for the reason.
                if (duration < 0) {
                    // With a 10,000-byte log, reading starts at byte 4,000 and takes the last
                    // 6,000 bytes.
                    val logTail = try {
                        logFile(ctx).takeIf { it.exists() }?.let { f ->
                            RandomAccessFile(f, "r").use { raf ->
                                val from = maxOf(0L, raf.length() - 6000)
                                raf.seek(from)
                                val b = ByteArray((raf.length() - from).toInt()); raf.readFully(b)
                                String(b, Charsets.UTF_8)
                            }
                        }
                    } catch (_: Exception) { null }.orEmpty()
                    // If the log tail gives nothing, a reason string mentioning Session Request
                    // still yields UNKNOWN; otherwise refusal stays null.
                    refusal = Ps5.refusal(logTail) ?: run {
                        if (e.reasonString?.contains("Session Request", ignoreCase = true) == true)
                            Ps5.Refusal.UNKNOWN else null
                    }
                    // The last few relevant lines, never the registration key.
                    val keep = listOf("Application Reason", "Session request", "session request", "RP-Version", "Nonce", "Regist")
                    // Up to four matching lines, each cut to 160 characters, with any line
                    // containing RP-Registkey excluded.
                    logTail.lines()
                        .filter { l -> keep.any { l.contains(it) } && !l.contains("RP-Registkey") }
                        .takeLast(4)
                        .forEach { log("refused: ${it.trim().take(160)}") }
                    log("refusal ${refusal ?: "?"} (host ${host.ip}, sp\u00e1rov\u00e1no ${host.name})")
                }
                // Quits caused by stop are not recorded as endings.
                if (!stopped) {
                    endedByConsole = reason
                    // Seconds connected, or -1 when the session never reached ConnectedEvent.
                    val lasted = if (sessionConnectedAt > 0) (SystemClock.uptimeMillis() - sessionConnectedAt) / 1000 else -1
                    val at = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
                    noteEnding("$at ${e.reason} $reason${if (lasted >= 0) " · spojení trvalo ${lasted} s" else " · před spojením"}")
                }
                // Posted to exec so cleanup and the retry decision run serially with connect.
                exec.execute { drop(s); failed() }
            }
        }
    }

    // The identity check keeps an older session's drop from clearing a newer one; callbacks are
    // removed first so a stopping session delivers nothing more.
    private fun drop(s: Session) {
        if (session === s) session = null
        try {
            s.setEventCallback(null); s.setVideoCallback(null)
            s.stop(); s.dispose()
        } catch (t: Throwable) { Log.w(TAG, "ps5 drop", t) }
    }

    // Counts one failure, decides on quality or giving up, and schedules the next attempt.
    private fun failed() {
        if (stopped) return
        // A session that lasted a minute resets the counters; shorter ones count as unstable.
        val startedAt = sessionConnectedAt.also { sessionConnectedAt = 0 }
        if (startedAt > 0) {
            // If STABLE_SESSION_MS is 60,000, a 70 s session clears both counters and a 20 s one
            // adds a short session.
            if (SystemClock.uptimeMillis() - startedAt >= Ps5.STABLE_SESSION_MS) { failures = 0; shortSessions = 0 }
            else shortSessions++
        }
        when (Ps5.afterShortSessions(shortSessions, useHigh)) {
            Ps5.Unstable.GIVE_UP -> {
                log("unstable \u2192 giving up")
                reason = "unstable"
                state = Ps5.Link.FAILED
                // GIVE_UP cancels the pending retry and schedules none.
                retry?.cancel(false)
                return
            }
            Ps5.Unstable.LOWER_QUALITY -> {
                log("unstable with 1080p \u2192 720p")
                useHigh = false
                // Persisted so the 1080p failure is remembered beyond this instance.
                Prefs.setHighResFailed(ctx, true)
            }
            Ps5.Unstable.RETRY -> Unit
        }
        // FAILED at 3 only changes the reported state; a retry is still scheduled below.
        failures++
        state = if (failures >= 3) Ps5.Link.FAILED else Ps5.Link.WAITING
        // After a session that had connected, wait at least 15 s before retrying.
        val floor = if (startedAt > 0) Ps5.AFTER_DROP_MS else 0L
        // After a session that had connected, the delay is at least Ps5.AFTER_DROP_MS, whatever
        // retryDelayMs returns.
        val delay = Ps5.retryDelayMs(failures).coerceAtLeast(floor)
        retry?.cancel(false)
        retry = exec.schedule({
            if (stopped) return@schedule
            // Wake is tried only on the first two failures, before any connection, and only with
            // the wake preference on.
            if (!everConnected && failures <= 2 && Prefs.ps5Wake(ctx)) wake()
            // Look the console up again on the second failure, then on every fifth.
            if (failures == 2 || failures % 5 == 0) relocate()
            connectWhenAwake()
        }, delay, TimeUnit.MILLISECONDS)
    }

    /** Finds the paired console by its id and stores its new address if it changed. */
    private fun relocate() {
        // Discovery here waits 3000 ms, twice the 1500 ms used elsewhere.
        try {
            val want = Ps5.hex(host.mac)
            val all = Ps5Pairing.discover(3000)
            val found = all.firstOrNull { want.isNotEmpty() && it.id.equals(want, true) }
                // The fallback to a single PS5 applies only where an id is missing.
                ?: all.filter { it.ps5 }.singleOrNull()?.takeIf { want.isEmpty() || it.id.isEmpty() }
            if (found != null && found.ip != host.ip) {
                log("address changed ${host.ip} \u2192 ${found.ip}")
                // Both this link and the stored preference get the new address, so later attempts
                // and later links use it.
                host = host.withIp(found.ip)
                Prefs.setPs5Host(ctx, host)
            }
        } catch (t: Throwable) { Log.w(TAG, "relocate", t) }
    }

    private fun wake() {
        // No credential means no wake packet is sent.
        val key = Ps5.wakeCredential(host.registKey) ?: return
        try { DiscoveryService.wakeup(null, host.ip, key, true) } catch (t: Throwable) { Log.w(TAG, "wake", t) }
    }

    // Treated like a session ending: the current session is dropped and failed applies the usual
    // counters and delay, with why as the reason.
    override fun restart(why: String) {
        exec.execute {
            if (stopped) return@execute
            log("restart: $why")
            session?.let { drop(it) }
            reason = why
            failed()
        }
    }

    // Zero unless CONNECTED; otherwise the time since the last ConnectedEvent.
    override val connectedForMs: Long
        get() = if (state == Ps5.Link.CONNECTED) SystemClock.uptimeMillis() - connectedAt else 0

    @Volatile private var connectedAt = 0L

    // The flag is set at once; the queued drop still runs, because shutdown lets already submitted
    // tasks finish.
    override fun stop() {
        stopped = true
        retry?.cancel(false)
        exec.execute {
            session?.let { drop(it) }
            state = Ps5.Link.OFF
            connectedSince = 0
        }
        exec.shutdown()
    }
}
