package app.main.core.ui.live.stats;

/** The media stats of one user in the class: LocalStatsData for this device, RemoteStatsData for the others. */
public abstract class StatsData {
}
