// Stand-in for the ffmpeg wrapper's "not supported" exception (FFmpegNotSupportedException).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException() {
        super("ffmpeg not supported on this device");
    }
}
