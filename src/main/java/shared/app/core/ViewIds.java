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
    public static final int share = R.id.share;

    // --- issue 15: notifications and recharge ---
    public static final int layout_image_atttach = R.id.layout_image_atttach;
    public static final int iv_download_attachment = R.id.iv_download_attachment;
    public static final int iv_attachment = R.id.iv_attachment;
    public static final int pb_downloading = R.id.pb_downloading;
    public static final int tv_attachment = R.id.tv_attachment;
    public static final int iv_attachment_type = R.id.iv_attachment_type;
    public static final int iv_remove_attachment = R.id.iv_remove_attachment;
    public static final int ll_image_resolution_correct = R.id.ll_image_resolution_correct;
    public static final int ll_image_resolution_incorrect = R.id.ll_image_resolution_incorrect;
    public static final int scroll_layout = R.id.scroll_layout;
    public static final int tvLanding = R.id.tvLanding;
    public static final int tvChangeLanding = R.id.tvChangeLanding;
    public static final int et_notification_title = R.id.et_notification_title;
    public static final int et_notification_text = R.id.et_notification_text;
    public static final int cb_send_sms_homework_old = R.id.cb_send_sms_homework_old;
    public static final int sms_unit_info_tv = R.id.sms_unit_info_tv;
    public static final int donut_progress = R.id.donut_progress;
    public static final int sw_later_schedule = R.id.sw_later_schedule;
    public static final int b_done = R.id.b_done;
    public static final int ll_schedule_later = R.id.ll_schedule_later;
    public static final int tv_data_time_schedule = R.id.tv_data_time_schedule;
    public static final int iv_add_attachment = R.id.iv_add_attachment;
    public static final int tv_add_attachment = R.id.tv_add_attachment;
    public static final int ll_btn_schedule_later = R.id.ll_btn_schedule_later;
    public static final int llLandingContainer = R.id.llLandingContainer;
    public static final int ll_select_recipients = R.id.ll_select_recipients;
    public static final int iv_add_recipient = R.id.iv_add_recipient;
    public static final int rv_recipients = R.id.rv_recipients;
}
