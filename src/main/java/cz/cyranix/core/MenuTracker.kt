package cz.cyranix.core

import kotlin.math.abs

/** Sjednotí menu výstupy z frame po času do stabilního MenuView. */
class MenuTracker(private val spec: MenuSpec) {

    private var kind: String? = null
    private var group: String? = null
    private val tops = LinkedHashMap<String, Int>()
    private val rects = HashMap<String, FloatArray>()
    private var misses = 0
    private var last: MenuView? = null

    private var prevStep = 0f
    private val steps = ArrayList<Float>()
    private var titleLine0 = 0f

    /** Per-kind: metrika jedné položky (výška řádku). */
    private val itemLines = ArrayList<Float>()
    private var itemLine0 = 0f
    /** První nenulová hodnota descLine. */
    private var descLine0 = 0f
    private var fastAt = -1L

    /** Mizení menu dvěma nezávislými kanály: žádný řádek nesvítí, nebo chybí gate;
     *  stav musí trvat aspoň VANISH_MS. */
    fun vanishing(now: Long): Boolean =
        (noSelSince >= 0 && now - noSelSince >= VANISH_MS) ||
            (gateGoneSince >= 0 && now - gateGoneSince >= VANISH_MS)
    private var noSelSince = -1L
    private var gateGoneSince = -1L
    private var fastItem: String? = null

    val view: MenuView? get() = last
    fun reset() {
        kind = null; tops.clear(); rects.clear(); misses = 0
        prevStep = 0f; fastAt = -1L; fastItem = null; noSelSince = -1L; gateGoneSince = -1L
        steps.clear(); descLine0 = 0f; titleLine0 = 0f; itemLines.clear(); itemLine0 = 0f; last = null
    }
    /** Stabilní obdélníky položek; chybí-li některý nebo jsou méně než dva, vrátí prázdný seznam. */
    fun sampleRects(): List<FloatArray> {
        val v = last ?: return emptyList()
        val r = v.items.mapNotNull { rects[it]?.takeIf { a -> a.size >= 4 && a[2] > a[0] && a[3] > a[1] } }
        // U settings se obdélník zúží přes GameMenu.underFrac.
        val cut = r.map { if (v.kind == "settings") GameMenu.underFrac(it) else it }
        // This is all or nothing: one missing or degenerate rectangle, or fewer than two, yields
        // an empty list.
        return if (cut.size == v.items.size && cut.size >= 2) cut else emptyList()
    }

    // Rychlá aktualizace výběru z jasu řádků mezi plnými čteními.
    fun fast(bright: IntArray, now: Long): Result {
        val v = last ?: return Result(null, false)
        // A brightness array that doesn't match the item count is ignored and does not start the
        // vanishing timer.
        if (bright.size != v.items.size) return Result(v, false)
        val sel = GameMenu.selected(bright.toList())
        // A row maximum below 150 counts as no selection.
        if (sel < 0 || bright.max() < 150) {
            // Žádný řádek nesvítí: začátek mizení.
            if (noSelSince < 0) noSelSince = now
            return Result(v, false)
        }
        // The fast time is refreshed even when the selection did not move, so update sees the
        // latest confirmation against grabbedAt.
        noSelSince = -1; fastAt = now; fastItem = v.items[sel]   // i beze změny sel
        if (sel == v.selected) return Result(v, false)
        val nv = v.copy(selected = sel); last = nv
        return Result(nv, true)
    }

    // Sleduje, od kdy gate chybí.
    fun gate(present: Boolean, now: Long) {
        if (present) gateGoneSince = -1L
        else if (gateGoneSince < 0) gateGoneSince = now
    }

    // Výběr v postranním panelu.
    fun side(sel: Int, now: Long): Result {
        val v = last ?: return Result(null, false)
        if (sel >= 0) { noSelSince = -1L; gateGoneSince = -1L }   // platný výběr ruší mizení
        // An index past the side list is ignored.
        if (sel == v.sideSel || sel >= v.side.size) return Result(v, false)
        val nv = v.copy(sideSel = sel); last = nv
        return Result(nv, true)
    }

