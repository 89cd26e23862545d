package co.valmera.app.data.network.env

import android.app.Application
import android.content.Context
import co.valmera.mark.R
import com.google.gson.Gson
import java.io.File

/**
 * The backend environments a build can talk to. The default config ships in res/raw; a developer's
 * choice made on the build-info screen edits [config] and, once saved, is the one the app uses.
 */
class BuildEnvironment(private val context: Context) {

    private val gson = Gson()
    private val savedFile get() = File(context.filesDir, SAVED_CONFIG)
    private var config: EnvConfig = load()
    private var applied: EnvConfig = config.copy()

    /** The config as the build-info screen edits it. */
    fun config(): EnvConfig = config

    /** The option the app is using. */
    fun info(): EnvOption = applied.options()[applied.selectedIndex()]

    /** The URL of the API vertical of the option in use, where the app's requests go. */
    fun baseUrl(): String {
        val vertical = info().verticals().firstOrNull { it.name() == API_VERTICAL } ?: info().verticals().first()
        return vertical.urls()[vertical.selectedIndex()]
    }

    /** Saves the config and uses it from now on. */
    fun updateConfig(config: EnvConfig) {
        savedFile.writeText(gson.toJson(config))
        this.config = config
        applied = config.copy()
    }

    /** Deletes the saved config and goes back to the default; true when a saved config was deleted. */
    fun deleteSavedConfig(): Boolean {
        val deleted = savedFile.delete()
        config = defaultConfig()
        applied = config.copy()
        return deleted
    }

    private fun load(): EnvConfig =
        savedFile.takeIf { it.exists() }?.let { gson.fromJson(it.readText(), EnvConfig::class.java) } ?: defaultConfig()

    private fun defaultConfig(): EnvConfig =
        context.resources.openRawResource(R.raw.build_environments).reader().use {
            gson.fromJson(it, EnvConfig::class.java)
        }

    override fun toString() = "BuildEnvironment(${info().name()}, ${baseUrl()})"

    object Checker {
        /** The build-info screen is open to the builds that enable it (the env_switcher_enabled setting). */
        fun isEnabled(application: Application): Boolean =
            application.resources.getBoolean(R.bool.env_switcher_enabled)
    }

    companion object {
        const val SAVED_CONFIG = "build_environment.json"
        const val API_VERTICAL = "API"
    }
}

/** The environment options and the selected one. */
class EnvConfig(private val options: List<EnvOption>, private var selectedIndex: Int) {
    fun options() = options
    fun selectedIndex() = selectedIndex
    fun select(index: Int) {
        selectedIndex = index
    }

    fun copy(): EnvConfig = Gson().let { it.fromJson(it.toJson(this), EnvConfig::class.java) }

    override fun toString() = options.mapIndexed { i, o -> (if (i == selectedIndex) "* " else "  ") + o }.joinToString("\n")
}

/** One environment: its verticals (API, web ...) each with the URLs to choose from. */
class EnvOption(private val name: String, private val detail: String?, private val verticals: List<Vertical>) {
    fun name() = name
    fun detail() = detail
    fun verticals() = verticals
    override fun toString() = "$name: ${verticals.joinToString()}"
}

class Vertical(private val name: String, private val urls: List<String>, private var selectedIndex: Int) {
    fun name() = name
    fun urls() = urls
    fun selectedIndex() = selectedIndex
    fun selectIndex(index: Int) {
        selectedIndex = index
    }

    override fun toString() = "$name=${urls.getOrNull(selectedIndex)}"
}
