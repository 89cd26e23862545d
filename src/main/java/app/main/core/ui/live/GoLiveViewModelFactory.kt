/*
 * Builds GoLiveViewModel instances that all share the preferences, CompositeDisposable and
 * scheduler helper given here, so one model's onCleared clears calls started by any other.
 */
package app.main.core.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.main.core.utils.rx.ConnectivityHelper
import io.reactivex.disposables.CompositeDisposable
import shared.app.core.data.AppPreferences

/** Makes the live screen's [GoLiveViewModel]. */
class GoLiveViewModelFactory(
    private val dataManager: AppPreferences,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: ConnectivityHelper
) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted: the result is always a GoLiveViewModel<Any>, cast unchecked to
     * T, so callers must ask for GoLiveViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        GoLiveViewModel<Any>(dataManager, compositeDisposable, schedulerProvider) as T
}
