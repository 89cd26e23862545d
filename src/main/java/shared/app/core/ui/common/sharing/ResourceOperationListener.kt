package shared.app.core.ui.common.sharing

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity

/** A screen that opens the share dialog for its resources. */
interface ResourceOperationListener {
    /** The permissions sharing needs, from their names. */
    fun getSubscriptions(vararg args: String): Array<String>

    fun getOrganizationDetails(): OrganizationDetails?

    fun getBaseActivity(): BaseActivity
}
