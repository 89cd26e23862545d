/*
 * Shows one tab of the hub as a list, chosen by the tab name in its arguments: the templates tab
 * lists categories, and any other tab lists the tutor's videos. The view model is scoped to the
 * activity, so every page reads the same LiveData, and the hosting activity must be a BaseActivity
 * to supply its factory. Each non-loading Resource update replaces the list and shows the empty
 * text only when there are no items.
 */
package app.ui.grow.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.grow.adapter.TitleAdapter
import app.ui.grow.viewmodel.GrowVideosViewModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.grow.videos.GrowTemplateCategoryActivity
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.mark.R
import shared.app.core.ui.base.Resource

/**
 * A page of the grow videos hub: the template categories (a tap opens the category's templates) or the
 * tutor's own videos (a tap plays one), from the hub's view model.
 */
class GrowListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_grow_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoping to the activity rather than this fragment gives every page of the hub the same
        // view model instance.
        val viewModel = ViewModelProvider(requireActivity(), (requireActivity() as BaseActivity).vmFactory)
            .get(GrowVideosViewModel::class.java)
        val list = view.findViewById<RecyclerView>(R.id.rv_grow_list)
        val empty = view.findViewById<TextView>(R.id.tv_grow_empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        // Any other value, including a missing argument, shows the tutor's videos.
        if (requireArguments().getString(ARG_TAB) == GrowVideosViewModel.TAB_TEMPLATES) {
            val adapter = TitleAdapter<NameId> { it.name }
            // The category id travels as a String extra, and its name travels as the toolbar
            // heading extra.
            adapter.onClick = { category ->
                startActivity(Intent(requireContext(), GrowTemplateCategoryActivity::class.java)
                    .putExtra("PARAM_VIDEO_TEMPLATE_TYPE", category.id.toString())
                    .putExtra("PARAM_TOOLBAR_HEADING", category.name))
            }
            list.adapter = adapter
            // Observing with the view's lifecycle stops updates once the view is destroyed, and a
            // recreated view receives the latest value again.
            viewModel.categories.observe(viewLifecycleOwner) { show(it, adapter, empty, R.string.tempates_api_fail) }
        } else {
            val adapter = TitleAdapter<MyVideoTemplateModel> { it.videoTitle }
            adapter.onClick = { video ->
                startActivity(GrowVideoPlayActivity.createMyVideoIntent(requireContext(), video,
                    GrowVideoPlayActivity.SOURCE_SCREEN_MY_VIDEOS))
            }
            list.adapter = adapter
            viewModel.myVideos.observe(viewLifecycleOwner) { show(it, adapter, empty, R.string.no_videos_yet) }
        }
    }

    private fun <T> show(resource: Resource<List<T>>, adapter: TitleAdapter<T>, empty: TextView, emptyText: Int) {
        // A loading state changes nothing, so the previous list stays visible during a reload.
        if (resource.status == ResourceStatus.LOADING) return
        // A failure without data empties the list. The error's message then replaces the fallback
        // text; for example, a failed categories call shows the exception's message instead of the
        // API-failure string.
        val items = resource.data.orEmpty()
        adapter.update(items)
        empty.text = resource.error?.localizedMessage ?: getString(emptyText)
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_TAB = "tab"

        /**
         * The tab goes through the arguments so that it survives when the system recreates the
         * fragment.
         */
        fun newInstance(tab: String) = GrowListFragment().apply { arguments = Bundle().apply { putString(ARG_TAB, tab) } }
    }
}
