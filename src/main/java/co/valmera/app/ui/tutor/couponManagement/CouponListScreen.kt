package co.valmera.app.ui.tutor.couponManagement

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import co.valmera.app.data.network.api.CouponApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The coupon screens that only list things, in their plainest form: a title and the lines of one of the
 * backend's coupon lists (of the coupon in extra PARAM_COUPON_CODE), and an optional action button.
 */
abstract class CouponListScreen(private val list: String, private val title: Int) : BaseActivity() {

    protected val couponCode: String? get() = intent.getStringExtra("PARAM_COUPON_CODE")
    protected val api: CouponApi get() = activityComponent.dataManager().api(CouponApi::class.java)
    protected var items = ArrayList<JsonObject>()
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_list)
        setTitle(title)
        loading = api.list(list, couponCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                items = answer.data ?: ArrayList()
                findViewById<ListView>(R.id.lv_coupon_items).adapter =
                    ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.get("text").asString })
            }, { showError(it.localizedMessage) })
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    /** Shows the action button with its text and what it does. */
    protected fun showAction(text: Int, action: () -> Unit) {
        findViewById<Button>(R.id.btn_coupon_action).apply {
            visibility = View.VISIBLE
            setText(text)
            setOnClickListener { action() }
        }
    }
}
