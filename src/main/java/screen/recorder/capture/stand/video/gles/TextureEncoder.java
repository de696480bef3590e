/*
 * Encodes frames from a SurfaceTexture into a MediaCodec video stream on a dedicated encoder
 * thread, and passes the encoded buffers to an EncodedFrameListener. startEncoderThread starts the
 * thread and sends MSG_INIT, which creates the codec and an EGL window surface on the codec's
 * input surface, then hands a texture-backed Surface to the SurfaceCallback. Each frame from the
 * SurfaceTexture becomes a MSG_FRAME_AVAILABLE message; handling it drains pending output, draws
 * the texture into the codec surface and swaps it in with its timestamp. Pausing drops output, and
 * resuming shifts later timestamps back by the paused span. stopEncoderThread queues MSG_STOP then
 * MSG_QUIT, and awaitStopped joins the thread.
 */
package screen.recorder.capture.stand.video.gles;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.config.Logger;
import screen.recorder.config.encoder.video.CodecConfigChecker;
import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.utils.CrashReporter;

public class TextureEncoder implements Runnable, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Separate from the encoder thread; only surfaceTexture's frame-available callbacks run on its
     * handler.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private EglCore eglCore;
    private EglWindowSurface windowSurface;    //输出 EGLSurface

    private MediaCodec codec; //编码器
    private FullFrameRect fullFrameRect;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Texture name from fullFrameRect that backs surfaceTexture; the frames written by producers
     * land in it.
     */
    private int textureId;
    private Surface inputSurface;
    private SurfaceTexture surfaceTexture;

    private SurfaceCallback surfaceListener;
    /**
     * Set at the end of a successful prepareEncoder and cleared first thing in stopEncoder, so
     * only one stop does any work.
     */
    private volatile boolean started;
    private EncodedFrameListener encoderCallback;
    private volatile boolean paused;
    /**
     * Raw codec timestamp of the last delivered buffer, taken before ptsOffset is subtracted.
     */
    private long lastPts;
    /**
     * Total paused time in microseconds, subtracted from every delivered timestamp.
     */
    private long ptsOffset;
    /**
     * Set by setPaused(false); the first non-empty output buffer after it updates ptsOffset
     * instead of being delivered.
     */
    private volatile boolean resuming;


    /**
     * Held while stopEncoder drains and releases the codec.
     */
    private ReentrantLock stopLock = new ReentrantLock();


    private volatile EncoderHandler encoderHandler;    //负责编码的handler
    private final Object readyMonitor = new Object();
    /**
     * Read and written only under readyMonitor.
     */
    private boolean threadReady;    //负责编码线程是否已初始化完毕
    private boolean threadRunning;    //负责编码的线程是否正在运行
    private Thread encoderThread;

    private RecordingConfig configuration;

    public TextureEncoder(RecordingConfig configuration) {
        this.configuration = configuration;
    }


    // Drains encoded output from the codec and passes it to the encoder callback.
    // When endOfStream is set, end of input is signalled first and the output
    // is drained until the end of stream flag arrives.
    private void drainEncoder(boolean endOfStream) {
        // signalEndOfInputStream applies to surface input; the loop below then runs until the
        // codec emits the end of stream flag.
        if (endOfStream) {
            // Send an end of stream signal to the encoder.
            codec.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        // loop until endOfStream signal has been processed completely
        while (true) {
            // Wait up to 10ms for a frame
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
            // Without end of stream, a wait of 10 ms with no output ends the drain so frame
            // drawing goes on; when stopping, it keeps polling.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output yet; keep waiting only when draining to the end of stream
                if (!endOfStream)
                    break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached array is stale after this status, and indexing it would give the
                // wrong buffers.
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // pass the new output format on
                if (null != encoderCallback) {
                    encoderCallback.onOutputFormatChanged(codec.getOutputFormat());
                }
            } else if (encoderStatus < 0) {
                // unexpected status, ignored
            } else {
                // A non-negative status is the index of a filled buffer in the array.
                ByteBuffer outputBuffer = encoderOutputBuffers[encoderStatus];
                if (outputBuffer == null) {
                    return;
                }

                // Codec config data carries no frame; the format change reported above passes the
                // stream setup on instead.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编码配置数据不作为帧输出
                    bufferInfo.size = 0;
                }

                // Output made while paused is dropped but still released below so the codec can
                // reuse the buffer.
                if (paused) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (resuming) {
                        // 恢复录制时，把暂停的时长计入时间戳偏移
                        resuming = false;
                        // With lastPts 5,000,000 and this buffer at 9,000,000, the offset grows by
                        // 3,990,000; a later buffer at 9,033,000 is then delivered as 5,043,000,
                        // about 10 ms after the last one before the pause.
                        ptsOffset += bufferInfo.presentationTimeUs - lastPts - 10000;
                        // The loop ends here, so this buffer is neither delivered nor passed to
                        // releaseOutputBuffer; the flush hands the codec's buffers back.
                        codec.flush();
                        break;
                    } else {
                        // The raw value is kept so the next resume measures the gap on the codec's
                        // own timeline.
                        lastPts = bufferInfo.presentationTimeUs;
                        bufferInfo.presentationTimeUs -= ptsOffset;
                        if (null != encoderCallback) {
                            encoderCallback.onEncodedData(outputBuffer, bufferInfo);
                        }
                    }
                }

                // Every dequeued buffer must be returned or the codec runs out of output buffers.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // 当我们发现 流结束标志就终止循环
                    Logger.e("CaptureScreenRecorder", "----------------> BUFFER_FLAG_END_OF_STREAM");
                    // end of stream processed so abort immediately
                    break;
                }
            }
        }
    }

    /**
     * Precondition: prepareEncoder created the codec and no window surface exists yet. Runs on
     * the encoder thread. GL objects need the context made current first. The codec starts only
     * after its input surface is wrapped.
     */
    private boolean firstTimeSetup() {
        Logger.d("CaptureScreenRecorder", "firstTimeSetup() start...");
        // Catches a failed prepareEncoder (null codec) or a second setup on an existing surface.
        if (codec == null || windowSurface != null) {
            Logger.d("CaptureScreenRecorder", "TextureEncoder firstTimeSetup() failed...");
            EventBus.getDefault().post(new RecordingError());

            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "TextureEncoder firstTimeSetup() failed...");
            return false;
        }
        try {
            // Called on the encoder thread, so it takes whatever context is current there as the
            // share context.
            eglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
            // true makes release of the window surface also release the codec input surface.
            windowSurface = new EglWindowSurface(eglCore, getInputSurface(), true);
            // Must precede any GL call below, which need a current context.
            makeCurrent();    //EGLSurface设为当然线程的显示surface，后面绘制的图像就是输出到这个surface上
            // 初始化OpenGL将使用的纹理
            fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            textureId = fullFrameRect.createTextureObject();
            surfaceTexture = new SurfaceTexture(textureId);    //以纹理ID来构建 surfaceTexture
            // Callbacks go to handlerThread, not the encoder thread, so they keep arriving while
            // the encoder thread draws.
            surfaceTexture.setOnFrameAvailableListener(this, handler);//设置 当有新数据到来就回调 onFrameAvailable

            // Producers that write into the Surface get buffers of the configured width and
            // height.
            surfaceTexture.setDefaultBufferSize(configuration.width, configuration.height); //配置采集宽高
            Surface surface = new Surface(surfaceTexture);  //通过纹理来创建Surface

            if (null != surfaceListener) {
                surfaceListener.onSurfaceReady(surface);    //告诉监听者 Surface已经创建完毕
            }
            // The codec is started last, after its input surface already has the EGL surface on
            // it.
            codec.start();
        } catch (Exception e) {
            // After the catch the method still returns true; initialize ignores the result.
            Logger.d("CaptureScreenRecorder", "TextureEncoder firstTimeSetup() exception : " + e.toString());
            releaseEncoder();
            EventBus.getDefault().post(new RecordingError());

            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "TextureEncoder firstTimeSetup() exception : " + e.toString());
        }
        return true;
    }

    /**
     * 把新的一帧交给编码线程处理
     */
    private void queueFrame(SurfaceTexture surfaceTexture) {
        // Copied under the monitor so a handler cleared at thread exit is never used.
        EncoderHandler encoderHandler;
        synchronized (readyMonitor) {
            if (!threadReady) {
                return;
            }
            // Read with threadReady, since the encoder thread clears both together when it ends.
            encoderHandler = this.encoderHandler;
        }

        // A new array per frame: the message holds a reference, and a shared one could be
        // overwritten by the next frame before the encoder thread reads it.
        float[] mInputTextureMatrix = new float[16]; //用来做纹理变换矩阵
        surfaceTexture.getTransformMatrix(mInputTextureMatrix);
        long pts = surfaceTexture.getTimestamp();
        // Frames with no timestamp are skipped.
        if (pts == 0) {
            return;
        }
        // Message args are ints, so the 64-bit timestamp goes as high and low halves and is
        // rebuilt in EncoderHandler.
        encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, (int) (pts >> 32), (int) pts, mInputTextureMatrix));
    }

    private Surface getInputSurface() {
        // Created once. MediaCodec allows createInputSurface only between configure and start, and
        // this first runs in prepareEncoder before codec.start.
        if (codec != null && inputSurface == null) {
            inputSurface = codec.createInputSurface();
        }
        return inputSurface;
    }

    // 在编码线程中绘制一帧并提交给编码器
    private void handleFrameAvailable(float[] mInputTextureMatrix, long pts) {
        // Any failure here posts RecordingError, and the encoder thread goes on handling later
        // messages.
        try {
            // Output is drained before each new frame so the codec's output queue does not fill
            // and stall input.
            drainEncoder(false);    //从mediaCodec中将编码后的数据取出，交给编码回调
            // Renders into windowSurface, which firstTimeSetup made current on this thread.
            fullFrameRect.drawFrame(textureId, mInputTextureMatrix);    //从内部纹理绘制到输入端
            presentFrame(pts);    //设置时间戳，并提交帧
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("CaptureScreenRecorder", "TextureEncoder handleFrameAvailable()---> exception : " + e.toString());
            EventBus.getDefault().post(new RecordingError());

            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "TextureEncoder handleFrameAvailable() exception : " + e.toString());
        }
    }

    // 将EGLSurface设为当前绘制的Surface
    private void makeCurrent() {
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        }
    }

    /**
     * First half of MSG_INIT: creates and configures the codec and the callback thread but does
     * not start the codec.
     */
    private void prepareEncoder() {

        Logger.d("CaptureScreenRecorder", "TextureEncoder prepareEncoder() start...");
        try {
            // The check throws into the catch below, so a repeated call only posts an error.
            if (codec != null || windowSurface != null) {
                throw new RuntimeException("prepareEncoder called twice?");
            }
            codec = CodecConfigChecker.createCodec(configuration);
            bufferInfo = new MediaCodec.BufferInfo();
            // The input surface must be created here, between configure and start, for
            // firstTimeSetup to wrap it.
            inputSurface = getInputSurface();
            handlerThread = new HandlerThread("TextureEncoder");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // Set only when every step above succeeded; stopEncoder does nothing otherwise.
            started = true;

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecordingError());
            Logger.d("CaptureScreenRecorder", "TextureEncoder prepareEncoder() exception = " + e.toString());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "TextureEncoder prepareEncoder() exception : " + e.toString());

        }


    }

    /**
     * 在background线程调用 来释放
     */
    private void releaseEncoder() {
        try {
            // The codec is stopped and released before the window surface, then the texture and
            // the EGL context go. A codec in its error state fails to stop and is still released;
            // any other exception skips the remaining steps.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                codec.release();
                codec = null;
            }
            if (windowSurface != null) {
                windowSurface.release();    //释放EGLSurface
                windowSurface = null;
            }
            // The next prepareEncoder creates the input surface of its new codec.
            inputSurface = null;
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (eglCore != null) {
                // The context is not shared, so the program and texture of fullFrameRect go with it.
                eglCore.release();
                eglCore = null;
                fullFrameRect = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the encoder thread for MSG_INIT, so the EGL context and codec belong to that thread.
     */
    private void initialize() {
        prepareEncoder();
        // If prepare failed, codec is null and firstTimeSetup posts the error.
        firstTimeSetup();
    }

    /**
     * Runs on the encoder thread for MSG_STOP, after any frame messages queued before it.
     */
    private void stopEncoder() {
        Logger.d("CaptureScreenRecorder", "TextureEncoder stopEncoder()  isStarted = " + started);
        try {
            if (!started) {
                return;
            }
            started = false;
            // Dropping the handler and quitting handlerThread ends the frame-available callbacks
            // before the codec goes.
            handler = null;
            if (handlerThread != null)
                handlerThread.quit();

            stopLock.lock();
            try {
                if (null != codec) {
                    // Flushes all remaining encoded frames to the callback before the codec is
                    // released.
                    drainEncoder(true);
                }
                Logger.e("CaptureScreenRecorder", "TextureEncoder ----------> signalEndOfInputStream()");
            } finally {
                // A failed drain still releases the codec and the lock.
                releaseEncoder();
                stopLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("CaptureScreenRecorder", "TextureEncoder ----------> stopEncoder Exception : " + e.toString());
            EventBus.getDefault().post(new RecordingError());

            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "TextureEncoder  stopEncoder exception : " + e.toString());
        }
    }

    // 设置时间戳，并提交帧
    private void presentFrame(long ptsUsec) {//传入参数是纳秒
        // Nothing is swapped before setup or after release.
        if (codec == null) {
            return;
        }
        if (windowSurface != null) {
            // swapBuffers submits the drawn frame to the codec's input surface with this
            // timestamp.
            windowSurface.setPresentationTime(ptsUsec);
            windowSurface.swapBuffers();    //将当前输出数据从EGL中交换到codec
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Draws another texture scaled with the configured scale mode into whatever EGL surface is
     * current; it does nothing before setup or after release.
     */
    public void drawTexture(int texture) {
        if (fullFrameRect != null) {
            fullFrameRect.drawScaled(texture, configuration.scaleMode, configuration.width, configuration.height);
        }
    }

    /**
     * 设置编码输出的回调
     */
    public void setEncoderCallback(EncodedFrameListener listener) {
        this.encoderCallback = listener;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        EncoderHandler encoderHandler = this.encoderHandler;
        if (encoderHandler != null)
            encoderHandler.postDelayed(updateTexImageTask, 16L);
        queueFrame(surfaceTexture);
    }

    /**
     * Only unpausing sets resuming; pausing twice and then resuming once still adjusts the offset
     * only once.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            this.resuming = true;
        }
    }

    /**
     * The value is taken in units of 1024 bits per second, so 2000 becomes 2,048,000; false before
     * setup or after release.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setBitrate(int bitrate) {
        if (this.codec == null || this.windowSurface == null)
            return false;
        Bundle bitrateBundle = new Bundle();
        bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 1024 * bitrate);
        codec.setParameters(bitrateBundle);
        return true;
    }

    public void setSurfaceListener(SurfaceCallback listener) {
        this.surfaceListener = listener;
    }

    /**
     * Receives the texture-backed Surface producers should write into, called once per setup on
     * the encoder thread.
     */
    public interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
    }

    // 编码器后台线程

    private Runnable updateTexImageTask = new Runnable() {
        @Override
        public void run() {
            if (surfaceTexture != null)
                surfaceTexture.updateTexImage();
        }
    };

    /**
     * Message handler for the encoder thread.
     * 接收编码器消息的handler
     */
    private static class EncoderHandler extends Handler {
        /**
         * A weak reference so queued messages do not keep the encoder alive.
         */
        private WeakReference<TextureEncoder> encoderRef;
        private final static int MSG_INIT = 0;
        private final static int MSG_STOP = 1;
        private final static int MSG_FRAME_AVAILABLE = 2;
        private final static int MSG_PAUSE = 3;
        private final static int MSG_RESUME = 4;
        private final static int MSG_QUIT = 5;

        /**
         * The no-argument Handler constructor binds to the calling thread's looper, so this must
         * run on the encoder thread after Looper.prepare.
         */
        public EncoderHandler(TextureEncoder encoder) {
            encoderRef = new WeakReference<>(encoder);//避免内存泄漏
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            if (encoderRef == null) {
                Logger.w("CaptureScreenRecorder", "EncoderHandler.handleMessage: WeakReference is null");
                return;
            }

            TextureEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Logger.w("CaptureScreenRecorder", "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_INIT:    //对encoder的后台线程初始化，对EGL初始化
                    encoder.initialize();
                    break;
                case MSG_FRAME_AVAILABLE: {//接收到Frame数据
                    long pts = inputMessage.arg1;
                    // The low half is masked to stop sign extension: arg1 1 and arg2 -2147483648
                    // rebuild to 0x180000000 and not a negative value.
                    pts = (pts << 32) | (inputMessage.arg2 & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) obj, pts);
                    break;
                }
                case MSG_STOP:
                    encoder.stopEncoder();
                    break;
                // Pausing and resuming are done through setPaused; these messages change nothing.
                case MSG_PAUSE:
                    break;
                case MSG_RESUME:
                    break;
                case MSG_QUIT:
                    Logger.d("CaptureScreenRecorder", "MSG_QUIT  ---------->  Exit encoder loop");
                    // Ends Looper.loop in run, which then clears the ready state.
                    Looper.myLooper().quit();
                    break;
                default:
                    // Any unknown code throws on the encoder thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        // 创建编码线程的handler
        synchronized (readyMonitor) {
            // Created inside the monitor so a waiting startEncoderThread sees the handler as soon
            // as threadReady is true.
            encoderHandler = new EncoderHandler(TextureEncoder.this);
            threadReady = true;
            readyMonitor.notify();  //唤醒等待编码线程就绪的线程
        }
        // Blocks here processing messages until MSG_QUIT.
        Looper.loop();    //进入录制循环

        //Looper.myLooper().quit()退出
        synchronized (readyMonitor) {
            // Reset together so startEncoderThread may start a new thread and queueFrame stops
            // sending.
            threadRunning = false;
            threadReady = false;
            encoderHandler = null;
        }
    }

    /**
     * Returns only once the encoder thread can accept messages; setup then runs there
     * asynchronously.
     */
    public void startEncoderThread() {
        synchronized (readyMonitor) {
            if (threadRunning) {    //若线程已经处于运行状态则直接返回
                Logger.w("CaptureScreenRecorder", "Encoder thread already running");
                return;
            }
            threadRunning = true;
            encoderThread = new Thread(this, "TextureEncoder");
            encoderThread.start();
            // wait releases the monitor so run can enter its block; an interrupt only re-checks
            // the flag.
            while (!threadReady) {
                try {
                    readyMonitor.wait();    //先挂起主线程，等待编码线程初始化完成再进行下一步
                } catch (InterruptedException e) {
                }
            }
        }
        // Read outside the monitor; it was set before threadReady became true.
        encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderHandler.MSG_INIT));//在后台编码线程调用去做初始化
    }

    /**
     * Waits until the encoder thread has drained, released the codec and quit after stopEncoderThread.
     */
    public void awaitStopped() throws InterruptedException {
        // Returns at once if no thread was ever started.
        if (encoderThread != null) {
            encoderThread.join();
        }
    }

    /**
     * 停止 录制 线程
     */
    public void stopEncoderThread() {
        // Returns silently when the thread never started or has already quit.
        synchronized (readyMonitor) {
            if (!threadReady) {    //编码线程未就绪则直接返回
                return;
            }
        }
        // Drops pending updateTexImage calls so none runs after the texture is released.
        encoderHandler.removeCallbacks(updateTexImageTask);
        synchronized (this) {
            // STOP is queued ahead of QUIT so the drain and release finish before the loop ends.
            encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderHandler.MSG_STOP));
            encoderHandler.sendMessage(encoderHandler.obtainMessage(EncoderHandler.MSG_QUIT));//在后台线程中调用quit()退出loop()
        }
    }
}
