/*
 * Mirrors phone-side edits of the TV settings file onto a TV that acts as a remote-controlled
 * peer. A preference listener and a main-thread debounce trigger flush(), which runs on one worker
 * thread and sends a pending DeepL key, then a pending DeepL toggle, then the unsent values.
 * connect() fetches a snapshot, rewrites the local files and stores the target, and load()
 * restores that stored target at startup. refresh() and pollStep() pull changes made on the TV,
 * but only while nothing unsent is pending. The listener is detached around every rewrite of the
 * TV file, so those writes are not sent back.
 */
package cz.cyranix

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.LoginClient
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.RemoteSetup
import cz.cyranix.core.RemoteSync
import java.util.concurrent.Executors

/**
 * Telefon jako dálkový ovladač TV (verze 1).
 *
 * Změny v dalkove_tv se posílají na TV; hodnoty, které TV potvrdila, si telefon ukládá (potvrzeno).
 * Všechny dotazy na TV jdou přes jediné vlákno.
 */
object RemoteClient {

    /**
     * Stores the connection: active flag, host, port, key, TV name, tv_deepl, tv_pruh, and the
     * confirmed values encoded under "potvrzeno".
     */
    private const val FILE = "dalkove"
    const val TV_FILE = "dalkove_tv"
    const val DEEPL_FILE = "deepl_dalkove"

    /**
     * SENDING marks a request in flight. DEEPL_REJECTED is set only by a rejected key. OFF comes
     * only from disconnect or from never being activated.
     */
    enum class State { OFF, OK, SENDING, UNREACHABLE, VERSION, BAD, DEEPL_REJECTED }

    /** Výsledek pokusu o připojení.
     * UNREACHABLE = TV neodpovídá. VERSION = TV používá jinou verzi protokolu.
     * BAD = odpověď TV nejde přečíst. */
    enum class Connect { OK, UNREACHABLE, VERSION, BAD }

    /**
     * Set by load() or connect(). While it is null, flush() and refresh() return without doing
     * anything.
     */
    private var app: Context? = null
    @Volatile private var loaded = false
    private var target: PhoneLogin.Target? = null
    /**
     * Holds the values the TV has confirmed; pending() compares them with the current contents of
     * TV_FILE.
     */
    private var sync: RemoteSync? = null
    @Volatile var tvName = ""; private set
    /** Má TV klíč DeepL? Podle poslední známé odpovědi. */
    @Volatile var tvHasDeeplKey = false; private set
    /**
     * Null when the TV reported no overlay value; in that case the mirrored key tv_pruh is
     * removed, not stored.
     */
    @Volatile var tvOverlay: Boolean? = null; private set
    @Volatile var active = false; private set
    @Volatile var state = State.OFF; private set
    /** Změnil se stav (připojeno/posílá/nedosažitelná). Volá se na hlavním vlákně. */
    @Volatile var onState: (() -> Unit)? = null

    /**
     * One daemon thread serialises flushes, refreshes and step requests, so they never overlap;
     * daemon status means it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "tp-dalkove").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * deeplKey() clears pendingOn, so a new key wins over an older toggle that is still waiting.
     */
    @Volatile private var pendingKey: String? = null
    @Volatile private var pendingOn: Boolean? = null

    // Krok průvodce, na kterém se telefon s TV naposledy shodl (-2 = zatím žádný).
    @Volatile private var agreedStep = -2
    // Poslední krok, který TV nahlásila.
    @Volatile private var lastTvStep = -2
    // Najednou běží jen jeden dotaz na krok.
    @Volatile private var stepPolling = false
    /**
     * A null key arrives when the file is cleared; otherwise only keys that RemoteSetup.transfers
     * accepts start a debounced flush.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, pref ->
        if (pref == null || RemoteSetup.transfers(pref)) schedule(FLUSH_DELAY_MS)
    }
    /**
     * Posted on the main handler but runs flush on the worker, so network I/O stays off the main
     * thread.
     */
    private val flushLater = Runnable { worker.execute { flush() } }

