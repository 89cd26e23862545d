/*
 * Builds view models by reflection: it tries each public constructor, takes the first that has one
 * parameter accepting the data manager or the Application, and falls back to the no-argument
 * constructor.
 */
package co.valmera.app.ui.base

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import shared.app.core.data.AppPreferences

/**
 * Creates the app's view models: each takes the app's [AppPreferences] (the data manager), the
 * [Application], or nothing.
 */
class ViewModelFactory(private val application: Application, private val dataManager: AppPreferences) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        for (constructor in modelClass.constructors) {
            val types = constructor.parameterTypes
            when {
                // isAssignableFrom also matches a parameter of a supertype, so a constructor
                // taking Object would match here first.
                types.size == 1 && types[0].isAssignableFrom(AppPreferences::class.java) ->
                    return modelClass.cast(constructor.newInstance(dataManager))!!
                types.size == 1 && types[0].isAssignableFrom(Application::class.java) ->
                    return modelClass.cast(constructor.newInstance(application))!!
            }
        }
        return modelClass.getDeclaredConstructor().newInstance()
    }
}
