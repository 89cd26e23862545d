/*
 * Backs the build-info screen: it runs a logout off the main thread and posts the outcome, tagged
 * with the caller's purpose, to saveResult.
 */
package co.valmera.app.data.network.env

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.network.api.AuthApi
import co.valmera.app.ui.base.ActivityComponent
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class BuildInfoViewModel(application: Application) : AndroidViewModel(application) {

    private val component = ActivityComponent(application)
    private val saveResult = MutableLiveData<EventResult>()
    private val disposables = CompositeDisposable()

    fun component() = component

    fun saveResult(): LiveData<EventResult> = saveResult

    /** Logs the user out at the backend and ends the session here, then reports the result for [purpose]. */
    fun logoutUser(purpose: String) {
        val dataManager = component.dataManager()
        // With nobody logged in there is no backend call; the completed Completable still runs the
        // success branch, which clears the session and reports true.
        val logout = if (dataManager.isLoggedIn) dataManager.api(AuthApi::class.java).logout().ignoreElement()
        else Completable.complete()
        disposables.add(logout.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dataManager.clearSession()
                saveResult.value = EventResult(purpose, true)
            }, {
                // On failure the session is left as it is and false is reported.
                saveResult.value = EventResult(purpose, false)
            }))
    }

    override fun onCleared() {
        // Disposing here keeps a pending logout from setting saveResult after the ViewModel is
        // cleared.
        disposables.clear()
    }
}