    /**
     * Loads lazily on first use and then reports whether a TV is connected.
     */
    fun on(c: Context): Boolean { if (!loaded) load(c); return active }
    private fun log(s: String) { Log.i("TP_TEST", "REMOTE|$s"); DiagLog.add("REMOTE|$s") }

    /** Oznámí TV krok průvodce zobrazený na telefonu. První zobrazený krok se jen zapamatuje. */
    fun stepShown(n: Int) {
        // Example: the phone shows step 0, then step 1. The first call only stores 0, because
        // agreedStep was -2; the second call sends krok=1.
        if (!active || n == agreedStep) return
        if (agreedStep == -2) {
            agreedStep = n
            return
        }
        agreedStep = n
        val t = target ?: return
        worker.execute {
            try {
                val (_, body) = LoginClient.request(t.host, t.port, "POST", PhoneLogin.path(t.key),
                    PhoneLogin.form(mapOf("op" to "krok", "krok" to n.toString(), "v" to "1")))
                // Records the step the TV echoes back, so pollStep does not mistake its own change
                // for one made on the TV.
                RemoteSetup.parseStep(body)?.let { lastTvStep = it }
            } catch (_: Throwable) {
            }
        }
    }

    /** Zeptá se TV na aktuální krok průvodce; když se změnil, znovu načte hodnoty z TV
     *  a zavolá onTvStep na hlavním vlákně. */
    fun pollStep(onTvStep: (krok: Int) -> Unit) {
        // Only one poll runs at a time; the finally block clears the flag even when the request
        // throws.
        if (!active || stepPolling) return
        val t = target ?: return
        stepPolling = true
        worker.execute {
            try {
                val (code, body) = LoginClient.request(t.host, t.port, "POST",
                    PhoneLogin.path(t.key),
                    PhoneLogin.form(mapOf("op" to "krok", "v" to "1")), POLL_TIMEOUT_MS)
                val krok = if (code == 200) RemoteSetup.parseStep(body) else null
                // Example: lastTvStep=2, TV answers 3, agreedStep=2. The code refreshes, sets
                // agreedStep=3 and calls onTvStep(3). Negative steps are recorded but trigger
                // nothing.
                if (krok == null || krok == lastTvStep) return@execute
                lastTvStep = krok
                if (krok < 0 || krok == agreedStep) return@execute
                // Runs synchronously on the worker before the callback is posted, so the UI reads
                // values that are already fresh.
                refresh()
                agreedStep = krok
                main.post { onTvStep(krok) }
            } catch (_: Throwable) {
            } finally { stepPolling = false }
        }
    }

    /** Stáhne z TV aktuální hodnoty a přepíše jimi dalkove_tv, pokud telefon nemá nic neodeslaného. */
    private fun refresh() {
        val a = app ?: return
        val tgt = target ?: return
        val deli = sync ?: return
        // neodeslané změny mají přednost před stavem TV
        if (pendingKey != null || pendingOn != null) return
        val hotove = a.getSharedPreferences(TV_FILE, 0).all
        if (deli.pending(hotove).isNotEmpty()) return

        val ted = try {
            val (code, body) = LoginClient.request(tgt.host, tgt.port, "POST",
                PhoneLogin.path(tgt.key),
                PhoneLogin.form(mapOf("v" to "1", "op" to "stav")))
            if (code == 200) RemoteSetup.parseSnapshot(body) else null
        } catch (_: Throwable) { null } ?: return

        // Shares the lock with connect, disconnect and load, so a rewrite cannot interleave with
        // them.
        synchronized(this) {
            // A disconnect during the request discards the snapshot.
            if (!active) return
            // Changes made while the snapshot request was in flight also take precedence.
            if (pendingKey != null || pendingOn != null) return
            if (deli.pending(a.getSharedPreferences(TV_FILE, 0).all).isNotEmpty()) return
            // Also cancels any scheduled flush; listen() re-attaches the listener after the files
            // are written.
            stopListening(a)   // vlastní zápis nemá spustit odeslání
            val e = a.getSharedPreferences(TV_FILE, 0).edit()
            e.clear()
            put(e, RemoteSync.localValues(ted))
            e.commit()
            // Built from the TV's values, so everything just written counts as confirmed and
            // pending() finds nothing to send.
            val novy = RemoteSync(ted.values)
            sync = novy
            tvHasDeeplKey = ted.hasDeeplKey
            tvOverlay = ted.overlay
            a.getSharedPreferences(FILE, 0).edit()
                .putBoolean("tv_deepl", ted.hasDeeplKey).apply {
                    ted.overlay?.let { putBoolean("tv_pruh", it) } ?: remove("tv_pruh")
                }
                .putString("potvrzeno", RemoteSetup.encode(novy.confirmed()))
                .apply()
            listen(a)
        }
        log("refresh ${ted.values.size}")
    }

