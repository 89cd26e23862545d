package co.valmera.app.ui.common.offline.tracks

import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.trackselection.MappingTrackSelector

/** Questions about the tracks a player's renderers were given. */
object TrackSelectionHelper {

    /** True when some renderer can play at least one of its tracks. */
    fun hasSupportedTracks(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo): Boolean =
        (0 until mappedTrackInfo.rendererCount).any { renderer ->
            val groups = mappedTrackInfo.getTrackGroups(renderer)
            (0 until groups.length).any { group ->
                (0 until groups.get(group).length).any { track ->
                    mappedTrackInfo.getTrackSupport(renderer, group, track) == RendererCapabilities.FORMAT_HANDLED
                }
            }
        }
}
