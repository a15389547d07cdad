/*
 * Renders the license user interface as Compose functions: a modal license sheet, a compact trial
 * badge and a Settings section, each drawn from a LicenseState plus an optional Checkout. The
 * sheet is drawn inside modalCard and picks one of three bodies: a thank-you right after
 * activation, the licensed-key details, or the key-entry form. The composables keep no state of
 * their own except the typed key; every action goes out through callbacks such as onActivate,
 * onCheck, onRemove and onOpenUrl. The copy helpers at the end build the strings from the state,
 * the checkout prices and the store name.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lannotro.murmur.licensing.Checkout
import com.lannotro.murmur.licensing.LicenseState
import com.lannotro.murmur.licensing.SubscriptionStatus

/** Settings width from which the license status and its buttons share one row. */
private val wideSettingsWidth = 600.dp

/** The widest a settings section grows. */
val maxContentWidth: Dp = 760.dp

/** Centered modal on a scrim: clicking outside dismisses; clicks on the card itself don't. */
@Composable
fun modalCard(
    onDismiss: () -> Unit,
    testTag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim fills the whole screen and dismisses on any click that reaches it; indication =
    // null removes the ripple, so a click outside the card just closes it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The card's own empty clickable consumes clicks on the card and its padding, so they
        // never fall through to the scrim's onDismiss. Each clickable remembers its own
        // MutableInteractionSource.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 520.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .testTag(testTag),
            shape = VnShapes.large,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 12.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, MurmurPulse.extended.cardStroke),
        ) {
            // Content gets a ColumnScope, so callers stack their rows top to bottom with no column
            // of their own.
            Column(Modifier.padding(28.dp), Arrangement.Top, Alignment.Start, content)
        }
    }
}

/** The license dialog: shows whoever the active key is licensed to, otherwise a field
 *  for a new key. A lapsed subscription lands here too, showing why it lapsed and offering
 *  Check again for an unconfirmed one. Right after activation it shows a thank you instead. */
@Composable
fun licenseSheet(
    state: LicenseState,
    sheet: LicenseSheetUi,
    checkout: Checkout?,
    onActivate: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onCheck: () -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    modalCard(onDismiss = onClose, testTag = "license-sheet") {
        // The mark and the spacer sit above every variant, so all three sheet bodies share the
        // same header.
        MurmurMark(Modifier.size(30.dp, 32.dp))
        Spacer(Modifier.height(18.dp))

        // The order matters: the justActivated case must be tested before the plain Licensed case,
        // or a fresh activation would skip the thank-you and go straight to the details view.
        // Every state that isn't Licensed, including trial, trial ended and lapsed, gets the form.
        when {
            state is LicenseState.Licensed && sheet.justActivated -> activated(state, onClose)
            state is LicenseState.Licensed -> inUse(state, checkout?.manageUrl, onOpenUrl, onRemove, onClose)
            else -> enterKey(state, sheet, checkout, onActivate, onOpenUrl, onCheck, onClose)
        }
    }
}

/** The form for entering a key. A lapsed subscription says which way it lapsed.
 *  Buying opens the checkout in the browser. */
