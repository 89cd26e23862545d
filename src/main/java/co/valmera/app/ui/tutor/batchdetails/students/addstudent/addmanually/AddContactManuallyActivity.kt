/*
 * A form for one name and mobile number that either adds it as a student through
 * AddStudentsFromContactsVM or uses it to update an existing student, and returns the entry to the
 * caller as a StudentBaseModel list. onCreate requires a batch code and an add type in the intent,
 * then creates the view model, sets up views and starts observing, in that order. The button runs
 * submitContact, which validates the fields and starts the view model call; the SUCCESS observer
 * replies with the entry and finishes.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.databinding.AddContactManuallyBinding
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentsFromContactsVM
import app.ui.date.DateUtils2
import co.valmera.mark.R

class AddContactManuallyActivity : BaseActivity() {
    lateinit var viewModel: AddStudentsFromContactsVM
    var binding: AddContactManuallyBinding? = null
    /**
     * Rebuilt on each valid submit and holds that single entry; the observer reads it when a
     * SUCCESS arrives.
     */
    var contacts: ArrayList<ContactModel>? = null
    var batchCode: String? = null
    // 4 adds a student, 5 a parent
    var addType = 0

    private fun setupViews() {
        setupToolbar()
        // Any add type other than 4 gets the parent label.
        if(addType == 4) {
            binding!!.nextBT.setText(R.string.add_student)
        } else {
            binding!!.nextBT.setText(R.string.add_parent)
        }
        setupClickListeners()
    }

    private fun setupClickListeners() {
        binding!!.nextBT.setOnClickListener{ submitContact() }
    }

    private fun observeViewModel() {
        viewModel.results.observe(this) { resource ->
            when (resource.status) {
                // The same reply is sent whether the call was an add or an update.
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val intent = Intent()
                    intent.putParcelableArrayListExtra("param_added_students", getContactStudents())
                    setResult(RESULT_OK, intent)
                    finish()
                }
                ResourceStatus.ERROR -> hideLoading()
                ResourceStatus.LOADING -> showLoading()
            }
        }
    }

    private fun submitContact() {
        hideKeyboard()
        when {
            // Checks run in order: either field empty, then name shorter than 3 characters, then
            // mobile not exactly 10 characters; e.g. "+919876543210" is 13 characters and is
            // rejected, because the text is not stripped.
            TextUtils.isEmpty(binding!!.nameET.text) || TextUtils.isEmpty(binding!!.mobileET.text) ->
                showMessage(getString(R.string.name_mobile_cannot_empty))

            binding!!.nameET.text.length < 3 -> showMessage(getString(R.string.name_should_be_at_least_3_char))
            binding!!.mobileET.text.length != 10 -> showMessage(getString(R.string.mobile_number_should_be_10))
            else ->{
                contacts = ArrayList()
                val model  = ContactModel()
                model.name = binding!!.nameET.text.toString()
                model.mobile = binding!!.mobileET.text.toString()
                contacts?.add(model)
                // For non-4 types the update only starts when param_student_id is non-zero;
                // otherwise nothing is sent, no loader shows and the form stays open.
                if(addType == 4) {
                    contacts?.let { viewModel.addStudentContacts(contacts = it) }
                } else if (intent.getIntExtra("param_student_id",0) != 0){
                    viewModel.updateStudent(model, studentId = intent.getIntExtra("param_student_id",0))
                }
            }
        }
    }

    private fun getContactStudents(): ArrayList<StudentBaseModel> {
        val students = arrayListOf<StudentBaseModel>()
        this@AddContactManuallyActivity.contacts?.forEach {
            students.add(StudentBaseModel(it))
        }
        return students
    }


    private fun initViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[AddStudentsFromContactsVM::class.java]
        viewModel.setCountryCode(DateUtils2.getCountryCode(this))
        // batchCode is already known to be non-null here, since onCreate only calls this after
        // checking it.
        viewModel.initBatch(batchCode)
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_close_cross)
            setSupportActionBar(this)
        }
        // The title is parent only for type 5, while the button says parent for every type except
        // 4.
        if(addType == 5) {
            supportActionBar?.setTitle(R.string.add_parent)
        } else {
            supportActionBar?.setTitle(R.string.add_student)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getBaseViewModel(): Any? = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddContactManuallyBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        when {
            // Both extras must be present, so the default 4 for param_add_type is only used if the
            // extra holds no int.
            intent!= null && intent.getStringExtra("PARAM_BATCH_CODE") != null && intent.hasExtra("param_add_type") -> {
                batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                addType = intent.getIntExtra("param_add_type", 4)
                initViewModel()
                setupViews()
                observeViewModel()
            }

            else -> {
                // Finishes before any view model or observer is set up.
                showError(getString(R.string.error))
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
