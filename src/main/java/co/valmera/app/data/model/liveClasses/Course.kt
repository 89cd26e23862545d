/*
 * Holds a course's id, name and subscriber count; only subscribers is mutable.
 */
package co.valmera.app.data.model.liveClasses

data class Course(
    val id: Int? = -1,
    val name: String? = "",
    var subscribers: Int? = -1
)
