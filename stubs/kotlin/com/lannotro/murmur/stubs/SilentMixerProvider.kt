// Stands in for a sound card's speakers on a machine without a sound device: a javax.sound mixer
// provider whose one mixer gives speaker lines that take the samples at real-time rate and play
// nothing. The start plays through it when `-Dmurmur.mixer=com.lannotro.murmur.stubs.SilentMixerProvider`.
package com.lannotro.murmur.stubs

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

/** The provider of the one [SilentMixer]. */
class SilentMixerProvider : MixerProvider() {
    private val mixer = SilentMixer()

    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(mixer.mixerInfo)

    /**
     * Any info, even one naming another mixer, gives this mixer, where MixerProvider.getMixer
     * throws IllegalArgumentException for an info it does not supply.
     */
    override fun getMixer(info: Mixer.Info?): Mixer = mixer
}

/** What every line here shares: open and closed, no controls, no listeners. */
abstract class SilentLine(private val info: Line.Info) : Line {
    @Volatile private var open = false

    override fun getLineInfo(): Line.Info = info
    override fun open() { open = true }
    override fun close() { open = false }
    override fun isOpen(): Boolean = open
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    /**
     * Open, close, start and stop send no LineEvent, whereas javax.sound lines tell their
     * listeners of each.
     */
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** A mixer of speaker lines only. */
class SilentMixer : SilentLine(Line.Info(Mixer::class.java)), Mixer {
    private val speaker = DataLine.Info(SourceDataLine::class.java, AudioFormat(44100f, 16, 2, true, false))
    private val info = object : Mixer.Info("Silent speakers", "Murmur stand-ins", "Takes samples at real-time rate and plays nothing", "1") {}

    override fun getMixerInfo(): Mixer.Info = info
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(speaker)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (isLineSupported(info)) arrayOf(speaker) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    /**
     * Any SourceDataLine request passes whatever its format, where a javax.sound mixer supports
     * only infos its own line infos match.
     */
    override fun isLineSupported(info: Line.Info): Boolean = info.lineClass == SourceDataLine::class.java
    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) SilentSpeaker(speaker) else throw IllegalArgumentException("Only speaker lines: $info")
    override fun getMaxLines(info: Line.Info): Int = AudioSystem.NOT_SPECIFIED
    /**
     * Empty even while speakers from getLine are open, unlike Mixer.getSourceLines, which lists
     * the open source lines.
     */
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("No synchronization")
    override fun unsynchronize(lines: Array<out Line>?) {}
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false
}

/**
 * A speaker line of any PCM format: while started it counts the written frames as played at the
 * format's frame rate, and a write waits while its buffer (half a second by default) is full.
 */
class SilentSpeaker(info: Line.Info) : SilentLine(info), SourceDataLine {
    private var format = AudioFormat(44100f, 16, 2, true, false)
    private var bufferFrames = 22050L
    @Volatile private var written = 0L
    private var playedBefore = 0L
    @Volatile private var startedAt: Long? = null

    /** Frames played: those before the last start, plus those the time since has taken, up to the written ones. */
    @Synchronized
    private fun played(): Long =
        startedAt?.let { minOf(written, playedBefore + ((System.nanoTime() - it) * format.frameRate / 1e9).toLong()) } ?: playedBefore

    override fun open(format: AudioFormat, bufferSize: Int) {
        this.format = format
        bufferFrames = bufferSize.toLong() / format.frameSize
        open()
    }

    override fun open(format: AudioFormat) = open(format, (format.frameRate / 2).toInt() * format.frameSize)

    override fun write(b: ByteArray, off: Int, len: Int): Int {
        // A length that is not a whole number of frames is cut down to one, where
        // SourceDataLine.write throws IllegalArgumentException.
        val frames = len / format.frameSize
        synchronized(this) {
            // After an underrun the clock restarts from the last written frame.
            if (startedAt != null && played() == written) {
                playedBefore = written
                startedAt = System.nanoTime()
            }
        }
        while (isOpen && written - played() + frames > bufferFrames) Thread.sleep(2)
        synchronized(this) { written += frames }
        return frames * format.frameSize
    }

    override fun drain() {
        while (isOpen && startedAt != null && played() < written) Thread.sleep(2)
    }

    @Synchronized
    override fun flush() {
        written = played()
    }

    @Synchronized
    override fun start() {
        if (startedAt == null) startedAt = System.nanoTime()
    }

    @Synchronized
    override fun stop() {
        playedBefore = played()
        startedAt = null
    }

    override fun isRunning(): Boolean = startedAt != null
    override fun isActive(): Boolean = isRunning && played() < written
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize(): Int = (bufferFrames * format.frameSize).toInt()
    override fun available(): Int = ((bufferFrames - (written - played())) * format.frameSize).toInt()
    override fun getFramePosition(): Int = played().toInt()
    override fun getLongFramePosition(): Long = played()
    override fun getMicrosecondPosition(): Long = (played() * 1_000_000 / format.frameRate).toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
}
