// Stand-in for the ffmpeg wrapper's load handler (LoadBinaryResponseHandler); override what you need.
package com.github.hiteshsondhi88.libffmpeg;

public abstract class LoadBinaryResponseHandler {
    /** Called when ffmpeg cannot run on this device. */
    public void onFailure() {
    }
}
