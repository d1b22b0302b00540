// Stand-in for the Baidu online speech synthesizer: there is no speech service here, so speak() plays
// nothing and only reports the start and the finish to its listener, on the main thread.
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SpeechSynthesizerListener listener;

    public SpeechSynthesizer(Context context, String holder, SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public int setParam(String key, String value) {
        return 0;
    }

    /** Returns 0, the SDK's code for a request taken. */
    public int speak(String text) {
        main.post(new Runnable() {
            public void run() {
                listener.onStartWorking(SpeechSynthesizer.this);
                listener.onSpeechStart(SpeechSynthesizer.this);
                listener.onSpeechFinish(SpeechSynthesizer.this);
            }
        });
        return 0;
    }
}
