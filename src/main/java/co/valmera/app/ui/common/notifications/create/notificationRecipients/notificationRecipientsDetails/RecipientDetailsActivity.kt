/*
 * Lists the tutor's courses or batches for one video template. A tap asks the view model for the
 * template's form for that recipient, and each form that arrives opens the edit-form screen. The
 * list comes from a direct API call that is disposed with the activity. The form result is
 * observed through LiveData tied to this activity's lifecycle.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.grow.adapter.TitleAdapter
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.api.VideoApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.screens.grow.videos.play.GrowVideoPlayViewModel

/**
 * Picks the course or the batch a template video is made for: lists the tutor's courses or batches, and a
 * tap opens the template's form for that recipient.
 */
class RecipientDetailsActivity : BaseActivity() {

    private var load: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipient_details)
        val templateId = intent.getIntExtra(PARAM_TEMPLATE_ID, -1)
        // Any type other than batch, including a missing one, gets the course title, but the raw
        // string is still passed to the view model and the API.
        val type = intent.getStringExtra(PARAM_RECIPIENT_TYPE) ?: "course"
        title = getString(if (type == "batch") R.string.select_batch else R.string.select_course)
        val viewModel = ViewModelProvider(this, vmFactory).get(GrowVideoPlayViewModel::class.java)
        val adapter = TitleAdapter<NameId> { it.name }
        // Each tap starts a fetch; the screen stays open, so a later tap asks for another form.
        adapter.onClick = { viewModel.fetchTemplateForm(templateId, type, it.id) }
        findViewById<RecyclerView>(R.id.rv_recipients).apply {
            layoutManager = LinearLayoutManager(this@RecipientDetailsActivity)
            this.adapter = adapter
        }
        viewModel.getEditFormResult().observe(this) { result ->
            when (result.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // A success without a form model only hides the loading view.
                    result.data?.videoTemplateFormModel?.let {
                        startActivity(VideoEditFormActivity.createIntent(this, it, false,
                            intent.getStringExtra(PARAM_CATEGORY_TYPE)))
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showError(result.error?.localizedMessage)
                }
            }
        }
        // A null data list shows as an empty list.
        load = activityComponent.dataManager().api(VideoApi::class.java).recipients(type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.update(it.data.orEmpty()) }, { showError(it.localizedMessage) })
    }

    override fun onDestroy() {
        load?.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * The keys are private to this class, so callers set these extras through createIntent.
         */
        private const val PARAM_TEMPLATE_ID = "PARAM_TEMPLATE_ID"
        private const val PARAM_RECIPIENT_TYPE = "PARAM_RECIPIENT_TYPE"
        private const val PARAM_CATEGORY_TYPE = "PARAM_CATEGORY_TYPE"

        /** [screen] is "course" or "batch". */
        fun createIntent(context: Context, templateId: Int, screen: String, categoryType: String?): Intent =
            Intent(context, RecipientDetailsActivity::class.java)
                .putExtra(PARAM_TEMPLATE_ID, templateId)
                .putExtra(PARAM_RECIPIENT_TYPE, screen)
                .putExtra(PARAM_CATEGORY_TYPE, categoryType)
    }
}
