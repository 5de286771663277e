// Stand-in for the ffmpeg wrapper's "not supported" exception (FFmpegNotSupportedException).
package com.github.hiteshsondhi88.libffmpeg.a;

public class b extends Exception {
    public b() {
        super("ffmpeg not supported on this device");
    }
}
