/*
 * Shows the announcement passed in and asks the view model whether editing is allowed. Save and
 * delete requests go through the view model. The activity observes the view model's two results
 * and, on success, finishes with the matching code and the returned item.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.mark.R
import shared.app.core.ui.base.Resource

/**
 * One announcement (extra param_notice_item) of a batch or a course. A tutor may edit its text, which
 * answers RESULT_UPDATED, or delete it, which answers RESULT_DELETED; both return the item.
 */
class AnnouncementPreviewActivity : BaseActivity() {

    companion object {
        const val RESULT_UPDATED = 767
        const val RESULT_DELETED = 768
    }

    private lateinit var viewModel: AnnouncementPreviewViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen closes before any layout is set when no item is passed.
        val item = intent.getParcelableExtra<NoticeHistoryItem>("param_notice_item") ?: return finish()
        setContentView(R.layout.activity_announcement_preview)
        viewModel = ViewModelProvider(this, vmFactory).get(AnnouncementPreviewViewModel::class.java)
        title = item.title
        val message = findViewById<EditText>(R.id.et_announcement_message)
        message.setText(item.description)
        val canEdit = viewModel.canEdit()
        message.isEnabled = canEdit
        val save = findViewById<Button>(R.id.btn_save_announcement)
        val delete = findViewById<Button>(R.id.btn_delete_announcement)
        save.visibility = if (canEdit) View.VISIBLE else View.GONE
        // Delete follows save's visibility, so both buttons appear only when canEdit is true.
        delete.visibility = save.visibility
        save.setOnClickListener {
            val text = message.text.toString().trim()
            // The text is trimmed, and a blank message is rejected here without sending any
            // request.
            if (text.isEmpty()) showError(R.string.announcement_message_required) else viewModel.update(item, text)
        }
        delete.setOnClickListener { viewModel.delete(item) }
        // Both results are observed in onCreate. LiveData hands its latest value to a new
        // observer, so a success that arrives while the screen is being recreated still finishes
        // it.
        finishWith(viewModel.getUpdated(), RESULT_UPDATED)
        finishWith(viewModel.getDeleted(), RESULT_DELETED)
    }

    private fun finishWith(result: LiveData<Resource<NoticeHistoryItem>>, resultCode: Int) {
        result.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The item sent back is the one from the response, not the local copy.
                    setResult(resultCode, Intent().putExtra("param_notice_item", it.data))
                    finish()
                }
                // On an error the screen stays open, so the user can try again.
                ResourceStatus.ERROR -> { hideLoading(); showError(it.error?.localizedMessage) }
            }
        }
    }
}
