package co.valmera.app.data.model.homework

import co.valmera.app.data.model.notices.history.Attachment

/**
 * One student's assignment: the task (topic, notes, due date, question files), the student's answers
 * and the tutor's review (status, remarks, remark files). Dates are epoch milliseconds. status is
 * "pending", "not submitted", "submitted", "approved" or "rejected"; statusValue is its label.
 */
class AssignmentStudentDetail(
    var topic: String? = null,
    var notes: String? = null,
    /** The due date. */
    var submissionDate: Long? = null,
    var submittedOn: Long? = null,
    var tutorUserId: Int = 0,
    var tutorName: String? = null,
    var tutorImageUrl: String? = null,
    /** The tutor's conversation with the student, when they have one. */
    var conversationId: String? = null,
    var studentName: String? = null,
    var imageUrl: String? = null,
    var status: String? = null,
    var statusValue: String? = null,
    var statusColor: String? = null,
    var attachments: ArrayList<Attachment>? = null,
    var answers: ArrayList<Attachment>? = null,
    var tutorRemarks: String? = null,
    var remarksAttachments: ArrayList<Attachment>? = null,
    var canSubmit: Boolean = false,
    /** 1 when the tutor may already set a status while the submission is pending (its due date has passed). */
    var showOnPendingState: Int = 0,
)
