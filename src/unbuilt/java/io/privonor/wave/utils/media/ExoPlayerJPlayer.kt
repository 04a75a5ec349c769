/*
 * Puts a Media3 ExoPlayer behind the JPlayer contract, rendering into a SurfaceView that attachTo
 * adds to the caller's frame. Each control call first asks the player whether the matching command
 * is available; if not, it only logs a warning through the optional AdLogger. One Player.Listener
 * updates state, flushes prepared callbacks on READY and fans size, error and completion events
 * out to listener lists. The expected order is attachTo, prepare, then play or resume, with
 * release last. surfaceReady makes a surface recreated after ENDED pause and rewind the player.
 */
package io.privonor.wave.utils.media

import android.content.Context
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import io.privonor.wave.AdLogger
import io.privonor.wave.AnalyticsTag
import io.privonor.wave.DeferredCallbacks
import io.privonor.wave.FeatureFlags
import io.privonor.wave.Size

@OptIn(UnstableApi::class)
internal class ExoPlayerJPlayer(
    context: Context,
    private val eventLog: AdLogger?,
    tag: AnalyticsTag?,
) : JPlayer(JPlayer.PlayerType.ExoPlayer) {

    // Scope for logging events
    private val logScope = AnalyticsTag("ExoPlayer", tag ?: AnalyticsTag("Utils"))

    /**
     * Holds callbacks from addPreparedCallback; flushed in onPlaybackStateChanged each time the
     * player reports READY.
     */
    private val callbackRegistry = DeferredCallbacks()

    // Track video listeners
    private data class VideoListeners(
        val sizeChange: MutableList<(vs: Size) -> Unit> = mutableListOf(),
        val preparation: MutableList<() -> Unit> = mutableListOf(),
        val completion: MutableList<() -> Unit> = mutableListOf(),
        val error: MutableList<(throwable: PlaybackException) -> Unit> = mutableListOf()
    )

    /**
     * The add methods append to these lists and the Player listener iterates them; nothing removes
     * entries.
     */
    private val listeners = VideoListeners()

    internal var state = PlaybackState.IDLE
        private set(value) {
            // Logged before field is assigned, so reading state here still yields the previous
            // value for PreviousState.
            eventLog?.debug("ExoPlayer state changed to $value.")
                ?.withTag(logScope)
                ?.withField("NewState", value.name)
                ?.withField("PreviousState", state.name)
                ?.log()
            field = value
        }

    /**
     * Set when the surface was destroyed after playback ended; a newly created
     * surface then pauses and rewinds the player. Cleared once playback is requested.
     */
    private var surfaceReady = false

    // Video surface the player renders into
    private val surfaceView = SurfaceView(context).apply {

        setOnClickListener {
            ignoreClick(it)
        }

        // Must follow setOnClickListener, which marks the view clickable; this turns that back off
        // so the surface does not take clicks.
        isClickable = false

        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )

        // The callback reads mPlayer, declared below; this works because surface events only fire
        // once attachTo has put the view in a window, after construction.
        holder.addCallback(object : SurfaceHolder.Callback {

            // seekToDefaultPosition is preferred and seekTo(0) is the fallback; if neither command
            // is available only the pause applies.
            private fun prepareSurface() {
                mPlayer.playWhenReady = false
                when {

                    isCommandAvailable(PlayerCommand.SEEK_TO_DEFAULT_POSITION) -> mPlayer.seekToDefaultPosition()
                    isCommandAvailable(PlayerCommand.SEEK_IN_CURRENT_MEDIA_ITEM) -> mPlayer.seekTo(0)

                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                if (surfaceReady) {
                    prepareSurface()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            // Only a surface lost while ENDED arms the flag; losing it mid-playback leaves the
            // flag unchanged.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (state == PlaybackState.ENDED){
                    surfaceReady = true
                }
            }

        })
    }

    private fun ignoreClick(@Suppress("UNUSED_PARAMETER") view: View) {}

    private val mPlayer = ExoPlayer.Builder(context).build().apply {

        if (FeatureFlags.isEnabled()) {
            addAnalyticsListener(EventLogger())
        }

        // The true argument lets the player handle audio focus itself.
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
    }

    init {

        listeners.preparation.forEach {
            callbackRegistry.whenReady(callback = it)
        }

        mPlayer.addListener(object : Player.Listener {

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Any request to play, through play or resume, clears the flag so a later surface
                // recreation no longer rewinds.
                if (playWhenReady) {
                    surfaceReady = false
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // fromRef throws PlaybackException for an int outside the four known states.
                val convertedState = PlaybackState.fromRef(playbackState)
                if (convertedState == PlaybackState.READY) {
                    // Execute deferred callbacks when the player reaches the READY state.
                    callbackRegistry.flush()
                }
                // Assigned after the flush, so prepared callbacks still see the previous state,
                // e.g. BUFFERING.
                state = convertedState

                if (state == PlaybackState.ENDED) {
                    // Completion listeners run after the assignment, so they read ENDED.
                    listeners.completion.forEach { it.invoke() }
                }

            }

            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                // Each Media3 error becomes a new PlaybackException with the default message and
                // the original error as cause.
                listeners.error.forEach { it.invoke(PlaybackException(cause = error)) }
            }

            override fun onRenderedFirstFrame() {
                eventLog?.debug("Video first frame render callback was called.")
                    ?.withTag(logScope)
                    ?.withField("State", state.name)
                    ?.log()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                listeners.sizeChange.forEach { it.invoke(convertVideoSize(videoSize)) }
            }
        })
    }


    /**
     * Unlike the other add methods this goes to callbackRegistry, not listeners, so it is tied to
     * READY flushes.
     */
    override fun addPreparedCallback(listener: () -> Unit) {
        callbackRegistry.whenReady(listener)
    }

    override fun play() {

        // Without PLAY_PAUSE the call only logs; no exception reaches the caller.
        if (!isCommandAvailable(PlayerCommand.PLAY_PAUSE)) {
            eventLog?.warn("Play method was called with an invalid state; command ${PlayerCommand.PLAY_PAUSE} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
        }
        else
            mPlayer.play()
    }

    override fun pause() {

        // Setting playWhenReady false stops playback but keeps the position.
        if (!isCommandAvailable(PlayerCommand.PLAY_PAUSE)) {
            eventLog?.warn("Pause method was called with an invalid state; command ${PlayerCommand.PLAY_PAUSE} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
        }
        else
            mPlayer.playWhenReady = false
    }

    override fun release() {
        // The surface view stays in whatever frame attachTo added it to.
        mPlayer.release()
    }

    override val duration: Long
        get() {
            // -1 means the command was unavailable; with the command, Media3 can still return
            // C.TIME_UNSET when the duration is unknown.
            return if (!isCommandAvailable(PlayerCommand.GET_CURRENT_MEDIA_ITEM)){
                eventLog?.warn("Duration method was called with an invalid state; command ${PlayerCommand.GET_CURRENT_MEDIA_ITEM} not available.")
                    ?.withTag(logScope)
                    ?.withField("State", state.name)
                    ?.log()
                return -1L
            } else mPlayer.duration

        }

    override val currentPosition: Long
        get() {
            // Same -1 result as duration when the current item cannot be read.
            return if (!isCommandAvailable(PlayerCommand.GET_CURRENT_MEDIA_ITEM)){
                eventLog?.warn("CurrentPosition method was called with an invalid state; command ${PlayerCommand.GET_CURRENT_MEDIA_ITEM} not available.")
                    ?.withTag(logScope)
                    ?.withField("State", state.name)
                    ?.log()
                -1L
            }
            else mPlayer.currentPosition
        }

    override fun resume() {

        // Setting playWhenReady true has the same effect as play(), so the two differ only in
        // their log text.
        if (!isCommandAvailable(PlayerCommand.PLAY_PAUSE)) {
            eventLog?.warn("Resume method was called with an invalid state; command ${PlayerCommand.PLAY_PAUSE} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
        }
        else
            mPlayer.playWhenReady = true
    }

    override fun restart() {


        // The rewind comes first: without the seek command the method returns before playing, and
        // without PLAY_PAUSE the position is reset but playback does not start.
        if (!isCommandAvailable(PlayerCommand.SEEK_IN_CURRENT_MEDIA_ITEM)) {
            eventLog?.warn("Restart method was called with an invalid state; command ${PlayerCommand.SEEK_IN_CURRENT_MEDIA_ITEM} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
            return
        } else{
            mPlayer.seekTo(0)
        }

        if (!isCommandAvailable(PlayerCommand.PLAY_PAUSE)) {
            eventLog?.warn("Restart method was called with an invalid state; command ${PlayerCommand.PLAY_PAUSE} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
        } else {
            mPlayer.play()
        }


    }

    override fun addSizeChangeListener(listener: (vs: Size) -> Unit) {
        listeners.sizeChange.add(listener)
    }

    override fun addErrorListener(listener: (throwable: PlaybackException) -> Unit) {
        listeners.error.add(listener)
    }

    override fun addCompletionListener(listener: () -> Unit) {
        listeners.completion.add(listener)
    }

    override fun attachTo(contentFrame: FrameLayout) {

        // Binds the player to the surface before adding it; a view has one parent, so a second
        // call with another frame throws IllegalStateException.
        mPlayer.setVideoSurfaceView(surfaceView)

        contentFrame.addView(surfaceView)

    }

    override fun prepare(uri: String) {

        // A blocked prepare only logs, so no READY state and no prepared callbacks follow.
        if (!isCommandAvailable(PlayerCommand.PREPARE)) {
            eventLog?.warn("Prepare method was called with an invalid state; command ${PlayerCommand.PREPARE} not available.")
                ?.withTag(logScope)
                ?.withField("State", state.name)
                ?.log()
        } else {
            // setMediaItem replaces any current item, so a later prepare call switches the source.
            mPlayer.setMediaItem(MediaItem.fromUri(uri))
            mPlayer.prepare()
        }

    }

    override fun setMuted(muted: Boolean) {

        // Player gain only: 0f silences and 1f is full; device volume is untouched.
        mPlayer.volume = if (muted) 0f else 1f
    }

    private fun convertVideoSize(input: VideoSize) = input.toSizeModel()

    private fun isCommandAvailable(cmd: PlayerCommand) = mPlayer.isCommandAvailable(cmd.ref)

    /**
     * Names the Media3 command ints that isCommandAvailable checks.
     */
    enum class PlayerCommand(val ref: Int) {

        PLAY_PAUSE(Player.COMMAND_PLAY_PAUSE),
        PREPARE(Player.COMMAND_PREPARE),
        SEEK_TO_DEFAULT_POSITION(Player.COMMAND_SEEK_TO_DEFAULT_POSITION),
        SEEK_IN_CURRENT_MEDIA_ITEM(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
        GET_CURRENT_MEDIA_ITEM(Player.COMMAND_GET_CURRENT_MEDIA_ITEM),
        GET_VOLUME(Player.COMMAND_GET_VOLUME),
        GET_DEVICE_VOLUME(Player.COMMAND_GET_DEVICE_VOLUME)
    }

    private fun VideoSize.toSizeModel() =
        Size(width, height)


    enum class PlaybackState(val ref: Int) {
        IDLE(Player.STATE_IDLE),
        BUFFERING(Player.STATE_BUFFERING),
        READY(Player.STATE_READY),
        ENDED(Player.STATE_ENDED);

        companion object {
            /**
             * Linear search over the four entries, e.g. Player.STATE_READY maps to READY.
             */
            fun fromRef(ref: Int) = entries.find { it.ref == ref } ?: throw PlaybackException("Invalid player playback state reference was received: $ref")
        }
    }
}
