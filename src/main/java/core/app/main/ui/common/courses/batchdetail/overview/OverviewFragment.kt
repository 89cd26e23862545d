/*
 * Fills a course's overview tab from two chained requests: the overview, kept in course, then the
 * course's coupons. The buy button and the state row read isBought, which combines the argument
 * with the loaded metadata, so they switch once the overview has arrived. Clicks and an applied
 * coupon are passed to the activity through OverviewListener. The loading flag covers the whole
 * chain and is reset in doFinally on both success and failure.
 */
package core.app.main.ui.common.courses.batchdetail.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.ui.date.ErrorLogger
import app.ui.date.ShareUtils
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.api.StoreApi
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/**
 * A course's overview tab: name, description, price, the coupon that applies and the billing state, with the
 * buy button (or, once bought, the way to the content). Its host is the [OverviewListener].
 */
class OverviewFragment : BaseFragment() {

    /** What the overview asks of the course page. */
    interface OverviewListener {
        fun placeOrder()
        fun showStateDialog()
        fun onCouponApplied(couponApplied: Int, couponCode: String?)
        fun showContentTab()
        fun openEditCourse()
        fun onTabContentClicked(eventName: String, isCouponRemoved: Boolean)
        fun onSocialLinkSelected(socialLinks: GetOverviewModel.SocialLinks?)
    }

    private var course: GetOverviewModel.OverViewCourseModel? = null
    private val disposables = CompositeDisposable()
    private var loading = false
    /**
     * A getter, so it follows the current activity and is null while the fragment is detached or
     * the host is not a listener.
     */
    private val listener get() = activity as? OverviewListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_overview_state).setOnClickListener { listener?.showStateDialog() }
        view.findViewById<Button>(R.id.btn_overview_buy).setOnClickListener {
            // isBought is read at tap time, so the button acts on the latest overview even if its
            // label was set earlier.
            if (isBought()) listener?.showContentTab() else listener?.placeOrder()
        }
        // Loads as soon as the view exists; reloadOverviewData runs the same chain again.
        loadData()
    }

    override fun isLoading() = loading

    override fun loadData() {
        super.loadData()
        val api = getActivityComponent().dataManager().api(StoreApi::class.java)
        val courseId = requireArguments().getInt(PARAM_COURSE_ID)
        // Set before the request and cleared in doFinally, so isLoading reports true for both
        // requests of the chain.
        loading = true
        // flatMap starts the coupons request only after the overview answer; course is set on the
        // io thread before show reads it on the main thread.
        disposables.add(api.overview(courseId).flatMap { overview ->
            course = overview.data?.overViewCourseModel
            // Its answer, not the overview, is what the subscriber receives below.
            api.coupons(courseId, null)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = false }
            .subscribe({ coupons ->
                show()
                // show has already filled the page from course; a coupon is shown and reported
                // only when the course is not bought and the label has a code.
                val label = coupons.data?.label
                if (!isBought() && label?.code != null) {
                    view?.findViewById<TextView>(R.id.tv_overview_coupon)?.text = getString(R.string.store_coupon_applied, label.code)
                    // Replaces the button text that show just set; a later reload calls show
                    // again, which puts back the buy-now text.
                    view?.findViewById<Button>(R.id.btn_overview_buy)?.text = label.submitButton?.text
                    // 1 marks an applied coupon; the presenter's onStateConfirmed adds the code to
                    // the order only for that value.
                    listener?.onCouponApplied(1, label.code)
                }
            }, { handleError(it.localizedMessage) }))
    }

    /** Reloads the overview (after a change to the course). */
    fun reloadOverviewData() = loadData()

    fun onStateChanged(state: GetOverviewModel.States) {
        // Only the label changes; the chosen state is not stored in this fragment.
        view?.findViewById<TextView>(R.id.tv_overview_state)?.text = getString(R.string.store_billing_state, state.name)
    }

    /** Shares the course's link on WhatsApp. */
    fun shareCourse(name: String?) {
        // Nothing happens before the overview has loaded or when it has no social links.
        val links = course?.socialLinks ?: return
        ShareUtils.getInstance().shareToApp(requireActivity(), "com.whatsapp", links.copyUrl, name)
    }

    fun copyLink() {
        // The toast follows the copy in every case, including before the overview has loaded.
        ErrorLogger.copyToClipboard(requireContext(), course?.socialLinks?.copyUrl)
        showToast(R.string.copied_to_clipboard)
    }

    /**
     * True if the caller passed true, or if the loaded metadata has isPurchased or isOwn equal to
     * 1; before the overview arrives only the argument counts.
     */
    private fun isBought() = requireArguments().getBoolean(PARAM_IS_PURCHASED) ||
            course?.metadata?.isPurchased == 1 || course?.metadata?.isOwn == 1

    private fun show() {
        // Returns when the view is gone, since the answer can arrive after the view was destroyed.
        val root = view ?: return
        val details = course?.details
        root.findViewById<TextView>(R.id.tv_overview_name).text = details?.name
        root.findViewById<TextView>(R.id.tv_overview_description).text = details?.description
        // The amount is divided by 100.0 before formatting, so 49900 becomes 499.0; a missing
        // price shows as 0.
        root.findViewById<TextView>(R.id.tv_overview_price).text =
            getString(R.string.store_price, (course?.priceDetails?.totalPayableAmount ?: 0L) / 100.0)
        // The billing state row is hidden once the course counts as bought.
        root.findViewById<TextView>(R.id.tv_overview_state).visibility = if (isBought()) View.GONE else View.VISIBLE
        root.findViewById<Button>(R.id.btn_overview_buy).setText(if (isBought()) R.string.store_go_to_content else R.string.store_buy_now)
    }

    override fun onDestroy() {
        // Drops pending requests so no answer reaches a destroyed fragment; clear, unlike dispose,
        // leaves the container usable.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_IS_PURCHASED = "PARAM_IS_PURCHASED"

        fun newInstance(courseId: Int, isPurchased: Boolean) = OverviewFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_COURSE_ID, courseId)
                putBoolean(PARAM_IS_PURCHASED, isPurchased)
            }
        }
    }
}