@Composable
private fun enterKey(
    state: LicenseState,
    sheet: LicenseSheetUi,
    checkout: Checkout?,
    onActivate: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onCheck: () -> Unit,
    onClose: () -> Unit,
) {
    // The typed key is saveable, so it survives recreation of the sheet. It is local to the form
    // and is only sent out when Activate is pressed.
    var key by rememberSaveable { mutableStateOf("") }
    // why is only non-null for a Lapsed state and drives every lapse-specific branch below.
    val why = (state as? LicenseState.Lapsed)?.reason

    // Title priority: an ended subscription, then an unconfirmed one, then an ended trial, then
    // the default unlock prompt.
    Title(
        when {
            why == SubscriptionStatus.ENDED -> "Your subscription has ended"
            why == SubscriptionStatus.UNCONFIRMED -> "Confirm your subscription"
            state == LicenseState.TrialEnded -> "Your free trial has ended"
            else -> "Unlock Murmur"
        },
    )
    Spacer(Modifier.height(8.dp))
    // A lapse reason's own message wins. After that comes the ended-trial text, and otherwise the
    // trial message joined to the price summary. trialMessage returns an empty string for any
    // state other than Trial.
    Body(
        why?.message
            ?: if (state == LicenseState.TrialEnded) {
                "Recording, importing and transcribing need a license now. Your meetings, notes and exports stay here and keep working, license or not."
            } else {
                "${trialMessage(state)} ${priceSummary(checkout)}"
            },
    )
    Spacer(Modifier.height(20.dp))

    val check = onCheck
    // The field is locked while an activation or a check is running, so the key can't change
    // mid-request.
    OutlinedTextField(
        value = key,
        onValueChange = { key = it },
        modifier = Modifier.fillMaxWidth().testTag("license-key"),
        enabled = !sheet.activating && !sheet.checking,
        readOnly = false,
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = MurmurPulse.mono),
        label = { Text("License key") },
        placeholder = { Text("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX") },
        supportingText = { Text(sheet.problem ?: if (checkout?.subscribeUrl != null) "It's in your purchase email. Activating checks it with the store once; after that, Murmur works offline. A monthly key is also confirmed about once a week when you're online." else "It's in your purchase email. Activating checks it with the store once; after that, Murmur works offline.") },
        isError = sheet.problem != null,
        singleLine = false,
        maxLines = 5,
        minLines = 3,
    )

    Spacer(Modifier.height(20.dp))
    // monthly is the subscribe link. Its presence decides both the Monthly button and the "Buy
    // once" wording.
    val monthly = checkout?.subscribeUrl
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        // Check again appears only for an unconfirmed subscription. It is disabled while a check
        // runs, and its label flips to "Checking…".
        if (why == SubscriptionStatus.UNCONFIRMED) {
            OutlinedButton(onClick = check, modifier = Modifier.testTag("license-check"), enabled = !sheet.checking) {
                Text(if (sheet.checking) "Checking…" else "Check again")
            }
        }
        // Purchase buttons need a checkout and are withheld for an unconfirmed subscription, where
        // the way forward is confirming, not buying again.
        if (checkout != null && why != SubscriptionStatus.UNCONFIRMED) {
            OutlinedButton(onClick = { onOpenUrl(checkout.buyUrl) }, modifier = Modifier.testTag("license-buy")) {
                // With two choices the one-time purchase is labelled "Buy once" to set it apart
                // from Monthly.
                Text(if (monthly != null) "Buy once" else "Buy Murmur")
            }
            if (monthly != null) {
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { onOpenUrl(monthly) }, modifier = Modifier.testTag("license-subscribe")) {
                    Text("Monthly")
                }
            }
        }
        // The weighted spacer takes the free width, pushing Not now and Activate to the right
        // edge.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onClose) { Text("Not now") }
        Spacer(Modifier.width(8.dp))
        // Activate needs a non-blank key and no activation already running. The raw key,
        // untrimmed, is passed to onActivate.
        Button(
            onClick = { onActivate(key) },
            modifier = Modifier.testTag("license-activate"),
            enabled = key.isNotBlank() && !sheet.activating,
        ) { Text(if (sheet.activating) "Checking…" else "Activate") }
    }
    // The note about who runs the checkout follows the same condition as the purchase buttons, so
    // it appears only when those buttons are shown.
    if (checkout != null && why != SubscriptionStatus.UNCONFIRMED) {
        Spacer(Modifier.height(14.dp))
        Text(
            checkoutNote(checkout.by, monthly != null),
            modifier = Modifier.testTag("license-checkout-by"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The moment right after a successful activation: a thank you and a Done, no more form. */
@Composable
private fun activated(state: LicenseState.Licensed, onClose: () -> Unit) {
    val k = state.license
    // Greets by the first word of the name the key is licensed to, when there is one.
    val firstName = k.name.substringBefore(' ').takeIf { it.isNotBlank() }
    // With no usable first name, the title falls back to a bare "Thank you".
    Title("Thank you${firstName?.let { ", $it" } ?: ""}")
    Spacer(Modifier.height(8.dp))
    // The wording depends on state.subscription: subscriptions mention the weekly online
    // confirmation and the 30-day offline allowance, while one-time keys are described as
    // permanent.
    Body(
        if (state.subscription) {
            "Murmur is licensed to ${k.name} while your subscription runs. Murmur confirms it with the store about once a week when you're online, and keeps working offline for up to 30 days in between."
        } else {
            "Murmur is licensed to ${k.name}. Everything is unlocked, for good, and it keeps working offline."
        },
    )
    Spacer(Modifier.height(24.dp))
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        Spacer(Modifier.weight(1f))
        Button(onClick = onClose, modifier = Modifier.testTag("license-done")) {
            Text("Done")
        }
    }
}

/** The active key's holder and the way off this computer. A subscription also gets
 *  Manage, when the store gave a link to its customer portal. */
@Composable
private fun inUse(
    state: LicenseState.Licensed,
    manageUrl: String?,
    onOpenUrl: (String) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    val k = state.license
    val subscription = state.subscription
    Title("Licensed to ${k.name}")
    Spacer(Modifier.height(16.dp))
    // The Detail rows share a 10dp gap. Plan is shown only for subscriptions, and issuedAt is
    // labelled Started for a subscription and Issued otherwise.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Detail("Email", k.email)
        Detail("License ID", k.key)
        if (subscription) Detail("Plan", "Murmur Monthly")
        Detail(if (subscription) "Started" else "Issued", k.issuedAt)
    }
    Spacer(Modifier.height(16.dp))
    // A shared sentence is joined to a subscription-specific or one-time-specific explanation of
    // what removal does and does not cancel.
    Body(
        "The same key works on your other computers. Quote the license ID if you contact support. " +
            if (subscription) {
                "Removing it from this computer frees its place on the key and does not cancel the subscription; cancel it or change your card under Manage subscription."
            } else {
                "Removing it from this computer does not cancel it, and frees this computer's place on the key."
            },
    )
    Spacer(Modifier.height(24.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Remove is tinted with the error color and sits alone on the left. The weighted spacer
        // keeps it apart from Manage and Done.
        TextButton(
            onClick = onRemove,
            modifier = Modifier.testTag("license-remove"),
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("Remove from this computer") }
        Spacer(Modifier.weight(1f))
        // Manage appears only for a subscription with a portal link. Without the link the row
        // shows just Remove and Done.
        if (subscription && manageUrl != null) {
            TextButton(onClick = { onOpenUrl(manageUrl) }, modifier = Modifier.testTag("license-manage")) {
                Text("Manage subscription")
            }
            Spacer(Modifier.width(8.dp))
        }
        Button(onClick = onClose, modifier = Modifier.testTag("license-done")) { Text("Done") }
    }
}

/** The trial badge: days remaining while trialing (tinted in the accent once three days or
 *  fewer are left), or a call to action once the trial is over or a subscription lapsed.
 *  Hidden for licensed users. [canBuy] picks "Buy" over "Enter key" on the button. */
@Composable
fun trialBadge(
    state: LicenseState?,
    canBuy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn without a state or when a key is in use.
    if (state == null || state is LicenseState.Licensed) return
    val lapsed = (state as? LicenseState.Lapsed)?.reason
    val ended = !state.isActive
    // urgent tints the badge. For example, daysLeft = 3 is urgent and gets a primary tint at 12%
    // alpha, while daysLeft = 4 keeps the plain surfaceVariant. Any state that isn't active is
    // urgent and switches the accent to the error color.
    val urgent = ended || (state is LicenseState.Trial && state.daysLeft <= 3)
    val accent = if (ended) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(VnShapes.medium)
            .clickable(onClick = onClick)
            .testTag("trial-badge"),
        shape = VnShapes.medium,
        color = if (urgent) accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.padding(12.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                // Headline priority: lapse reasons first, then inactive (ended), otherwise "Free
                // trial".
                Text(
                    when {
                        lapsed == SubscriptionStatus.ENDED -> "Subscription ended"
                        lapsed == SubscriptionStatus.UNCONFIRMED -> "Subscription unconfirmed"
                        ended -> "Free trial ended"
                        else -> "Free trial"
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Only a Trial state has a day count. Every other state shown here gets the
                // reassurance line instead.
                Text(
                    when (state) {
                        is LicenseState.Trial -> daysLeft(state.daysLeft)
                        else -> "Your meetings are still here"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The action word on the right: Renew or Check for a lapse, Unlock once inactive, and
            // otherwise Buy or Enter key depending on canBuy.
            Text(
                when (lapsed) {
                    SubscriptionStatus.ENDED -> "Renew"
                    SubscriptionStatus.UNCONFIRMED -> "Check"
                    else -> if (ended) "Unlock" else if (canBuy) "Buy" else "Enter key"
                },
                color = accent,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** The Settings face of the license: a status line and its buttons, Manage or Enter key
 *  opening the license sheet. Buy and Monthly are offered while no key is in use; on narrow
 *  widths the buttons go below the status. */
@Composable
fun licenseSettings(
    state: LicenseState,
    checkout: Checkout?,
    onOpen: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Same purchase rule as the sheet: a checkout exists, no key is in use, and the state is not
    // an unconfirmed lapse.
    val canBuy = checkout != null && state !is LicenseState.Licensed &&
        (state as? LicenseState.Lapsed)?.reason != SubscriptionStatus.UNCONFIRMED
    val monthly = checkout?.subscribeUrl

    // status takes a Modifier so the wide layout can give it weight(1f) while the narrow layout
    // passes a plain Modifier.
    val status: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, Arrangement.Top, Alignment.Start) {
            Text(
                when {
                    state is LicenseState.Licensed -> "Licensed to ${state.license.name}"
                    // Any Lapsed reason other than ENDED is worded as "not confirmed".
                    state is LicenseState.Lapsed -> if (state.reason == SubscriptionStatus.ENDED) "Subscription ended" else "Subscription not confirmed"
                    state is LicenseState.Trial -> "Free trial: ${daysLeft(state.daysLeft)}"
                    else -> "Free trial ended"
                },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                when (state) {
                    is LicenseState.Licensed -> state.license.email + " · " + state.license.key + if (state.subscription) " · Murmur Monthly" else ""
                    is LicenseState.Lapsed -> state.reason.message
                    is LicenseState.Trial ->
                        "Everything works during the trial. Afterwards, recording and transcribing need a license; your meetings stay available."
                    else -> "Enter a license key to record and transcribe again. Your meetings, notes and exports are unaffected."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (canBuy) {
                // With no store name the text says "the store's". The Buy-versus-both wording
                // follows the same monthly check as the buttons.
                val store = checkout?.by
                Text(
                    (if (monthly != null) "Buy and Monthly open " else "Buy opens ") +
                        (if (store != null) "$store's" else "the store's") + " checkout in your browser.",
                    modifier = Modifier.testTag("settings-checkout-by"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    val actions: @Composable () -> Unit = {
        if (canBuy) {
            // canBuy already implies a checkout, but the compiler can't carry that through the
            // Boolean, so the click looks it up again with ?.let.
            OutlinedButton(onClick = { checkout?.let { onOpenUrl(it.buyUrl) } }) {
                Text("Buy")
            }
            Spacer(Modifier.width(8.dp))
            if (monthly != null) {
                OutlinedButton(onClick = { onOpenUrl(monthly) }, modifier = Modifier.testTag("settings-subscribe")) {
                    Text("Monthly")
                }
                Spacer(Modifier.width(8.dp))
            }
        }
        OutlinedButton(onClick = onOpen, modifier = Modifier.testTag("license-open")) {
            // The open button's label follows the state: Manage while licensed, Check for an
            // unconfirmed lapse, and Enter key for an ended subscription or any trial state.
            Text(
                when (state) {
                    is LicenseState.Licensed -> "Manage"
                    is LicenseState.Lapsed -> if (state.reason == SubscriptionStatus.ENDED) "Enter key" else "Check"
                    else -> "Enter key"
                },
            )
        }
    }

    // maxWidth here is already capped at maxContentWidth (760dp). A 900dp window measures 760 and
    // gets one row, while a 480dp window measures 480 and stacks the buttons under the status.
    BoxWithConstraints(Modifier.widthIn(max = maxContentWidth).testTag("license-settings")) {
        // At or above 600dp the status and actions share a row; the status takes the remaining
        // width.
        if (maxWidth >= wideSettingsWidth) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                status(Modifier.weight(1f))
                Spacer(Modifier.width(12.dp))
                actions()
            }
        } else {
            // Narrow layout: the status comes first, then the buttons in their own row 12dp below.
            Column {
                status(Modifier)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    actions()
                }
            }
        }
    }
}

/**
 * Sheet title style; every sheet variant uses it for its heading.
 */
@Composable
private fun Title(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)

/**
 * Secondary body text, muted to onSurfaceVariant.
 */
@Composable
private fun Body(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

/**
 * A label-value pair. The fixed 110dp label width lines up every value in one column.
 */
@Composable
private fun Detail(label: String, value: String) = Row(verticalAlignment = Alignment.Top) {
    Text(label, Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
}

// ── Copy ──────────────────────────────────────────────────────────────────

private fun daysLeft(days: Int): String =
    if (days == 1) "1 day left" else "$days days left"

/**
 * Returns an empty string for anything but Trial, so the body sentence starts with the price
 * summary in those states. For example, daysLeft = 1 gives "Your free trial has 1 day left."
 */
private fun trialMessage(state: LicenseState): String = when (state) {
    is LicenseState.Trial -> "Your free trial has ${daysLeft(state.daysLeft)}."
    else -> ""
}

/** What the sheet says about paying: once, or also monthly when a plan is on offer. */
fun priceSummary(checkout: Checkout?): String {
    // The monthly price counts only when a subscribe link exists. A price without a link is
    // ignored and the text reads as one-time only.
    val monthly = if (checkout != null && checkout.subscribeUrl != null) checkout.monthlyPrice else null
    val once = checkout?.price
    // Both amounts give the full sentence, with the price values interpolated as they render. A
    // monthly price without a one-time price gives the same choice with no amounts. No monthly
    // option gives the single-payment wording, even if a one-time price is known.
    return when {
        monthly != null && once != null ->
            "Pay $once once, or $monthly a month and cancel any time. Either works on your own computers."
        monthly != null ->
            "Pay once, or monthly and cancel any time. Either works on your own computers."
        else -> "A license is a single payment, not a subscription, and works on your own computers."
    }
}

/** The note on who runs the checkout, and on renewal when there are two choices. */
fun checkoutNote(by: String?, twoChoices: Boolean): String {
    // store is used in the checkout and renewal sentences and falls back to "the store" when by is
    // null. The payment sentence is dropped entirely without a name.
    val store = by ?: "the store"
    val payment = if (by != null) " $by takes the payment and emails you the license key;" else ""
    val renewal = if (twoChoices) {
        " Monthly renews every month until you cancel it, which you can do any time in $store's customer portal."
    } else {
        ""
    }
    val opens = if (twoChoices) "Both open" else "Buy Murmur opens"
    // With by = "Shop" and twoChoices = true, the result begins "Both open Shop's secure checkout
    // in your browser. Shop takes the payment…" and ends with the renewal note pointing to Shop's
    // customer portal.
    return "$opens $store's secure checkout in your browser.$payment Murmur never sees your card details.$renewal"
}
