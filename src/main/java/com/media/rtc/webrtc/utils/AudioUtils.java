/*
 * Singleton around the system AudioManager, used for the speakerphone and for building WebRTC
 * audio parts. It makes constraints that require echo cancellation and noise suppression, and a
 * JavaAudioDeviceModule whose samples callback feeds writeSamples. Recording is a toggle on that
 * path: start opens audio.pcm in the files dir, stop closes it, and writeSamples appends each
 * buffer only while the file is open. init must run before the speakerphone or recording methods,
 * since they use the stored AudioManager and context.
 */
package com.media.rtc.webrtc.utils;

import android.content.Context;
import android.media.AudioManager;

import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.webrtc.MediaConstraints;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Audio routing, constraints and the audio device; the microphone's samples can be recorded to a
 * file in the context's files dir.
 */
public class AudioUtils {
    private static final String TAG = "AudioUtils";

    private Context context;
    private AudioManager audioManager;
    // Open while recording; the samples callback writes to it.
    private FileOutputStream audioFile;

    public static class InstanceHolder {
        private static final AudioUtils instance = new AudioUtils();

        private InstanceHolder() {}

        public static AudioUtils getInstance() {
            return instance;
        }
    }

    public static AudioUtils instance() {
        return InstanceHolder.getInstance();
    }

    public void init(Context context) {
        // The context is kept for getFilesDir when a recording starts.
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void speakerphone(boolean enable) {
        audioManager.setSpeakerphoneOn(enable);
    }

    public MediaConstraints getAudioConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        return constraints;
    }

    public JavaAudioDeviceModule createJavaAudioDevice(Context context) {
        // Every module built here writes into this singleton. Samples come from the module's
        // recording thread, which is why the file methods are synchronized.
        return JavaAudioDeviceModule.builder(context)
                .setSamplesReadyCallback(samples -> writeSamples(samples.getData()))
                .createAudioDeviceModule();
    }

    /**
     * Shares the lock with start and stop, so a write never overlaps the stream being closed.
     */
    private synchronized void writeSamples(byte[] data) {
        if (audioFile == null) {
            return;
        }
        try {
            audioFile.write(data);
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not write audio samples", e);
        }
    }

    // 开始录制麦克风音频
    public synchronized void audioToFileStart() {
        // Any current recording is closed first. A new FileOutputStream truncates the file, so
        // each start overwrites the previous audio.pcm.
        audioToFileStop();
        try {
            // If opening fails, audioFile stays null and samples are dropped until the next
            // successful start.
            audioFile = new FileOutputStream(new File(context.getFilesDir(), "audio.pcm"));
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not open audio file", e);
        }
    }

    public synchronized void audioToFileStop() {
        if (audioFile == null) {
            return;
        }
        try {
            audioFile.close();
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not close audio file", e);
        }
        // Cleared even when close fails, so the next start opens a fresh stream.
        audioFile = null;
    }
}
