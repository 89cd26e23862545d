package app.ui.date;

/** Constants and enums the app shares; enum values are the codes the backend uses. */
public final class AppConstants {

    private AppConstants() {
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
}
