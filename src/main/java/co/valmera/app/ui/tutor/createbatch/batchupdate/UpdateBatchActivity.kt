/*
 * Adds one subject to the batch the caller passed in, then returns that batch to the caller. The
 * subject name is checked for blankness and sent with the batch code through the tests API on an
 * I/O thread. On success the activity sets its result and closes; a failure only shows the error
 * and keeps the screen open.
 */
package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.api.TestsApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A batch's details (extra param_batch_details): here, the subjects it teaches. Adding one ends the
 * screen with RESULT_UPDATED and the batch.
 */
class UpdateBatchActivity : BaseActivity() {

    private var call: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_batch)
        // Without the batch extra the screen closes at once with no result set; finish() returns
        // Unit, which is why it can stand after the elvis as the value returned.
        val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details") ?: return finish()
        title = batch.name
        findViewById<TextView>(R.id.tv_update_batch_name).text = batch.name
        val subject = findViewById<EditText>(R.id.et_update_batch_subject)
        findViewById<TextView>(R.id.btn_update_batch_save).setOnClickListener {
            if (subject.text.isBlank()) return@setOnClickListener showError(R.string.tests_enter_subject)
            call = activityComponent.dataManager().api(TestsApi::class.java)
                .addSubject(batch.batchCode, JsonObject().apply { addProperty("name", subject.text.toString().trim()) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The batch sent back is the one that came in, unchanged, so the caller learns
                    // of the new subject only through the result code.
                    setResult(RESULT_UPDATED, Intent().putExtra("param_batch_details", batch))
                    finish()
                }, { showError(it.localizedMessage) })
        }
    }

    override fun onDestroy() {
        // Disposing here stops a late response from setting a result on an activity that is
        // already gone, and from finishing it.
        call?.dispose()
        super.onDestroy()
    }

    companion object {
        const val RESULT_UPDATED = 12311
    }
}
