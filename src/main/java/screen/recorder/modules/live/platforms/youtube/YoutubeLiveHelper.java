package screen.recorder.modules.live.platforms.youtube;

import android.text.TextUtils;

import b.c.b.b.a.c.b0;
import b.c.b.b.a.c.b1;
import b.c.b.b.a.c.c1;
import b.c.b.b.a.c.r;
import b.c.b.b.a.c.r0;
import b.c.b.b.a.c.v0;
import b.c.b.b.a.c.w;
import b.c.b.b.a.c.w0;
import b.c.b.b.a.c.x;
import b.c.b.b.a.c.y;
import b.c.b.b.a.c.z;
import b.c.b.b.a.c.z0;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.k;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.config.Logger;
import screen.recorder.modules.live.platforms.youtube.events.ApiErrorHolder;
import screen.recorder.modules.live.platforms.youtube.events.YoutubeErrorCodes;
import screen.recorder.modules.live.platforms.youtube.events.YoutubeErrorDetails;
import screen.recorder.modules.live.platforms.youtube.events.YoutubeErrorDomain;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.live.platforms.youtube.entity.LiveBroadcastSettings;
import screen.recorder.modules.live.platforms.youtube.events.YoutubeErrorInfo;

/**
 * Static helpers for the YouTube live API. Every call blocks on network requests, and several
 * sleep or poll, so callers must stay off the main thread. createLiveBroadcast reports its outcome
 * only through EventBus posts.
 */
public class YoutubeLiveHelper {

