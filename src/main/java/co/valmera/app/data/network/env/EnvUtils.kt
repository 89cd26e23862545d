/*
 * Turns an environment option into display texts: a "name: selected URL" line per vertical, its
 * detail or an empty text, and counts, e.g. "2 verticals, 5 urls".
 */
package co.valmera.app.data.network.env

/** Texts the build-info screen shows for an environment. */
object EnvUtils {
    fun hostText(info: EnvOption): CharSequence =
        info.verticals().joinToString("\n") { "${it.name()}: ${it.urls()[it.selectedIndex()]}" }

    fun detailText(info: EnvOption): CharSequence = info.detail().orEmpty()

    fun extraText(info: EnvOption): CharSequence =
        "${info.verticals().size} verticals, ${info.verticals().sumOf { it.urls().size }} urls"
}
