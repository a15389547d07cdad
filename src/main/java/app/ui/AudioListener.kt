package app.ui

/** Receives mic and system audio samples. */
fun interface AudioListener {
    /**
     * Mic and system samples arrive together, one pair per call.
     */
    fun onAudio(mic: FloatArray, system: FloatArray)
}
