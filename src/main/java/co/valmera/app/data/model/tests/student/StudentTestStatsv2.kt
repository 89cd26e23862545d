package co.valmera.app.data.model.tests.student

import co.valmera.app.data.model.peerchallenge.FooterCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.SerializedName

/**
 * A student's result in one test (GET v1/tests/{id}/my-stats, or a course test's): the first and the
 * latest attempt, the result label, the leaderboard size, the peer-challenge cards, the score card to
 * share, and what the screen needs besides (attempts left, the organisation for the score card).
 */
class StudentTestStatsv2(
    @SerializedName("testId") val testId: Int = -1,
    @SerializedName("firstAttempt") val firstAttempt: StudentTestStats? = null,
    @SerializedName("lastAttempt") val lastAttempt: StudentTestStats? = null,
    @SerializedName("resultLabel") val resultLabel: String? = null,
    /** How many rank the leaderboard shows (0: none). */
    @SerializedName("limit") val limit: Int = 0,
    @SerializedName("attemptsLeft") val attemptsLeft: Int = -1,
    @SerializedName("challengesCard") val challengesCard: ScoreBoardSummary? = null,
    @SerializedName("canWinCard") val canWinCard: FooterCard? = null,
    @SerializedName("challengeFriendCTA") val challengeFriendCTA: FooterCard? = null,
    @SerializedName("shareabilityData") val shareabilityData: AppSharingData? = null,
    @SerializedName("organization") val organization: Organization? = null,
)

/** One attempt: marks (null: absent), grade, time (seconds), the class's average and best, rank (0: none). */
class StudentTestStats(
    @SerializedName("scoredMarks") val scoredMarks: Double? = null,
    @SerializedName("maxMarks") val maxMarks: Double? = null,
    @SerializedName("maxScoredMarks") val maxScoredMarks: Double? = null,
    @SerializedName("avgMarks") val avgMarks: Double? = null,
    @SerializedName("studentObtainedGrade") val studentObtainedGrade: String? = null,
    @SerializedName("avgGrade") val avgGrade: String? = null,
    @SerializedName("studentTimeTaken") val studentTimeTaken: String? = null,
    @SerializedName("avgTimeTaken") val avgTimeTaken: String? = null,
    @SerializedName("solutionUrl") val solutionUrl: String = "",
    @SerializedName("sectionsList") val sectionsList: List<SectionStats>? = null,
    @SerializedName("rank") val rank: Int = 0,
    @SerializedName("isEvaluated") val isEvaluated: Boolean = true,
    @SerializedName("submissionTime") val submissionTime: String? = null,
)

/** An attempt's marks in one section of the test. */
class SectionStats(
    @SerializedName("name") val name: String? = null,
    @SerializedName("scoredMarks") val scoredMarks: Double? = null,
    @SerializedName("maxMarks") val maxMarks: Double? = null,
    @SerializedName("rank") val rank: Int = 0,
)

/** The organisation whose name and icon the score card carries. */
class Organization(
    @SerializedName("orgName") val orgName: String? = null,
    @SerializedName("appIconUrl") val appIconUrl: String? = null,
)
