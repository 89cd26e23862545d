package co.valmera.app.presentation.screens.common.upload;

import co.valmera.app.data.model.notices.history.Attachment;

/** Hears how one file's upload ({@link app.ui.date.FileUploadTask}) goes. */
public interface UploadCallback {

    /** Percent of the file uploaded. */
    void onProgress(Long progress);

    /** The file is on the server: the attachment carries its URL. */
    void onSuccess(Attachment attachment);

    void onFailure(Exception exception);
}
