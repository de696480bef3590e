package screen.recorder.modules.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import screen.recorder.R;
import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.config.live.capture.audio.input.AudioSource;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.event.BasicsCaptureStop;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.screen.merge.Mp4MergerTest;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.standin.ScreenCaptureDevice;
import screen.recorder.storage.FileUtils;
import screen.recorder.testing.MediaStoreStandIn;
import screen.recorder.testing.RecorderSingletons;
import screen.recorder.testing.ShadowCaptureDevice;
import screen.recorder.testing.ShadowSurfaceInputCodec;

/**
 * Every test here runs with the capture-device, surface-codec and media-scanner shadows named
 * below. The failing-stop test adds one more shadow in its own Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCaptureDevice.class, ShadowSurfaceInputCodec.class, MediaStoreStandIn.Scanner.class})
public class ScreenRecordingTest {
    // The current test's application, taken after the singletons were reset, so getInstance(app)
    // builds the recorder on it.
    private Application app;
    // Created in setUp and destroyed in tearDown. The scan-failure test reads its serviceLooper
    // field to drain the service's own looper.
    private ServiceController<ScreenRecordService> service;
    // RecordingError events collected by onError. The tests assert zero or exactly one. JUnit
    // builds a new instance for each test, so the list starts empty every time.
    private final List<Object> errors = new ArrayList<>();
    // The clip paths from the last BasicsCaptureStop. It stays null in tests that never post that
    // event.
    private List<String> clips;

    // Receives errors only while registered, between setUp and tearDown, on the bus that setUp
    // rebuilt.
    @Subscribe
    public void onError(RecordingError error) {
        errors.add(error);
    }

    /** The user granted capture in the system dialog: the prompt hands the grant over. */
    static void grantCapture(Application app) {
        Intent result = new Intent();
        result.putExtra("result_code", Activity.RESULT_OK);
        result.putExtra("data", ScreenCaptureDevice.grant());
        CaptureScreenRecorder.getInstance(app).handlePermissionResult(app, result);
    }

    @Before
    public void setUp() {
        // Runs before anything calls getInstance or EventBus.getDefault, so both are rebuilt for
        // this test's application.
        RecorderSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Microphone and storage are granted in every test. Overlay drawing is switched on only in
        // the scan-failure test.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears the scanned-file list and the failure switch left by an earlier test, and
        // registers the provider under the media authority.
        MediaStoreStandIn.install();
        service = Robolectric.buildService(ScreenRecordService.class).create();
        // Registered last, on the bus that RecorderSingletons.reset just replaced.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The recorder is torn down before the service, the reverse of the order in which they
        // came up.
        CaptureScreenRecorder.getInstance(app).destroyControllers();
        service.destroy();
    }

    // Without these shadow codecs no AVC encoder exists, and startRecord posts a RecordingError,
    // as noVideoEncoderPostsRecordingError checks. The AVC entry takes surface input with a 1920
    // by 1920 capability format. The audio one has 4096-byte input and output buffers and copies
    // each input buffer straight to its output.
    private static void addVideoEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // a microphone encoder whose input buffers take the 2048-byte PCM chunks, as AAC encoders do
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @Test
    public void recordingFromTheBallIsPausedResumedStoppedAndSaved() {
        addVideoEncoder();
        PrefsHelper.putPref(app, "pref_enable_audio_key", true);
        grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);
        recorder.setRecordType(0);
        recorder.setFromFloatBall(true);

        // Each state query is checked right after its call, so start, pause and resume take effect
        // without draining a looper. Only the save after stopRecord needs the idle below.
        recorder.startRecord();
        assertTrue(recorder.isRecording());
        recorder.pauseRecord();
        assertTrue(recorder.isPaused());
        recorder.resumeRecord();
        assertFalse(recorder.isPaused());
        recorder.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(errors.isEmpty());
        // The save ends by starting the result screen, whose intent carries the saved Video under
        // the extra "video".
        Intent completed = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingCompletedActivity.class.getName(), completed.getComponent().getClassName());
        Video video = completed.getParcelableExtra("video");
        File file = new File(video.url);
        assertTrue(file.exists());
        // getVideoDir returns the folder with a trailing separator, so one is appended to the
        // parent path before comparing.
        assertEquals(FileUtils.getVideoDir(app), file.getParent() + File.separator);
        assertTrue(file.getName().endsWith(".mp4"));
        // The first database row must be this same file, so the save also stored the row.
        assertEquals(video.url, DaoUtil.getAllVideos(app).get(0).url);

        Activity page = Robolectric.buildActivity(RecordingCompletedActivity.class, completed).setup().get();
        // The result screen's title is the file name without its .mp4 extension.
        assertEquals(file.getName().replace(".mp4", ""), ((TextView) page.findViewById(R.id.txtv_title)).getText().toString());
    }

    @Test
    public void recordingWhoseScanFailsClosesTheSavePopupAndSaysSo() {
        addVideoEncoder();
        // Overlay drawing is allowed, so the save popup can be added as a window whose removal is
        // checked below.
        ShadowSettings.setCanDrawOverlays(true);
        // Every scan now reports a null uri, which the save reports as exactly one error.
        MediaStoreStandIn.scansFail = true;
        grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);

        recorder.startRecord();
        recorder.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();
        // Work posted between the main looper and the service's own looper is drained in turn. The
        // service looper is read by reflection from its serviceLooper field.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "serviceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // No ProgressBar is left among the window manager's views, so the save popup was removed
        // after the failed scan.
        assertFalse(windows.stream().anyMatch(v -> v instanceof ProgressBar));
    }

    /** Robolectric's MediaRecorder writes nothing: the clips of a basics recording get 20, 30 and 40 AAC frames. */
    @Subscribe(priority = 1)
    public void onBasicsStop(BasicsCaptureStop stop) throws Exception {
        // Priority 1 puts this subscriber ahead of default-priority subscribers of the same event,
        // so the files hold frames before they are merged. Clip i gets 20 + 10·i frames, each
        // filled with that count: 20, 30 and 40 for three clips.
        clips = new ArrayList<>(stop.getClipLists());
        for (int i = 0; i < clips.size(); i++) {
            Mp4MergerTest.writeClip(new File(clips.get(i)), 20 + 10 * i);
        }
    }

    @Test
    public void basicsRecordingMergesItsClipsInOrderAndSavesTheVideo() throws Exception {
        // This mode records separate clips and adds no codec. The start plus two resumes give the
        // three clips checked below.
        PrefsHelper.putPref(app, "pref_record_mode", 1);
        grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);

        // three segments, paused and resumed within one second
        recorder.startRecord();
        recorder.pauseRecord();
        assertTrue(recorder.isPaused());
        recorder.resumeRecord();
        recorder.pauseRecord();
        recorder.resumeRecord();
        recorder.stopRecord();
        Intent completed = null;
        // Real 50 ms sleeps let work on other threads go on between main-looper idles. The loop
        // gives up after 100 tries, about 5 s, if no activity was started.
        for (int i = 0; i < 100 && completed == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            completed = shadowOf(app).getNextStartedActivity();
        }

        assertFalse(recorder.isRecording());
        // Three distinct paths: one clip per segment, none reused.
        assertEquals(3, new HashSet<>(clips).size());
        // The clips are written in the temp folder, while the merged video lands in the video
        // folder.
        assertTrue(clips.get(0).startsWith(FileUtils.getTempDir(app)));
        Video video = completed.getParcelableExtra("video");
        assertEquals(FileUtils.getVideoDir(app), new File(video.url).getParent() + File.separator);
        // each segment once, in order: 20 frames of 20, 30 of 30, 40 of 40
        List<Sample> samples = MovieCreator.build(video.url).getTracks().get(0).getSamples();
        // 20 + 30 + 40 = 90 samples. Indexes 0 to 19 hold byte 20, 20 to 49 hold 30, and 50 to 89
        // hold 40, so a reordered or repeated clip fails the byte check.
        assertEquals(90, samples.size());
        for (int i = 0; i < 90; i++) {
            assertEquals(i < 20 ? 20 : i < 50 ? 30 : 40, samples.get(i).asByteBuffer().get(0));
        }
        // The merge consumes its inputs, shown here on the first clip.
        assertFalse(new File(clips.get(0)).exists());
        assertEquals(video.url, DaoUtil.getAllVideos(app).get(0).url);

        // the next recording, with the next grant
        grantCapture(app);
        // Starting again after a finished recording shows that the recorder returned to a
        // startable state.
        recorder.startRecord();
        assertTrue(recorder.isRecording());
    }

    /** On a device the recorder's stop fails when no frame came in yet, as on a stop right after the start. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutFrames extends ShadowMediaRecorder {
        /**
         * Only the test that lists this shadow in its own Config gets it, and every
         * MediaRecorder.stop there throws.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutFrames.class)
    public void basicsRecordingWhoseStopFailsStillEndsTheScreenCapture() {
        PrefsHelper.putPref(app, "pref_record_mode", 1);
        grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);

        recorder.startRecord();
        recorder.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();

        // The failed stop is reported as exactly one RecordingError.
        assertEquals(1, errors.size());
        // The projection is gone after the exception, so the screen capture ended even though stop
        // threw.
        assertTrue(recorder.isProjectionMissing());
    }

    @Test
    public void standardRecordingSoundEndsWithItsEndOfStreamChunk() throws Exception {
        addVideoEncoder();
        // the microphone hands over each 2048-byte chunk once it has recorded it, about every 23 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so code further up the reading thread can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as read, without writing into the buffer.
                return sizeInBytes;
            }
        });
        // Appended from the encoder's callback and read by the test thread, so a thread-safe list
        // is used.
        List<Integer> flags = new CopyOnWriteArrayList<>();
        // The microphone source runs alone, without the recorder, with a listener that keeps only
        // each output buffer's flags.
        AudioSource microphone = new AudioSource();
        microphone.start(new EncodedFrameListener() {
            @Override
            public void onOutputFormatChanged(MediaFormat format) {
            }

            @Override
            public void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
                flags.add(bufferInfo.flags);
            }
        });
        // Waits up to 100 × 20 ms, about 2 s, for the first encoded buffer, so stop is called
        // while encoding is under way.
        for (int i = 0; i < 100 && flags.isEmpty(); i++) {
            Thread.sleep(20);
        }

        microphone.stop();

        // Only the end-of-stream bit of the last buffer's flags is compared, so other bits set on
        // it don't matter. If no buffer arrived, get(-1) throws.
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, flags.get(flags.size() - 1) & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Test
    public void noVideoEncoderPostsRecordingError() {
        // No addVideoEncoder call here, so the shadow codec list holds no AVC encoder.
        grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);

        recorder.startRecord();

        // startRecord fails at once: one error is posted and the recorder is not recording, with
        // no looper drained.
        assertEquals(1, errors.size());
        assertFalse(recorder.isRecording());
    }
}
