package com.lannotro.murmur.meeting

import kotlinx.serialization.Serializable

/** Who a [Utterance] belongs to. */
@Serializable
enum class Speaker { YOU, OTHERS }
