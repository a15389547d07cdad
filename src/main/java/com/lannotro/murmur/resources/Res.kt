/*
 * Res is the root that the generated extension properties attach to. readBytes and getUri resolve
 * a relative path under the package's composeResources folder.
 */
@file:OptIn(InternalResourceApi::class)

package com.lannotro.murmur.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
    object drawable
    object string {
    }
    object array
    object plurals
    object font
    /**
     * For example, "font/jetbrains_mono.ttf" is read from
     * "composeResources/com.lannotro.murmur.resources/font/jetbrains_mono.ttf".
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.lannotro.murmur.resources/$path")
    fun getUri(path: String): String = getResourceUri("composeResources/com.lannotro.murmur.resources/$path")
}
