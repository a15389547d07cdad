/*
 * An exception type that carries only a message string.
 */
package com.lannotro.murmur.updates

class UpdateException(message: String) : Exception(message)
