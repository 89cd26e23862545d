/*
 * Holds another user's stats, filled by setters; StatsManager.getStatsData makes this type for
 * every uid except 0.
 */
package app.main.core.ui.live.stats;

/** Another user's stats, as the RTC engine reports them. */
public class RemoteStatsData extends StatsData {
    private int networkDelay;
    private int jitterBufferDelay;
    private int audioLossRate;
    /**
     * Kept as text and null until set; unlike LocalStatsData, nothing here reads any field back.
     */
    private String audioQuality;

    public void setNetworkDelay(int networkDelay) {
        this.networkDelay = networkDelay;
    }

    public void setJitterBufferDelay(int jitterBufferDelay) {
        this.jitterBufferDelay = jitterBufferDelay;
    }

    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }
}
