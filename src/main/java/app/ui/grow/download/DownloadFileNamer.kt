package app.ui.grow.download

/** Names a downloaded video's file: the title, then "title (1)", "title (2)" … for later copies. */
object DownloadFileNamer {
    fun getFileName(title: String, count: Int): String = if (count == 0) title else "$title ($count)"
}
