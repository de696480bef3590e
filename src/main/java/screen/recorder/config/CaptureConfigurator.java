/*
 * Turns the user's resolution, frame-rate and quality preferences into an audio and a video
 * configuration for capture, fitted to the current screen and to what the device's H.264 encoder
 * accepts. setContext must be called first, because computeAdapterSize reads the display and the
 * preferences through the context. computeAdapterSize then fills audioParams and videoParams.
 * validateParams checks videoParams and returns a status code, which is 0 when every check passes.
 */
package screen.recorder.config;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.encoder.video.CodecConfigChecker;
import screen.recorder.config.encoder.video.CodecSelector;
import screen.recorder.utils.DisplayUtils;

public class CaptureConfigurator {
    /**
     * Set through setContext. computeAdapterSize dereferences it for display metrics and
     * preferences, so it must be non-null before that call.
     */
    protected Context context;
    /**
     * Built by computeAdapterSize with the same bitrate pair of 128 on both its normal path and
     * its exception path.
     */
    protected AudioConfiguration audioParams;
    /**
     * Null until computeAdapterSize runs; validateParams returns 8 in that case.
     */
    protected RecordingConfig videoParams;

    /**
     * computes the video size, bitrate, frame rate
     */
    protected void computeAdapterSize() {
        Logger.info("CaptureScreenRecorder", "-------------------------------------");
        int screenW = DisplayUtils.getFullScreenWidth(context);
        int screenH = DisplayUtils.getFullScreenHeight(context);
        Logger.info("CaptureScreenRecorder", "adapterSize() screen full ---> screenW = " + screenW + "  screenH = " + screenH);
        int resolutionWidth = (int) PrefsHelper.getPref(context, "pref_video_resolution_width_key", 720);
        int resolutionHeight = (int) PrefsHelper.getPref(context, "pref_video_resolution_height_key", 1280);
        int frameRate = (int) PrefsHelper.getPref(context, "pref_video_frame_key", 30);
        int bitrateBps = (int) PrefsHelper.getPref(context, "pref_video_quality_key", 5242880);
        Logger.info("CaptureScreenRecorder", "adapterSize() select resolution ---> resolutionW = " + resolutionWidth + "  resolutionH = " + resolutionHeight);
        // Integer division by 1024, so the default 5242880 becomes 5120.
        int bitrateKbps = bitrateBps / 1024;
        // The preference defaults to the portrait pair 720 by 1280; in landscape the two values
        // are swapped so they line up with the screen's width and height.
        if (DisplayUtils.isScreenLandscape(context)) {
            Logger.info("CaptureScreenRecorder", "isScreenLandscape()? ---> true");
            int temp = resolutionHeight;
            resolutionHeight = resolutionWidth;
            resolutionWidth = temp;
        }
        int adapterW;
        // Each side is capped at the matching side of the full screen.
        if (resolutionWidth > screenW) {
            adapterW = screenW;
        } else {
            adapterW = resolutionWidth;
        }
        int adapterH;
        if (resolutionHeight > screenH) {
            adapterH = screenH;
        } else {
            adapterH = resolutionHeight;
        }
        int MAX = Math.max(screenW, screenH);
        int MIN = Math.min(screenW, screenH);
        // The shorter side is kept and the longer one is rescaled to the screen's aspect ratio.
        // Example: with a 1080 by 2340 screen and a 720 by 1280 preference, adapterH becomes
        // (int)(720 * 2340 / 1080) = 1560.
        if (adapterW >= adapterH) {
            adapterW = (int) (adapterH * (MAX * 1.0f / MIN));
        } else {
            adapterH = (int) (adapterW * (MAX * 1.0f / MIN));
        }
        // Rounds each side up to a multiple of 16 through (x + 15) & ~15: 720 stays 720, and 1560
        // becomes 1568.
        adapterW = ((adapterW + 15) & ~15);
        adapterH = ((adapterH + 15) & ~15);
        Logger.info("CaptureScreenRecorder", "adapterW = " + adapterW + "  adapterH = " + adapterH);
        try {
            MediaCodecInfo videoCodecInfo = CodecSelector.selectCodec("video/avc");
            MediaCodecInfo.CodecCapabilities videoCapabilities = videoCodecInfo.getCapabilitiesForType("video/avc");
            MediaCodecInfo.VideoCapabilities videoSizeCapabilities = videoCapabilities.getVideoCapabilities();
            // Runs only when the encoder rejects the size. The width is first brought into the
            // supported width range, then the height into the range allowed for that width, each
            // time rescaling the other side by the aspect ratio; & ~15 rounds the range maxima
            // down to a multiple of 16 so they stay inside the range.
            if (!videoSizeCapabilities.isSizeSupported(adapterW, adapterH)) {
                adapterW = ((adapterW + 15) & ~15);
                adapterH = ((adapterH + 15) & ~15);
                float aspectRatio = adapterW * 1.0f / adapterH;
                if (!videoSizeCapabilities.getSupportedWidths().contains(adapterW)) {
                    adapterW = (videoSizeCapabilities.getSupportedWidths().getUpper() & ~15);
                    adapterH = ((int) (adapterW / aspectRatio) + 15) & ~15;
                }
                Range<Integer> range = videoSizeCapabilities.getSupportedHeightsFor(adapterW);
                if (range.contains(adapterH)) {
                } else {
                    // When the height must shrink, the width follows the ratio but is capped at
                    // the largest width the encoder allows for the new height.
                    adapterH = (range.getUpper() & ~15);
                    int width = ((int) (adapterH * aspectRatio) + 15) & ~15;
                    adapterW = Math.min(width, (videoSizeCapabilities.getSupportedWidthsFor(adapterH).getUpper() & ~15));
                }
            }
            Logger.info("CaptureScreenRecorder", "last adapter ---> adapterW = " + adapterW + "  adapterH = " + adapterH);
            AudioConfiguration.AudioConfigurationBuilder mBuilder = new
                    AudioConfiguration.AudioConfigurationBuilder();
            mBuilder.setBitrate(128, 128);
            mBuilder.setAec(false);
            audioParams = mBuilder.build();
            RecordingConfig.VideoConfigurationBuilder recordingMediaBuilder = new
                    RecordingConfig.VideoConfigurationBuilder();
            recordingMediaBuilder.setResolution(resolutionWidth, resolutionHeight);
            recordingMediaBuilder.setSize(adapterW, adapterH);
            recordingMediaBuilder.setFps(frameRate);
            recordingMediaBuilder.setBitrate(1024, bitrateKbps);
            recordingMediaBuilder.setDpi(DisplayUtils.getScreenDensityDpi(context));
            // Orientation comes from the possibly swapped preference, not from the fitted size: 1
            // when it is taller than wide, otherwise 2.
            recordingMediaBuilder.setOrientation(resolutionWidth < resolutionHeight ? 1 : 2);
            videoParams = recordingMediaBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("CaptureScreenRecorder", "adapterSize parameter exception = " + e.toString());
            AudioConfiguration.AudioConfigurationBuilder mBuilder = new AudioConfiguration.AudioConfigurationBuilder();
            mBuilder.setBitrate(128, 128);
            audioParams = mBuilder.build();
            RecordingConfig.VideoConfigurationBuilder recordingMediaBuilder = new
                    RecordingConfig.VideoConfigurationBuilder();
            recordingMediaBuilder.setResolution(resolutionWidth, resolutionHeight);
            recordingMediaBuilder.setSize(adapterW, adapterH);
            recordingMediaBuilder.setFps(frameRate);
            recordingMediaBuilder.setBitrate(1024, bitrateKbps);
            recordingMediaBuilder.setDpi(DisplayUtils.getScreenDensityDpi(context));
            recordingMediaBuilder.setOrientation(resolutionWidth < resolutionHeight ? 1 : 2);
            videoParams = recordingMediaBuilder.build();
        }
        Logger.info("CaptureScreenRecorder", "audio : " + audioParams.toString());
        Logger.info("CaptureScreenRecorder", "video : " + videoParams.toString());
        Logger.info("CaptureScreenRecorder", "-----------------------------------------------------------");
    }

    /**
     * Status codes, checked in this order: 8 when computeAdapterSize has not produced videoParams,
     * 7 below Lollipop, 1 when no encoder matches videoParams.mime, 3 when CodecConfigChecker
     * gives no MediaFormat, and 0 otherwise. The null check comes first because every later step
     * reads videoParams.
     */
    protected int validateParams() {
        if (videoParams == null) {
            Logger.error("CaptureScreenRecorder", "recording parameter not init");
            return 8;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.error("CaptureScreenRecorder", "Android sdk version error");
            return 7;
        }
        MediaCodecInfo videoCodecInfo = CodecSelector.selectCodec(videoParams.mime);
        if (videoCodecInfo == null) {
            Logger.error("CaptureScreenRecorder", "Video type error");
            return 1;
        }
        MediaFormat videoMediaFormat = CodecConfigChecker.getVideoMediaFormat(videoParams);
        if (videoMediaFormat == null) {
            Logger.error("CaptureScreenRecorder", "Video mediacodec configuration error");
            return 3;
        }
        return 0;

    }

    public void setContext(Context context) {
        this.context = context;
    }
}
