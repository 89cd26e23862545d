/*
 * Fetches the chat categories when the screen opens and lists their names, with the heading and
 * subheading taken from the same response. Picking a category posts its id, follows any deeplink
 * in the reply, then closes the screen. Every request goes through call, which shows the loading
 * indicator until the answer or error arrives on the main thread and holds the subscription in
 * disposables so that onDestroy cancels it.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.network.api.HomeApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.utils.DeeplinkNavigator

/**
 * The chat category chooser: the organisation's categories under its heading; the one picked is saved for the
 * user, whose chats then open where the answer's deeplink leads.
 */
class CategoryActivity : BaseActivity() {

    private val api by lazy { activityComponent.dataManager().api(HomeApi::class.java) }

    private val disposables = CompositeDisposable()

    override fun onDestroy() {
        // dispose, not clear, because the activity is ending and no request may start after this.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        call(api.chatCategories()) { response ->
            val data = response.categoryResponse ?: return@call
            findViewById<TextView>(R.id.tv_category_heading).text = data.heading
            findViewById<TextView>(R.id.tv_category_subheading).text = data.subHeading
            findViewById<ListView>(R.id.lv_categories).apply {
                adapter = ArrayAdapter(this@CategoryActivity, android.R.layout.simple_list_item_1, data.categories.map { it.name })
                // position indexes data.categories directly because the adapter lists the names in
                // the same order.
                setOnItemClickListener { _, _, position, _ -> pick(data.categories[position]) }
            }
        }
    }

    private fun pick(category: Category) {
        call(api.pickChatCategory(JsonObject().apply { addProperty("categoryId", category.id) })) { response ->
            response.categoryResponse?.deeplink?.let { DeeplinkNavigator.navigate(this, it, null) }
            // The screen closes whether or not a deeplink came back.
            finish()
        }
    }

    /**
     * hideLoading runs on both outcomes before the success or error handling, so the indicator
     * never stays up after an answer.
     */
    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        showLoading()
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hideLoading(); onSuccess(it) }, { hideLoading(); showError(it.localizedMessage) }))
    }
}
