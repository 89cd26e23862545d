/*
 * Screen that shows build details and lets the user pick a network environment option and, within
 * it, one URL for each vertical. bindBuildInfo fills the header and wires the buttons. The first
 * reveal builds the option list once from environment.config(). Checking a URL button writes its
 * index into that vertical through selectIndex. Update and restore both log the user out through
 * the view model with a purpose string. The observed result then saves the config (for update) and
 * restarts the app. onCreate must inflate the binding, inject, and create the view model before
 * bindBuildInfo runs.
 */
package co.valmera.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.network.env.BuildEnvironment
import co.valmera.app.data.network.env.BuildInfoViewModel
import co.valmera.app.data.network.env.EnvClickListener
import co.valmera.app.data.network.env.EnvUtils
import co.valmera.app.data.network.env.EventResult
import co.valmera.app.data.network.env.Vertical
import co.valmera.app.databinding.ActivityBuildInfoBinding
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.utils.build.BuildVersion
import co.valmera.app.ui.utils.extensions.getVisibility
import co.valmera.app.ui.utils.extensions.restartApp
import co.valmera.app.ui.utils.extensions.toast
import co.valmera.mark.R
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import shared.app.core.ViewIds
import timber.log.Timber

class ValmeraBuildInfo : BaseActivity() {

    /**
     * Both lateinit fields are assigned in onCreate; any method reached before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: BuildInfoViewModel
    private lateinit var binding: ActivityBuildInfoBinding

    @Inject
    lateinit var environment: BuildEnvironment

    /**
     * These purpose strings go to logoutUser and come back through result.purpose(); onSaveResult
     * matches on them, so they must stay identical in both places.
     */
    private val updateAction = "UPDATE"
    private val purposeDelete = "DELETE"

    /**
     * Option radio buttons get ids radioIdBase + index, so option 2 gets 19832; the same base is
     * handed to every EnvClickListener.
     */
    private val radioIdBase = 19830
    private val containerIdBase = 29830

    /**
     * Filled by buildEnvViews and shared by reference with every EnvClickListener, so all
     * listeners see the complete list once the loop ends.
     */
    private val radioButtons = ArrayList<RadioButton>()
    /**
     * Stops a second reveal from appending duplicate rows to llEnvContainer, because the section
     * is only hidden, never cleared.
     */
    private var envListBuilt = false

    /**
     * Disabling the show button leaves onHideEnvClick as the only way to enable it again.
     */
    fun onRevealEnvClick(view: View) {
        binding.layoutEnvSection.visibility = View.VISIBLE
        buildEnvViews(environment)
        view.isEnabled = false
        binding.scrollView.scrollTo(0, binding.btHideEnv.bottom)

    }

    fun onHideEnvClick(view: View) {
        binding.layoutEnvSection.visibility = View.GONE
        binding.btShowEnv.isEnabled = true
    }

    fun onUpdateClick(view: View) {
        viewModel.logoutUser(updateAction)
    }

    fun onRestoreClick(view: View) {
        // Nothing is deleted unless the user taps Yes before the snackbar times out.
        Snackbar.make(binding.btDeleteSave, "Confirm Restore ?", Snackbar.LENGTH_LONG)
                .setAction("Yes") {
                    onDeleteConfirmed(it)
                }
                .show()
    }

    fun onDeleteConfirmed(view: View) {
        toast("Successfully deleted config file ${environment.deleteSavedConfig()}")
        // The restart does not happen here; it waits for the observed save result to come back
        // successful.
        viewModel.logoutUser(purposeDelete)
    }

    fun onSaveResult(result: EventResult) {
        // Failed results are ignored, so the app stays open; both purposes end in restartApp.
        if (result.isSuccessful()) {
            when (result.purpose()) {
                updateAction -> {
                    Timber.e("Saving Config: \n${environment.config()}")
                    // Stores a copy of the config as currently edited through selectIndex calls.
                    environment.updateConfig(environment.config().copy())
                    toast("Saved Updated Config!")
                }

                purposeDelete -> {
                }
            }
            restartApp(this)
        }
    }

    /**
     * Enables or disables every URL button in the given groups, so only the selected option's URLs
     * can be picked.
     */
    fun toggleRadioGroups(dependentRadioGroups: List<RadioGroup>, button: CompoundButton, b: Boolean) {
        dependentRadioGroups.forEach { radioGroup ->
            (0 until radioGroup.childCount).forEach { i ->
                (radioGroup.getChildAt(i) as RadioButton).isEnabled = b
            }
        }
    }

    fun onVerticalChecked(offset: Int, environment: BuildEnvironment, button: CompoundButton, b: Boolean) {
        (button.tag as Vertical).let { vertical ->
            if (b) {
                // Subtracting the vertical's random base gives the URL index: with a base of 1200,
                // button id 1202 selects index 2. Unchecking also calls this method but only logs.
                vertical.selectIndex(button.id - offset)
            }
            Timber.e("Config: \n$vertical\n" +
                    "Complete == \n${environment.config()}")
        }
    }

    // Random base for the ids of the generated url radio buttons
    fun randomOffset() = (Math.random() * 30000.0).toInt()

