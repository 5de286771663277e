// Stand-in for the ffmpeg wrapper's "command already running" exception (FFmpegCommandAlreadyRunningException).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException() {
        super("a command is already running");
    }
}
