// Stand-in for the Baidu speech SDK's SpeechError: an error code and its description.
package com.baidu.speechsynthesizer.publicutility;

public class SpeechError {
    public int errorCode;
    public String errorDescription;

    public static String errorDescription(int errorCode) {
        return "语音合成错误";
    }
}
