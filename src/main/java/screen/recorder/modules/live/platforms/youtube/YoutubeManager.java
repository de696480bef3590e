/*
 * Runs one YouTube live broadcast from screen capture. It builds an RTMP streamer and a live
 * encoder from saved preferences, takes the encoded size and bitrate bounds from the display and
 * the device's AVC encoder, and connects to the event's ingestion address. When the broadcast
 * ends, it asks YoutubeLiveHelper to move it to complete and opens the end screen. Callers set the
 * event data and then call startWithProjection; after that, encoder callbacks start the streamer,
 * adjust the bitrate and tear down, and most of them are also passed on to an optional
 * StreamListener. The shared instance is created lazily, and destroy or resetData clear it so that
 * the next getInstance builds a fresh manager.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.util.Range;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

import screen.recorder.R;
import screen.recorder.utils.ToastMaker;
import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.config.Logger;
import screen.recorder.config.media.codec.audio.source.AudioSource;
import screen.recorder.config.media.codec.video.sender.LiveEncoder;
import screen.recorder.config.media.streamer.RtmpStreamer;
import screen.recorder.config.media.streamer.capture.ScreenCapturer;
import screen.recorder.config.media.streamer.publish.StreamPublisher;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.FloatWindowController;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeEndLiveActivity;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.utils.DisplayUtils;

public class YoutubeManager {

    /**
     * Holds -1 when nothing is set; destroy and resetData put it back to -1.
     */
    private int pendingId = -1;

    public void setPendingId(int pendingId) {
        this.pendingId = pendingId;
    }

    /**
     * Only IDLE is assigned inside this class, so the other states reach liveStatus through
     * setLiveStatus. isCreated treats every state except IDLE and FAILED as created, and
     * onDisconnected checks for LIVE.
     */
    public enum LiveStatus {
        IDLE,   //初始状态
        CREATING,   //创建直播中
        CREATED,    //创建成功，待开始中
        CONNECTING,//连接中
        CONNECTED,//连接成功
        LIVE,   //直播中
        FAILED, //直播失败
    }

    private static volatile YoutubeManager instance = null;
    private LiveStatus liveStatus = LiveStatus.IDLE;

    private Context context;
    private int bitrate;
    private AudioConfiguration audioConfig;
    private RecordingConfig videoConfig;
    private RtmpStreamer streamer;
    private LiveEncoder encoder;
    private EventData eventData;
    private String videoThumb;
    private StreamListener listener;

    /**
     * Receives connection events from the encoder and turns them into streamer actions. The
     * bitrate field is the value last accepted by the streamer. It starts at the video maximum on
     * upload, goes down by 100 when congested and up by 50 when uncongested, and always stays
     * inside the bounds of videoConfig.
     */
    private LiveEncoder.EncoderListener encoderListener  = new LiveEncoder.EncoderListener() {
        @Override
        public void onPublishFailed() {
            Logger.log("CaptureScreenRecorder","Fail to publish the stream");
            if (listener != null){
                listener.onPublishFailed();
            }
        }

        @Override
        public void onDisconnected() {
            // A drop while LIVE counts as a network failure and ends the whole broadcast,
            // including the server-side end and the end screen. A drop in any earlier state only
            // stops the local streamer and leaves the event data in place.
            Logger.log("CaptureScreenRecorder","onDisConnected...  mCurLiveStatus = " + liveStatus);
            if (listener != null){
                listener.onDisconnected();
            }
            if (liveStatus == LiveStatus.LIVE){//网络已断开
                ToastMaker.makeText(context,context.getString(R.string.live_network_error), Toast.LENGTH_SHORT).show();
                endLive();
            }else{
                stopStreaming();
            }
        }

        @Override
        public void onCongested() {
            if (listener != null){
                listener.onCongested();
            }
            // Before configureStreamer runs there are no bitrate bounds, so the step is skipped.
            if (videoConfig == null){
                return;
            }
            // The step is taken only if the result stays at or above the minimum. For example,
            // with bounds 1500 to 4000 the bitrate goes from 4000 to 3900. Before onUploading has
            // set bitrate, its value is 0, so 0 - 100 is below any positive minimum and nothing
            // changes.
            if (bitrate - 100 >= videoConfig.minBitrate) {
                int tmpBitrate = bitrate - 100;

                // The field is updated only when the streamer accepts the change; with no
                // streamer, setBitrate returns false and the field keeps its old value.
                if (setBitrate(tmpBitrate)){
                    bitrate =  tmpBitrate;
                }
            }
        }

        @Override
        public void onConnecting() {
            Logger.log("CaptureScreenRecorder","onConnecting...");
            if (listener != null){
                listener.onConnecting();
            }
        }

        @Override
        public void onUploading() {
            Logger.log("CaptureScreenRecorder","start to upload data");
            if (listener != null){
                listener.onUploading();
            }
            // The streamer starts only once the encoder reports uploading, so capture does not run
            // before the connection is up.
            startStreaming();
            if (videoConfig != null){
                // Each new upload starts from the top of the bitrate range and lets congestion
                // bring it down.
                bitrate = videoConfig.maxBitrate;
            }
        }

        // This callback is the only one not passed on to the listener.
        @Override
        public void onUncongested() {
            if (videoConfig == null){
                return;
            }
            // Steps up by 50 without going past the maximum. For example, 3950 becomes 4000, and
            // at 3980 the next step would give 4030, so nothing changes.
            if (bitrate + 50 <= videoConfig.maxBitrate) {
                int tmpBitrate = bitrate + 50;

                if (setBitrate(tmpBitrate)){
                    bitrate =  tmpBitrate;
                }
            }
        }
    };

    /**
     * Must run after setCurrentEventData, because the encoder's URL comes from eventData. The
     * listener is attached here, so every encoder event goes through encoderListener.
     */
    private void createEncoder(){
        encoder = new LiveEncoder();
        // The value stored under the width key becomes height and the height-key value becomes
        // width, giving 1280 by 720 with the defaults. computeConfiguration reads the two keys the
        // same way.
        int height = (int) PrefsHelper.getPref(context,"pref_live_resolution_width_key",720);
        int width = (int) PrefsHelper.getPref(context,"pref_live_resolution_height_key",1280);
        encoder.setResolution(width,height);
        // 44100 Hz and 16 bits, the same rate and depth that configureStreamer gives the
        // AudioSource.
        encoder.setAudioFormat(44100,16,true);
        encoder.setEncoderListener(encoderListener);
        if (eventData != null){
            encoder.setUrl(eventData.getIngestionAddress());
        }
    }

    /**
     * Sets up the streamer before connecting, so the streamer is configured by the time connecting
     * leads to onUploading and startStreaming.
     */
    private void onRecordReady(){
        Logger.log("CaptureScreenRecorder","ytb  requestRecordSuccess...");
        configureStreamer();
        connectServer();
    }

    private void configureStreamer(){

        AudioSource audioSource = new AudioSource();
        audioSource.configure(44100,16,false);

        // Fills videoConfig and audioConfig, which the streamer setters on the next lines read.
        computeConfiguration();
        if (streamer != null){
            streamer.setVideoConfig(videoConfig);
            streamer.setAudioConfig(audioConfig);
            streamer.setAudioSource(audioSource);
            streamer.setEncoder(encoder);
        }
    }

    /**
     * Returns the first codec in MediaCodecList order that is an encoder and lists the MIME type,
     * compared ignoring case, or null if there is none.
     */
    private MediaCodecInfo findEncoder(String mimeType) {
        int numberOfCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberOfCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    // Rounds up to the next multiple of 16
    private static int alignTo16( int val ) {
        // For example, 1560 becomes 1568, and 720 stays 720 because it is already a multiple.
        return (val + 15) & ~0xf;
    }

    /**
     * Returns a fixed maximum for the five listed heights and otherwise returns the value passed
     * in, which computeConfiguration reads from pref_live_rate_key (default 2560). For example,
     * height 720 gives 4000 and height 600 gives 2560.
     */
    private int getMaxBitrate(int height,int maxBitrate){
        switch (height){
            case 240:
                maxBitrate = 700;
                break;
            case 360:
                maxBitrate = 1000;
                break;
            case 480:
                maxBitrate = 2000;
                break;
            case 720:
                maxBitrate = 4000;
                break;
            case 1080:
                maxBitrate = 6000;
                break;
        }
        return maxBitrate;
    }

    /**
     * Same lookup as getMaxBitrate but with minimums. For a height outside the table the passed-in
     * value is returned, so the minimum and maximum are then equal and the adaptive steps cannot
     * move.
     */
    private int getMinBitrate(int height,int minBitrate){
        switch (height){
            case 240:
                minBitrate = 300;
                break;
            case 360:
                minBitrate = 400;
                break;
            case 480:
                minBitrate =500;
                break;
            case 720:
                minBitrate = 1500;
                break;
            case 1080:
                minBitrate = 3000;
                break;
        }
        return minBitrate;
    }

    /**
     * Builds audioConfig and videoConfig. The encoded size starts from the preferred resolution
     * and is scaled to the screen's aspect ratio, aligned to 16 and, if needed, reduced to what
     * the AVC encoder supports.
     */
    private void computeConfiguration(){

        int orientationHeight = DisplayUtils.getScreenHeight(context);
        int orientationWidth = DisplayUtils.getScreenWidth(context);

        int height = (int) PrefsHelper.getPref(context,"pref_live_resolution_width_key",720);
        int width = (int) PrefsHelper.getPref(context,"pref_live_resolution_height_key",1280);
        // The same value is passed to both bitrate lookups as the fallback for heights outside
        // their tables.
        int value = (int) PrefsHelper.getPref(context,"pref_live_rate_key",2560);

        int minBitrate = getMinBitrate(height,value);
        int maxBitrate = getMaxBitrate(height,value);

        // Clamp to the screen size, then derive the longer side from the shorter one using the screen's aspect ratio
        int encodeW = width;
        int encodeH = height;
        if (encodeW > orientationHeight) {
            encodeW = orientationHeight;
        }
        if (encodeH > orientationWidth) {
            encodeH = orientationWidth;
        }

        int longOrientation = Math.max(orientationHeight, orientationWidth);
        int shortOrientation = Math.min(orientationHeight, orientationWidth);
        // For example, on a 1080 by 2340 screen with the 1280 by 720 preference, encodeW becomes
        // 720 * (2340 / 1080) = 1560, which aligns to 1568, and encodeH stays 720.
        if (encodeW >= encodeH) {
            encodeW = (int)(encodeH * (1.0f * longOrientation / shortOrientation));
        } else {
            encodeH = (int)(encodeW * (1.0f * longOrientation / shortOrientation));
        }
        int encodeWidth =  alignTo16(encodeW);
        int encodeHeight = alignTo16(encodeH);

        try {
            MediaCodecInfo encoderInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
            // If no AVC encoder is found, findEncoder returns null, this call throws, and the
            // catch block builds the configurations with the aligned size without checking it
            // against the encoder.
            MediaCodecInfo.VideoCapabilities vc = encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .getVideoCapabilities();
            boolean success = vc.isSizeSupported(encodeWidth, encodeHeight);
            if (!success) {
                encodeW = alignTo16(encodeWidth);
                encodeH = alignTo16(encodeHeight);

                // The aspect ratio is kept so that when one side is clamped to an encoder limit,
                // the other side can be worked out again from it.
                float div = 1.0f * encodeW / encodeH;

                if (!vc.getSupportedWidths().contains(encodeW)) {
                    // The widest supported width, rounded down to a multiple of 16, then sets the
                    // height through the saved ratio.
                    encodeW = vc.getSupportedWidths().getUpper() & ~0xf;
                    encodeH = (int)(encodeW / div);
                    encodeH = alignTo16(encodeH);
                }

                // Supported heights depend on the chosen width, so the height is checked only
                // after the width is settled.
                Range<Integer> vgh = vc.getSupportedHeightsFor(encodeW);
                if (!vgh.contains(encodeH)) {
                    encodeH = vgh.getUpper() & ~0xf;
                    encodeW = (int)(encodeH * div);
                    // The recomputed width is capped at the widest width allowed for the new
                    // height, so rounding up by alignTo16 cannot go past it.
                    encodeW = Math.min(alignTo16(encodeW), vc.getSupportedWidthsFor(encodeH).getUpper() & ~0xf);
                }
                encodeWidth = encodeW;
                encodeHeight = encodeH;
            }
            //audio
            AudioConfiguration.AudioConfigurationBuilder audioConfigurationBuilder = new AudioConfiguration.AudioConfigurationBuilder();
            audioConfigurationBuilder.setBitrateRange(128, 128);
            audioConfigurationBuilder.setStereo(false);
            audioConfig = audioConfigurationBuilder.build();
            //video
            RecordingConfig.VideoConfigurationBuilder videoConfigurationBuilder = new RecordingConfig.VideoConfigurationBuilder();
            // The resolution is the preference value, while the encoded size is the one worked out
            // above; the two can differ.
            videoConfigurationBuilder.setResolution(width, height);
            videoConfigurationBuilder.setEncodedSize(encodeWidth, encodeHeight);
            videoConfigurationBuilder.setBitrateRange(minBitrate, maxBitrate);
            videoConfig = videoConfigurationBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder","checkParameter exception = " + e.toString());
            // audio
            AudioConfiguration.AudioConfigurationBuilder audioConfigurationBuilder = new AudioConfiguration.AudioConfigurationBuilder();
            audioConfigurationBuilder.setBitrateRange(128, 128);
            audioConfigurationBuilder.setStereo(false);
            audioConfig = audioConfigurationBuilder.build();
            // videoConfiguration
            RecordingConfig.VideoConfigurationBuilder videoConfigurationBuilder = new RecordingConfig.VideoConfigurationBuilder();
            videoConfigurationBuilder.setResolution(width, height);
            videoConfigurationBuilder.setEncodedSize(encodeWidth, encodeHeight);
            videoConfigurationBuilder.setBitrateRange(minBitrate, maxBitrate);
            videoConfig = videoConfigurationBuilder.build();
        }

        Logger.log("CaptureScreenRecorder","----------------------------------------------------------\n\n");
        Logger.log("CaptureScreenRecorder","mAudioConfiguration = " + audioConfig);
        Logger.log("CaptureScreenRecorder","mVideoConfiguration = " + videoConfig
        );
        Logger.log("CaptureScreenRecorder","----------------------------------------------------------\n\n");
    }

    /**
     * 是否创建直播间
     * @return ture 已经创建，false 未创建
     */
    public boolean isCreated(){
        Logger.log("CaptureScreenRecorder","isCreateLive() mCurLiveStatus = " + liveStatus);
        // True from CREATING through LIVE, so a FAILED attempt counts as not created.
        return (liveStatus != LiveStatus.IDLE && liveStatus != LiveStatus.FAILED);
    }

    public boolean isLive(){
        return LiveStatus.LIVE == liveStatus;
    }

    public boolean isConnected(){
        return streamer != null && streamer.isConnected();
    }

    public boolean isMuted(){
        return streamer != null && streamer.isMuted();
    }

    public void setMuted(boolean isMuted){
        if (streamer != null){
            streamer.setMuted(isMuted);
        }
    }

    /**
     * Reverses showLivingMenu and also hides the chat view, switches the notification back to
     * recording and dismisses the camera window. Any exception is caught so that destroy can
     * always go on.
     */
    public void removeLivingMenu(){
        Logger.log("CaptureScreenRecorder","ytb manager --->  removeLivingMenu()...");
        try {
            FloatWindowController.getInstance(context).hide();
            ChatFloatManager.getInstance().hideChatContentView();
            RecorderNotification.getInstance(context).cancelLivingNotification();
            RecorderNotification.getInstance(context).showRecordingNotification();
            FloatManager.getInstance(context).updateVisibility(true);
            CameraWindowManager.getInstance(context).dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the stream and releases the encoder. Unlike destroy, it leaves the living menu and the
     * chat manager as they are.
     */
    public void resetData(){
        Logger.log("CaptureScreenRecorder","resetData()...");
        try {
            stopStreaming();
            if (encoder != null){
                encoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if stopping or releasing throws. Clearing instance means the next
            // getInstance builds a new manager, while callers still holding this one keep a
            // manager with cleared fields.
            eventData = null;
            pendingId = -1;
            liveStatus = LiveStatus.IDLE;
            instance = null;
            encoder = null;
            streamer = null;
            videoConfig = null;
        }
        try {
            FloatManager.getInstance(context).updateVisibility(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setLiveStatus(LiveStatus liveStatus){
        this.liveStatus = liveStatus;
    }

    public void setCurrentEventData(EventData eventData){
        // eventData must not be null, because it is logged here before it is stored.
        Logger.log("CaptureScreenRecorder","setCurrentEventData()  data = " + eventData.toString());
        this.eventData = eventData;
    }

    public void setVideoThumb(String videoThumb){
        this.videoThumb = videoThumb;
    }

    public void setListener(StreamListener listener){
        this.listener = listener;
    }

    /**
     * Shows the live controls and the living notification and hides the regular float window;
     * removeLivingMenu does the opposite.
     */
    public void showLivingMenu(){
        Logger.log("CaptureScreenRecorder","ytb manager --->  showLivingMenu()...");
        FloatWindowController.getInstance(context).show();
        RecorderNotification.getInstance(context).showLivingNotification();
        FloatManager.getInstance(context).updateVisibility(false);
    }

    public boolean isStreamReady(){
        if (streamer != null){
            return streamer.isReady();
        }else{
            return false;
        }
    }

    /**
     * This only drops references and does not stop the streamer or release the encoder. endLive
     * does both before it calls this.
     */
    public void destroy(){
        Logger.log("CaptureScreenRecorder","ytb manager --->  destroy()...");
        eventData = null;
        pendingId = -1;
        liveStatus = LiveStatus.IDLE;
        removeLivingMenu();
        instance = null;
        encoder = null;
        streamer = null;
        videoConfig = null;
    }

    /**
     * The order matters: first read what the end screen needs, then stop chat polling, then stop
     * the stream and release the encoder, then start the server-side end task, and finally clear
     * local state. Each step catches its own exceptions, so a failure in one step does not stop
     * the later ones.
     */
    public void endLive(){
        Logger.log("CaptureScreenRecorder","ytb manager --->  endLive()...");
        // The watch URL and live id are read here, before destroy in the finally block clears
        // eventData. EndLiveTask receives its id as a constructor argument for the same reason.
        String liveAddress = getWatchUrl();
        try {
            if (eventData != null ){
                // videoThumb is set from the broadcast's thumbnail, and is later passed to the end
                // screen as video_thumb.
                videoThumb = eventData.getEvent().getSnippet().getThumbnails().getDefault().getUrl();
            }
        } catch (Exception  e) {
            e.printStackTrace();
            videoThumb = null;
        }
        try {
            // Chat is stopped before the stream so that no polling goes on after the broadcast is
            // torn down.
            YoutubeChatManager.getInstance().stopPolling();
            YoutubeChatManager.getInstance().release();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            stopStreaming();
            if (encoder != null){
                encoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder","endLive  e : " + e.toString());
        }
        try{
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Arrays.asList(YoutubeAccountUtils.SCOPES));
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(YoutubeAccountUtils.getAccountName(context));
            // The task runs after destroy has cleared eventData. It carries its own id and
            // address, and it reads videoThumb and context through this manager object, and
            // destroy clears neither of them.
            new EndLiveTask(credential,getLiveId(), context.getString(R.string.app_name),liveAddress).execute();
        }catch (Exception e){
            Logger.log("CaptureScreenRecorder","ytb manager --->  endLive()...  Exception: \n" + e.toString());
            e.printStackTrace();
        } finally {
            // This runs even if building the task throws, so local state is always cleared when
            // endLive returns.
            destroy();
        }
    }

    public LiveStatus getLiveStatus(){
        return liveStatus;
    }

    public EventData getEventData(){
        return eventData;
    }

    public int getPendingId(){
        return this.pendingId;
    }

    /**
     * Returns the broadcast id, or null when no event is set. The null reaches EndLiveTask, which
     * then cancels itself.
     */
    public String getLiveId(){
        if (eventData != null){
            return eventData.getBroadcastId();
        }
        return null;
    }

    public String getStreamId(){
        if (eventData != null){
            return eventData.getStreamId();
        }
        return null;
    }

    public String getVideoThumb(){
        return videoThumb;
    }

    public String getWatchUrl(){
        // The broadcast id is appended as the watch page's v parameter.
        return "https://www.youtube.com/watch?v=" + getLiveId();
    }

    public YoutubeManager(Context context){
        this.context = context;
    }

    /**
     * The streamer must exist before configureStreamer hands it the encoder. setCurrentEventData
     * must be called first, or createEncoder gets no ingestion URL.
     */
    public void startWithProjection(MediaProjection mediaProjection){
        StreamPublisher publisher = new StreamPublisher();
        ScreenCapturer screenCapture = new ScreenCapturer(mediaProjection);
        streamer = new RtmpStreamer(screenCapture,publisher);
        createEncoder();
        onRecordReady();
    }

    private void startStreaming(){
        if (streamer != null){
            streamer.start();
        }
    }

    private void stopStreaming(){
        if (streamer != null) {
            streamer.stop();
        }
    }

    /**
     * encoder must be non-null here; onRecordReady calls this only after createEncoder has set it.
     */
    private void connectServer() {
        Logger.log("CaptureScreenRecorder","ytb  start to connect server");
        encoder.connect();
    }

    /**
     * Returns whether the streamer accepted the new rate; the callers change their bitrate field
     * only when it did.
     */
    private boolean setBitrate(int bitRate){
        if (streamer != null){
            return streamer.changeBitrate(bitRate);
        }
        return false;
    }

    /**
     * Double-checked locking on a volatile field. Only the context from the call that creates the
     * instance is kept, and later calls ignore their argument until destroy or resetData clear the
     * instance.
     */
    public static YoutubeManager getInstance(Context context){
        if (instance == null){
            synchronized (YoutubeManager.class){
                if (instance == null){
                    instance = new YoutubeManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Ends the broadcast on the server in the background. The YouTube client is built in the
     * constructor, on the calling thread, with the credential endLive prepared and the root URL
     * from YoutubeAccountUtils.
     */
    private class EndLiveTask extends AsyncTask<Void, Void, Void> {
        private YouTube youtube = null;
        private String eventId;
        private String liveAddress;

        EndLiveTask(GoogleAccountCredential credential, String eventId, String applicationName,String liveAddress) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youtube = new YouTube.Builder(transport, jsonFactory,credential)
                    .setRootUrl(YoutubeAccountUtils.getRootUrl(context)).setApplicationName(applicationName).build();
            this.eventId = eventId;
            this.liveAddress = liveAddress;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logger.log("CaptureScreenRecorder","mCurrentEventData = " + eventData);
                Logger.log("CaptureScreenRecorder","id = " + eventId);
                // With no broadcast id nothing can be ended. Cancelling makes AsyncTask call
                // onCancelled instead of onPostExecute, so the end screen is not opened.
                if (eventId == null){
                    this.cancel(true);
                    return null;
                }
                YoutubeLiveHelper.transitionToComplete(youtube, eventId);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed transition cancels the task in the same way, so the end screen opens
                // only after the server call returns without throwing.
                this.cancel(true);
                Logger.log("CaptureScreenRecorder","EndLiveStateTask  exception : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            Logger.log("CaptureScreenRecorder","EndLiveStateTask ---> onPostExecute()...");
            // Runs on the main thread once doInBackground finishes without the task being
            // cancelled.
            openEndLiveActivity(liveAddress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.log("CaptureScreenRecorder","EndLiveStateTask onCancelled...");
        }
    }

    /**
     * Passes the watch address and the thumbnail URL to the end screen. NEW_TASK is needed because
     * the context may not be an activity. The live_done event is logged even if starting the
     * activity throws.
     */
    private void openEndLiveActivity(String liveAddress) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, YoutubeEndLiveActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("live_address", liveAddress);
            intent.putExtra("video_thumb",videoThumb);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsLogger.logEvent(context, "live_done");
    }

    /**
     * Receives the encoder's connection events after this manager has acted on them; onUncongested
     * is not part of it.
     */
    public interface StreamListener{

        void onUploading();

        void onDisconnected();

        void onPublishFailed();

        void onCongested();

        void onConnecting();

    }

}
