/*
 * Builds one input per field of the VideoTemplateFormModel passed in the intent, each prefilled
 * with its field's value. Create video sends the template, the recipient, the category type and
 * the typed values keyed by field key to VideoApi.createVideo. On success it brings
 * GrowVideosActivity back to the top with a flag saying a video was created, then closes itself.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.data.model.grow.videos.VideoTemplateFormModel
import co.valmera.app.data.network.api.VideoApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A template's form: one input per field, prefilled. "Create video" makes the video on the backend and
 * returns to the grow videos hub, which then shows My videos.
 */
class VideoEditFormActivity : BaseActivity() {

    /**
     * The create request, disposed in onDestroy.
     */
    private var create: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit_form)
        // Without a form the activity closes at once.
        val form = intent.getParcelableExtra<VideoTemplateFormModel>(PARAM_FORM) ?: return finish()
        title = form.title
        val container = findViewById<LinearLayout>(R.id.ll_form_fields)
        // inputs keeps the order of form.fields, which lets the click handler pair each field with
        // its input by index.
        val inputs = form.fields.orEmpty().map { field ->
            EditText(this).apply {
                hint = field.label
                setText(field.value)
                container.addView(this)
            }
        }
        findViewById<Button>(R.id.btn_create_video).setOnClickListener {
            val body = JsonObject().apply {
                addProperty("templateId", form.templateId)
                addProperty("recipientType", form.recipientType)
                addProperty("recipientId", form.recipientId)
                addProperty("categoryType", intent.getStringExtra(PARAM_CATEGORY_TYPE))
                // Each field's key maps to the current text of its input; for example, the field
                // at index 2 reads inputs[2]. If two fields share a key, the later value replaces
                // the earlier one in the JsonObject.
                add("fields", JsonObject().also { fields ->
                    form.fields.orEmpty().forEachIndexed { i, field -> fields.addProperty(field.key, inputs[i].text.toString()) }
                })
            }
            showLoading()
            create = activityComponent.dataManager().api(VideoApi::class.java).createVideo(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    // CLEAR_TOP with SINGLE_TOP closes the activities above an existing
                    // GrowVideosActivity and delivers this intent to it instead of creating a new
                    // one.
                    startActivity(Intent(this, GrowVideosActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("IS_CREATE_VIDEO_API_HIT", true))
                    finish()
                }, {
                    hideLoading()
                    showError(it.localizedMessage)
                })
        }
    }

    override fun onDestroy() {
        // Disposing drops a late response so it does not start the hub from a destroyed activity.
        create?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_FORM = "PARAM_FORM"
        private const val PARAM_CATEGORY_TYPE = "PARAM_CATEGORY_TYPE"

        /** [isEdit] would open an existing video's form; the grow player only makes new ones (false). */
        fun createIntent(context: Context, form: VideoTemplateFormModel, isEdit: Boolean, categoryType: String?): Intent =
            Intent(context, VideoEditFormActivity::class.java)
                .putExtra(PARAM_FORM, form)
                .putExtra(PARAM_CATEGORY_TYPE, categoryType)
    }
}
