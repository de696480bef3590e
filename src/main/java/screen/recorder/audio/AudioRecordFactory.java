/*
 * Builds the microphone AudioRecord for a recording from an AudioConfiguration. A channel count of
 * 2 selects stereo and any other value selects mono. useVoiceCommunication picks the
 * voice-communication source over the plain microphone. The buffer size is the platform minimum
 * for the same rate, channels and encoding.
 */
package screen.recorder.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import screen.recorder.capture.stand.configuration.AudioConfiguration;

public class AudioRecordFactory {

    public static @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    AudioRecord create(AudioConfiguration config) {
        int sampleRate = config.sampleRate;
        int format = config.audioEncoding;
        int channelConfig;
        if (config.channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        int minBufferSize = getBufferSize(config);
        int audioSource;
        if (config.useVoiceCommunication) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        return new AudioRecord(audioSource, sampleRate, channelConfig, format, minBufferSize);
    }

    /**
     * AudioRecordThread also sizes its read buffer with this, so its reads match the record's
     * minimum buffer. getMinBufferSize returns a negative error code for unsupported parameters.
     */
    public static int getBufferSize(AudioConfiguration config) {
        int sampleRate = config.sampleRate;
        int format = config.audioEncoding;
        int channelConfig;
        if (config.channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        return AudioRecord.getMinBufferSize(sampleRate, channelConfig, format);
    }
}
