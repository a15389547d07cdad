/*
 * Exposes name-keyed maps of each resource kind as extension properties on Res. Each map is built
 * once, lazily, on its first read, and every later read returns that same instance. The drawable,
 * string, string-array and plural maps are created empty and nothing here adds to them. Only the
 * font map is filled, by _collectCommonMainFont0Resources.
 */
package com.lannotro.murmur.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Typed as a read-only Map, so callers of the extension cannot add entries through this property.
 */
private val allDrawableResourcesDelegate: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>()
}

@OptIn(ExperimentalResourceApi::class)
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate

private val allStringResourcesDelegate: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

@OptIn(ExperimentalResourceApi::class)
public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate

private val allStringArrayResourcesDelegate: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

@OptIn(ExperimentalResourceApi::class)
public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

@OptIn(ExperimentalResourceApi::class)
public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate

/**
 * Opting in is required because the collector it calls is marked InternalResourceApi.
 */
@OptIn(InternalResourceApi::class)
private val allFontResourcesDelegate: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    // Fills the map with font-name keys such as "instrument_sans", each mapped to the matching
    // Res.font property.
    _collectCommonMainFont0Resources(map)
    map
}

@OptIn(ExperimentalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate
