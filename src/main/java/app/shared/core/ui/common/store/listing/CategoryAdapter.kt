package app.shared.core.ui.common.store.listing

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse
import co.valmera.mark.R

/**
 * A list of categories, used two ways. The store's course listing shows each as a chip that toggles its
 * id in [getSelectedIds] and tells its [CategoryClickListener]. The course editor passes a [Listener]:
 * each row is one of the course's categories (tap: pick another) with its chosen sub-categories (tap:
 * pick them).
 */
class CategoryAdapter(
    private var categories: ArrayList<CategoryResponse>,
    private val listener: Listener? = null
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    private val selectedIds = HashSet<String>()
    private var clickListener: CategoryClickListener? = null
    private var isReselling = false

    fun setClickListener(listener: CategoryClickListener) {
        clickListener = listener
    }

    /** The ids of the chips that are on. */
    fun getSelectedIds(): MutableCollection<String> = selectedIds

    fun addItems(items: ArrayList<CategoryResponse>) {
        categories.addAll(items)
        notifyDataSetChanged()
    }

    fun setCategories(list: ArrayList<CategoryResponse>) {
        categories = list
        notifyDataSetChanged()
    }

    fun getCategories(): List<CategoryResponse>? = categories

    /** A reseller sees the owner's categories but can't change them. */
    fun setReselling(isReselling: Boolean) {
        this.isReselling = isReselling
        notifyDataSetChanged()
    }

    fun setSubCategories(position: Int, subCategories: ArrayList<NameId>) {
        categories[position].subCat = subCategories
        notifyItemChanged(position)
    }

    /** Puts [category] in the row at [position], with no sub-categories yet, unless another row has it. */
    fun replaceCategory(position: Int, category: CategoryResponse) {
        if (categories.withIndex().any { (i, c) -> i != position && c.id == category.id }) {
            listener?.onCategoryAlreadySelected(category.name)
            return
        }
        categories[position] = CategoryResponse().apply {
            id = category.id
            name = category.name
            subCat = arrayListOf()
        }
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        val editor = listener
        if (editor == null) {
            val selected = selectedIds.contains(category.id.toString())
            holder.name.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            holder.name.isSelected = selected
            holder.subCategories.visibility = View.GONE
            holder.name.setOnClickListener {
                if (!selectedIds.remove(category.id.toString())) selectedIds.add(category.id.toString())
                clickListener?.onCategoryClicked(category)
            }
            return
        }
        holder.subCategories.text = category.subCat.orEmpty().joinToString(", ") { it.name }
        holder.name.isEnabled = !isReselling
        holder.subCategories.isEnabled = !isReselling
        holder.name.setOnClickListener { editor.onCategoryClick(holder.adapterPosition) }
        holder.subCategories.setOnClickListener {
            editor.onSubCategoriesClick(holder.adapterPosition, category.id, category.subCat ?: arrayListOf())
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_category_name)
        val subCategories: TextView = view.findViewById(R.id.tv_sub_categories)
    }

    /** The course editor's row taps. */
    interface Listener {
        fun onCategoryAlreadySelected(name: String)
        fun onSubCategoriesClick(position: Int, categoryId: Int, subCat: ArrayList<NameId>)
        fun onCategoryClick(pos: Int)
    }

    /** The store listing's chip taps. */
    interface CategoryClickListener {
        fun onCategoryClicked(subCategory: CategoryResponse)
    }
}
