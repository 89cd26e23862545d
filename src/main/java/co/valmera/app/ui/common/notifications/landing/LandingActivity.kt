/*
 * Fetches the notification landing screens from NotificationApi and shows them in a single-choice
 * list, ticking the entry that matches the model the caller passed. The request runs on an IO
 * thread and its answer is handled on the main thread. The adapter, the tick and the click handler
 * are all built from that one answer. onDestroy cancels the request if it is still running.
 */
package co.valmera.app.ui.common.notifications.landing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.ui.date.DateUtils2
import co.valmera.app.data.network.api.NotificationApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks the screen a notification opens, from the backend's list; the current one (param_landing_model)
 * is ticked. Answers RESULT_OK with param_landing_model and TOTAL_NOTIFICATION_COUNT (notifications sent so far).
 */
class LandingActivity : BaseActivity() {

    /**
     * Set in onCreate and disposed in onDestroy, so an answer that arrives after the screen is
     * gone never reaches its list.
     */
    private var landingDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        val list = findViewById<ListView>(R.id.lv_landing)
        val current = intent.getParcelableExtra<LandingModel>("param_landing_model")
        landingDisposable = activityComponent.dataManager().api(NotificationApi::class.java).landingScreens()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                val screens = answer.data?.screens.orEmpty()
                // Each label drops the SCREEN_ prefix, passes the rest to
                // DateUtils2.toDisplayText, and appends the item's name after ": ". listOfNotNull
                // leaves out a null part, so an entry without an item shows no colon.
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
                    screens.map { listOfNotNull(DateUtils2.toDisplayText(it.screen?.removePrefix("SCREEN_")), it.nameId?.name).joinToString(": ") })
                // An entry matches only when both its screen and its item id equal the current
                // model's. A result of -1 (no match) leaves every row unticked.
                val index = screens.indexOfFirst { it.screen == current?.screen && it.nameId?.id == current?.nameId?.id }
                if (index >= 0) list.setItemChecked(index, true)
                // position indexes screens directly, because the adapter was built from that same
                // list in the same order.
                list.setOnItemClickListener { _, _, position, _ ->
                    setResult(Activity.RESULT_OK, Intent().putExtra("param_landing_model", screens[position])
                        .putExtra("TOTAL_NOTIFICATION_COUNT", answer.data?.totalNotificationCount ?: 0))
                    // The total count comes from the same answer as the list, and is 0 when the
                    // answer has none.
                    finish()
                }
            }, { showError(it.localizedMessage) })
    }

    override fun onDestroy() {
        landingDisposable?.dispose()
        super.onDestroy()
    }
}
