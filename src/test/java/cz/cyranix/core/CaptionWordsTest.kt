/*
 * Checks that ObjectiveImperative.finish drops a leading plea word with its comma and makes a
 * plural imperative singular, and that QuickWords knows a phrase together with its punctuation.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptionWordsTest {
    @Test fun objectivePleaseIsDroppedWholeAndTheVerbMadeSingular() {
        assertEquals("Jdi domů.", ObjectiveImperative.finish("Prosíme, jděte domů."))
        assertEquals("Jdi domů.", ObjectiveImperative.finish("Prosím, jděte domů."))
    }

    @Test fun quickPhraseIsKnownWithItsPunctuation() {
        assertTrue(QuickWords.isKnown("Thanks!"))
    }
}
