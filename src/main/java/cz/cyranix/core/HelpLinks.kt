package cz.cyranix.core

/** Deep links into the help pages. */
object HelpLinks {
    /**
     * Every page() link is built on this base.
     */
    const val BASE = "https://helpsite.example/"

    /**
     * For example, page("lg", "ucet") gives BASE + "lg.html#ucet", and page("xbox") gives BASE +
     * "xbox.html".
     */
    fun page(name: String, anchor: String? = null): String =
        BASE + name + ".html" + if (anchor == null) "" else "#$anchor"

    val LG_ACCOUNT = page("lg", "ucet")
    val PS5_PREP = page("ps5", "ucet")
    val ANDROID_TV = page("android-tv")
    val PHONE = page("telefon")
    val SAMSUNG = page("samsung")
    val SAMSUNG_INSTALLER = page("samsung", "apps2samsung")
    val SAMSUNG_PC = page("samsung", "pocitac")
    val XBOX = page("xbox")

    /** Facebook — not under [BASE]. */
    const val FACEBOOK = "https://www.facebook.com/ExampleApp"

    /** The support page. */
    val SUPPORT = BASE + "kafe.html"

    /** The iPhone shortcut page. */
    val IPHONE_SHORTCUT = BASE + "zkratka.html"
}
