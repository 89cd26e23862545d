package co.valmera.app.data.network.env

import android.view.View
import android.widget.RadioButton

/**
 * Selects the clicked environment option (its button id is radioIdBase plus its index): only its radio
 * stays checked and only its verticals stay shown.
 */
class EnvClickListener(
    private val environment: BuildEnvironment,
    private val radioIdBase: Int,
    private val radioButtons: ArrayList<RadioButton>,
    private val containers: ArrayList<View>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val index = view.id - radioIdBase
        environment.config().select(index)
        radioButtons.forEachIndexed { i, button -> button.isChecked = i == index }
        containers.forEachIndexed { i, container -> container.visibility = if (i == index) View.VISIBLE else View.GONE }
    }
}
