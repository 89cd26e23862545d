/*
 * Lists a test chapter's topics as check boxes and filters them by the search text. The topics
 * come from the arguments, or are fetched by the test's chapter id when none are passed. The full
 * topic list, the ticked topics and the query are held here, and each is reported to the host when
 * it changes, so the host can rebuild this step through newInstance with the same state. Next
 * writes the ticked topic ids into the test and hands the test on. Every call goes to the host
 * activity, which must implement SelectTopicListener.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.data.network.api.TestsApi
import co.valmera.app.ui.base.Selectable
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/**
 * The topics of a test's chapter (loaded once, then kept by the screen): a search box filters them by
 * name, several may be ticked, and Next goes on to the test's times with the ticked topics.
 */
class SelectTopicFragment : BaseFragment() {

    /** The screen the topic step reports to. */
    interface SelectTopicListener {
        fun setTopics(topics: ArrayList<Topic>?)
        fun setSelectedTopics(topics: ArrayList<Topic>?)

        /** The topic ticked or unticked last. */
        fun setSelectedTopic(topic: Selectable?)
        fun setSearchQuery(query: String?)

        /** The online test's topics are chosen: on to its times. */
        fun onOnlineTestSelected(test: TestBaseModel)
    }

    private var call: Disposable? = null
    /**
     * Every topic of the chapter; show filters this list but never changes it.
     */
    private var topics: List<Topic> = emptyList()
    /**
     * The ticked topics, kept across filtering, so a topic hidden by the search stays ticked.
     */
    private val selected = ArrayList<Topic>()

    private val listener get() = requireActivity() as SelectTopicListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_topic, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val test = args.getParcelable<TestBaseModel>(ARG_TEST)!!
        args.getParcelableArrayList<Topic>(ARG_SELECTED_TOPICS)?.let { selected.addAll(it) }
        val list = view.findViewById<LinearLayout>(R.id.ll_topics)
        val search = view.findViewById<EditText>(R.id.et_topic_search)
        // Restored before the watcher is attached, so restoring neither reports the query nor
        // draws the list a second time.
        search.setText(args.getString(ARG_QUERY))
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit reports the query and rebuilds the list from the full set of topics.
                listener.setSearchQuery(s.toString())
                show(list, s.toString())
            }
        })
        val given = args.getParcelableArrayList<Topic>(ARG_TOPICS)
        if (given != null) {
            // Passed-in topics are shown at once under the restored query; without them the list
            // stays empty until the fetch answers.
            topics = given
            show(list, search.text.toString())
        } else call = activityComponent.dataManager().api(TestsApi::class.java).topics(test.chapterId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                topics = it.data.orEmpty()
                listener.setTopics(it.data)
                show(list, search.text.toString())
            }, { handleError(it.localizedMessage) })
        view.findViewById<View>(R.id.btn_topic_next).setOnClickListener {
            // The ids follow the order in which topics were ticked; the test from the arguments is
            // changed in place, not copied.
            test.topicIds = ArrayList(selected.map { it.id })
            listener.onOnlineTestSelected(test)
        }
    }

    private fun show(list: LinearLayout, query: String) {
        // The list is rebuilt from scratch on each call, so the boxes always match the current
        // query.
        list.removeAllViews()
        // The query is trimmed and matched anywhere in the name, ignoring case: " alg " finds
        // "Linear Algebra". An empty query matches every topic, and a topic with no name matches
        // only an empty query.
        topics.filter { it.name.orEmpty().contains(query.trim(), ignoreCase = true) }.forEach { topic ->
            list.addView(CheckBox(requireContext()).apply {
                text = topic.name
                // Set before the listener is attached, so drawing a ticked topic does not add it
                // to selected a second time.
                isChecked = topic in selected
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected.add(topic) else selected.remove(topic)
                    // The host gets a copy, which later ticks do not change.
                    listener.setSelectedTopics(ArrayList(selected))
                    listener.setSelectedTopic(topic)
                }
            })
        }
    }

    override fun onDestroyView() {
        // Drops a fetch that is still running, so its callback cannot fill a destroyed view.
        call?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val TAG = "SelectTopicFragment"
        private const val ARG_TEST = "test"
        private const val ARG_TOPICS = "topics"
        private const val ARG_SELECTED_TOPICS = "selected_topics"
        private const val ARG_QUERY = "query"

        fun newInstance(test: TestBaseModel?, topics: ArrayList<Topic>?, selectedTopics: ArrayList<Topic>?,
                        selectedTopic: Selectable?, searchQuery: String?) =
            SelectTopicFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_TEST, test)
                    putParcelableArrayList(ARG_TOPICS, topics)
                    putParcelableArrayList(ARG_SELECTED_TOPICS, selectedTopics)
                    putString(ARG_QUERY, searchQuery)
                }
            }
    }
}
