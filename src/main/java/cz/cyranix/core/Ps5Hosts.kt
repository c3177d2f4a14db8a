/*
 * Keeps an ordered list of at most MAX hosts, stored as one serialized host per line; blank or
 * unparsable lines are dropped on parse.
 */
package cz.cyranix.core

object Ps5Hosts {
    const val MAX = 6

    fun parse(text: String?): List<Ps5Host> =
        (text ?: "").lines().mapNotNull { Ps5Host.parse(it.trim()) }

    fun serialize(list: List<Ps5Host>): String = list.joinToString("\n") { it.serialize() }

    /**
     * The MAC decides identity only when both hosts have a nonzero MAC byte; otherwise their IPs
     * must match.
     */
    fun same(a: Ps5Host, b: Ps5Host): Boolean =
        if (a.mac.any { it != 0.toByte() } && b.mac.any { it != 0.toByte() }) a.mac.contentEquals(b.mac)
        else a.ip == b.ip

    fun withActive(list: List<Ps5Host>, active: Ps5Host?): List<Ps5Host> {
        if (active != null && (list.isEmpty() || list.none { same(it, active) })) return listOf(active) + list
        return list.map { if (active != null && same(it, active)) active else it }
    }

    /**
     * Moves h to the front and drops its older matches, so adding a new host to six drops the last
     * one.
     */
    fun upsert(list: List<Ps5Host>, h: Ps5Host): List<Ps5Host> =
        (listOf(h) + list.filter { !same(it, h) }).take(MAX)

    fun remove(list: List<Ps5Host>, h: Ps5Host): List<Ps5Host> =
        list.filter { !same(it, h) }
}
