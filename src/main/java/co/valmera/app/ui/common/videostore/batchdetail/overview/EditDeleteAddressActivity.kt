/*
 * Shows the user's shipment addresses and lets them mark one as default, edit, delete or add one.
 * The chosen address id goes back to the caller as the activity result. onCreate sets up the view
 * model, the toolbar and the list, reads the states JSON and the buy-process flag, starts the
 * fetch and attaches observers. The fetched list is copied into shipmentAddresses, which the
 * adapter callbacks and the save button share. The selection lives only in each entry's isDefault
 * flag. In buy mode, save returns the selected id at once. Otherwise the address is first updated
 * through the view model, and its id is returned once the update succeeds.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.databinding.ActivityEditDeleteAddressBinding
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.shared.core.ui.common.utils.asBoolean
import app.shared.core.ui.common.utils.isValid
import co.valmera.mark.R

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class EditDeleteAddressActivity : BaseActivity(), ShipmentAddressAdapter.AddressListener {
    private lateinit var viewModel: EditDeleteAddressViewModel
    private lateinit var binding: ActivityEditDeleteAddressBinding
    private var courseOverview = GetOverviewModel.OverViewCourseModel()
    private var adapter: ShipmentAddressAdapter? = null
    private var shipmentAddresses = ArrayList<ShipmentAddressModel>()
    private var isBuyProcess = false

    /**
     * When the add or edit screen returns OK, its address id is forwarded as this screen's own
     * result and the screen closes. The id is -1 if the extra is absent. Any other result code
     * leaves the list open.
     */
    private val addressResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val addressId = result.data?.getIntExtra(AddAddressActivity.ADDRESS_ID, -1)
            val intent = Intent()
            intent.putExtra(AddAddressActivity.ADDRESS_ID, addressId)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditDeleteAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(EditDeleteAddressViewModel::class.java)
        setupToolbar()
        setupRecyclerView()
        // The states JSON is parsed into courseOverview.states. The raw string is also passed on
        // unchanged to the add and edit screens.
        if (intent.hasExtra("STATE_ADDRESS")){
            val gson = Gson()
            val type: Type = object : TypeToken<List<GetOverviewModel.States>>() {}.type
            val shipmentList = gson.fromJson<List<GetOverviewModel.States>>(intent.getStringExtra("STATE_ADDRESS"), type)
            courseOverview.states = shipmentList as ArrayList<GetOverviewModel.States>
        }
        // Buy mode hides the default label and relabels the save button. The save handler then
        // returns the selection instead of updating it.
        isBuyProcess = intent.getBooleanExtra("IS_BUY_PROCESS", false)
        if(isBuyProcess){
            binding.tvDefaultLabel.visibility=View.INVISIBLE
            binding.btnSave.text=getString(R.string.save_and_proceed)
        }
        loadAddresses()
        observeViewModel()

        binding.tvAddAddress.setOnClickListener {
            // The add button does nothing unless this screen was started with the states extra.
            if (intent.hasExtra("STATE_ADDRESS")) {
                val intent = Intent(this, AddAddressActivity::class.java)
                intent.putExtra("STATE_ADDRESS", getIntent().getStringExtra("STATE_ADDRESS"))
                addressResultLauncher.launch(intent)
            }
        }

        binding.btnSave.setOnClickListener {
            // Despite its name, this value is a list index, not an address id. It is -1 when no
            // entry is flagged as default.
            val selectedAddressId = findSelectedIndex()
            if (selectedAddressId.isValid()) {
                // While buying, the selected address is handed back; otherwise it is saved as the default
                if (isBuyProcess) {
                    val intent = Intent()
                    intent.putExtra(AddAddressActivity.ADDRESS_ID, shipmentAddresses[selectedAddressId].id)
                    setResult(RESULT_OK, intent)
                    finish()
                    return@setOnClickListener
                }
                // Copies the selected entry's fields, including its isDefault flag, into the
                // request model. The screen is closed later by the update observer, not here.
                shipmentAddresses[selectedAddressId].run {
                    val addShipmentAddressModel = AddShipmentAddressModel(
                        name,
                        address1,
                        address2,
                        landmark,
                        city,
                        state,
                        pincode,
                        mobileNumber,
                        isDefault
                    )
                    viewModel.updateShipmentAddress(addShipmentAddressModel, shipmentAddresses[selectedAddressId].id)
                }
                } else {
                    // With no default selected, save reports a cancelled result and closes.
                    setResult(RESULT_CANCELED, Intent())
                    finish()
                }
            }


        }

        override fun getBaseViewModel(): Any? {
            return viewModel.getProgressState()
        }



        private fun loadAddresses() {
            viewModel.fetchShipmentAddresses()
        }



    // Index of the address marked as default, or -1 if none is
    private fun findSelectedIndex(): Int {
        var selectedId = -1
        shipmentAddresses.forEachIndexed { index, shipmentAddressModel ->
            if (shipmentAddressModel.isDefault.asBoolean()) {
                selectedId = index
            }
        }
        return selectedId
    }


    /**
     * Editing reuses the same launcher, so a successful edit also closes this screen with the
     * returned id.
     */
    override fun onEditAddress(shipmentAddressModel: ShipmentAddressModel) {
        val intent = Intent(this, AddAddressActivity::class.java)
        intent.putExtra("EDIT_ADDRESS", shipmentAddressModel)
        intent.putExtra("STATE_ADDRESS", getIntent().getStringExtra("STATE_ADDRESS"))

        addressResultLauncher.launch(intent)
    }

    private fun observeViewModel() {
        viewModel.getShipmentAddressList().observe(this, Observer {
            val result = it
            when (result.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val addresses = result.data
                    addresses?.let {
                        // The list is replaced wholesale so that positions used by save, delete
                        // and selection match the adapter's rows. A success with null data leaves
                        // the current list untouched.
                        shipmentAddresses.clear()
                        shipmentAddresses.addAll(it)
                        adapter?.updateList(addresses)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        })

        viewModel.getDeleteAddressResponse().observe(this, Observer {
            val result = it
            when (result.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(result.data)
                    // After a delete succeeds, the list is fetched again so that the indexes
                    // refresh.
                    viewModel.fetchShipmentAddresses()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        })

        viewModel.getUpdateAddressResponse().observe(this, Observer {
            val result = it
            when (result.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(result.data?.message)
                    val data = result.data?.shipmentAddress
                    data?.let { model ->
                        if (model.id.isValid()) {
                            val intent = Intent()
                            intent.putExtra(AddAddressActivity.ADDRESS_ID, model.id)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        })
    }

    private fun setupRecyclerView() {
        binding.rvAddresses.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@EditDeleteAddressActivity)
            // Inside apply, adapter refers to the RecyclerView's property. The also block stores
            // the same instance in the activity's field so that the observers can push lists into
            // it.
            adapter = ShipmentAddressAdapter(ArrayList(), this@EditDeleteAddressActivity).also {
                this@EditDeleteAddressActivity.adapter = it
            }
        }

    }

    override fun showDeleteDialog(position: Int) {
        val title = getString(R.string.delete_address)
        val message = getString(R.string.are_you_sure_wanna_delete_address)
        val buttonText = getString(R.string.yes_delete)
        // The delete runs only on the positive button. The adapter position is passed as is to
        // deleteShipmentAddress.
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_close_cross_red_circle,
            title,
            message,
            buttonText,
            object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(requestCode: Int) {
                    viewModel.deleteShipmentAddress(position)
                }

                override fun onNegativeClick(requestCode: Int) {}
            },
            false
        ).show()

    }

    private fun setupToolbar() {
        with(binding.toolbar) {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(binding.toolbar)
            supportActionBar?.apply {
                setTitle(getString(R.string.select_address))
                setDisplayHomeAsUpEnabled(true)
            }
            // The toolbar's back arrow behaves like the system back action.
            setNavigationOnClickListener { onBackPressed() }
        }
    }

    companion object {

    }

    @SuppressLint("NotifyDataSetChanged")
    override fun setSelectedPosition(position: Int) {
        shipmentAddresses.forEach {
            it.isDefault = 0
        }
        shipmentAddresses[position].isDefault = 1
        adapter?.notifyDataSetChanged()
    }
}
