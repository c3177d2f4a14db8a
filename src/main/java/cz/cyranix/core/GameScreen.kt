package cz.cyranix.core

/**
 * Klasifikace HUD/menu řádků podle znalosti hry.
 */
class GameScreen(hud: List<String>, menu: List<String>, private val skip: List<Regex> = emptyList()) {
    /** Simplify-klíče HUD a menu řádků (prázdné klíče vynechány). */
    private val hudKeys: Set<String> = hud.map { TextLogic.simplify(it) }.filter { it.isNotEmpty() }.toSet()
    /**
     * Empty keys are dropped, so a line that simplifies to nothing never counts as HUD or menu.
     */
    private val menuKeys: Set<String> = menu.map { TextLogic.simplify(it) }.filter { it.isNotEmpty() }.toSet()

    /**
     * When true, isHud and isMenu always return false.
     */
    val isEmpty get() = hudKeys.isEmpty() && menuKeys.isEmpty() && skip.isEmpty()

    /**
     * Skip regexes may match anywhere in the raw line, not its simplified form.
     */
    fun isHud(line: String): Boolean = (hudKeys.isNotEmpty() && TextLogic.simplify(line) in hudKeys) || skip.any { it.containsMatchIn(line) }
    /** Je to menu? — aspoň dva řádky se shodují s položkami menu. */
    fun isMenu(lines: List<String>): Boolean = menuKeys.isNotEmpty() && lines.count { TextLogic.simplify(it) in menuKeys } >= 2

    companion object { val EMPTY = GameScreen(emptyList(), emptyList()) }
}
