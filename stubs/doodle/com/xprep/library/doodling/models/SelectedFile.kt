/* Stand-in for the doodling library's picked-image model (the library is not public). */
package com.xprep.library.doodling.models

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An image handed to the doodle editor: its file path and the Uri it was picked as. */
@Parcelize
class SelectedFile(val path: String, val uri: Uri?) : Parcelable
