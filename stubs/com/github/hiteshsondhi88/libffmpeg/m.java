// Stand-in for the ffmpeg wrapper's load handler (LoadBinaryResponseHandler); override what you need.
package com.github.hiteshsondhi88.libffmpeg;

public abstract class m {
    /** Called when ffmpeg cannot run on this device. */
    public void c() {
    }
}
