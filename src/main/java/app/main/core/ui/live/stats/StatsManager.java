package app.main.core.ui.live.stats;

import java.util.HashMap;
import java.util.Map;

/** The class's media stats by user (uid 0: this device); it collects until cleared. */
public class StatsManager {
    private static final String[] QUALITY_NAMES = {"Unknown", "Excellent", "Good", "Poor", "Bad", "Very bad", "Down"};

    private final Map<Integer, StatsData> data = new HashMap<>();
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    /** The user's stats, made on first use. */
    public StatsData getStatsData(int uid) {
        StatsData stats = data.get(uid);
        if (stats == null) {
            stats = uid == 0 ? new LocalStatsData() : new RemoteStatsData();
            data.put(uid, stats);
        }
        return stats;
    }

    /** Drops the stats of a user who left. */
    public void remove(int uid) {
        data.remove(uid);
    }

    /** Drops every user's stats and stops collecting. */
    public void clear() {
        data.clear();
        enabled = false;
    }

    /** The name of an RTC quality rating (0 unknown … 6 down). */
    public String getQualityName(int quality) {
        return quality >= 0 && quality < QUALITY_NAMES.length ? QUALITY_NAMES[quality] : null;
    }
}