    /**
     * An invalid stored target leaves active false but loaded true, so load is not attempted
     * again.
     */
    @Synchronized
    fun load(c: Context) {
        if (loaded) return
        val a = c.applicationContext
        app = a
        val p = a.getSharedPreferences(FILE, 0)
        if (p.getBoolean("aktivni", false)) {
            val tgt = PhoneLogin.Target(p.getString("h", "") ?: "", p.getInt("p", 0), p.getString("k", "") ?: "")
            // A missing port reads as 0, which fails the 1..65535 range check.
            if (PhoneLogin.isHomeAddress(tgt.host) && tgt.port in 1..65535 && PhoneLogin.validKey(tgt.key)) {
                target = tgt
                tvName = p.getString("jmeno", "") ?: ""
                tvHasDeeplKey = p.getBoolean("tv_deepl", false)
                tvOverlay = if (p.contains("tv_pruh")) p.getBoolean("tv_pruh", false) else null
                // An unreadable "potvrzeno" falls back to an empty confirmed map.
                sync = RemoteSync(RemoteSetup.decode(p.getString("potvrzeno", "") ?: "") ?: emptyMap<String, Any>())
                active = true; state = State.OK
                listen(a)
                // Sends at once anything edited while the app was not running.
                schedule(0L)
            }
        }
        loaded = true
    }

    // Druhá složka říká, zda jde o chybový stav.
    fun stateText(c: Context): Pair<String, Boolean> = when (state) {
        State.UNREACHABLE -> tx(c, "rs_st_off") to true
        State.VERSION -> tx(c, "rs_st_version") to true
        State.BAD -> tx(c, "rs_st_bad") to true
        State.DEEPL_REJECTED -> tx(c, "rs_st_deepl") to true
        else -> tx(c, "rs_st_ok") to false
    }

