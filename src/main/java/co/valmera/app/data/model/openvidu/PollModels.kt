package co.valmera.app.data.model.openvidu

/** A poll the tutor started in a live class: its question, options and how long it is open (seconds). */
data class CreatedPollData(
    val pollId: Int?,
    val sessionId: Int?,
    val question: String?,
    val duration: Int?,
    val optionList: List<OptionData>?
)

/** A poll option: its [index] and [text]; once results are in, its label [name] ("A.") and [percent]. */
data class OptionData(
    val index: String?,
    var text: String?,
    var name: String? = null,
    var percent: Float? = null,
    var isSelected: Boolean = false
)

/** A student's answer to a poll. */
data class SubmitPollData(
    val pollId: Int?,
    val sessionId: Int?,
    val userId: String,
    val optionIndex: String
)

/** The share of answers an option got, in percent. */
data class PollResultData(
    val index: String?,
    val percent: Float?
)
