/*
 * Shows a test subject's chapters as radio buttons. The list comes from the arguments or, when
 * none is passed, is fetched by the test's subject id and handed to the host activity. Each check
 * reports the chosen chapter to the host, and Next sends the host a copy of the test carrying that
 * chapter. The host activity must implement SelectChapterListener, since every call casts it.
 */
package co.valmera.app.ui.tutor.createtest.selectchapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.network.api.TestsApi
import co.valmera.app.ui.base.Selectable
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/** The chapter of a test's subject: the subject's chapters (loaded once, then kept by the screen), pick one. */
class SelectChapterFragment : BaseFragment() {

    /** The screen the chapter step reports to. */
    interface SelectChapterListener {
        fun setNameIds(list: ArrayList<NameId>?)
        fun setSelectedChapter(chapter: Selectable?)

        /** The test with its new chapter (a copy: the screen compares it with the test it holds). */
        fun onChapterChanged(chapter: TestBaseModel)
    }

    private var call: Disposable? = null

    /**
     * Read on each use rather than stored, so it always refers to the current host; a host without
     * the interface fails with ClassCastException.
     */
    private val listener get() = requireActivity() as SelectChapterListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val test = requireArguments().getParcelable<TestBaseModel>(ARG_TEST)!!
        val chapters = requireArguments().getParcelableArrayList<NameId>(ARG_CHAPTERS)
        // The restored pick, replaced on each check; Next reads it.
        var selected = requireArguments().getParcelable<Selectable>(ARG_SELECTED)
        val group = view.findViewById<RadioGroup>(R.id.rg_select_list)
        // Uses each chapter's id as its button's view id, which lets the saved pick be checked and
        // lets a checked id be mapped back to its chapter.
        fun show(list: List<NameId>) {
            list.forEach { chapter ->
                group.addView(RadioButton(requireContext()).apply { id = chapter.id; text = chapter.name })
            }
            selected?.let { group.check(it.itemId.toInt()) }
            // Set after the restoring check, so restoring a pick does not report it to the host
            // again.
            group.setOnCheckedChangeListener { _, id ->
                selected = list.firstOrNull { it.id == id }
                listener.setSelectedChapter(selected)
            }
        }
        // A fetched list is handed to the host before it is shown, so a later instance can be
        // built with it; a null list shows no buttons.
        if (chapters != null) show(chapters)
        else call = activityComponent.dataManager().api(TestsApi::class.java).chapters(test.subjectId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.setNameIds(it.data); show(it.data.orEmpty()) }, { handleError(it.localizedMessage) })
        view.findViewById<View>(R.id.btn_select_list_next).setOnClickListener {
            val chapter = selected ?: return@setOnClickListener showError(R.string.tests_select_a_chapter)
            // Only the copy gets the chapter, so the test in the arguments keeps its old chapter.
            listener.onChapterChanged(test.copy().apply {
                chapterId = chapter.itemId.toInt()
                chapterName = chapter.itemName
            })
        }
    }

    override fun onDestroyView() {
        // Drops a fetch that is still running, so its callback cannot add buttons to a destroyed
        // view.
        call?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val TAG = "SelectChapterFragment"
        private const val ARG_TEST = "test"
        private const val ARG_CHAPTERS = "chapters"
        private const val ARG_SELECTED = "selected"

        fun newInstance(test: TestBaseModel?, chapters: ArrayList<NameId>?, selectedChapter: Selectable?) =
            SelectChapterFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_TEST, test)
                    putParcelableArrayList(ARG_CHAPTERS, chapters)
                    putParcelable(ARG_SELECTED, selectedChapter)
                }
            }
    }
}
