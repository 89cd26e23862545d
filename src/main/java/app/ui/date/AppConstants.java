package app.ui.date;

import android.content.Context;
import android.widget.Toast;

/** Constants and enums the app shares; enum values are the codes the backend uses. */
public final class AppConstants {

    /** Player position meaning "no player, no position". */
    public static final long PLAYER_POSITION_UNKNOWN = -1L;

    private AppConstants() {
    }

    /** Records an analytics event (the analytics services are not part of this build). */
    public static void logEvent(String name) {
        Logger.log("event: " + name);
    }

    /** Records an analytics event raised from a screen. */
    public static void trackEvent(Context context, String name) {
        logEvent(name);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public enum ChatOption {
        YES(1), NO(0), INVALID(-1);

        private final int value;

        ChatOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum WeekDay {
        SUNDAY("Sunday"), MONDAY("Monday"), TUESDAY("Tuesday"), WEDNESDAY("Wednesday"), THURSDAY("Thursday"),
        FRIDAY("Friday"), SATURDAY("Saturday");

        private final String dayString;

        WeekDay(String dayString) {
            this.dayString = dayString;
        }

        public String getDayString() {
            return dayString;
        }
    }

    /** Yes/no flags of the backend (same codes as ChatOption). */
    public enum YesNo {
        YES(1),
        NO(0);

        private final int value;

        YesNo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** User types, as in UserBaseModel.type; GUEST is a visitor who has not logged in. */
    public enum UserRoleType {
        GUEST(0),
        STUDENT(1),
        PARENT(2),
        TUTOR(3);

        private final int value;

        UserRoleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Kinds of test. */
    public enum TestType {
        Online(1),
        Offline(2),
        Practice(3);

        private final int value;

        TestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Where an online test runs: the app's own test engine or an outside test page. */
    public enum OnlineTestType {
        CLP_CMS(1),
        PRO_PROFS(2);

        private final int value;

        OnlineTestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Attachment.isUploaded: 0 pending, 1 uploaded, 2 failed. */
    public enum UploadStatus {
        UPLOAD_FAILED(2);

        private final int value;

        UploadStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a content analytics record counts. */
    public enum AnalyticsEventType {
        VIEW(1),
        COUNT(2);

        private final int value;

        AnalyticsEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a live class or live-video list belongs to. */
    public enum EntityType {
        BATCH(1),
        MULTIPLE_COURSE(2);

        private final int value;

        EntityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Tab ids of the batch and course detail screens, as the tab settings send them. */
    public enum TabType {
        ANNOUNCEMENTS(1),
        STUDY_MATERIAL(2),
        ASSIGNMENTS(3),
        TESTS(4),
        VIDEOS(5),
        ATTENDANCE(6),
        LIVE_VIDEOS(7),
        CONTENT(8),
        STUDENTS(9),
        UPDATES(10),
        LIVE(11);

        private final int value;

        TabType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Screens a test screen reports back to (extra PARAM_TEST_STATE). */
    public enum ScreenName {
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private final String value;

        ScreenName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Sort keys of resource and study material lists. */
    public enum SortOption {
        CREATED_AT("created_at"),
        NAME("name"),
        TITLE("title");

        private final String value;

        SortOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Types of help videos. */
    public enum HelpVideoType {
        ADD_BATCH_MATERIAL("ADD_BATCH_MATERIAL");

        private final String value;

        HelpVideoType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The type of a push notification. */
    public enum NotificationType {
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"),
        OFFLINE_PAY("OFFLINE_PAY"),
        BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        CLASS_FEEDBACK("CLASS_FEEDBACK"),
        TEST_MARKS("TEST_MARKS"),
        BATCH_TEST("BATCH_TEST"),
        BATCH_TIMING("BATCH_TIMING"),
        NEW_MESSAGE("NEW_MESSAGE"),
        RESOURCE_ADDED("RESOURCE_ADDED");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Home tabs asked for by name; the value is the tab's screen. */
    public enum TabKey {
        CHATS("SCREEN_CHATS");

        private final String value;

        TabKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Tab names of the user profile. */
    public enum ProfileTabType {
        INFO("INFO"),
        BATCHES("BATCHES"),
        COURSES("COURSES"),
        PERFORMANCE("PERFORMANCE"),
        PAYMENTS("PAYMENTS"),
        ASSIGNMENTS("ASSIGNMENTS");

        private final String value;

        ProfileTabType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Types of the editable profile fields. */
    public enum FieldType {
        TEXT("TEXT"),
        EMAIL("EMAIL"),
        MOBILE("MOBILE"),
        PERCENT("PERCENT"),
        URL_LINK("URL_LINK");

        private final String value;

        FieldType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Apps a course can be shared to (compared by name). */
    public enum ShareAppType {
        WHATSAPP, FACEBOOK, TELEGRAM, LINKEDIN, TWITTER, MOREAPPS
    }

    /** Commands the home screens send to a playing video. */
    public enum PlayerAction {
        PLAYER_ACTION_PAUSE, PLAYER_ACTION_STOP, PLAYER_ACTION_RESUME
    }

    /** What a class option picker adds. */
    public enum ADD_OPTION_TYPE {
        Subject, Faculty
    }

    /** Bottom tabs of the home screens: value is the menu item id, name the tab's screen. */
    public enum BottomTabOption {
        HOME(1, "SCREEN_HOME"), BATCHES(2, "SCREEN_BATCHES"), STORE(3, "SCREEN_STORE"), CHATS(4, "SCREEN_CHATS"),
        REPORTS(5, "SCREEN_REPORTS"), REPORTS_TUTOR(6, "SCREEN_REPORTS_TUTOR"), PROFILE(7, "SCREEN_PROFILE"),
        TIMETABLE(8, "SCREEN_TIMETABLE"), GROW(9, "SCREEN_GROW"), STORE_OLD(10, "SCREEN_STORE_OLD");

        private final int value;
        private final String name;

        BottomTabOption(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The tab of a screen name (any case); HOME for an unknown one. */
        public static BottomTabOption getInstance(String screen) {
            for (BottomTabOption option : values()) {
                if (option.name.equalsIgnoreCase(screen)) return option;
            }
            return HOME;
        }

        /** The tab of a menu item id; HOME for an unknown one. */
        public static BottomTabOption getInstance(int itemId) {
            for (BottomTabOption option : values()) {
                if (option.value == itemId) return option;
            }
            return HOME;
        }
    }
}
