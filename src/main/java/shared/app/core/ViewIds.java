/*
 * Holds view ids as public static ints, one per R.id entry and under the same name, grouped by app
 * area. Code that looks views up through this class gets exactly the R.id value. Some group
 * headings have no entries.
 */
package shared.app.core;

import co.valmera.mark.R;

/** The view ids that code looks up through this class rather than R.id. */
public final class ViewIds {
    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private ViewIds() {
    }

    // --- the start ---
    public static final int rb_name = R.id.rb_name;
    public static final int ll_vertical_container = R.id.ll_vertical_container;
    public static final int tv_name = R.id.tv_name;
    public static final int rg_url_group = R.id.rg_url_group;

    // --- hub: shared ---

    // --- home screens ---

    // --- course store ---
    public static final int btn_bottom = R.id.btn_bottom;
    public static final int dot_view = R.id.dot_view;
    public static final int heading = R.id.heading;
    public static final int img_Thumbnail = R.id.img_Thumbnail;
    public static final int img_subheading_icon = R.id.img_subheading_icon;
    public static final int iv_course_cart_status = R.id.iv_course_cart_status;
    public static final int iv_filter = R.id.iv_filter;
    public static final int iv_info = R.id.iv_info;
    public static final int iv_left_label_triangle = R.id.iv_left_label_triangle;
    public static final int iv_share = R.id.iv_share;
    public static final int llSubCategories = R.id.llSubCategories;
    public static final int ll_no_content = R.id.ll_no_content;
    public static final int ll_subheading = R.id.ll_subheading;
    /**
     * Names are kept exactly as declared in the resources; each field must match an existing R.id
     * entry or this class does not compile.
     */
    public static final int rlFilters = R.id.rlFilters;
    public static final int rvCategories = R.id.rvCategories;
    public static final int rvCourses = R.id.rvCourses;
    public static final int rv_courseList = R.id.rv_courseList;
    public static final int rv_faculty_permission = R.id.rv_faculty_permission;
    public static final int rv_priceList = R.id.rv_priceList;
    public static final int sectionItem = R.id.sectionItem;
    public static final int selectedCourse = R.id.selectedCourse;
    /**
     * swipeRefreshLayoutCourses and swipe_refresh_layout are separate resource names and so
     * separate ids. Code must use the one the searched layout declares.
     */
    public static final int swipeRefreshLayoutCourses = R.id.swipeRefreshLayoutCourses;
    public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
    public static final int tab_layout = R.id.tab_layout;
    /**
     * A generic id such as textView can appear in many layouts. The first match under the searched
     * root is the one returned.
     */
    public static final int textView = R.id.textView;
    public static final int toolbar_faculty_permission = R.id.toolbar_faculty_permission;
    public static final int tvEmblem = R.id.tvEmblem;
    public static final int tv_course_cart_status = R.id.tv_course_cart_status;
    public static final int tv_course_count = R.id.tv_course_count;
    public static final int tv_emblem_text = R.id.tv_emblem_text;
    public static final int tv_faculty_permission_text = R.id.tv_faculty_permission_text;
    public static final int tv_left_label = R.id.tv_left_label;
    public static final int tv_off_percent_text = R.id.tv_off_percent_text;
    public static final int tv_price_text = R.id.tv_price_text;
    public static final int tv_striked_price_text = R.id.tv_striked_price_text;
    public static final int tv_subheading = R.id.tv_subheading;
    public static final int view_pager = R.id.view_pager;

    // --- chats and profiles ---
    public static final int tv_header = R.id.tv_header;
    public static final int filters_layout = R.id.filters_layout;
    public static final int btn_create_batch_announcement = R.id.btn_create_batch_announcement;
    public static final int ll_btn_done = R.id.ll_btn_done;
    public static final int tvHeaderTitle = R.id.tvHeaderTitle;
    /**
     * The same id GrowVideoPlayBinding uses to find its toolbar.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int rv_list = R.id.rv_list;
    public static final int ll_no_chat = R.id.ll_no_chat;

    // --- video ---
    public static final int share = R.id.share;

    // --- notifications and recharge ---
    public static final int layout_image_atttach = R.id.layout_image_atttach;
    /**
     * Looking up an id that the inflated layout lacks makes findViewById return null, so each id
     * here must exist in the layout it is used with.
     */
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
    /**
     * The name is used as it stands in the resources, including its suffix.
     */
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
    /**
     * The last entry; new ids go under the heading of their area, with the same name as in R.id.
     */
    public static final int rv_recipients = R.id.rv_recipients;
}
