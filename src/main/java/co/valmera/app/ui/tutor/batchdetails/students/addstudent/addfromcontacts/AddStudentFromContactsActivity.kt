/*
 * Lets the user pick phone contacts and hands them to AddStudentsFromContactsVM as students,
 * faculty or caretakers, then returns the picked contacts to the caller as StudentBaseModel items.
 * onCreate reads the intent extras into mode flags and a batch code, gives the view model the
 * country code and batch, adds SelectContactsFragment and observes results. The fragment calls
 * back onContactsSelected, which stores the selection and starts one of five view model calls. A
 * SUCCESS result builds the reply from that stored selection and the returned students, adds the
 * view model's name ids and finishes.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.databinding.AddStudentFromContactsBinding
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import app.ui.date.DateUtils2
import co.valmera.mark.R

class AddStudentFromContactsActivity : BaseActivity(), SelectContactsFragment.Listener {
    /**
     * Holds the fragment's last selection; it is read again when the result arrives, and
     * filterExistingStudents removes entries from it in place.
     */
    private var selectedContacts: ArrayList<ContactModel>? = null
    private var isFaculty: Boolean = false
    private var binding: AddStudentFromContactsBinding? = null
    private var batchCode: String? = null
    private var batchId: Int = -1
    private var courseId: Int = -1
    private var isCaretakerEnquiry: Boolean = false
    private var isCaretakerPayment: Boolean = false
    private lateinit var viewModel: AddStudentsFromContactsVM

    private fun observeResults() {
        // ERROR only hides the loader; the activity stays open and no result is set.
        viewModel.results.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    finishWithStudents(resource.data)
                }
                ResourceStatus.ERROR -> hideLoading()
                ResourceStatus.LOADING -> showLoading()
            }
        }
    }

    /**
     * Caretaker payment wins over caretaker enquiry, then faculty, then plain students; the course
     * id is read again from the intent here, with -1 if absent.
     */
    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        this.selectedContacts = selectedContacts
        if (isCaretakerPayment) {
            viewModel.addCaretakerPaymentContacts(selectedContacts)
        } else if (isCaretakerEnquiry) {
            viewModel.addCaretakerEnquiryContacts(selectedContacts)
        } else if (isFaculty) {
            if (intent.hasExtra("param_course_id")) {
                viewModel.addFacultyContactsToCourse(selectedContacts, intent.getIntExtra("param_course_id", -1))
            } else {
                viewModel.addFacultyContacts(selectedContacts)
            }
        } else {
            viewModel.addStudentContacts(selectedContacts)
        }
    }

    private fun finishWithStudents(result: ArrayList<StudentBaseModel>?) {
        val intent = Intent()
        // A null or empty result sends back the whole selection; otherwise only the contacts that
        // match none of the returned students.
        if(result.isNullOrEmpty()) {
            intent.putParcelableArrayListExtra("param_added_students", getContactStudents())
        } else {
            intent.putParcelableArrayListExtra("param_added_students", filterExistingStudents(result))
        }
        intent.putParcelableArrayListExtra("PARAM_ADDED_NAME_ID", viewModel.getAddedNameIds())
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun filterExistingStudents(result: ArrayList<StudentBaseModel>): ArrayList<StudentBaseModel> {
        val addedContacts = arrayListOf<ContactModel>()
        // The `!!` depends on onContactsSelected having stored a selection before any SUCCESS
        // arrives.
        selectedContacts!!.forEach {  contactModel ->
            for (student in result) {
                // Strip spaces and dashes before comparing with the student's number
                val phone = contactModel.mobile.replace(" ","").replace("-","").trim { it <= ' ' }
                // break leaves the inner loop for this contact, so a number shorter than 10
                // characters after stripping is never compared and stays in the reply, e.g.
                // "98-765 43" becomes "9876543" (7).
                if(phone.length < 10) {
                    break
                }
                // Formats the stripped number with the device country code so it can be compared
                // against student.mobile as an exact string.
                val actual = DateUtils2.formatNumber(phone, DateUtils2.getCountryCode(this@AddStudentFromContactsActivity))
                if(actual == student.mobile) {
                    addedContacts.add(contactModel)
                }
            }
        }
        // Changes the stored selection list itself; getContactStudents then builds the reply from
        // what remains.
        selectedContacts?.removeAll(addedContacts)
        return getContactStudents()
    }

    private fun getContactStudents(): ArrayList<StudentBaseModel> {
        val students = arrayListOf<StudentBaseModel>()
        selectedContacts?.forEach {
            students.add(StudentBaseModel(it))
        }
        return students
    }

    private fun initInjection() {
        activityComponent.inject(this)
        // Country code is set before initBatch; batchCode is still null in the caretaker and
        // course modes.
        viewModel.setCountryCode(DateUtils2.getCountryCode(this))
        viewModel.initBatch(batchCode)
    }

    private fun setupToolbar() {
        binding!!.toolbar.apply {
            setNavigationIcon(R.drawable.ic_close_cross)
            setTitleTextColor(ContextCompat.getColor(this@AddStudentFromContactsActivity, R.color.white))
            setSupportActionBar(this)
        }
        // Caretaker modes are checked first, so the flags give the same priority as
        // onContactsSelected.
        if(isCaretakerEnquiry || isCaretakerPayment) {
            supportActionBar?.setTitle(R.string.add_caretaker)
        } else if(isFaculty) {
            supportActionBar?.setTitle(R.string.add_faculty)
        } else {
            supportActionBar?.setTitle(R.string.add_student)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getBaseViewModel(): Any? = viewModel

    private fun showContactsFragment() {
        setupToolbar()
        supportFragmentManager.beginTransaction().apply {
            // The fragment goes on the back stack, but onBackPressed finishes the activity
            // directly, so back never just pops it.
            val fragment = SelectContactsFragment.newInstance(false)
            add(R.id.frame_layout, fragment, SelectContactsFragment.TAG)
                    .addToBackStack(SelectContactsFragment.TAG)
        }.commit()
    }

    override fun onBackPressed() {
        // Ends without setResult, so the caller gets RESULT_CANCELED.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddStudentFromContactsBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        viewModel = ViewModelProvider(this, vmFactory)[AddStudentsFromContactsVM::class.java]

        // Only the first matching branch runs: caretaker extras beat param_course_id, which beats
        // PARAM_BATCH_CODE; with none of them the activity shows an error and returns before the
        // view model or fragment is set up.
        when {
            intent.hasExtra("PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS") ->  isCaretakerEnquiry = true
            intent.hasExtra("PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS") ->  isCaretakerPayment = true
            intent.hasExtra("param_course_id") -> {
                courseId = intent.getIntExtra("param_course_id", -1)
                if(intent.hasExtra("PARAM_ADD_FACULTY")) {
                    isFaculty = true
                }
            }
            else -> {
                when {
                    intent.getStringExtra("PARAM_BATCH_CODE") != null -> {
                        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
                        if(intent.hasExtra("PARAM_ADD_FACULTY")) {
                            isFaculty = true
                        }
                    }
                    else -> {
                        showError(R.string.error)
                        finish()
                        return
                    }
                }
            }
        }
        initInjection()
        showContactsFragment()
        observeResults()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view binding so the destroyed views are not kept.
        binding = null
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

    companion object
}
