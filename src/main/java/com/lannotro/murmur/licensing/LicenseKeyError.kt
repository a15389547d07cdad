/*
 * Lists the ways a license key can be refused, each paired with advice text addressed to the user.
 * The enum holds no logic beyond that text.
 */
package com.lannotro.murmur.licensing

/**
 * Each message is a complete sentence or more, so it can be shown as it stands.
 */
enum class LicenseKeyError(val message: String) {
    MALFORMED("That doesn't look like a Murmur license key. Paste the whole key from your purchase email."),
    NOT_GENUINE("This key isn't valid. Check that it was pasted completely, or contact support with your order number."),
    OTHER_PRODUCT("This key is for a different product."),
    REVOKED("This key has been deactivated. Contact support if you think this is a mistake."),
    EXPIRED("This key has expired: the subscription it came with has ended. Subscribe again, or buy Murmur once, to get a new key."),
    UNSUPPORTED_BUILD("This copy of Murmur can't check license keys. Download it again from the official site."),
    /**
     * This gives the same advice as NOT_GENUINE, so both cases lead the reader to the same next
     * step.
     */
    NOT_FOUND("We couldn't find that key. Check that it was pasted completely, or contact support with your order number."),
    ACTIVATION_LIMIT("This key is already in use on as many computers as it allows. Remove it from one of them (License \u203a Remove from this computer), then try again here."),
    NEEDS_INTERNET("Activating a key needs an internet connection, once. Connect and try again; after that Murmur works offline."),
    STORE_ERROR("The store couldn't activate this key right now. Try again in a minute, or contact support."),
}
