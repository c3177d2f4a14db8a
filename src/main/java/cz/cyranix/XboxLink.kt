/*
 * Keeps one streaming link to a console on the account alive: on a private handler thread it
 * checks that the console is listed and powered on, then opens a Session that negotiates a WebRTC
 * peer over REST exchanges and hands decoded video frames to the StreamReader. Link status (state,
 * reason, connectedSince) sits in companion fields that any thread may read. Every failure goes
 * through XboxRetry, which picks the next state and an optional delay before the next attempt.
 * Each Session runs its own handler thread for data-channel traffic, keepalive and keyframe
 * polling. Session.close moves the heavy teardown to a separate daemon thread.
 */
package cz.cyranix

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import cz.cyranix.core.Ps5
import cz.cyranix.core.XboxFail
import cz.cyranix.core.XboxRetry
import cz.cyranix.core.XboxSession
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Přímé připojení k běžící relaci Xboxu.
 */
class XboxLink(
    private val ctx: Context,
    private val consoleId: String,
    private val reader: StreamReader,
    private val gpu: Boolean,
) : ConsoleLink {

    /**
     * These fields belong to the companion, so every XboxLink instance shares them. Their setters
     * are private, so only this class writes them, while other threads read them through the
     * volatile fields.
     */
    companion object {
        @Volatile var state: Ps5.Link = Ps5.Link.OFF
            private set
        @Volatile var reason: String? = null
            private set

        /**
         * Guards the process-wide PeerConnectionFactory.initialize call in createPeer. It is set
         * only after that call returns, so a throwing initialize is retried by the next session.
         */
        @Volatile private var webrtcReady = false

        /** Kdy se spojení podařilo (uptimeMillis). */
        @Volatile var connectedSince = 0L
            private set

        private fun log(m: String) = XboxAccount.log(m)
    }

    /**
     * attempt, failed, ended, onConnected and the body of restart all run one at a time on this
     * thread. That ordering is what lets them read and replace session without further locking.
     */
    private val thread = HandlerThread("tp-xbox").also { it.start() }
    private val th = Handler(thread.looper)
    /**
     * failed() gets the failure kind and the current uptime and returns the next state plus an
     * optional retry delay. connected() is told the moment a link comes up.
     */
    private val policy = XboxRetry()
    /**
     * Every posted callback checks this flag, so work queued before stop() does nothing when it
     * finally runs.
     */
    @Volatile private var stopped = false
    /**
     * There is at most one live session. ended and onConnected compare against it by identity, so
     * callbacks from an older, replaced session are ignored.
     */
    @Volatile private var session: Session? = null

    // Konzole byla při posledním pokusu vypnutá.
    private var seenOff = false

    /** Jak dlouho (ms) relace běží; 0 = neběží. */
    override val connectedForMs: Long
        get() = if (state == Ps5.Link.CONNECTED && connectedSince > 0)
            /**
             * Uses uptimeMillis, which is monotonic and ignores wall-clock changes. For example,
             * connectedSince 10_000 and now 70_000 give 60_000 ms.
             */
            android.os.SystemClock.uptimeMillis() - connectedSince else 0L

    /**
     * Clears the stop flag and queues the first attempt. attempt returns at once if a session
     * already exists, so calling start twice does not open two sessions.
     */
    override fun start() {
        stopped = false
        th.post { attempt() }
    }

    /**
     * The flag is set first so racing callbacks bail out. Queued retries are then dropped and the
     * session is closed from the caller's thread, which is cheap because Session.close hands its
     * teardown to another thread. The handler thread is quit last.
     */
    override fun stop() {
        stopped = true
        th.removeCallbacksAndMessages(null)
        val s = session
        session = null
        s?.close()
        state = Ps5.Link.OFF
        connectedSince = 0
        thread.quitSafely()
    }

    /** Zahodit současnou relaci a zkusit to znovu. */
    override fun restart(why: String) {
        // Runs on the handler thread so it cannot interleave with attempt. The drop is reported as
        // NO_VIDEO, so the retry policy decides when to reconnect.
        th.post {
            if (stopped) return@post
            log("restart: $why")
            session?.close(); session = null
            failed(XboxFail.NO_VIDEO)
        }
    }

    /**
     * Runs on the handler thread, either from start or from a delayed retry. open() blocks here
     * through provisioning and the SDP/ICE exchanges, so other posted link work waits until it
     * returns.
     */
    private fun attempt() {
        // Prevents a second overlapping session when a scheduled retry and a restart both fire.
        if (stopped || session != null) return
        state = Ps5.Link.CONNECTING
        connectedSince = 0

        try {
            // The console list is fetched again on every attempt, so power state and presence are
            // always current. A console missing from the account becomes NOT_FOUND.
            val c = XboxAccount.consoles(ctx).firstOrNull { it.id == consoleId }
                ?: throw XboxAccount.XboxException(XboxFail.NOT_FOUND, "konzole není na účtu")

            // An off console counts as an OFFLINE failure, so the policy schedules the next poll.
            // seenOff limits the log line to once per off period.
            if (!c.isOn) {
                if (!seenOff) log("Xbox ${c.powerState} – čekám, až ho hráč zapne")
                seenOff = true
                failed(XboxFail.OFFLINE); return
            }
            // On the first attempt after an off-to-on change, the link waits AFTER_WAKE_MS in
            // WAITING. The next attempt then finds seenOff cleared and opens the session.
            if (seenOff) {
                seenOff = false
                // Konzole se právě zapnula – chvíli počkat, než se připraví.
                state = Ps5.Link.WAITING
                th.postDelayed({ attempt() }, XboxRetry.AFTER_WAKE_MS)
                return
            }

            // The session is stored before open() so that stop() can close it while open blocks.
            // The stopped check covers a stop() that lands between construction and open.
            session = Session()
            if (stopped) { session?.close(); session = null; return }
            session!!.open()
        } catch (e: XboxAccount.XboxException) {
            log("chyba ${e.fail}: ${e.message}")
            session?.close(); session = null
            failed(e.fail)
        } catch (e: Throwable) {
            log("chyba ${e.javaClass.simpleName}: ${e.message?.take(80)}")
            session?.close(); session = null
            failed(XboxFail.NETWORK)
        }
    }

    /**
     * After stop() this does nothing. When the policy returns no retry delay, no further attempt
     * is scheduled, and the link stays in the returned state until restart or start.
     */
    private fun failed(f: XboxFail) {
        if (stopped) return
        val d = policy.failed(f, android.os.SystemClock.uptimeMillis())
        reason = f.textKey
        state  = d.state
        connectedSince = 0
        // For example, a retry delay of 15000 ms logs as "znovu za 15 s". Integer division drops
        // the remainder, so 1500 ms shows as 1 s.
        log("stav $state (${f.name.lowercase()})${d.retryInMs?.let { ", znovu za ${it / 1000} s" } ?: ""}")
        d.retryInMs?.let { th.postDelayed({ attempt() }, it) }
    }

    /**
     * Called from WebRTC and data-channel threads. It hops to the handler thread, and the identity
     * check keeps the end of a stale session from tearing down a newer one.
     */
    private fun ended(s: Session, f: XboxFail) {
        th.post {
            if (session !== s) return@post
            session = null
            s.close()
            failed(f)
        }
    }

    /**
     * Called from the ICE callback. Only the current, unstopped session may mark the link
     * CONNECTED, start the uptime clock and tell the policy.
     */
    private fun onConnected(s: Session) {
        th.post {
            if (session !== s || stopped) return@post
            log("spojeno")
            state = Ps5.Link.CONNECTED
            reason = null
            connectedSince = android.os.SystemClock.uptimeMillis()
            policy.connected(connectedSince)
        }
    }

    // ── jedna relace ─────────────────────────────────────────────────────────

    private inner class Session {
        /**
         * Read by the WebRTC callbacks, the video sink, the rtc runnables and the polling loops
         * inside open. Setting it makes each of them stop at its next check.
         */
        @Volatile var closed = false
        private var url: String? = null
        /**
         * Fetched when the session is constructed inside attempt, so a failure here goes through
         * attempt's catch blocks.
         */
        private var stream = XboxAccount.stream(ctx)

        private var factory: PeerConnectionFactory? = null
        private var pc: PeerConnection? = null
        private var eglBase: EglBase? = null
        private var audioModule: JavaAudioDeviceModule? = null
        /**
         * Filled by createPeer before any message is sent. Later lookups come from WebRTC
         * callbacks and the rtc thread.
         */
        private val channels = HashMap<String, DataChannel>()

        /**
         * Filled on the WebRTC thread by onIceCandidate and read in open; both sides lock on the
         * list itself.
         */
        val local = ArrayList<IceCandidate>()
        /**
         * Counted down when gathering completes or when close() runs, and open() also caps its
         * wait at 4 s.
         */
        val gathered = CountDownLatch(1)
        /**
         * One thread per session for data-channel messages, keepalive and the keyframe watchdog.
         * close() quits it.
         */
        private val rtcThread = HandlerThread("tp-xbox-relace").also { it.start() }
        val rtc = Handler(rtcThread.looper)

        /**
         * Written on the decoder thread for every frame, including skipped ones, and read by the
         * keyframe watchdog to detect starvation.
         */
        @Volatile var frames = 0L
        @Volatile var lastFrame = 0L

        /**
         * Frames arriving after close are ignored. The first frame logs its rotated size, plus a
         * note when the GPU path is off.
         */
        val sink = VideoSink { frame ->
            if (closed) return@VideoSink
            frames++; lastFrame = android.os.SystemClock.uptimeMillis()
            if (frames == 1L) log("první snímek ${frame.rotatedWidth}x${frame.rotatedHeight}" +
                if (gpu) "" else " (bez GPU)")
            // The reader decides pacing. A skipped frame is reported but never converted, which
            // avoids the I420 copy.
            if (!reader.wantsFrame()) { reader.frameSkipped(); return@VideoSink }
            // If conversion throws or yields null, the frame is dropped without any error being
            // reported.
            val i420 = try { frame.buffer.toI420() } catch (e: Throwable) { null } ?: return@VideoSink
            try {
                reader.feedI420(
                    i420.dataY, i420.strideY, i420.dataU, i420.strideU,
                    i420.dataV, i420.strideV, i420.width, i420.height,
                )
            } finally {
                // Released in finally so the I420 buffer is freed even when feedI420 throws.
                i420.release()
            }
        }

        private val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
                log("ICE $p0")
                when (p0) {
                    // ICE CONNECTED is the only signal that marks the link as up; data-channel
                    // state plays no part.
                    PeerConnection.IceConnectionState.CONNECTED -> onConnected(this@Session)
                    PeerConnection.IceConnectionState.FAILED -> ended(this@Session, XboxFail.ICE)
                    // CLOSED counts as KICKED only when this session did not close itself, so a
                    // local close() does not trigger a retry.
                    PeerConnection.IceConnectionState.CLOSED ->
                        if (!closed) ended(this@Session, XboxFail.KICKED)
                    else -> {}
                }
            }
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
                // Releases open() from its candidate wait as soon as gathering finishes.
                if (p0 == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
            }
            // Candidates arrive on a WebRTC thread while open() may be reading the list, hence the
            // lock.
            override fun onIceCandidate(c: IceCandidate) { synchronized(local) { local.add(c) } }
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            // Incoming video tracks are attached to the sink. Other track kinds are left alone.
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
                val t = r?.track() ?: return
                when (t) {
                    // Zvuk nepotřebujeme – stopu vypnout.
                    is AudioTrack -> t.setEnabled(false)
                    is org.webrtc.VideoTrack -> t.addSink(sink)
                }
            }
        }

        // ── REST ─────────────────────────────────────────────────────────────

        private fun headers() = XboxAccount.gssvHeaders(stream)
        /**
         * Requests are relative to url, which open() sets from sessionPath, so these helpers are
         * only valid after that point. Headers are rebuilt from stream on every call.
         */
        private fun get(path: String) = XboxAccount.http("GET", "$url/$path", null, headers = headers())
        internal fun post(path: String, body: String?) =
            XboxAccount.http("POST", "$url/$path", body, headers = headers())

        // ── spojení ──────────────────────────────────────────────────────────

        fun open() {
            // Asks the service to start a home-play session for this console. Every later REST
            // call in this session uses the path it returns.
            val (code, body) = XboxAccount.http(
                "POST", "${stream.baseUri}/v5/sessions/home/play",
                body = JSONObject()
                    .put("clientSessionId", "")
                    .put("titleId", "")
                    .put("systemUpdateGroup", "")
                    .put("settings", JSONObject()
                        .put("nanoVersion", "V3;WebrtcTransport.dll")
                        .put("enableTextToSpeech", false)
                        .put("highContrast", 0)
                        .put("locale", "en-US")
                        .put("useIceConnection", false)
                        .put("timezoneOffsetMinutes", 60)
                        .put("sdkType", "web")
                        .put("osName", "android"))
                    .put("serverId", consoleId)
                    .put("fallbackRegionNames", JSONArray())
                    .toString(),
                headers = headers(),
            )
            // An HTTP code of 0 is treated as no response (NETWORK). Any other non-2xx code is
            // REFUSED; for example, 500 becomes REFUSED and 403 becomes AUTH.
            if (code == 401 || code == 403) throw XboxAccount.XboxException(XboxFail.AUTH, "play $code")
            if (code !in 200..299) throw XboxAccount.XboxException(
                if (code == 0) XboxFail.NETWORK else XboxFail.REFUSED, "play $code")

            // A missing or unparsable sessionPath ends the attempt as REFUSED.
            val path = runCatching { JSONObject(body).getString("sessionPath") }.getOrNull()
                ?: throw XboxAccount.XboxException(XboxFail.REFUSED, "play bez relace")
            // An absolute https path is used as is. A relative one is joined to baseUri with
            // exactly one slash, so "/x" and "x" give the same URL.
            url = if (path.startsWith("https://")) path else
                "${stream.baseUri}/${path.trimStart('/')}"
            log("relace založena")

            // 1) Počkat, až konzole relaci připraví.
            waitProvisioned()
            // Each blocking step is followed by a closed check so that close() can abort open()
            // early. The keepalive interval falls back to 20 s if the configuration request or its
            // parsing fails.
            if (closed) return

            // 2) konfigurace (dá nám časovač keepalive)
            val keepAliveS = runCatching { XboxSession.keepAliveSeconds(get("configuration").second) }.getOrDefault(20)

            // Data channels and transceivers are created before the offer so that they appear in
            // it.
            createPeer()
            if (closed) return

            // 3) SDP nabídka
            val offer = createOffer()
            // Setting the local description starts ICE gathering, which fills local for step 5.
            setDescription(offer, true)

            val sdp = JSONObject()
                .put("messageType", "offer")
                .put("sdp", offer.description)
                .put("configuration", JSONObject()
                    .put("chatConfiguration", JSONObject()
                        .put("bytesPerSample", 2)
                        .put("expectedClipDurationMs", 20)
                        .put("format", JSONObject().put("codec", "opus").put("container", "webm"))
                        .put("numChannels", 1)
                        .put("sampleFrequencyHz", 24000))
                    .put("chat", ver(1, 1))
                    .put("control", ver(1, 3))
                    .put("input", ver(1, 8))
                    .put("message", ver(1, 1)))
                .toString()
            // The offer sent here is the H264-preferring version returned by createOffer, the same
            // description set locally.
            val (c2, _) = post("sdp", sdp)
            if (c2 !in 200..299) throw XboxAccount.XboxException(XboxFail.REFUSED, "sdp $c2")

            // 4) počkat na odpověď Xboxu
            val answer = XboxSession.sdpAnswer(waitExchange("sdp"))
            // An answer that is parsed but marked not ok is REFUSED. A missing answer ends in
            // waitExchange's TIMEOUT instead.
            if (!answer.ok) throw XboxAccount.XboxException(XboxFail.REFUSED, "sdp odmítnuto")
            if (closed) return
            // The remote answer is applied only if the session is still open.
            setDescription(SessionDescription(SessionDescription.Type.ANSWER, answer.sdp), false)

            // 5) ICE kandidáti
            gathered.await(4, TimeUnit.SECONDS)
            // Snapshots whatever candidates exist after gathering completes or the 4 s wait ends.
            // Candidates found later are never sent.
            val cand = JSONArray().apply {
                synchronized(local) {
                    for (c in local) put(JSONObject()
                        .put("candidate", c.sdp)
                        .put("sdpMLineIndex", c.sdpMLineIndex)
                        .put("sdpMid", c.sdpMid))
                }
            }
            // All local candidates go in one request rather than being trickled one at a time.
            val (c3, _) = post("ice", JSONObject()
                .put("messageType", "iceCandidate")
                .put("candidate", cand)
                .toString())
            // A rejected candidate upload ends the attempt as ICE, not REFUSED.
            if (c3 !in 200..299) throw XboxAccount.XboxException(XboxFail.ICE, "ice $c3")

            // The console's candidates come back through the same polling exchange used for the
            // SDP answer.
            val remote = XboxSession.remoteCandidates(waitExchange("ice"))
            if (closed) return
            // Each remote candidate is built with its mid, line index and text, in that order,
            // matching the IceCandidate constructor.
            for (c in remote) {
                pc?.addIceCandidate(IceCandidate(c.mid, c.index, c.text))
            }
            // Logs how many candidates each side offered, which helps diagnose ICE failures.
            log("ICE: naše ${cand.length()}, Xbox ${remote.size}")

            // Keepalive starts only after the whole exchange succeeds, so a failed open() never
            // schedules it.
            scheduleKeepAlive(keepAliveS)
        }

        /**
         * Builds the version range object used for each channel in the SDP configuration.
         */
        private fun ver(min: Int, max: Int): JSONObject =
            JSONObject().put("minVersion", min).put("maxVersion", max)

        /**
         * Polls the session state once per second for up to 90 s. 401 or 403 means AUTH, FAILED is
         * mapped through failOf, READY returns, and other codes keep polling.
         */
        private fun waitProvisioned() {
            val deadline = android.os.SystemClock.uptimeMillis() + 90_000
            var connected = false
            while (!closed && android.os.SystemClock.uptimeMillis() < deadline) {
                val (c, b) = get("state")
                if (c == 401 || c == 403) throw XboxAccount.XboxException(XboxFail.AUTH, "state $c")
                if (c in 200..299) {
                    val s = XboxSession.state(b)
                    when (s.step) {
                        XboxSession.Step.READY   -> { log("Xbox připraven"); return }
                        XboxSession.Step.FAILED  -> throw XboxAccount.XboxException(
                            XboxSession.failOf(s.error), "relace: ${s.error?.take(60)}")
                        // connected makes sure the user token is posted only once, even though the
                        // state may report CONNECT on several polls.
                        XboxSession.Step.CONNECT -> if (!connected) {
                            connected = true
                            val (cc, _) = post("connect",
                                JSONObject().put("userToken", XboxAccount.transferToken(ctx)).toString())
                            if (cc !in 200..299) throw XboxAccount.XboxException(XboxFail.AUTH, "connect $cc")
                        }
                        XboxSession.Step.WAIT    -> {}
                    }
                }
                android.os.SystemClock.sleep(1_000)
            }
            // If close() ended the loop, this returns quietly and open's closed check stops the
            // sequence.
            if (!closed) throw XboxAccount.XboxException(XboxFail.TIMEOUT, "stav")
        }

        /**
         * Polls every 700 ms for up to 30 s, roughly 43 polls. Non-200 codes and blank bodies are
         * skipped, and an error in the body ends the wait at once as REFUSED.
         */
        private fun waitExchange(kind: String): String {
            val deadline = android.os.SystemClock.uptimeMillis() + 30_000
            while (!closed && android.os.SystemClock.uptimeMillis() < deadline) {
                val (c, b) = get(kind)
                if (c == 200 && b.isNotBlank()) {
                    XboxSession.exchangeResponse(b)?.let { return it }
                    XboxSession.exchangeError(b)?.let {
                        throw XboxAccount.XboxException(XboxFail.REFUSED, "$kind: ${it.take(60)}") }
                }
                android.os.SystemClock.sleep(700)
            }
            throw XboxAccount.XboxException(XboxFail.TIMEOUT, kind)
        }

        // ── WebRTC ───────────────────────────────────────────────────────────

        private fun createPeer() {
            // Initialization runs once per process. Later sessions only build new factories.
            if (!webrtcReady) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions())
                webrtcReady = true
            }
            // Without the GPU option there is no EGL context, and the decoder factory receives
            // null.
            eglBase = if (gpu) EglBase.create() else null
            // The audio module is built with the hardware echo canceler and noise suppressor off,
            // and both speaker and microphone muted, so the session neither plays nor captures
            // sound.
            audioModule = JavaAudioDeviceModule.builder(ctx.applicationContext).apply {
                setUseHardwareAcousticEchoCanceler(false)
                setUseHardwareNoiseSuppressor(false)
            }.createAudioDeviceModule().also {
                it.setSpeakerMute(true); it.setMicrophoneMute(true)
            }
            val f = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase?.eglBaseContext))
                .setAudioDeviceModule(audioModule)
                .setOptions(PeerConnectionFactory.Options().apply {
                    networkIgnoreMask = 0x1c      // mobilní data + VPN + loopback
                })
                .createPeerConnectionFactory()
            factory = f

            // The ICE server list is empty, so only candidates from local interfaces are gathered.
            // The LOW_COST policy further narrows which networks are used.
            val conf = PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.LOW_COST
            }
            // If the factory cannot create a peer, the attempt fails as ICE.
            pc = f.createPeerConnection(conf, observer)
                ?: throw XboxAccount.XboxException(XboxFail.ICE, "WebRTC")

            // Channel names and protocols are fixed. channelOpen and message look channels up by
            // these exact names.
            openChannel("chat", "chatV1")
            openChannel("control", "controlV1")
            openChannel("input", "1.0")
            openChannel("message", "messageV1")

            // Audio is negotiated in both directions while video is receive-only. Incoming audio
            // tracks are then muted by the module.
            pc!!.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
            pc!!.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        }

        /**
         * If there is no peer, this returns without creating or registering the channel.
         */
        private fun openChannel(name: String, protocol: String) {
            val init = DataChannel.Init().apply { ordered = true; this.protocol = protocol }
            val ch = pc?.createDataChannel(name, init) ?: return
            channels[name] = ch
            ch.registerObserver(object : DataChannel.Observer {
                override fun onStateChange() {
                    // State changes arrive on a WebRTC thread. Only OPEN is forwarded, and it is
                    // handled on the rtc thread.
                    if (ch.state() == DataChannel.State.OPEN) rtc.post { channelOpen(name) }
                }
                override fun onBufferedAmountChange(p0: Long) {}
                override fun onMessage(buf: DataChannel.Buffer) {
                    // The bytes are copied out inside the callback because the posted handler runs
                    // after the callback has returned.
                    val bytes = ByteArray(buf.data.remaining()); buf.data.get(bytes)
                    rtc.post { message(name, bytes) }
                }
            })
        }

        /**
         * Sends to an unknown, closed or not-yet-open channel are dropped, and send errors are
         * swallowed.
         */
        private fun send(channel: String, data: ByteArray) {
            val ch = channels[channel] ?: return
            if (closed || ch.state() != DataChannel.State.OPEN) return
            runCatching { ch.send(DataChannel.Buffer(ByteBuffer.wrap(data), true)) }
        }
        private fun send(channel: String, json: String) = send(channel, json.toByteArray())

        /**
         * Only the message channel starts a handshake. The reply is handled in message().
         */
        internal fun channelOpen(name: String) {
            if (name == "message") send("message",
                JSONObject().put("type", "Handshake").put("version", "messageV1")
                    .put("id", UUID.randomUUID().toString()).put("cv", "0").toString())
        }

        /**
         * Asks the console for a keyframe. The watchdog and the handshake both use this.
         */
        internal fun keyframe() = send("control",
            JSONObject().put("message", "videoKeyframeRequested").put("ifrRequested", true).toString())

        /**
         * Only JSON on the message channel is handled. Unparsable data and other channels are
         * ignored.
         */
        internal fun message(channel: String, data: ByteArray) {
            if (channel != "message" || closed) return
            val m = runCatching { JSONObject(String(data)) }.getOrNull() ?: return
            when (m.optString("type")) {
                "HandshakeAck" -> {
                    // The handshake ack starts the control sequence, the settings messages, an
                    // immediate keyframe request and the watchdog, in that order.
                    log("handshake")
                    send("control", JSONObject().put("message", "authorizationRequest")
                        .put("accessKey", "ACCESS_KEY_PLACEHOLDER").toString())
                    // Ohlásit připojení a hned zase odpojení ovladače.
                    send("control", JSONObject().put("message", "gamepadChanged")
                        .put("gamepadIndex", 0).put("wasAdded", true).toString())
                    send("control", JSONObject().put("message", "gamepadChanged")
                        .put("gamepadIndex", 0).put("wasAdded", false).toString())
                    // The buffer is sized exactly for 2+4+8+1 = 15 bytes in little-endian order.
                    // The timestamp is nanoTime converted to milliseconds.
                    send("input", ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).apply {
                        putShort(8); putInt(0)
                        putDouble(System.nanoTime() / 1e6)
                        put(0x01)
                    }.array())
                    sendSettings()
                    keyframe()
                    // Recording the ask time keeps the watchdog from repeating the request right
                    // away.
                    lastKeyframeAsk = android.os.SystemClock.uptimeMillis()
                    // Hlídat přísun snímků a podle potřeby si říct o klíčový snímek.
                    rtc.postDelayed(object : Runnable {
                        override fun run() {
                            if (closed) return
                            val now = android.os.SystemClock.uptimeMillis()
                            // lastFrame stays 0 until the first frame, so before that only the 5 s
                            // rule can fire.
                            val starved = lastFrame > 0 && now - lastFrame > 1_200
                            if ((starved && now - lastKeyframeAsk > 2_000)
                                || now - lastKeyframeAsk > 5_000) {
                                lastKeyframeAsk = now
                                keyframe()
                            }
                            rtc.postDelayed(this, 500)
                        }
                    }, 2_000)
                }
                "Message", "TransactionStart" -> {
                    val target = m.optString("target")
                    // Matching only the end of target catches any path that ends in
                    // serverInitiatedDisconnect.
                    if (target.endsWith("serverInitiatedDisconnect")) {
                        log("Xbox ukončil spojení")
                        ended(this@Session, XboxFail.KICKED)
                    }
                }
            }
        }

        /**
         * Written by the handshake and the watchdog, both on the rtc thread.
         */
        @Volatile var lastKeyframeAsk = 0L

        /**
         * The payload is embedded as a JSON string inside the envelope, not as a nested object,
         * and each message gets a fresh id.
         */
        private fun sendSettingsMsg(target: String, content: JSONObject) = send("message",
            JSONObject().put("type", "Message").put("content", content.toString())
                .put("id", UUID.randomUUID().toString()).put("target", target).put("cv", "").toString())

        /**
         * Reports a fixed 1280x720 client size with a full-screen safe area, no touch input and
         * orientation 0.
         */
        private fun sendSettings() {
            sendSettingsMsg("/streaming/systemUi/configuration",
                JSONObject().put("version", JSONArray(listOf(0, 2, 0))).put("systemUis", JSONArray()))
            sendSettingsMsg("/streaming/properties/clientappinstallidchanged",
                JSONObject().put("clientAppInstallId", UUID.randomUUID().toString()))
            sendSettingsMsg("/streaming/characteristics/orientationchanged",
                JSONObject().put("orientation", 0))
            sendSettingsMsg("/streaming/characteristics/touchinputenabledchanged",
                JSONObject().put("touchInputEnabled", false))
            sendSettingsMsg("/streaming/characteristics/clientdevicecapabilities", JSONObject())
            sendSettingsMsg("/streaming/characteristics/dimensionschanged", JSONObject()
                .put("horizontal", 1280).put("vertical", 720)
                .put("preferredWidth", 1280).put("preferredHeight", 720)
                .put("safeAreaLeft", 0).put("safeAreaTop", 0)
                .put("safeAreaRight", 1280).put("safeAreaBottom", 720)
                .put("supportsCustomResolution", true))
        }

        /**
         * Blocks for up to 10 s. If no result arrives in time, fail is still null and the
         * exception message reads "offer: null".
         */
        private fun createOffer(): SessionDescription {
            var result: SessionDescription? = null
            var fail: String? = null
            val latch = CountDownLatch(1)
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            pc?.createOffer(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription) { result = s; latch.countDown() }
                override fun onCreateFailure(p0: String?) { fail = p0; latch.countDown() }
                override fun onSetSuccess() {}
                override fun onSetFailure(p0: String?) {}
            }, constraints)
            latch.await(10, TimeUnit.SECONDS)
            val r = result ?: throw XboxAccount.XboxException(XboxFail.ICE, "offer: $fail")
            // The description is rewritten through preferH264 before use, and that rewritten text
            // is both set locally and sent.
            return SessionDescription(r.type, XboxSession.preferH264(r.description))
        }

        /**
         * Blocks for up to 10 s for the set callback. Only an explicit failure throws, as REFUSED
         * with the side and message cut to 60 characters.
         */
        private fun setDescription(desc: SessionDescription, local: Boolean) {
            var fail: String? = null
            val latch = CountDownLatch(1)
            val obs = object : SdpObserver {
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
                override fun onSetSuccess() { latch.countDown() }
                override fun onSetFailure(p0: String?) { fail = p0 ?: "?"; latch.countDown() }
            }
            if (local) pc?.setLocalDescription(obs, desc) else pc?.setRemoteDescription(obs, desc)
            latch.await(10, TimeUnit.SECONDS)
            fail?.let { throw XboxAccount.XboxException(XboxFail.REFUSED,
                "${if (local) "local" else "remote"} SDP: ${it.take(60)}") }
        }

        // ── keepalive ────────────────────────────────────────────────────────

        private fun scheduleKeepAlive(seconds: Int) {
            // The first keepalive goes out after one interval. It is rescheduled whatever the
            // response, and a failing code is only logged.
            rtc.postDelayed(object : Runnable {
                override fun run() {
                    if (closed) return
                    val (c, _) = post("keepalive", "{}")
                    if (c !in 200..299) log("keepalive $c")
                    rtc.postDelayed(this, seconds * 1_000L)
                }
            }, seconds * 1_000L)
        }

        // ── ukončení ─────────────────────────────────────────────────────────

        fun close() {
            // Idempotent. Later calls return at once, so ended and stop may both close the same
            // session.
            if (closed) return
            closed = true
            // Releases open() if it is still waiting for ICE gathering.
            gathered.countDown()
            // url and stream are captured before the teardown thread starts, so it works from a
            // fixed copy of them.
            val u = url; val st = stream
            // Teardown runs on a daemon thread: delete the server session, close the peer,
            // unregister and dispose the channels, then dispose the peer and factory and release
            // the audio and EGL resources. Every step is wrapped, so one failure does not skip the
            // rest. The rtc thread is quit last.
            Thread({
                // Relaci na serveru zrušit a uvolnit vše z WebRTC mimo vlákna relace.
                if (u != null) runCatching { XboxAccount.http("DELETE", u, null, headers = XboxAccount.gssvHeaders(st)) }
                runCatching { pc?.close() }
                runCatching { for (ch in channels.values) { ch.unregisterObserver(); ch.dispose() } }
                channels.clear()
                runCatching { pc?.dispose() }; pc = null
                runCatching { factory?.dispose() }; factory = null
                runCatching { audioModule?.release() }
                runCatching { eglBase?.release() }
                runCatching { rtcThread.quitSafely() }
                log("relace ukončena")
            }, "tp-xbox-konec").apply { isDaemon = true; start() }
        }
    }

}
