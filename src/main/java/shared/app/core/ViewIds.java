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

    // --- issue 14: video ---
    public static final int share = R.id.share;

    // --- issue 15: notifications and recharge ---
}
