/*
 * Lets the user enter a new shipping address or edit an existing one, and sends it to
 * AddAddressViewModel. onCreate reads the optional extras "STATE_ADDRESS" (a JSON list of states)
 * and "EDIT_ADDRESS" (the address to edit), builds the state bottom sheet from that list and
 * starts observing addressResult. Text watchers and the state picker call validateFields, which
 * turns the save button on only when every required field has text; in edit mode, picking a state
 * or toggling the default box turns it on directly. Saving calls updateAddress with the edited
 * address's id, or addAddress otherwise. A successful reply with a valid id is returned to the
 * caller under "ADDRESS_ID" before the screen closes.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import co.valmera.app.databinding.ActivityAddAddressBinding
import co.valmera.app.ui.base.ResourceStatus
import shared.app.core.ui.base.Resource
import app.shared.core.ui.common.utils.isNotNullOrEmpty
import app.shared.core.ui.common.utils.isValid
import app.shared.core.ui.common.utils.asBoolean
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressResponseModel as AddressResponseModel
import app.core.main.ui.common.store.overview.states.StatePickerAdapter
import app.ui.date.AppConstants

class AddAddressActivity : BaseActivity(), AddressTextWatcher.Listener {
    private lateinit var binding: ActivityAddAddressBinding
    private var editAddress: ShipmentAddressModel? = null
    /**
     * Only holds the states parsed from "STATE_ADDRESS"; showStatePicker builds nothing while its
     * states is null.
     */
    private var courseModel = OverViewCourseModel()

    private lateinit var viewModel: AddAddressViewModel
    private var selectedState = States()
    /**
     * Stays null when no states were passed, so tapping the state row then does nothing.
     */
    private var stateDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[AddAddressViewModel::class.java]

        setupToolbar()
        setupListeners()
        // Parsing has to happen before showStatePicker below, which reads courseModel.states once
        // and does not rebuild the sheet later.
        if (intent.hasExtra("STATE_ADDRESS")) {
            val statesType = object : TypeToken<List<States?>?>() {}.type
            val addressStates =
                Gson().fromJson<ArrayList<States>>(intent.getStringExtra("STATE_ADDRESS"), statesType)

            courseModel.states = addressStates
        }
        // populateEditFields runs after setupToolbar, so its edit title replaces the add title set
        // there.
        if (intent.hasExtra("EDIT_ADDRESS")) {
            editAddress = intent.getParcelableExtra("EDIT_ADDRESS")
            populateEditFields()
        }
        showStatePicker()

        observeViewModel()

        binding.btnSave.setOnClickListener { onSaveClicked(it) }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            title = getString(R.string.add_your_address)
            setDisplayHomeAsUpEnabled(true)
        }
        binding.toolbar.setNavigationOnClickListener { navigateBack(it) }
    }

    private fun setupListeners() {
        binding.layoutState.setOnClickListener { onStatePickerClicked(it) }
        addTextWatchers()
    }

    private fun navigateBack(view: View) {
        onBackPressed()
    }

    private fun populateEditFields() {
        editAddress?.let { address ->
            supportActionBar?.title = getString(R.string.edit_your_address)
            binding.etName.setText(address.name)
            binding.etAddress1.setText(address.address1)
            binding.etAddress2.setText(address.address2)
            binding.etLandmark.setText(address.landmark)
            binding.etCity.setText(address.city)
            binding.etPincode.setText(address.pincode?.toString())
            binding.etMobile.setText(address.mobileNumber)
            binding.tvState.setText(address.state)
            // The box is set before its listener is attached, so prefilling does not fire
            // onDefaultCheckChanged; the listener exists only in edit mode.
            binding.cbDefault.isChecked = address.isDefault.asBoolean()
            binding.cbDefault.setOnCheckedChangeListener { buttonView, isChecked -> onDefaultCheckChanged(buttonView, isChecked) }
        }
    }

    private fun onStatePickerClicked(view: View) {
        showStateDialog()
    }

    /**
     * Enables save without running validateFields, so a toggle alone is enough to save an edited
     * address.
     */
    private fun onDefaultCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        binding.btnSave.run {
            isClickable = true
            isEnabled = true
            setBackgroundResource(R.drawable.rounded_blue_corner_bg)
        }
    }

    fun showStateDialog() {
        // The show listener is set each time, before show, so the sheet opens fully expanded
        // rather than at its peek height.
        stateDialog?.setOnShowListener { expandBottomSheet(it) }
        stateDialog?.show()
    }

    private fun expandBottomSheet(dialog: DialogInterface) {
        // design_bottom_sheet is the Material frame that holds the sheet's content; if it is not
        // found, the sheet's state is left unchanged.
        val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = if (bottomSheet == null) null else BottomSheetBehavior.from(bottomSheet)
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun showStatePicker() {
        courseModel.states?.let {
            val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateDialog = BottomSheetDialog(this)

            val rvCountry = view.findViewById<RecyclerView>(R.id.rv_country)
            val ivClose = view.findViewById<ImageView>(R.id.iv_close)
            val btnNext = view.findViewById<Button>(R.id.btn_bottom)
            // The layout's default checkbox and bottom button are hidden, so a tap on a state is
            // the only way to choose one.
            view.findViewById<CheckBox>(R.id.cb_set_def).visibility = View.GONE
            btnNext.visibility = View.GONE

            val adapter = StatePickerAdapter(it, it, null, object : StatePickerAdapter.OnStateClickListener {
                override fun onStateClick(countryResponse: States) {

                    selectedState = countryResponse
                    binding.tvState.setText(countryResponse.name)

                    // In edit mode, picking a state enables save outright; for a new address the
                    // full field check still decides.
                    if (editAddress != null)
                        binding.btnSave.run {
                            isClickable = true
                            isEnabled = true
                            setBackgroundResource(R.drawable.rounded_blue_corner_bg)
                        }
                    else
                        validateFields()

                    stateDialog?.dismiss()
                }
            })
            rvCountry.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rvCountry.adapter = adapter

            ivClose.setOnClickListener { dismissStateDialog(it) }

            stateDialog?.setContentView(view)
        }
    }

    private fun dismissStateDialog(view: View) {
        stateDialog?.dismiss()
    }

    private fun onSaveClicked(view: View) {
        // The checkbox maps to the YES or NO value of AppConstants.ChatOption, not to a Boolean.
        val isDefault = if (binding.cbDefault.isChecked) AppConstants.ChatOption.YES.value else AppConstants.ChatOption.NO.value
        // The state is read from the label, so an edited address keeps its stored state text
        // unless a new one is picked. A pincode that is not a number is sent as none, and the
        // server refuses it.
        val addShipmentAddressModel = AddShipmentAddressModel(binding.etName.text.toString(), binding.etAddress1.text.toString(), binding.etAddress2.text.toString(), binding.etLandmark.text.toString(), binding.etCity.text.toString(), binding.tvState.text.toString(), binding.etPincode.text.toString().toIntOrNull(), binding.etMobile.text.toString(), isDefault)

        // An address passed in to edit is updated by its id; without one, a new address is added.
        editAddress?.let {
            viewModel.updateAddress(addShipmentAddressModel, it.id)
        } ?: viewModel.addAddress(addShipmentAddressModel)
    }

    /**
     * The required fields are name, first address line, city, state label, pincode and mobile; the
     * second line and landmark may be empty. With all six filled and landmark blank, save is
     * enabled; clearing city disables it again and sets the other background.
     */
    override fun validateFields() {
        if (binding.etName.text.toString().isNotNullOrEmpty() && binding.etAddress1.text.toString().isNotNullOrEmpty() && binding.etCity.text.toString().isNotNullOrEmpty() && binding.tvState.text.toString().isNotNullOrEmpty() && binding.etPincode.text.toString().isNotNullOrEmpty() && binding.etMobile.text.toString().isNotNullOrEmpty()) {
            binding.btnSave.run {
                isClickable = true
                isEnabled = true
                setBackgroundResource(R.drawable.rounded_blue_corner_bg)
            }
        } else {
            binding.btnSave.run {
                isClickable = false
                isEnabled = false
                setBackgroundResource(R.drawable.rounded_corner_blue_bg)
            }
        }
    }

    override fun getBaseViewModel(): Any? = viewModel.getPresenter()

    /**
     * Each field gets its own watcher, and each watcher is given this activity as its listener.
     */
    private fun addTextWatchers() {
        binding.etName.addTextChangedListener(AddressTextWatcher(this))
        binding.etAddress1.addTextChangedListener(AddressTextWatcher(this))
        binding.etAddress2.addTextChangedListener(AddressTextWatcher(this))
        binding.etLandmark.addTextChangedListener(AddressTextWatcher(this))
        binding.etCity.addTextChangedListener(AddressTextWatcher(this))
        binding.etPincode.addTextChangedListener(AddressTextWatcher(this))
        binding.etMobile.addTextChangedListener(AddressTextWatcher(this))
    }

    private fun observeViewModel() {
        viewModel.addressResult.observe(this) { resource -> handleAddressResult(resource) }
    }

    private fun handleAddressResult(resource: Resource<*>) {
        // LOADING shows the loader; ERROR only hides it and leaves the form as it was for another
        // try; other statuses are ignored.
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val response = resource.data as AddressResponseModel?
                showMessage(response?.message)
                // The screen closes only when the reply holds an address whose id passes isValid;
                // otherwise it stays open after the message.
                response?.address?.let { address ->
                    if (address.id.isValid()) {
                        val intent = Intent().apply {
                            putExtra("ADDRESS_ID", address.id)
                        }
                        // RESULT_OK carries the id back to the screen that started this one for a
                        // result.
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    companion object {
        /** The extra that carries the saved address's id back. */
        const val ADDRESS_ID = "ADDRESS_ID"
    }
}
