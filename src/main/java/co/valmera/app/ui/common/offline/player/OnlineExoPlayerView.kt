package co.valmera.app.ui.common.offline.player

/** The player screen, as its presenter sees it. */
interface OnlineExoPlayerView {
    fun setPlaying(playing: Boolean)

    /** The playable URL of a hosted video, or null when it could not be had. */
    fun onUrlReceived(url: String?)

    /** The packages (screen recorders) that may not be installed while a video plays. */
    fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {}
}
