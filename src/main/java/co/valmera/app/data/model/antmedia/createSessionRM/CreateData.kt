/*
 * Wraps the created Session in a response and inherits the base response fields.
 */
package co.valmera.app.data.model.antmedia.createSessionRM

import co.valmera.app.data.model.base.BaseResponseModel

data class CreateData(
        val session: Session
) : BaseResponseModel()
