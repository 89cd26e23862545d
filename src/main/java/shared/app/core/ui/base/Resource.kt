package shared.app.core.ui.base

import co.valmera.app.ui.base.ResourceStatus

/** A request's state with its data or its error, as it travels to a screen in a LiveData. */
class Resource<out T>(val status: ResourceStatus, val data: T?, val error: Throwable?) {

    /** A success that carries data. */
    fun isValid() = status == ResourceStatus.SUCCESS && data != null

    companion object {
        @JvmStatic
        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceStatus.LOADING, data, null)

        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(ResourceStatus.SUCCESS, data, null)

        @JvmStatic
        fun <T> error(error: Throwable): Resource<T> = Resource(ResourceStatus.ERROR, null, error)
    }
}