    /**
     * Blocks the calling thread, not the worker. Any exception from the request is reported as
     * UNREACHABLE.
     */
    fun connect(c: Context, link: RemoteSetup.Link): Connect {
        val a = c.applicationContext
        val tgt = link.target
        val (code, body) = try {
            LoginClient.request(tgt.host, tgt.port, "POST",
                PhoneLogin.path(tgt.key),
                PhoneLogin.form(mapOf("v" to "1", "op" to "stav")))
        } catch (_: Throwable) {
            log("connect unreachable")
            return Connect.UNREACHABLE
        }
        // The "VERZE" reply is checked before parsing. Later, only a TV with a newer protocol
        // version is refused; an older one is accepted.
        if (code == 200 && body.trim() == "VERZE") return Connect.VERSION
        val ted = if (code == 200) RemoteSetup.parseSnapshot(body) else null
        if (ted == null) { log("connect bad $code"); return Connect.BAD }
        if (ted.version > RemoteSetup.VERSION) return Connect.VERSION

        synchronized(this) {
            stopListening(a)
            val e = a.getSharedPreferences(TV_FILE, 0).edit()
            e.clear()
            put(e, RemoteSync.localValues(ted))
            e.commit()
            // The DeepL file is wiped, and only the TV's on/off flag is kept.
            a.getSharedPreferences(DEEPL_FILE, 0).edit().clear().putBoolean("on", ted.deeplOn).commit()
            val jmeno = RemoteSync.tvName(link.tvName, ted.tvName)
            val novy = RemoteSync(ted.values)
            a.getSharedPreferences(FILE, 0).edit()
                .putBoolean("aktivni", true)
                .putString("h", tgt.host).putInt("p", tgt.port).putString("k", tgt.key)
                .putString("jmeno", jmeno)
                .putBoolean("tv_deepl", ted.hasDeeplKey).apply {
                    ted.overlay?.let { putBoolean("tv_pruh", it) } ?: remove("tv_pruh")
                }
                .putString("potvrzeno", RemoteSetup.encode(novy.confirmed())).commit()
            app = a
            target = tgt; sync = novy; tvName = jmeno; tvHasDeeplKey = ted.hasDeeplKey; tvOverlay = ted.overlay
            // Resets the step sentinels, so the first step shown after connecting is only
            // recorded.
            pendingKey = null; pendingOn = null
            agreedStep = -2; lastTvStep = -2
            active = true; loaded = true
            listen(a)
        }
        // Called after active becomes true; before that, setState ignores every state except OFF.
        setState(State.OK)
        log("connect ok ${ted.values.size}")
        // překladač běžící na telefonu se zastaví
        if (TranslatorService.running) {
            try { a.stopService(Intent(a, TranslatorService::class.java)) } catch (_: Exception) {}
        }
        return Connect.OK
    }

    fun disconnect(c: Context) {
        val a = c.applicationContext
        // Queued before active goes false. Inside that flush, setState then ignores non-OFF
        // states, and no retry is scheduled.
        worker.execute { flush() } // odešle, co ještě čeká
        synchronized(this) {
            stopListening(a)
            a.getSharedPreferences(FILE, 0).edit().putBoolean("aktivni", false).commit()
            active = false
            loaded = true
        }
        setState(State.OFF)
        log("disconnect")
    }

    fun deeplKey(key: String) {
        if (!active) return
        // tvHasDeeplKey is set optimistically; flush restores the stored tv_deepl value if the TV
        // rejects the key.
        pendingKey = key; pendingOn = null   // čekající přepínač se zahodí
        tvHasDeeplKey = true
        schedule(0L)
    }

    fun deeplOn(v: Boolean) {
        if (!active) return
        pendingOn = v
        // Debounced, so several quick toggles send only the last value.
        schedule(FLUSH_DELAY_MS)
    }

    private fun listen(a: Context) = a.getSharedPreferences(TV_FILE, 0).registerOnSharedPreferenceChangeListener(listener)

    private fun stopListening(a: Context) {
        a.getSharedPreferences(TV_FILE, 0).unregisterOnSharedPreferenceChangeListener(listener)
        main.removeCallbacks(flushLater)
    }

    /**
     * Each call cancels the previous one. Example: edits at 0, 100 and 300 ms lead to one flush at
     * about 700 ms.
     */
    private fun schedule(ms: Long) { main.removeCallbacks(flushLater); main.postDelayed(flushLater, ms) }

