/*
 * Holds the fixed list of selectable languages, sorted by English name, and turns a stored code
 * back into a short English name. Lookups match only exact codes.
 */
package com.lannotro.murmur.settings

// Display names are "English name · native name"; nameForCode keeps only the English part.
val languages: List<Language> = listOf(
    Language("ar", "Arabic · العربية"),
    Language("bn", "Bengali · বাংলা"),
    Language("zh", "Chinese · 中文"),
    Language("nl", "Dutch · Nederlands"),
    Language("en", "English"),
    Language("fr", "French · Français"),
    Language("de", "German · Deutsch"),
    Language("hi", "Hindi · हिन्दी"),
    Language("id", "Indonesian"),
    Language("it", "Italian · Italiano"),
    Language("ja", "Japanese · 日本語"),
    Language("ko", "Korean · 한국어"),
    Language("ms", "Malay"),
    Language("fa", "Persian · فارسی"),
    Language("pl", "Polish · Polski"),
    Language("pt", "Portuguese · Português"),
    Language("pa", "Punjabi · ਪੰਜਾਬੀ"),
    Language("ru", "Russian · Русский"),
    Language("es", "Spanish · Español"),
    Language("sw", "Swahili · Kiswahili"),
    Language("sv", "Swedish · Svenska"),
    Language("th", "Thai · ไทย"),
    Language("tr", "Turkish · Türkçe"),
    Language("uk", "Ukrainian · Українська"),
    Language("ur", "Urdu · اردو"),
    Language("vi", "Vietnamese · Tiếng Việt"),
)

/**
 * Takes the first entry whose code matches exactly, so case matters. "fr" gives "French", and "en"
 * gives "English" because substringBefore returns the whole name when " · " is absent. An unknown
 * or differently-cased code such as "xx" or "FR" is returned upper-cased, as "XX" or "FR".
 */
fun nameForCode(code: String): String =
    languages.firstOrNull { it.code == code }?.name?.substringBefore(" · ")
        ?: code.uppercase()
