/*
 * Writes each ExoPlayer playback event to the Android log under the tag EXOLOGGER so the player's
 * behaviour can be followed while it runs. Every callback logs its name and arguments at info
 * level, except errors, which are logged at debug level with their stack trace. Playback states
 * are turned into words by a private helper before they are logged.
 */
package com.dradaro.electroswingrevolution.util

import android.util.Log

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * The class is open, so a subclass can override only the callbacks it needs and call super to keep
 * the log line.
 */
open class LoggerExoPlayerListener : Player.EventListener {

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Log.i("EXOLOGGER", "onTimelineChanged($timeline, $manifest, $reason)")
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        // Only the lengths of the two arrays are logged, not the tracks they hold.
        Log.i("EXOLOGGER", "onTracksChanged(${trackGroups.length}, ${trackSelections.length})")
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.i("EXOLOGGER", "onLoadingChanged($isLoading)")
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The playback state goes through humanTranslate, so the log shows a word instead of the
        // raw integer constant.
        Log.i("EXOLOGGER", "onPlayerStateChanged($playWhenReady, ${humanTranslate(playbackState)})")
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        Log.i("EXOLOGGER", "onPlaybackSuppressionReasonChanged($playbackSuppressionReason)")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Log.i("EXOLOGGER", "onIsPlayingChanged($isPlaying)")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        Log.i("EXOLOGGER", "onRepeatModeChanged($repeatMode)")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Log.i("EXOLOGGER", "onShuffleModeEnabledChanged($shuffleModeEnabled)")
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        // The exception is passed as the throwable argument, so Log prints its stack trace after
        // the message.
        Log.d("EXOLOGGER", "onPlayerError()", error)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.i("EXOLOGGER", "onPositionDiscontinuity($reason)")
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        Log.i("EXOLOGGER", "onPlaybackParametersChanged($playbackParameters)")
    }

    override fun onSeekProcessed() {
        Log.i("EXOLOGGER", "onSeekProcessed()")
    }

    /**
     * Any other number is logged as "Unknown" rather than failing.
     */
    private fun humanTranslate(playbackState: Int): String {
        // For example, Player.STATE_READY gives "Ready", so onPlayerStateChanged(true,
        // STATE_READY) logs "onPlayerStateChanged(true, Ready)".
        return when (playbackState) {
            Player.STATE_IDLE -> "Idle"
            Player.STATE_BUFFERING -> "Buffering"
            Player.STATE_READY -> "Ready"
            Player.STATE_ENDED -> "Ended"
            else -> "Unknown"
        }
    }
}
