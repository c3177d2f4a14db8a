package cz.cyranix

import cz.cyranix.core.UpdateCheck

/**
 * Vybere nabídku aktualizace ze stabilního kanálu a, je-li zapnuté [test], i z testovacího.
 */
internal class UpdateOffer(
  private val activity: MainActivity,
  private val test: Boolean,
) {
  /**
   * The test channel is only queried when test is on; otherwise pick receives null for it.
   */
  suspend operator fun invoke(): UpdateCheck.Offer? =
    UpdateCheck.pick(
      activity.remoteVersion(UpdateCheck.Channel.STABLE),
      if (test) activity.remoteVersion(UpdateCheck.Channel.TEST) else null,
      285,
    )
}
