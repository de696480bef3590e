/*
 * Holds the results of creating one YouTube live: the LiveBroadcast, the bound stream id and the
 * ingestion address, each filled in by its own setter. The broadcast id and watch URL are derived
 * from the stored broadcast.
 */
package screen.recorder.modules.live.platforms.youtube.entity;

import com.google.api.services.youtube.model.LiveBroadcast;

/**
 * The broadcast created for one live, with its bound stream and the RTMP url the stream is sent to.
 */
public class EventData {

    private LiveBroadcast event;
    private String streamId;
    private String ingestionAddress;

    public void setBroadcast(LiveBroadcast event) {
        this.event = event;
    }

    public LiveBroadcast getEvent() {
        return event;
    }

    public String getBroadcastId() {
        // Null while no broadcast has been set.
        return event == null ? null : event.getId();
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setIngestionUrl(String ingestionAddress) {
        this.ingestionAddress = ingestionAddress;
    }

    public String getIngestionAddress() {
        return ingestionAddress;
    }

    public String getWatchUrl() {
        // With no broadcast set, string concatenation appends the text "null" to the URL.
        return "https://www.youtube.com/watch?v=" + getBroadcastId();
    }

    @Override
    public String toString() {
        return "EventData{broadcastId=" + getBroadcastId() + ", streamId=" + streamId + ", ingestionAddress=" + ingestionAddress + "}";
    }
}
