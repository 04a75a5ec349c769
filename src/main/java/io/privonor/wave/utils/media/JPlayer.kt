/*
 * Defines the contract for a video player backed by either ExoPlayer or VideoView. Callers prepare
 * a uri, attach the view to a frame, then control playback and receive prepared, size, error and
 * completion events through registered callbacks.
 */
package io.privonor.wave.utils.media

import android.widget.FrameLayout
import io.privonor.wave.Size

internal abstract class JPlayer(
    private val type: PlayerType,
) {
    companion object {}

    enum class PlayerType {
        ExoPlayer,
        VideoView
    }

    abstract fun setMuted(muted: Boolean): Unit

    abstract fun prepare(uri: String)
    abstract fun attachTo(contentFrame: FrameLayout)

    abstract fun resume()
    abstract fun play()
    abstract fun restart()
    abstract fun release()
    abstract fun pause()

    abstract fun addPreparedCallback(listener: () -> Unit)

    abstract fun addSizeChangeListener(listener: (vs: Size) -> Unit)

    abstract fun addErrorListener(listener: (throwable: PlaybackException) -> Unit)

    abstract fun addCompletionListener(listener: () -> Unit)

    abstract val duration: Long
    abstract val currentPosition: Long

    /**
     * Wraps any playback failure; the default message applies unless one is passed.
     */
    class PlaybackException(
        message: String = "Exception was received in video playback",
        cause: Exception? = null,
    ) : Exception(message, cause)
}
