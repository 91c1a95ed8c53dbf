/*
 * Provides notification strings for each language through four fixed maps keyed by
 * TranslateNotifications. selectedLanguage picks one of these maps from a language name, and
 * mapOfPrayerKeys turns capitalised prayer names into the same keys. A caller converts a name such
 * as "Asr" to its key and then indexes the chosen map. Each of the four maps holds all ten keys,
 * so a lookup with any key finds a string.
 */
package com.ralretia.athan.translations

class Translations {
   companion object{
        /**
         * Each map gives a textDirection of "ltr" or "rtl" alongside its text: English and German
         * use "ltr", while Arabic and Persian use "rtl".
         */
        private val englishLanguage = mapOf(

            TranslateNotifications.textDirection to "ltr",
            TranslateNotifications.appName to "Athan",
            TranslateNotifications.fajr to "Fajr",
            TranslateNotifications.sunrise to "Sunrise",
            TranslateNotifications.dhuhr to "Dhuhr",
            TranslateNotifications.asr to "Asr",
            TranslateNotifications.maghrib to "Maghrib",
            TranslateNotifications.isha to "Isha",
            TranslateNotifications.muteAthan to "Ending",
            TranslateNotifications.openTheApp to "Open",
        )
        private val arabicLanguage = mapOf(
            TranslateNotifications.textDirection to "rtl",
            TranslateNotifications.appName to "آذان",
            TranslateNotifications.fajr to "فجر",
            TranslateNotifications.sunrise to "شروق",
            TranslateNotifications.dhuhr to "ظهر",
            TranslateNotifications.asr to "عصر",
            TranslateNotifications.maghrib to "مغرب",
            TranslateNotifications.isha to "عشاء",
            TranslateNotifications.muteAthan to "إنهاء",
            TranslateNotifications.openTheApp to "فتح"
        )
        private val germanLanguage = mapOf(
            TranslateNotifications.textDirection to "ltr",
            TranslateNotifications.appName to "Athan",
            TranslateNotifications.fajr to "Fajr",
            TranslateNotifications.sunrise to "Sonnenauf",
            TranslateNotifications.dhuhr to "Duhur",
            TranslateNotifications.asr to "Asr",
            TranslateNotifications.maghrib to "Marib",
            TranslateNotifications.isha to "Ischaa",
            TranslateNotifications.muteAthan to "Schließen",
            TranslateNotifications.openTheApp to "Öffnen",
        )
        private val persianLanguage = mapOf(
            TranslateNotifications.textDirection to "rtl",
            TranslateNotifications.appName to "اذان",
            TranslateNotifications.fajr to "صبح",
            TranslateNotifications.sunrise to "طلوع خورشید",
            TranslateNotifications.dhuhr to "ظهر",
            TranslateNotifications.asr to "عصر",
            TranslateNotifications.maghrib to "مغرب",
            TranslateNotifications.isha to "\u0639\u0634\u0627\u064b\u064e",
            TranslateNotifications.muteAthan to "پایان دادن",
            TranslateNotifications.openTheApp to "باز کن"
        )

        /**
         * Matching is exact and case-sensitive, so "English" or any unlisted name reaches the else
         * branch and returns Arabic, whereas calling with no argument returns English. The
         * parameter is non-null, so SettingsData.translationLanguage, which may be null, needs a
         * value, or an omitted argument, before it is passed here.
         */
        fun selectedLanguage(userSelectedLanguage: String = "english"): Map<TranslateNotifications, String> {

            return when (userSelectedLanguage) {
                "english" -> {
                    englishLanguage
                }
                "arabic" -> {
                    arabicLanguage
                }
                "german" -> {
                    germanLanguage
                }
                "persian" -> {
                    persianLanguage
                }
                else -> {
                    arabicLanguage
                }
            }
        }
        /**
         * Keys are case-sensitive, so "fajr" returns null. For example, "Maghrib" gives maghrib,
         * and selectedLanguage("german")[maghrib] is "Marib".
         */
        val mapOfPrayerKeys = mapOf<String, TranslateNotifications>(
            "Fajr" to TranslateNotifications.fajr,
            "Sunrise" to TranslateNotifications.sunrise,
            "Dhuhr" to TranslateNotifications.dhuhr,
            "Asr" to TranslateNotifications.asr,
            "Maghrib" to TranslateNotifications.maghrib,
            "Isha" to TranslateNotifications.isha,
        )
    }

}