    // Pošle na TV čekající klíč, přepínač DeepL a neodeslané změny hodnot.
    private fun flush() {
        val a = app ?: return
        val tgt = target ?: return
        val deli = sync ?: return

        // Decides at the end whether the state returns to OK. DEEPL_REJECTED and VERSION survive a
        // pass that sends nothing.
        var pushed = false

        // The steps run in order: key, toggle, values. A failure stops the pass, and every later
        // item stays pending.
        val key = pendingKey
        if (key != null) {
            setState(State.SENDING)
            val reply = flushPost(tgt, mapOf("op" to "deepl", "key" to key))
            if (reply == RemoteSync.Reply.REJECTED) {
                // TV klíč odmítla a má dál jen ten, o kterém víme; novější čekající klíč zůstává
                if (pendingKey == key) { pendingKey = null; tvHasDeeplKey = a.getSharedPreferences(FILE, 0).getBoolean("tv_deepl", false) }
                log("deepl rejected")
                setState(State.DEEPL_REJECTED)
                return
            }
            if (flushFailed(reply)) return
            // čekající klíč se maže, jen když se mezitím nezměnil
            if (pendingKey == key) pendingKey = null
            a.getSharedPreferences(FILE, 0).edit().putBoolean("tv_deepl", true).apply()
            pushed = true
        }

        val on = pendingOn
        if (on != null) {
            setState(State.SENDING)
            if (flushFailed(flushPost(tgt, mapOf("op" to "deepl", "on" to if (on) "1" else "0")))) return
            // A toggle changed during the request is kept for the flush that deeplOn already
            // scheduled.
            if (pendingOn == on) pendingOn = null
            pushed = true
        }

        val prefs = a.getSharedPreferences(TV_FILE, 0).all
        val send = deli.pending(prefs)
        if (send.isNotEmpty()) {
            setState(State.SENDING)
            if (flushFailed(flushPost(tgt, mapOf("op" to "zmen", "data" to RemoteSetup.encode(send))))) return
            // Confirmed only after the TV accepts the change, and persisted so that load() can
            // restore it.
            deli.confirm(send)
            a.getSharedPreferences(FILE, 0).edit().putString("potvrzeno", RemoteSetup.encode(deli.confirmed())).apply()
            log("sent ${send.keys.joinToString(",")}")
            pushed = true
        }
        // po úspěšném průchodu se chybový stav vrátí na OK i bez odeslaných dat
        if (pushed || state == State.UNREACHABLE || state == State.SENDING || state == State.BAD) setState(State.OK)
    }

    /**
     * Any exception is turned into reply(0, null), so RemoteSync decides how to classify it.
     */
    private fun flushPost(tgt: PhoneLogin.Target, fields: Map<String, String>): RemoteSync.Reply {
        try {
            val (code, body) = LoginClient.request(tgt.host, tgt.port, "POST",
                PhoneLogin.path(tgt.key),
                PhoneLogin.form(fields + ("v" to "1")))
            return RemoteSync.reply(code, body)
        } catch (_: Throwable) { return RemoteSync.reply(0, null) }
    }

    /** true = selhalo a flush má skončit (stav nastaví už tahle metoda) */
    private fun flushFailed(reply: RemoteSync.Reply): Boolean {
        if (reply == RemoteSync.Reply.OK) return false
        log("send $reply")
        // Only an unreachable TV is retried, every 10 s while connected. VERSION and BAD wait for
        // the next edit.
        setState(when (reply) {
            RemoteSync.Reply.UNREACHABLE -> State.UNREACHABLE
            RemoteSync.Reply.VERSION -> State.VERSION
            else -> State.BAD
        })
        // nedosažitelná TV: zkusí se to znovu později
        if (reply == RemoteSync.Reply.UNREACHABLE && active) schedule(RETRY_MS)
        return true
    }

    private fun setState(s: State) {
        // po odpojení se nastavuje jen OFF
        if (state == s || (!active && s != State.OFF)) return
        state = s
        main.post { onState?.invoke() }
    }

    /**
     * Null values remove the key. Value types other than the listed ones are skipped without being
     * written.
     */
    private fun put(e: SharedPreferences.Editor, values: Map<String, Any?>) {
        for ((k, v) in values) when (v) {
            null -> e.remove(k)
            is Boolean -> e.putBoolean(k, v)
            is Int -> e.putInt(k, v)
            is Long -> e.putLong(k, v)
            is Float -> e.putFloat(k, v)
            is String -> e.putString(k, v)
            is Set<*> -> @Suppress("UNCHECKED_CAST") e.putStringSet(k, v as Set<String>)
        }
    }

    /**
     * Debounce delay for local edits and toggles; RETRY_MS is the pause before resending to an
     * unreachable TV.
     */
    private const val FLUSH_DELAY_MS = 400L
    private const val RETRY_MS = 10_000L
    /** Časový limit dotazu na krok průvodce (ms). */
    private const val POLL_TIMEOUT_MS = 3_000
}
