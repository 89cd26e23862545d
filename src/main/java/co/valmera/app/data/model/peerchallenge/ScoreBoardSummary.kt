package co.valmera.app.data.model.peerchallenge

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** The peer-challenge card of a test result: its title and the scoreboard. */
class ScoreBoardSummary(
    @SerializedName("title") val title: String? = null,
    @SerializedName("scoreboardCard") val scoreboardCard: ScoreBoardCard? = null,
)

/**
 * The student's standing in the challenges (info: rank, info2: points, footer: all challenges), or,
 * without any, a heading and a call to action.
 */
class ScoreBoardCard(
    @SerializedName("heading") val heading: String? = null,
    @SerializedName("headingColor") val headingColor: String? = null,
    @SerializedName("backgroundUrl") val backgroundUrl: String? = null,
    @SerializedName("cta") val cta: Cta? = null,
    @SerializedName("info") val info: Info? = null,
    @SerializedName("info2") val info2: Info? = null,
    @SerializedName("footer") val footer: Footer? = null,
) {
    class Info(
        @SerializedName("icon") val icon: String? = null,
        @SerializedName("heading") val heading: String? = null,
        @SerializedName("subHeading") val subHeading: String? = null,
    )

    class Cta(
        @SerializedName("text") val text: String? = null,
        @SerializedName("textColor") val textColor: String? = null,
        @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
    )

    class Footer(
        @SerializedName("leftIcon") val leftIcon: String? = null,
        @SerializedName("rightIcon") val rightIcon: String? = null,
        @SerializedName("text") val text: String? = null,
        @SerializedName("textColor") val textColor: String? = null,
        @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
    )
}

/** A line with an icon and a link; [how] holds the points of a won, lost and unanswered challenge. */
class FooterCard(
    @SerializedName("text") val text: String? = null,
    @SerializedName("textColor") val textColor: String? = null,
    @SerializedName("leftIcon") val leftIcon: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
    @SerializedName("how") val how: How? = null,
) {
    class How(
        @SerializedName("ifWon") val ifWon: Int = 0,
        @SerializedName("ifLost") val ifLost: Int = 0,
        @SerializedName("whenNotAttempted") val whenNotAttempted: Int = 0,
    )
}
