package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class GenderRulesTest {
    private val cast = Cast(listOf(GameCharacter("Anna", Gender.F), GameCharacter("Marek", Gender.M)))

    @Test fun czechSpeakerAndAddressee() {
        // 1st person: participle before the auxiliary, adjective after it, short form, imperative
        assertEquals("Byla jsem unavená, ale ráda bych to udělala.",
            CzechGender.fix(cast, "", "Byl jsem unavený, ale rád bych to udělal.", "Anna"))
        assertEquals("Přišla jsi pozdě.", CzechGender.fix(cast, "Anna, you came late.", "Přišel jsi pozdě.", "Marek"))
        assertEquals("Buď opatrná.", CzechGender.fix(cast, "Be careful, Anna!", "Buď opatrný.", null))
        // a female form for a male speaker; no gender known leaves the line as it is
        assertEquals("Byl jsem tam.", CzechGender.fix(cast, "", "Byla jsem tam.", "Marek"))
        assertEquals("Byl jsem tam.", CzechGender.fix(cast, "", "Byl jsem tam.", "Nobody"))
    }

    @Test fun czechNamedCharacterAndStops() {
        assertEquals("Anna už byla připravená.", CzechGender.fix(cast, "", "Anna už byl připravený.", null))
        // a noun ending like a participle and a plural clause stay
        assertEquals("Jsem přítel. Byli jsme tam.", CzechGender.fix(cast, "", "Jsem přítel. Byli jsme tam.", "Anna"))
    }

    @Test fun slovakDoubtfulSi() {
        assertEquals("Bola som si istá.", SlovakGender.fix(cast, "", "Bol som si istý.", "Anna"))
        // "si" is "you are" only when the English line addresses someone
        assertEquals("Bola si skvelá.", SlovakGender.fix(cast, "Anna, you were great.", "Bol si skvelý.", "Marek"))
        assertEquals("Kúpil si auto.", SlovakGender.fix(cast, "Anna, he bought a car.", "Kúpil si auto.", null))
    }
}