    fun bindBuildInfo() {
        Timber.e("ENV: BuildInfo $environment")
        binding.tvAppInfo.text = "${viewModel.component().appName()} - ${viewModel.component().appVersion()} | " +
                environment.info().name()
        binding.tvVersionCode.text = "17"
        binding.tvVersionName.text = "1.4.34.1"
        binding.tvHost.text = EnvUtils.hostText(environment.info())
        binding.tvDetail.text = EnvUtils.detailText(environment.info())
        binding.tvExtra.text = EnvUtils.extraText(environment.info())
        binding.tvBuildVersion.text = BuildVersion.current()
        binding.btShowEnv.setOnClickListener { onRevealEnvClick(it) }
        binding.btHideEnv.setOnClickListener { onHideEnvClick(it) }
        binding.btUpdateSave.setOnClickListener { onUpdateClick(it) }
        binding.btDeleteSave.setOnClickListener { onRestoreClick(it) }
        // Observing with this activity ties result delivery to its lifecycle.
        viewModel.saveResult().observe(this) { saveResult -> onSaveResult(saveResult) }
    }

    override fun getBaseViewModel(): ActivityComponent {
        return viewModel.component()
    }

    /**
     * For each option it inflates a row; for each vertical, a group of URL buttons. Initial check,
     * enabled and visible states come from the config's selected indices.
     */
    fun buildEnvViews(environment: BuildEnvironment) {
        if (envListBuilt) {
            return
        }
        radioButtons.clear()
        val containers = ArrayList<View>()
        for ((index, option) in environment.config().options().withIndex()) {
            val view = LayoutInflater.from(this).inflate(R.layout.item_single_env, binding.llEnvContainer, false)
            val checked = environment.config().selectedIndex() == index
            view.findViewById<RadioButton>(ViewIds.rb_name).text = option.name()
            view.findViewById<RadioButton>(ViewIds.rb_name).tag = option
            view.findViewById<RadioButton>(ViewIds.rb_name).isChecked = checked
            radioButtons.add(view.findViewById<RadioButton>(ViewIds.rb_name))
            containers.add(view.findViewById<LinearLayout>(ViewIds.ll_vertical_container))
            val verticalRadioGroups = ArrayList<RadioGroup>()
            for ((position, vertical) in option.verticals().withIndex()) {
                val verticalView = LayoutInflater.from(this).inflate(
                        R.layout.item_single_vertical,
                        view.findViewById<LinearLayout>(ViewIds.ll_vertical_container),
                        false
                )
                // position restarts at 0 for each option's verticals.
                verticalView.id = containerIdBase + position
                verticalView.findViewById<TextView>(ViewIds.tv_name).text = vertical.name()
                // One base per vertical, captured by that vertical's listener so button ids map
                // back to URL indices.
                val baseOffset = randomOffset()
                val checkedChangeListener = CompoundButton.OnCheckedChangeListener { button, b ->
                    onVerticalChecked(baseOffset, environment, button, b)
                }
                vertical.urls().forEachIndexed { idx, url ->
                    val btn = RadioButton(verticalView.context)
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    btn.layoutParams = params
                    btn.textSize = 14f
                    btn.id = baseOffset + idx
                    btn.text = url
                    btn.isChecked = vertical.selectedIndex() == idx
                    // The listener is attached after isChecked is set on the line above, so
                    // building the views does not call selectIndex.
                    btn.setOnCheckedChangeListener(checkedChangeListener)
                    btn.tag = vertical
                    // URL buttons start enabled only under the selected option; the rb_name
                    // listener set below toggles them afterwards.
                    btn.isEnabled = checked
                    verticalView.findViewById<RadioGroup>(ViewIds.rg_url_group).addView(btn)
                }
                verticalRadioGroups.add(verticalView.findViewById<RadioGroup>(ViewIds.rg_url_group))
                view.findViewById<LinearLayout>(ViewIds.ll_vertical_container).addView(verticalView)
            }
            view.findViewById<RadioButton>(ViewIds.rb_name).setOnCheckedChangeListener { button, b ->
                toggleRadioGroups(verticalRadioGroups, button, b)
            }
            // containers is still growing at this point; each listener holds the same list,
            // complete after the loop.
            view.findViewById<RadioButton>(ViewIds.rb_name).setOnClickListener(EnvClickListener(environment, radioIdBase, radioButtons, containers))
            view.findViewById<RadioButton>(ViewIds.rb_name).id = radioIdBase + index
            // Only the selected option's verticals start visible.
            view.findViewById<LinearLayout>(ViewIds.ll_vertical_container).visibility = getVisibility(checked)
            binding.llEnvContainer.addView(view)
        }
        envListBuilt = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuildInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must come before environment is read below.
        getActivityComponent().inject(this)
        // finish() only schedules closing, so the view model setup and binding below still run in
        // this call.
        if (!BuildEnvironment.Checker.isEnabled(application)) {
            finish()
        }
        viewModel = ViewModelProvider(this, vmFactory)[BuildInfoViewModel::class.java]
        bindBuildInfo()
    }
}