    fun update(read: MenuView?, grabbedAt: Long = 0L, now: Long = -1L): Result {
        if (read == null) {
            if (last == null) return Result(null, false)
            misses++
            // Při viděném mizení stačí jediný výpadek čtení, jinak až MISSES.
            val need = if (now >= 0 && vanishing(now)) 1 else MISSES
            if (misses < need) return Result(last, false)
            reset(); return Result(null, true)
        }
        misses = 0
        // Skupina: u photo hlavička (jinak předchozí skupina), u pause "sub", je-li vidět položka podmenu.
        val body = when {
            // A photo read without a head keeps the previous group, so its tops are not cleared.
            read.kind == "photo" -> (read.head?.first?.uppercase() ?: group ?: "")
            read.kind == "pause" && read.items.any { it in spec.sub } -> "sub"
            else -> ""
        }
        // Změna kind nebo skupiny = jiné menu, tops/rects se nepřenášejí.
        if (read.kind != kind || body != group) {
            itemLines.clear(); itemLine0 = 0f   // metrika je per-menu-skupina
            kind = read.kind; group = body; tops.clear(); rects.clear()
            prevStep = 0f
            fastAt = -1L; fastItem = null
            steps.clear(); last = null
        }
        // Photo: položka, která ze čtení zmizela a na jejíž výšce je teď vykreslený jiný řádek, se zahodí.
        if (read.kind == "photo") {
            // Drop radius uses the median step of earlier reads, then this read's step, then 0.04.
            // With a step of 0.04, a stale item is dropped when some drawn row top lies within
            // 0.02 of its stored top.
            val medianStep = steps.sorted().getOrNull(steps.size / 2) ?: read.step
            val localStep = medianStep.takeIf { it > 0f } ?: 0.04f
            val drawn = read.rects.mapNotNull { r -> r.takeIf { it.size >= 4 }?.let { it[1] } }
            tops.keys.filter { it !in read.items }
                .filter { name ->
                    val r = rects[name] ?: return@filter false
                    r.size >= 4 && drawn.any { abs(it - r[1]) < 0.5f * localStep }
                }
                .forEach { tops.remove(it); rects.remove(it) }
        }
        // Top položky z aktuálního čtení, jinak zapamatovaný; obdélníky se vyhlazují přes GameMenu.steady.
        read.items.forEachIndexed { i, name ->
            tops[name] = if (i < read.tops.size) read.tops[i] else tops[name] ?: 0
            if (i < read.rects.size && read.rects[i].size >= 4)
                rects[name] = GameMenu.steady(rects[name], read.rects[i])
        }
        val order = if (read.kind == "pause") spec.pause else spec.tabs
        // Ties on top fall back to spec order. Names absent from that order get -1 and come before
        // listed ones.
        val stable = tops.keys.sortedWith(
            compareBy({ tops[it] ?: 0 }, { order.indexOf(it) })
        )
        val readSel = read.selected.takeIf { it >= 0 }
        var nsel = if (readSel != null) stable.indexOf(read.items[readSel]) else -1
        val previousForPosition = last?.takeIf { it.kind == read.kind }
        val carried = previousForPosition?.selected?.let { sel ->
            previousForPosition.items.getOrNull(sel)
        }?.let { stable.indexOf(it) } ?: -1
        // An empty read, or a settings read without a selection, keeps the previous selection by
        // name. It is -1 once kind or group changed, because last was cleared.
        if (read.items.isEmpty() || (nsel < 0 && read.kind == "settings")) nsel = carried
        else if (nsel < 0) {
            // Chybí-li ve čtení právě jedna známá položka, je vybraná ona.
            val missing = stable.filterNot { it in read.items }
            if (missing.size == 1) nsel = stable.indexOf(missing[0])
        }
        // Výběr z rychlého čtení novější než snímek má přednost; hledá se podle jména.
        if (grabbedAt > 0 && fastAt >= grabbedAt) {
            fastItem?.let { name -> stable.indexOf(name).takeIf { it >= 0 }?.let { nsel = it } }
        }
        val previous = previousForPosition
        var box = previous?.box
        // The first box is taken whole. Later ones keep the earlier width and the smaller height,
        // e.g. (0.5, 0.4) then (0.6, 0.3) gives (0.5, 0.3).
        read.box?.let { b -> box = box?.let { (w, h) -> w to minOf(h, b.second) } ?: b }
        if (read.step > 0f) { steps += read.step; if (steps.size > 15) steps.removeAt(0) }
        // This is the median of the last 15 positive steps, upper middle for an even count: [0.03,
        // 0.04, 0.05, 0.06] gives 0.05. With no steps it is 0.
        val stepNow = steps.sorted().getOrNull(steps.size / 2) ?: 0f   // medián kroků
        prevStep = stepNow
        // Per-kind metrika položky z prvních tří čtení daného menu.
        if ((read.kind == "pause" || read.kind == "photo") && itemLines.size < ITEM_READS) {
            val seed = when {
                read.kind == "photo" -> spec.layout.photoLine
                body == "sub" -> spec.layout.subLine
                else -> spec.layout.pauseLine
            }
            val est = GameMenu.itemHeight(read.rects).takeIf { it > 0f }
            if (est != null) itemLines += est
            // Unlike the step median, this takes the lower middle, so two samples yield the
            // smaller one.
            val med = itemLines.sorted().getOrNull((itemLines.size - 1) / 2)
            itemLine0 = when {
                seed <= 0f -> med ?: 0f          // bez konstanty = změřený medián
                // po třech čteních nahradí konstantu medián, který se od ní liší víc než o toleranci
                med != null && itemLines.size >= ITEM_READS && abs(med - seed) > LAYOUT_TOLERANCE * seed -> med
                else -> seed
            }
        }
        // První nenulový popisek a titulek se drží.
        if (descLine0 <= 0f && read.descLine > 0f) descLine0 = read.descLine
        if (titleLine0 <= 0f && read.titleLine > 0f) titleLine0 = read.titleLine
        val flat = stable.map { n -> tops[n] ?: 0 }
        val flatRects = stable.map { n -> rects[n] ?: FloatArray(0) }
        val nv = read.copy(
            items = stable,
            selected = nsel,
            box = box,
            step = stepNow,
            tops = flat,
            rects = flatRects,
            titleLine = if (titleLine0 > 0f) titleLine0 else read.titleLine,
            descLine = if (descLine0 > 0f) descLine0 else read.descLine,
            itemLine = itemLine0,
        )
        // Delší seznam, patičku a postranní panel téhož menu ponechá z minula.
        val nextList = if (previous != null && previous.kind == nv.kind && previous.title == nv.title &&
            previous.list.size > nv.list.size
        ) {
            nv.copy(
                list = previous.list,
                listBox = previous.listBox,
                listStep = previous.listStep,
            )
        } else {
            nv
        }
        val withFooter = if (previous != null && previous.kind == nextList.kind &&
            previous.footer.size > nextList.footer.size
        ) {
            nextList.copy(footer = previous.footer)
        } else {
            nextList
        }
        val sidePanel = if (previous != null && previous.kind == withFooter.kind &&
            previous.side.size > withFooter.side.size
        ) {
            withFooter.copy(side = previous.side)
        } else {
            withFooter
        }
        val detailHead = if (sidePanel.head == null && previous != null && previous.kind == sidePanel.kind) {
            sidePanel.copy(head = previous.head)
        } else {
            sidePanel
        }
        val side = if (previous != null && previous.kind == detailHead.kind) {
            detailHead.copy(
                footer = GameMenu.steadyAll(previous.footer, detailHead.footer),
                side = GameMenu.steadyAll(previous.side, detailHead.side),
                head = detailHead.head?.let { current ->
                    previous.head?.takeIf { it.first == current.first }?.let {
                        current.first to GameMenu.steady(it.second, current.second)
                    } ?: current
                },
            )
        } else {
            detailHead
        }
        // sideSel is carried over while it fits the side list, so only side() changes it within
        // one kind.
        val snapped = if (previous != null && previous.kind == side.kind && previous.sideSel < side.side.size)
            side.copy(sideSel = previous.sideSel) else side
        // Changed is decided by key alone, so a view that differs only outside key reports false.
        val changed = snapped.key != last?.key
        last = snapped
        return Result(snapped, changed)
    }

    data class Result(val view: MenuView?, val changed: Boolean)

    companion object {
        const val MISSES = 2
        const val ITEM_READS = 3
        const val LAYOUT_TOLERANCE = 0.25f
        /** Jak dlouho musí trvat signál mizení, než se menu zavře po jediném výpadku čtení. */
        const val VANISH_MS = 300L
    }
}
