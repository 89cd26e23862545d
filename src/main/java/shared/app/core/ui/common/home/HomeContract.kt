package shared.app.core.ui.common.home

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** What a home screen offers its pages and the home data: the apps to block, the organisation, permissions. */
interface HomeContract {
    /** Keeps the apps that may not run while the organisation's videos play (the video player reads them). */
    fun saveBlockedPackages(packages: ArrayList<String>)

    fun getOrganizationDetails(): OrganizationDetails?

    /** The permissions of these that are still to be asked for. */
    fun checkPermissions(vararg permissions: String): Array<String>
}
