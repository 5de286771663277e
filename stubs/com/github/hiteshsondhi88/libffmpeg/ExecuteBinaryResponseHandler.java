// Stand-in for the ffmpeg wrapper's command handler (ExecuteBinaryResponseHandler); called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface ExecuteBinaryResponseHandler {
    /** The command started. */
    void onStart();

    /** One line of ffmpeg's output. */
    void onProgress(String line);

    /** The command exited with code 0; output is all it wrote. */
    void onSuccess(String output);

    /** The command failed; output is all it wrote. */
    void onFailure(String output);

    /** The command ended, after onSuccess or onFailure. */
    void onFinish();
}
