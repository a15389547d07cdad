package app.ui

/** Maps a microphone user's app identifier to a display name, or null for our own app or an unknown one. */
object MeetingAppDetector {

    /**
    * Order matters: the first matching prefix wins.
    */
    private val knownApps: List<Pair<String, String>> = listOf(
        "us.zoom." to "Zoom",
        "zoom.exe" to "Zoom",
        "zoom" to "Zoom",
        "com.microsoft.teams" to "Teams",
        "ms-teams" to "Teams",
        "teams.exe" to "Teams",
        "msteams_" to "Teams",
        "com.apple.facetime" to "FaceTime",
        "com.tinyspeck.slackmacgap" to "Slack",
        "slack" to "Slack",
        "com.hnc.discord" to "Discord",
        "discord" to "Discord",
        "cisco-systems.spark" to "Webex",
        "com.webex." to "Webex",
        "webex" to "Webex",
        "ciscocollabhost" to "Webex",
        "atmgr.exe" to "Webex",
        "com.skype." to "Skype",
        "skype" to "Skype",
        "microsoft.skypeapp" to "Skype",
        "net.whatsapp." to "WhatsApp",
        "whatsapp" to "WhatsApp",
        "5319275a.whatsappdesktop" to "WhatsApp",
        "org.whispersystems.signal" to "Signal",
        "signal" to "Signal",
        "com.google.chrome" to "Chrome",
        "chrome.exe" to "Chrome",
        "com.microsoft.edgemac" to "Edge",
        "msedge.exe" to "Edge",
        "com.apple.safari" to "Safari",
        "com.apple.webkit" to "Safari",
        "org.mozilla.firefox" to "Firefox",
        "firefox.exe" to "Firefox",
        "company.thebrowser.browser" to "Arc",
        "com.brave.browser" to "Brave",
        "brave.exe" to "Brave",
    )
    /**
    * Returns the display name of the app behind [user], or null for our own app and
    * unrecognized identifiers.
    */
    fun detectApp(user: MicUser): String? {
        // Lowercasing lets the lowercase prefixes match any case. For example, "US.Zoom.xos"
        // becomes "us.zoom.xos".
        val bundleLower = user.id.lowercase()
        // Match only on what follows the last '\' and then the last '#'.
        val mainId = bundleLower.substringAfterLast('\\').substringAfterLast('#')
        // Any trimmed id containing "murmur" returns null before prefix matching, even one that
        // would otherwise match a known prefix.
        if (mainId.contains("murmur")) return null
        // The first matching prefix wins and need not be a full name. For example, "slackhelper"
        // gives Slack. An id matching no prefix gives null.
        return knownApps.firstOrNull { mainId.startsWith(it.first) }?.second
    }
}
