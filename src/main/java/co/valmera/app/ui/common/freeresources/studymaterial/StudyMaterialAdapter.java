/*
 * Presents two backing lists as one: positions 0 to folders.size()-1 are folders and the rest are
 * attachments offset by folders.size(). Each holder's bind wires its row to the listener.
 * openAttachment checks guest access and storage permission before logging an analytics event and
 * handing the file's URL to a viewer app. The edit menus show only when canEdit allows. Every
 * change to the lists redraws all rows and calls onItemsChanged so the screen can react.
 */
package co.valmera.app.ui.common.freeresources.studymaterial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.date.DateUtils2;
import co.valmera.app.data.model.freeresources.FolderModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.mark.R;
import shared.app.core.utils.AnalyticsTracker;

/**
 * The rows of a study-material folder: its sub-folders first, then its files. A folder row opens the folder,
 * a file row opens the file (storage permission first); editors get each row's edit, rename and delete menu.
 */
public class StudyMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types chosen by getItemViewType from the position alone.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_ATTACHMENT = 1;

    private final Context context;
    /**
     * Both lists are the caller's own, so clearItems and the add methods change them too.
     */
    private final ArrayList<FolderModel> folders;
    private final ArrayList<Attachment> attachments;
    private final StudyMaterialAdapterListener listener;
    /**
     * Read only at bind time through canEdit.
     */
    private boolean freeResource;
    private boolean freeResourceAdmin;
    private boolean editable;
    /**
     * Read at tap time, so setting it takes effect on the next tap without a redraw.
     */
    private boolean storagePermissionGranted;

    public StudyMaterialAdapter(Context context, ArrayList<FolderModel> folders, ArrayList<Attachment> attachments, StudyMaterialAdapterListener listener) {
        this.context = context;
        this.folders = folders;
        this.attachments = attachments;
        this.listener = listener;
    }

    public void setFreeResource(boolean freeResource) {
        this.freeResource = freeResource;
    }

    public void setFreeResourceAdmin(boolean freeResourceAdmin) {
        this.freeResourceAdmin = freeResourceAdmin;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Redraws so the options icons appear or disappear at once.
        notifyDataSetChanged();
    }

    public void setStoragePermissionGranted(boolean storagePermissionGranted) {
        this.storagePermissionGranted = storagePermissionGranted;
    }

    /**
     * Empties both lists before a fresh load; the listener hears of it like any other change.
     */
    public void clearItems() {
        folders.clear();
        attachments.clear();
        notifyDataSetChanged();
        listener.onItemsChanged();
    }

    /** Appends a page's folders; the query is the search they answer. */
    public void addFolders(ArrayList<FolderModel> list, String query) {
        folders.addAll(list);
        notifyDataSetChanged();
        listener.onItemsChanged();
    }

    public void addAttachments(ArrayList<Attachment> list, String query) {
        attachments.addAll(list);
        notifyDataSetChanged();
        listener.onItemsChanged();
    }

    /** Shows the new name of the file at the adapter position. */
    public void updateAttachmentName(int position, String fileName) {
        // The position is an adapter position. Example: with 3 folders, position 5 renames
        // attachment index 2.
        attachments.get(position - folders.size()).setFileName(fileName);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return folders.size() + attachments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 folders, position 2 is the last folder and position 3 the first
        // attachment.
        return position < folders.size() ? TYPE_FOLDER : TYPE_ATTACHMENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_FOLDER) {
            return new FolderHolder(inflater.inflate(R.layout.item_study_material, parent, false));
        }
        return new AttachmentHolder(inflater.inflate(R.layout.item_study_material_attachment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's type follows getItemViewType, so it decides which list the position
        // indexes.
        if (holder instanceof FolderHolder) {
            ((FolderHolder) holder).bind(folders.get(position));
        } else {
            ((AttachmentHolder) holder).bind(attachments.get(position - folders.size()));
        }
    }

    /** Editors are the batch's managers, or for the free material its admins. */
    private boolean canEdit() {
        // In free-resource mode both freeResourceAdmin and editable must be true; otherwise
        // editable alone decides.
        return freeResource ? freeResourceAdmin && editable : editable;
    }

    private void openAttachment(Attachment attachment) {
        // A guest is handled by the listener and the file is not opened.
        if (listener.handleGuestAccess()) return;
        if (!storagePermissionGranted) {
            // Without permission the screen is asked to request it, and the tap ends; the user
            // taps again once it is granted.
            listener.onStoragePermissionRequired();
            return;
        }
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("ACTION", "Study material opened");
        // The batch code comes from the screen, so the same event serves batch and free material.
        properties.put("batchCode", listener.getBatchCode());
        AnalyticsTracker.INSTANCE.trackEvent(properties, context);
        // ACTION_VIEW leaves the choice of viewer for the URL to the system.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getUrl())));
    }

    /**
     * An inner class, so it uses the adapter's context, listener and canEdit directly.
     */
    class FolderHolder extends RecyclerView.ViewHolder {
        final TextView tv_folder_name;
        final TextView tv_tags;
        final TextView tv_folder_owner;
        final ImageView iv_options;

        FolderHolder(View itemView) {
            super(itemView);
            tv_folder_name = itemView.findViewById(R.id.tv_folder_name);
            tv_tags = itemView.findViewById(R.id.tv_tags);
            tv_folder_owner = itemView.findViewById(R.id.tv_folder_owner);
            iv_options = itemView.findViewById(R.id.iv_options);
        }

        void bind(FolderModel folder) {
            tv_folder_name.setText(folder.getName());
            tv_tags.setText(DateUtils2.formatTags(folder.getTags()));
            // The creator's name is filled into the by_person string.
            tv_folder_owner.setText(context.getString(R.string.by_person, folder.getCreatedByName()));
            itemView.setOnClickListener(v -> listener.onFolderClicked(folder));
            iv_options.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
            iv_options.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, iv_options);
                // Both row types share menu_two_options and set its two titles per type.
                popup.getMenuInflater().inflate(R.menu.menu_two_options, popup.getMenu());
                popup.getMenu().findItem(R.id.option_1).setTitle(R.string.edit);
                popup.getMenu().findItem(R.id.option_2).setTitle(R.string.delete);
                popup.setOnMenuItemClickListener(item -> {
                    // option_1 edits; any other item deletes.
                    if (item.getItemId() == R.id.option_1) listener.onEditFolder(folder);
                    else listener.onDeleteFolder(folder);
                    return true;
                });
                popup.show();
            });
        }
    }

    class AttachmentHolder extends RecyclerView.ViewHolder {
        final TextView tv_attachment_name;
        final ImageView iv_attachment_options;

        AttachmentHolder(View itemView) {
            super(itemView);
            tv_attachment_name = itemView.findViewById(R.id.tv_attachment_name);
            iv_attachment_options = itemView.findViewById(R.id.iv_attachment_options);
        }

        /**
         * Binds the file name, opens the file on tap and shows the rename and delete menu to
         * editors.
         */
        void bind(Attachment attachment) {
            tv_attachment_name.setText(attachment.getFileName());
            itemView.setOnClickListener(v -> openAttachment(attachment));
            iv_attachment_options.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
            iv_attachment_options.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, iv_attachment_options);
                popup.getMenuInflater().inflate(R.menu.menu_two_options, popup.getMenu());
                popup.getMenu().findItem(R.id.option_1).setTitle(R.string.rename);
                popup.getMenu().findItem(R.id.option_2).setTitle(R.string.delete);
                popup.setOnMenuItemClickListener(item -> {
                    // The position is read at click time, not bind time, so it is still right
                    // after rows above have changed; it is the adapter position that
                    // updateAttachmentName expects.
                    if (item.getItemId() == R.id.option_1) listener.onRenameAttachment(attachment, getAbsoluteAdapterPosition());
                    else listener.onDeleteAttachment(attachment);
                    return true;
                });
                popup.show();
            });
        }
    }

    /** What the rows ask of their screen. */
    public interface StudyMaterialAdapterListener {
        /** For a guest: sends them to log in and answers true. */
        boolean handleGuestAccess();

        void onFolderClicked(FolderModel folderModel);

        void onDeleteFolder(FolderModel folderModel);

        void onEditFolder(FolderModel folderModel);

        void onRenameAttachment(Attachment attachment, int position);

        void onDeleteAttachment(Attachment attachment);

        /**
         * Called after every clear or append.
         */
        void onItemsChanged();

        /**
         * Asked when a file is tapped before setStoragePermissionGranted(true).
         */
        void onStoragePermissionRequired();

        /**
         * Sent with the study-material-opened analytics event.
         */
        String getBatchCode();
    }
}
