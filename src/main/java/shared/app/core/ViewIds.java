package shared.app.core;

import co.valmera.mark.R;

/** The view ids that code looks up through this class rather than R.id. */
public final class ViewIds {
    private ViewIds() {
    }

    // --- issue 3: the start ---
    public static final int rb_name = R.id.rb_name;
    public static final int ll_vertical_container = R.id.ll_vertical_container;
    public static final int tv_name = R.id.tv_name;
    public static final int rg_url_group = R.id.rg_url_group;

    // --- hub: shared ---

    // --- issue 4: home screens ---

    // --- issue 5: course store ---

    // --- issue 8: chats and profiles ---
    public static final int tv_header = R.id.tv_header;
    public static final int filters_layout = R.id.filters_layout;
    public static final int btn_create_batch_announcement = R.id.btn_create_batch_announcement;
    public static final int ll_btn_done = R.id.ll_btn_done;
    public static final int tvHeaderTitle = R.id.tvHeaderTitle;
    public static final int toolbar = R.id.toolbar;
    public static final int rv_list = R.id.rv_list;
    public static final int ll_no_chat = R.id.ll_no_chat;

    // --- issue 14: video ---

    // --- issue 15: notifications and recharge ---
}
