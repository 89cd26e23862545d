/*
 * Shows folders and resources in one RecyclerView list, with all folders first and all resources
 * after them. Every position is mapped to a list by comparing it with folders.size(): a position
 * below that count is a folder, and anything else is a resource at position minus that count. Rows
 * read adapter-wide state at bind time: searchText for highlighting, readOnly, optionsEnabled,
 * shareEnabled and the presenter's permission checks. Setting any of these therefore changes only
 * rows that are bound afterwards. Clicks and popup menu choices go to the ResourceActionListener,
 * except copying a link, which the adapter handles itself.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import androidx.core.content.ContextCompat;

import co.valmera.app.data.model.freeresources.FolderModel;
import co.valmera.app.data.model.resources.ResourceItem;
import co.valmera.mark.R;
import shared.app.core.ui.tutor.batch.resources.ResourcePresenter;
import shared.app.core.ui.tutor.batch.resources.ResourceView;

import app.ui.date.AppConstants;
import app.ui.date.ErrorLogger;
import app.ui.date.DateUtils2;
import app.ui.date.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class ResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor gives allFolders the same list object as folders, so addFolders and clearAll
     * change both at once.
     */
    public ArrayList<FolderModel> folders, allFolders;
    public ArrayList<ResourceItem> resources;
    public Context context;
    public LayoutInflater inflater;
    public ResourceActionListener listener;
    public boolean readOnly;
    public ResourcePresenter<ResourceView> presenter;
    public boolean optionsEnabled = false;
    /**
     * Used only to highlight folder names. Each addFolders or addResources call replaces it, and
     * null turns highlighting off.
     */
    public String searchText = null;
    /**
     * Applies to every resource row on its next bind, not only to the rows that came in with the
     * addResources call that set it.
     */
    public boolean shareEnabled;

    /**
     * The lists are kept by reference, not copied, so later add and clear calls change the
     * caller's lists as well.
     */
    public ResourceAdapter(Context context, ArrayList<FolderModel> folders, ArrayList<ResourceItem> resources, ResourceActionListener listener) {
        this.folders = folders;
        this.resources = resources;
        this.allFolders = folders;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * pos is an adapter position and must point at a resource. For example, with 3 folders, pos 5
     * renames resources.get(2). The listener's onResourceRename receives such a position from the
     * item popup.
     */
    public void renameItem(String newName, int pos) {
        this.resources.get(pos - folders.size()).setTitle(newName);
        notifyItemChanged(pos);
    }

    public void setOptionsEnabled(boolean optionsEnabled) {
        this.optionsEnabled = optionsEnabled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setPresenter(ResourcePresenter<ResourceView> presenter) {
        this.presenter = presenter;
    }

    public void setListener(ResourceActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size() + resources.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a folder row and type 1 is a resource row. For example, with 2 folders,
        // position 1 is type 0 and position 2 is type 1.
        if (position < folders.size())
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // The cast below relies on getItemViewType and onCreateViewHolder using this same
        // folders.size() boundary to choose the holder class.
        if (position < folders.size()) {
            FolderModel item = folders.get(position);
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            folderViewHolder.bind(item);
        } else {
            ResourceItem item = resources.get(position - folders.size());
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.bind(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewtype) {
        // Any view type other than 1 gets the folder holder and the folder layout.
        if (viewtype == 1)
            return new VideoViewHolder(inflater.inflate(R.layout.item_resources, parent, false));
        else
            return new FolderViewHolder(inflater.inflate(R.layout.item_study_material, parent, false));
    }

    /**
     * Adds to the existing folders instead of replacing them. notifyDataSetChanged rebinds every
     * row, so the new searchText also reaches folders that were already shown.
     */
    public void addFolders(ArrayList<FolderModel> folders, String searchText) {
        this.searchText = searchText;
        this.folders.addAll(folders);
        notifyDataSetChanged();

        if (listener != null)
            listener.onListChanged();
    }

    /**
     * Adds to the existing resources and rebinds the whole list. The share flag and search text
     * given here apply to all rows.
     */
    public void addResources(ArrayList<ResourceItem> resources, String searchText, boolean shareEnabled) {
        this.searchText = searchText;
        this.resources.addAll(resources);
        this.shareEnabled=shareEnabled;
        notifyDataSetChanged();


        if (listener != null)
            listener.onListChanged();
    }

    /**
     * Empties both lists but leaves searchText and shareEnabled as they are. The next add call
     * sets them again.
     */
    public void clearAll() {
        this.folders.clear();
        this.resources.clear();
        notifyDataSetChanged();

        if (listener != null)
            listener.onListChanged();

    }

    public interface ResourceActionListener {
        void onFolderClicked(FolderModel folder);

        void onResourceClicked(ResourceItem resource);

        void onResourceDelete(ResourceItem resource);

        void onResourceShared(ResourceItem resource);


        /**
         * position is the adapter position taken when the options button was clicked, ready to
         * pass back to renameItem.
         */
        void onResourceRename(ResourceItem resource, int position);

        void onFolderEdit(FolderModel folder);

        void onFolderDelete(FolderModel folder);

        void onResourceToggleVisibility(ResourceItem resourceItem);

        /**
         * Called after every addFolders, addResources and clearAll, once the adapter has been
         * notified.
         */
        void onListChanged();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_folder_name)
        public TextView tv_folder_name;
        @BindView(R.id.tv_tags)
        public TextView tv_tags;
        @BindView(R.id.tv_folder_owner)
        public TextView tv_folder_owner;
        @BindView(R.id.iv_options)
        public ImageView iv_options;

        public FolderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Holders are recycled, so every view state and click listener is set again on each bind.
         */
        public void bind(FolderModel folder) {
            tv_tags.setText(DateUtils2.formatTags(folder.getTags()));
            tv_folder_owner.setText(context.getString(R.string.by_person, folder.getCreatedByName()));

            if (searchText != null) {
                // The match ignores case by lowercasing both strings with Locale.US, and only the
                // first match is styled. For example, name "Physics Notes" with search "notes"
                // gives start 8 and end 13, so "Notes" is shown bold in the primary color.
                int start = folder.getName().toLowerCase(Locale.US).indexOf(searchText.toLowerCase(Locale.US));
                int end = start + searchText.length();
                if (start != -1) {
                    Spannable spanRange = new SpannableString(folder.getName());
                    // A ColorStateList with a single empty state set gives the same color in every
                    // view state.
                    final ColorStateList temp = new ColorStateList(new int[][]{new int[0]},
                            new int[]{context.getResources().getColor(R.color.colorPrimary)});
                    // Passing -1 as the size keeps the TextView's own text size, so only the style
                    // and color change.
                    spanRange.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, temp, null), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_folder_name.setText(spanRange);
                } else {
                    tv_folder_name.setText(folder.getName());
                }
            } else {
                tv_folder_name.setText(folder.getName());
            }

            // In read-only mode the options button needs both presenter checks to pass. Otherwise
            // it needs hasManagePermission, which returns false when there is no presenter.
            if (readOnly ? (presenter.canShowOptions() && presenter.canEditFolders()) : hasManagePermission()) {
                iv_options.setVisibility(View.VISIBLE);
                iv_options.setOnClickListener(view -> onOptionsClicked(folder, view));
            } else {
                iv_options.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(v -> onFolderClicked(folder, v));
        }


        private void onFolderClicked(FolderModel folder, View view) {
            if (listener != null) {
                listener.onFolderClicked(folder);
            }
        }

        private void onOptionsClicked(FolderModel folder, View view) {
            showFolderPopup(folder, iv_options);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_video_thumbnail)
        public ImageView iv_video_thumbnail;
        @BindView(R.id.tv_video_duration)
        public TextView tv_video_duration;
        @BindView(R.id.iv_play)
        public ImageView iv_play;
        @BindView(R.id.tv_inactive)
        public TextView tv_inactive;
        @BindView(R.id.tv_video_live)
        public TextView tv_video_live;
        @BindView(R.id.tv_video_title)
        public TextView tv_video_title;
        @BindView(R.id.tv_video_by)
        public TextView tv_video_by;
        @BindView(R.id.iv_tag)
        public ImageView iv_tag;
        @BindView(R.id.tv_tags)
        public TextView tv_tags;
        @BindView(R.id.iv_video_options)
        public ImageView iv_video_options;
        @BindView(R.id.ll_video_options)
        public LinearLayout ll_video_options;
        @BindView(R.id.common_layout_footer)
        public View common_layout_footer;
        @BindView(R.id.card_view)
        public CardView card_view;
        @BindView(R.id.ivShare)
        public ImageView ivShare;

        public VideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Fills a resource row. The steps run in order: thumbnail, text, live or duration badge,
         * inactive badge, options row, overflow button, then the share override at the end.
         */
        public void bind(ResourceItem resource) {
            // A black ColorDrawable is passed with the thumbnail URL so that ImageLoader has a
            // fallback drawable.
            ImageLoader.loadImage(iv_video_thumbnail, resource.getThumbnailUrl(), new ColorDrawable(ContextCompat.getColor(context, R.color.black)));

            tv_video_title.setText(resource.getTitle());
            tv_tags.setText(DateUtils2.formatTags(resource.getTags()));

            if (TextUtils.isEmpty(resource.getCreatedByName())) {
                tv_video_by.setVisibility(View.GONE);
            } else {
                tv_video_by.setVisibility(View.VISIBLE);
                // The "by" string and the creator's name are joined directly, so any separator has
                // to be part of the string resource.
                tv_video_by.setText(context.getString(R.string.by).concat(resource.getCreatedByName()));
            }

            // A live resource shows the live badge in place of the duration. Otherwise the
            // duration is shown only when it is non-empty, formatted by the presenter.
            if (resource.getIsLive() == AppConstants.ChatOption.YES.getValue()) {
                tv_video_live.setVisibility(View.VISIBLE);
                tv_video_duration.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(resource.getDuration())) {
                    tv_video_duration.setVisibility(View.GONE);
                } else {
                    if (presenter != null)
                        tv_video_duration.setText(presenter.formatDuration(resource.getDuration()));
                    tv_video_duration.setVisibility(View.VISIBLE);
                }
                tv_video_live.setVisibility(View.GONE);
            }

            // The inactive badge's visibility is changed only when the adapter is not read-only.
            if (!readOnly)
                if (resource.getIsHidden() == AppConstants.ChatOption.YES.getValue()) {
                    tv_inactive.setVisibility(View.VISIBLE);
                } else {
                    tv_inactive.setVisibility(View.GONE);
                }


            // Without a presenter, this step leaves the options row's visibility as it was.
            if (presenter != null) {
                if (presenter.canShowOptions() && optionsEnabled)
                    ll_video_options.setVisibility(View.VISIBLE);
                else
                    ll_video_options.setVisibility(View.GONE);
            }


            // Visibility of the overflow button depends only on hasManagePermission, not on
            // readOnly or optionsEnabled.
            if (hasManagePermission()) {
                iv_video_options.setVisibility(View.VISIBLE);
                iv_video_options.setOnClickListener(view -> onOptionsClicked(resource, view));
            } else {
                iv_video_options.setVisibility(View.GONE);
            }

            card_view.setOnClickListener(view -> onCardClicked(resource, view));

            // Share overrides the options row decisions made above: the row is forced visible and
            // the overflow button is hidden. When sharing is off, ivShare is hidden.
            if (shareEnabled) {
                ll_video_options.setVisibility(View.VISIBLE);
                iv_video_options.setVisibility(View.GONE);
                ivShare.setVisibility(View.VISIBLE);
                ivShare.setOnClickListener(view -> onShareClicked(resource, view));
            } else {
                ivShare.setVisibility(View.GONE);
            }


        }

        private void onShareClicked(ResourceItem resource, View view) {
            if (listener!=null)
                listener.onResourceShared(resource);
        }

        private void onCardClicked(ResourceItem resource, View view) {
            listener.onResourceClicked(resource);
        }

        /**
         * The position is read when the click happens, so it matches the adapter's current
         * contents and can be passed on to onResourceRename.
         */
        private void onOptionsClicked(ResourceItem resource, View view) {
            showItemPopup(resource, iv_video_options, getAbsoluteAdapterPosition());
        }
    }

    /**
     * Builds the folder popup from the two-option menu resource, with option_1 relabelled as edit
     * and option_2 as delete.
     */
    public final void showFolderPopup(FolderModel folder, View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_two_options, popup.getMenu());

        popup.getMenu().findItem(R.id.option_1).setTitle(R.string.edit);
        popup.getMenu().findItem(R.id.option_2).setTitle(R.string.delete);

        popup.setOnMenuItemClickListener(item -> handleFolderMenu(folder, item));
        popup.show();
    }

    /**
     * Always returns true, so the click is treated as handled whether or not a listener is set.
     */
    private boolean handleFolderMenu(FolderModel folder, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.option_1) {
            if (listener != null) {
                listener.onFolderEdit(folder);
            }
        } else if (menuItem.getItemId() == R.id.option_2) {
            if (listener != null) {
                listener.onFolderDelete(folder);
            }
        }

        return true;
    }

    /**
     * The visibility toggle is offered only when not read-only. Its label depends on the current
     * state: a resource whose hidden flag is NO gets "make inactive", and any other value gets
     * "make active". Copy link and rename are always added, and delete comes from the inflated
     * single-option menu.
     */
    public final void showItemPopup(ResourceItem item, View view, int pos) {
        PopupMenu popup = new PopupMenu(context, view);

        if (!readOnly) {
            if (item.getIsHidden() == AppConstants.ChatOption.NO.getValue())
                popup.getMenu().add(Menu.NONE, RESOURCE_VISIBILITY, Menu.NONE, context.getString(R.string.make_inactive));
            else
                popup.getMenu().add(Menu.NONE, RESOURCE_VISIBILITY, Menu.NONE, context.getString(R.string.make_active));
        }

        popup.getMenu().add(Menu.NONE, RESOURCE_LINK_COPY, Menu.NONE, context.getString(R.string.copy_link));
        popup.getMenu().add(Menu.NONE, RESOURCE_RENAME, Menu.NONE, context.getString(R.string.rename));
        popup.getMenuInflater().inflate(R.menu.menu_single_option, popup.getMenu());
        popup.getMenu().findItem(R.id.option_1).setTitle(R.string.delete);

        popup.setOnMenuItemClickListener(menuItem -> handleItemMenu(item, pos, menuItem));
        popup.show();
    }

    /**
     * ids for the menu items added in code. handleItemMenu checks R.id.option_1 first, so none of
     * these may equal that id.
     */
    private static final int RESOURCE_VISIBILITY = 141;
    private static final int RESOURCE_LINK_COPY = 151;
    private static final int RESOURCE_RENAME = 152;

    private boolean handleItemMenu(ResourceItem item, int pos, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.option_1) {
            if (listener != null) {
                listener.onResourceDelete(item);
            }
        } else if (menuItem.getItemId() == RESOURCE_VISIBILITY) {
            if (listener != null) {
                listener.onResourceToggleVisibility(item);
            }
        } else if (menuItem.getItemId() == RESOURCE_LINK_COPY) {
            // Copying a link is handled here and does not go to the listener. It logs an event,
            // shows a toast and puts the resource URL on the clipboard.
            AppConstants.logEvent("Video link copied");
            AppConstants.showToast(context, "Video link copied");
            ErrorLogger.copyToClipboard(context, item.getUrl());
        } else if (menuItem.getItemId() == RESOURCE_RENAME) {
            if (listener != null) {
                listener.onResourceRename(item, pos);
            }
        }

        return true;
    }

    /**
     * Returns true when the presenter reports full access, when the batch owner is the current
     * user, or when the resource management permission equals YES. With no presenter it returns
     * false. Any exception thrown during these checks also gives false, after the stack trace is
     * printed.
     */
    public final boolean hasManagePermission() {
        try {
            boolean canManage = false;
            if (presenter != null) {
                if (presenter.hasFullAccess() || presenter.isCurrentUser(presenter.getBatch().getOwnerId())) {
                    canManage = true;
                } else {
                    if (presenter.getPermissions().getResourceManagementPermission() == AppConstants.ChatOption.YES.getValue()) {
                        canManage = true;
                    } else {
                        canManage = false;
                    }
                }
            }
            return canManage;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
