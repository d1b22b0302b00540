// Stand-in for the Baidu online speech synthesizer: there is no speech service here, and the app only
// sets it up (it never speaks), so it takes the settings and does nothing.
package com.baidu.speechsynthesizer;

import android.content.Context;

public class SpeechSynthesizer {
    public SpeechSynthesizer(Context context, String holder, SpeechSynthesizerListener listener) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public int setParam(String key, String value) {
        return 0;
    }
}