    /**
     * Creates a live broadcast and a live stream, binds them and posts the result.
     */
    public static void createLiveBroadcast(b.c.b.b.a.a_2 service, LiveBroadcastSettings liveBroadcastSettings) {
        // The literal 'Z' in the pattern is correct only because the zone is set to UTC on the
        // next line. startTimes is used only in the log; the request gets the Date object itself.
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

        // The steps run in order: insert the broadcast, insert the stream, look up the ingestion
        // address, then bind. Binding needs both returned ids. If a later step fails, nothing
        // created earlier is removed.
        try {
            // Snippet with title, description and tag
            z broadcastSnippet = new z();

            //Activity name
            if (!TextUtils.isEmpty(liveBroadcastSettings.title)) {
                broadcastSnippet.u(liveBroadcastSettings.title);
            }
            //Activity description
            if (!TextUtils.isEmpty(liveBroadcastSettings.description)) {
                broadcastSnippet.p(liveBroadcastSettings.description);
            }
            //Activity tag
            if (!TextUtils.isEmpty(liveBroadcastSettings.snippetTag)) {
                c1 tagList = new c1();
                b1 tag = new b1();
                tag.o(liveBroadcastSettings.snippetTag);
                tagList.o(tag);
                broadcastSnippet.r(tagList);
            }

            //Activity start time
            broadcastSnippet.q(new k(date));

            x status = new x();
            z0 contentOptions = new z0();
            contentOptions.n(false);
            status.p(contentOptions);
            // Any latency other than "normal" is applied explicitly
            if (!"normal".equals(liveBroadcastSettings.latency)) {
                status.n(true);
                status.o(liveBroadcastSettings.latency);
            }

            // Privacy status
            b0 contentDetail = new b0();
            // The privacy status is passed through unchecked.
            contentDetail.o(liveBroadcastSettings.privacyStatus);

            // Live cast information
            w broadcast = new w();
            broadcast.r("youtube#liveBroadcast");
            broadcast.u(broadcastSnippet);
            broadcast.v(contentDetail);
            broadcast.q(status);


            // Create part（status,contentDetails,snippet）
            w returnedBroadcast = service.l().b("snippet,status,contentDetails", broadcast).j();

            Logger.log("CaptureScreenRecorder", "create broadcast success... : " + returnedBroadcast.toString());

            //Live cast information
            w0 streamSnippet = new w0();
            // Unlike the broadcast snippet, the stream gets the title even when it is empty or
            // null.
            streamSnippet.n(liveBroadcastSettings.title);

            //Streaming information
            b.c.b.b.a.c.a_2 cdn = new b.c.b.b.a.c.a_2();
            cdn.o(liveBroadcastSettings.format);
            //rtmp
            cdn.p("rtmp");

            r0 stream = new r0();
            stream.r("youtube#liveStream");
            stream.u(streamSnippet);
            stream.q(cdn);

            // "snippet,cdn" matches the two parts set on the stream.
            r0 returnedStream = service.n().a("snippet,cdn", stream).j();

            Logger.log("CaptureScreenRecorder", "create stream success... : " + returnedStream.toString());

            // This can be an empty string when the lookup finds no stream; it is still stored in
            // the event data.
            String ingestUrl = getIngestionUrl(service, returnedStream.n());

            b.c.b.b.a.a_2.c_2.a_3 liveBroadcastBind =
                    service.l().a(returnedBroadcast.m(), "id,contentDetails");
            liveBroadcastBind.z(returnedStream.n());
            liveBroadcastBind.j();

            Logger.log("CaptureScreenRecorder", "create new live success...");
            EventData eventData = new EventData();
            eventData.setBroadcast(returnedBroadcast);
            eventData.setStreamId(returnedStream.n());
            eventData.setIngestionUrl(ingestUrl);
            // The event data is stored before the success post, so listeners of YoutubeErrorDomain
            // can read it.
            YoutubeManager.getInstance(ScreenRecorderApplication.getInstance()).setCurrentEventData2(eventData);

            org.greenrobot.eventbus.c_2.c().j(new YoutubeErrorDomain());

        } catch (GoogleJsonResponseException e) {
            // API errors carry the exception in the holder; other failures below post a holder
            // with null.
            ApiErrorHolder errorHolder = new ApiErrorHolder();
            errorHolder.setException(e);
            org.greenrobot.eventbus.c_2.c().j(errorHolder);
            List errors = e.c().n();
            if (errors != null && errors.size() > 0) {
                Logger.log("CaptureScreenRecorder", "GoogleJsonResponseException ---->  \n" + errors.toString());
            }
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "create Exception : " + e.toString());
            ApiErrorHolder errorHolder = new ApiErrorHolder();
            errorHolder.setException(null);
            org.greenrobot.eventbus.c_2.c().j(errorHolder);
            e.printStackTrace();
        }
    }

    /**
     * address is ignored. The broadcast check blocks until the broadcast is ready, and only then
     * does the stream check start.
     */
    public static void checkLiveStatus(b.c.b.b.a.a_2 service, String address, String liveBroadcastId, String liveStreamId) {
        checkLiveBroadcastStatus2(service, "", liveBroadcastId);
        checkLiveStreamStatus2(service, "", liveStreamId);
    }

    /**
     * Blocks with no limit, polling every second until the broadcast is "ready". If the id is not
     * in the first list, it returns at once. Failures are only logged: the method returns normally
     * in every case and posts nothing.
     */
    public static void checkLiveBroadcastStatus2(b.c.b.b.a.a_2 service, String address, String liveBroadcastId) {
        try {
            b.c.b.b.a.a_2.c_2.c_3 liveBroadcastList = service.l().c("id,status");
            b.c.b.b.a.a_2.c_2.c_3 liveBroadcastSet = liveBroadcastList.B("items(id,status(lifeCycleStatus))");
            liveBroadcastSet.A("all");
            liveBroadcastSet.z("upcoming");
            y returnedListBroadcasts = liveBroadcastList.j();
            List<w> broadcasts = returnedListBroadcasts.m();
            Logger.log("CaptureScreenRecorder", "checkLiveBroadcastStatus() ---> list = " + broadcasts);
            if (broadcasts != null && broadcasts.size() > 0) {
                w current = null;
                for (w broadcast : broadcasts) {
                    // If a later list lacks the broadcast, current keeps its old state and the
                    // loop keeps polling.
                    if (TextUtils.equals(liveBroadcastId, broadcast.m())) {
                        current = broadcast;
                        break;
                    }
                }
                if (current != null) {
                    // Poll once a second until the broadcast is ready
                    while (!current.o().m().equals("ready")) {
                        Thread.sleep(1000);
                        // Each poll repeats the same list request.
                        returnedListBroadcasts = liveBroadcastList.j();
                        List<w> broadcastList = returnedListBroadcasts.m();
                        for (w broadcast : broadcastList) {
                            if (TextUtils.equals(liveBroadcastId, broadcast.m())) {
                                current = broadcast;
                                break;
                            }
                        }
                        Logger.log("CaptureScreenRecorder", "LiveBroadcast state:" + current.o().m() + "\n   id = " + current.m() + "     " + liveBroadcastId);
                    }
                }
            }
        } catch (GoogleJsonResponseException e) {
            Logger.log("CaptureScreenRecorder", "check --->Broad GoogleJsonResponseException code: " + e.c().m() + " : "
                    + e.c().o() + "\n" + e.c().n().toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "check Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Blocks until the stream is "active" and then posts YoutubeErrorDetails. If the list is empty
     * or has no matching stream, nothing is posted at all. Failures, including an interrupted
     * sleep, post YoutubeErrorCodes with errorCodeTwo. The exception is attached only for API
     * errors.
     */
    public static void checkLiveStreamStatus2(b.c.b.b.a.a_2 service, String address, String liveStreamId) {
        try {
            b.c.b.b.a.a_2.e_2.b_2 liveStreamList = service.n().b("id,status");
            b.c.b.b.a.a_2.e_2.b_2 liveStreamSet = liveStreamList.z("items(id,status(streamStatus))");
            liveStreamSet.B(true);

            v0 returnedListStreams = liveStreamList.j();
            List<r0> liveStreams = returnedListStreams.m();
            Logger.log("CaptureScreenRecorder", "checkLiveStreamStatus() ---> liveStreams = " + liveStreams);
            if (liveStreams != null && liveStreams.size() > 0) {
                r0 current = null;
                for (r0 stream : liveStreams) {
                    if (TextUtils.equals(stream.n(), liveStreamId)) {
                        current = stream;
                        break;
                    }
                }
                if (current != null) {
                    // Poll once a second until the stream is active
                    while (!current.o().m().equals("active")) {
                        Thread.sleep(1000);
                        returnedListStreams = liveStreamList.j();
                        List<r0> streamList = returnedListStreams.m();
                        for (r0 stream : streamList) {
                            if (TextUtils.equals(stream.n(), liveStreamId)) {
                                current = stream;
                                break;
                            }
                        }
                        Logger.log("CaptureScreenRecorder", "liveStream state:" + current.o().m());
                    }
                    org.greenrobot.eventbus.c_2.c().j(new YoutubeErrorDetails());
                }
            }
        } catch (GoogleJsonResponseException e) {
            Logger.log("CaptureScreenRecorder", "check --->Stream GoogleJsonResponseException code: " + e.c().m() + " : "
                    + e.c().o() + "\n" + e.c().n().toString());
            e.printStackTrace();
            YoutubeErrorCodes errorCodes = new YoutubeErrorCodes();
            errorCodes.handleErrorCode(errorCodes.errorCodeTwo);
            errorCodes.handleException(e);
            org.greenrobot.eventbus.c_2.c().j(errorCodes);
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "check Exception: " + e.getMessage());
            e.printStackTrace();
            YoutubeErrorCodes errorCodes = new YoutubeErrorCodes();
            errorCodes.handleErrorCode(errorCodes.errorCodeTwo);
            errorCodes.handleException(null);
            org.greenrobot.eventbus.c_2.c().j(errorCodes);
        }
    }

    /**
     * Switches the broadcast to live after a ten second delay.
     */
    public static void transitionToLive(b.c.b.b.a.a_2 service, String broadcastId) throws IOException {
        try {
            Thread.sleep(10_000);
        } catch (InterruptedException e) {
            Logger.log("CaptureScreenRecorder", "InterruptedException : " + e.toString());
        }
        service.l().d("live", broadcastId, "status").j();
        org.greenrobot.eventbus.c_2.c().j(new YoutubeErrorInfo());
    }


    /**
     * Stop live streaming
     */
    public static void transitionToComplete(b.c.b.b.a.a_2 service, String broadcastId) throws IOException {
        // Posts no event. Errors reach the caller as IOException.
        service.l().d("complete", broadcastId, "status").j();
    }

    /**
     * Returns the ingestion address of the given stream, or an empty string if none is found.
     */
    public static String getIngestionUrl(b.c.b.b.a.a_2 service, String liveStreamId) throws IOException {

        b.c.b.b.a.a_2.e_2.b_2 liveStreamList =
                service.n().b("cdn");
        liveStreamList.A(liveStreamId);

        v0 returnStreamList =
                liveStreamList.j();

        List<r0> liveStreamLists =
                returnStreamList.m();
        if (liveStreamLists.isEmpty()) {
            return "";
        }
        r cdn = liveStreamLists.get(0).m().m();
        String url = cdn.m() + "/" + cdn.n();
        return url;
    }
}
