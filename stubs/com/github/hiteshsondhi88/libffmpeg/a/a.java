// Stand-in for the ffmpeg wrapper's "command already running" exception (FFmpegCommandAlreadyRunningException).
package com.github.hiteshsondhi88.libffmpeg.a;

public class a extends Exception {
    public a() {
        super("a command is already running");
    }
}
