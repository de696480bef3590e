/*
 * Static calls against the YouTube Data API's live endpoints: creating a broadcast and a stream
 * and binding them, waiting until each reaches a wanted state, switching the broadcast's state,
 * and reading the stream's ingestion address. Each method makes blocking network calls, and some
 * also sleep, so callers run them off the main thread. createLiveBroadcast stores the broadcast,
 * stream id and ingestion url in YoutubeManager, which supplies the ids the later checks and
 * transitions take. Outcomes are reported by posting event objects on the default EventBus rather
 * than by return values, except that the transitions and getIngestionUrl throw.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.text.TextUtils;

import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.config.Logger;
import screen.recorder.modules.live.platforms.youtube.event.ApiErrorHolder;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorCodes;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorDetails;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorDomain;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.live.platforms.youtube.entity.LiveBroadcastSettings;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorInfo;

public class YoutubeLiveHelper {

    /**
     * Creates a live broadcast and a live stream, binds them and posts the result.
     */
    public static void createLiveBroadcast(YouTube service, LiveBroadcastSettings liveBroadcastSettings) {
        // The formatted text is used only in the log line below. The snippet receives the Date
        // itself.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Start time is five seconds from now
        long startMillis = System.currentTimeMillis() + 5000;
        Date date = new Date();
        date.setTime(startMillis);
        String startTimes = formatter.format(date);

        Logger.log("CaptureScreenRecorder", String.format("Creating event: name='%s', description='%s', " +
                        "privacyStatus='%s', latency='%s', resolution='%s', format='%s', date='%s'.",
                liveBroadcastSettings.title, liveBroadcastSettings.description,
                liveBroadcastSettings.privacyStatus, liveBroadcastSettings.latency,
                liveBroadcastSettings.resolution, liveBroadcastSettings.format, startTimes));

        try {
            // Snippet with title, description and tag
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();

            //Activity name
            if (!TextUtils.isEmpty(liveBroadcastSettings.title)) {
                broadcastSnippet.setTitle(liveBroadcastSettings.title);
            }
            //Activity description
            if (!TextUtils.isEmpty(liveBroadcastSettings.description)) {
                broadcastSnippet.setDescription(liveBroadcastSettings.description);
            }
            //Activity thumbnail
            if (!TextUtils.isEmpty(liveBroadcastSettings.thumbnail)) {
                ThumbnailDetails thumbnails = new ThumbnailDetails();
                Thumbnail thumbnail = new Thumbnail();
                thumbnail.setUrl(liveBroadcastSettings.thumbnail);
                thumbnails.setDefault(thumbnail);
                broadcastSnippet.setThumbnails(thumbnails);
            }

            //Activity start time
            broadcastSnippet.setScheduledStartTime(new DateTime(date));

            LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
            MonitorStreamInfo contentOptions = new MonitorStreamInfo();
            // The monitor stream is always turned off.
            contentOptions.setEnableMonitorStream(false);
            contentDetails.setMonitorStream(contentOptions);
            // Any latency other than "normal" is applied explicitly
            if (!"normal".equals(liveBroadcastSettings.latency)) {
                contentDetails.setEnableLowLatency(true);
                contentDetails.setLatencyPreference(liveBroadcastSettings.latency);
            }

            // Privacy status
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus(liveBroadcastSettings.privacyStatus);

            // Live cast information
            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);
            broadcast.setContentDetails(contentDetails);


            // Create part（status,contentDetails,snippet）
            LiveBroadcast returnedBroadcast = service.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();

            Logger.log("CaptureScreenRecorder", "create broadcast success... : " + returnedBroadcast.toString());

            //Live cast information
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            // The title is copied without the empty check applied to the broadcast snippet.
            streamSnippet.setTitle(liveBroadcastSettings.title);

            //Streaming information
            CdnSettings cdn = new CdnSettings();
            cdn.setFormat(liveBroadcastSettings.format);
            //rtmp
            cdn.setIngestionType("rtmp");

            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdn);

            // The broadcast is inserted first, so a failure from here on leaves the broadcast
            // already created on the server.
            LiveStream returnedStream = service.liveStreams().insert("snippet,cdn", stream).execute();

            Logger.log("CaptureScreenRecorder", "create stream success... : " + returnedStream.toString());

            // Read before binding. It throws IOException, which lands in the catch blocks below.
            String ingestUrl = getIngestionUrl(service, returnedStream.getId());

            // Binding ties the new stream to the new broadcast, so video sent to the ingestion url
            // feeds this broadcast.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                    service.liveBroadcasts().bind(returnedBroadcast.getId(), "id,contentDetails");
            liveBroadcastBind.setStreamId(returnedStream.getId());
            liveBroadcastBind.execute();

            Logger.log("CaptureScreenRecorder", "create new live success...");
            // The event data is stored before the success event is posted, so subscribers that
            // handle the event can read it from YoutubeManager.
            EventData eventData = new EventData();
            eventData.setBroadcast(returnedBroadcast);
            eventData.setStreamId(returnedStream.getId());
            eventData.setIngestionUrl(ingestUrl);
            YoutubeManager.getInstance(ScreenRecorderApplication.getInstance()).setCurrentEventData(eventData);

            org.greenrobot.eventbus.EventBus.getDefault().post(new YoutubeErrorDomain());

        } catch (GoogleJsonResponseException e) {
            // API errors carry their exception to subscribers, while the generic branch below
            // posts a holder with a null exception, which is how the two kinds of failure differ.
            ApiErrorHolder errorHolder = new ApiErrorHolder();
            errorHolder.setException(e);
            org.greenrobot.eventbus.EventBus.getDefault().post(errorHolder);
            // An HTTP error whose body holds no JSON error has no details.
            List errors = e.getDetails() == null ? null : e.getDetails().getErrors();
            if (errors != null && errors.size() > 0) {
                Logger.log("CaptureScreenRecorder", "GoogleJsonResponseException ---->  \n" + errors.toString());
            }
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "create Exception : " + e.toString());
            ApiErrorHolder errorHolder = new ApiErrorHolder();
            errorHolder.setException(null);
            org.greenrobot.eventbus.EventBus.getDefault().post(errorHolder);
            e.printStackTrace();
        }
    }

    /**
     * Runs the broadcast check and then the stream check in turn. Each blocks until its wait ends,
     * so the stream check starts only after the broadcast is ready or its check has returned
     * early.
     */
    public static void checkLiveStatus(YouTube service, String address, String liveBroadcastId, String liveStreamId) {
        checkLiveBroadcastStatus(service, "", liveBroadcastId);
        checkLiveStreamStatus(service, "", liveStreamId);
    }

    public static void checkLiveBroadcastStatus(YouTube service, String address, String liveBroadcastId) {
        try {
            // The setters return the same request object, so executing liveBroadcastList sends the
            // field mask and both filters. Executing it again in the loop repeats the same query.
            YouTube.LiveBroadcasts.List liveBroadcastList = service.liveBroadcasts().list("id,status");
            YouTube.LiveBroadcasts.List liveBroadcastSet = liveBroadcastList.setFields("items(id,status(lifeCycleStatus))");
            liveBroadcastSet.setBroadcastType("all");
            liveBroadcastSet.setBroadcastStatus("upcoming");
            LiveBroadcastListResponse returnedListBroadcasts = liveBroadcastList.execute();
            List<LiveBroadcast> broadcasts = returnedListBroadcasts.getItems();
            Logger.log("CaptureScreenRecorder", "checkLiveBroadcastStatus() ---> list = " + broadcasts);
            // If the list is null or empty, or the id is absent, the method returns at once
            // without waiting and posts nothing.
            if (broadcasts != null && broadcasts.size() > 0) {
                LiveBroadcast current = null;
                for (LiveBroadcast broadcast : broadcasts) {
                    if (TextUtils.equals(liveBroadcastId, broadcast.getId())) {
                        current = broadcast;
                        break;
                    }
                }
                if (current != null) {
                    // Poll once a second until the broadcast is ready
                    while (!current.getStatus().getLifeCycleStatus().equals("ready")) {
                        Thread.sleep(1000);
                        returnedListBroadcasts = liveBroadcastList.execute();
                        List<LiveBroadcast> broadcastList = returnedListBroadcasts.getItems();
                        for (LiveBroadcast broadcast : broadcastList) {
                            if (TextUtils.equals(liveBroadcastId, broadcast.getId())) {
                                current = broadcast;
                                break;
                            }
                        }
                        Logger.log("CaptureScreenRecorder", "LiveBroadcast state:" + current.getStatus().getLifeCycleStatus() + "\n   id = " + current.getId() + "     " + liveBroadcastId);
                    }
                }
            }
        } catch (GoogleJsonResponseException e) {
            // Broadcast check failures are only logged, and nothing is posted.
            if (e.getDetails() != null) Logger.log("CaptureScreenRecorder", "check --->Broad GoogleJsonResponseException code: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage() + "\n" + e.getDetails().getErrors());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "check Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }


    public static void checkLiveStreamStatus(YouTube service, String address, String liveStreamId) {
        try {
            YouTube.LiveStreams.List liveStreamList = service.liveStreams().list("id,status");
            YouTube.LiveStreams.List liveStreamSet = liveStreamList.setFields("items(id,status(streamStatus))");
            // Lists only the streams owned by the signed-in account. As with the broadcast
            // request, the setters act on liveStreamList itself.
            liveStreamSet.setMine(true);

            LiveStreamListResponse returnedListStreams = liveStreamList.execute();
            List<LiveStream> liveStreams = returnedListStreams.getItems();
            Logger.log("CaptureScreenRecorder", "checkLiveStreamStatus() ---> liveStreams = " + liveStreams);
            if (liveStreams != null && liveStreams.size() > 0) {
                LiveStream current = null;
                for (LiveStream stream : liveStreams) {
                    if (TextUtils.equals(stream.getId(), liveStreamId)) {
                        current = stream;
                        break;
                    }
                }
                if (current != null) {
                    // Poll once a second until the stream is active
                    while (!current.getStatus().getStreamStatus().equals("active")) {
                        Thread.sleep(1000);
                        returnedListStreams = liveStreamList.execute();
                        List<LiveStream> streamList = returnedListStreams.getItems();
                        for (LiveStream stream : streamList) {
                            if (TextUtils.equals(stream.getId(), liveStreamId)) {
                                current = stream;
                                break;
                            }
                        }
                        Logger.log("CaptureScreenRecorder", "liveStream state:" + current.getStatus().getStreamStatus());
                    }
                    // Posted only once the stream is active, and never when the stream id is
                    // missing from the first list.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new YoutubeErrorDetails());
                }
            }
        } catch (GoogleJsonResponseException e) {
            if (e.getDetails() != null) Logger.log("CaptureScreenRecorder", "check --->Stream GoogleJsonResponseException code: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage() + "\n" + e.getDetails().getErrors());
            e.printStackTrace();
            // On failure, an error code object built with errorCodeTwo and the exception is
            // posted. For non-API failures the exception is null, mirroring createLiveBroadcast.
            YoutubeErrorCodes errorCodes = new YoutubeErrorCodes();
            errorCodes.handleErrorCode(errorCodes.errorCodeTwo);
            errorCodes.handleException(e);
            org.greenrobot.eventbus.EventBus.getDefault().post(errorCodes);
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "check Exception: " + e.getMessage());
            e.printStackTrace();
            YoutubeErrorCodes errorCodes = new YoutubeErrorCodes();
            errorCodes.handleErrorCode(errorCodes.errorCodeTwo);
            errorCodes.handleException(null);
            org.greenrobot.eventbus.EventBus.getDefault().post(errorCodes);
        }
    }

    /**
     * Switches the broadcast to live after a ten second delay.
     */
    public static void transitionToLive(YouTube service, String broadcastId) throws IOException {
        try {
            Thread.sleep(10_000);
        } catch (InterruptedException e) {
            Logger.log("CaptureScreenRecorder", "InterruptedException : " + e.toString());
            // Cancelled during the wait: the broadcast is not switched.
            Thread.currentThread().interrupt();
            // Restoring the interrupt flag and throwing an IOException subtype keeps the method
            // within its throws clause and lets callers see the interruption.
            throw new InterruptedIOException(e.toString());
        }
        // No event is posted if this call throws. The IOException reaches the caller.
        service.liveBroadcasts().transition("live", broadcastId, "status").execute();
        org.greenrobot.eventbus.EventBus.getDefault().post(new YoutubeErrorInfo());
    }


    /**
     * Stop live streaming
     */
    public static void transitionToComplete(YouTube service, String broadcastId) throws IOException {
        // No event is posted here. Failures propagate to the caller as IOException.
        service.liveBroadcasts().transition("complete", broadcastId, "status").execute();
    }

    /**
     * Returns the ingestion address of the given stream, or an empty string if none is found.
     */
    public static String getIngestionUrl(YouTube service, String liveStreamId) throws IOException {

        YouTube.LiveStreams.List liveStreamList =
                service.liveStreams().list("cdn");
        liveStreamList.setId(liveStreamId);

        LiveStreamListResponse returnStreamList =
                liveStreamList.execute();

        List<LiveStream> liveStreamLists =
                returnStreamList.getItems();
        // A stream id that matches nothing yields an empty list, so "" is returned.
        if (liveStreamLists.isEmpty()) {
            return "";
        }
        IngestionInfo ingestionInfo = liveStreamLists.get(0).getCdn().getIngestionInfo();
        // For example, an ingestion address "A" and a stream name "B" give "A/B".
        return ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();
    }
}
