/*
 * Shows a course's resell permissions, one CheckBox each, checked when a permission's status is 1.
 * On Done it writes each box back into its model as status 1 or 0, returns the list under the same
 * extra key with RESULT_OK, and finishes. The boxes list and the permissions list share indices.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/**
 * The resell permissions of a course (PARAM_PERMISSIONS_LIST), one checkbox each. Done ends the screen
 * with RESULT_OK and the list as ticked (status 1 allowed, 0 not).
 */
class CourseResellPermissionsActivity : BaseActivity() {

    companion object {
        /**
         * onCreate reads the list back as ResellPermissionModel, so callers should pass models of
         * that type.
         */
        fun createIntent(
            context: Context, courseId: Int, courseName: String, subtitle: String,
            permissions: ArrayList<out Parcelable>, type: Int
        ): Intent = Intent(context, CourseResellPermissionsActivity::class.java)
            .putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", permissions)
            .putExtra("PARAM_TYPE", type)
            .putExtra("PARAM_COURSE_ID", courseId)
            .putExtra("PARAM_COURSE_NAME", courseName)
            .putExtra("PARAM_SUBTITLE", subtitle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_resell_permissions)
        title = intent.getStringExtra("PARAM_COURSE_NAME")
        findViewById<TextView>(R.id.tv_permissions_subtitle).text = intent.getStringExtra("PARAM_SUBTITLE")
        // A missing list becomes empty: no boxes are shown, and Done returns an empty list.
        val permissions = intent.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST") ?: arrayListOf()
        val list = findViewById<LinearLayout>(R.id.ll_permissions)
        // map keeps the order, so boxes[i] belongs to permissions[i].
        val boxes = permissions.map { permission ->
            CheckBox(this).apply {
                text = permission.label
                // Any status other than 1 shows unchecked and comes back as 0; for example, status
                // 2 returns 0 if left unticked.
                isChecked = permission.status == 1
                list.addView(this)
            }
        }
        findViewById<Button>(R.id.btn_permissions_done).setOnClickListener {
            // Changes the received models in place before returning them.
            permissions.forEachIndexed { i, permission -> permission.status = if (boxes[i].isChecked) 1 else 0 }
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", permissions))
            finish()
        }
    }
}
