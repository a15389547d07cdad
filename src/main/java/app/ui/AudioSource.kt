/*
 * Names the two audio inputs a capture can draw from: microphone and system audio.
 */
package app.ui

enum class AudioSource { MICROPHONE, SYSTEM_AUDIO }
