// Stand-in for the ffmpeg wrapper's FFmpeg class: runs the host's `ffmpeg` binary (on PATH) as a process.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs one ffmpeg command at a time on a background thread and reports to its handler on the main thread. */
public class FFmpeg {
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;
    /** The run in progress, or null. Only the current run delivers callbacks. */
    private Run current;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Checks that `ffmpeg -version` runs; if not, calls handler.onFailure() (device not supported). */
    public synchronized void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Unlike the library, which loads its bundled binary in a background task and reports
        // onStart, then onSuccess or onFailure, then onFinish, this stub checks synchronously on
        // the caller's thread, calls only onFailure and nothing on success, repeats the check on
        // each call until one passes, and never throws FFmpegNotSupportedException, which the
        // library raises for an unsupported CPU.
        if (!loaded) {
            try {
                Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
                process.getOutputStream().close();
                drain(process.getInputStream());
                loaded = process.waitFor() == 0;
            } catch (IOException | InterruptedException ex) {
                loaded = false;
            }
        }
        if (!loaded) {
            handler.onFailure();
        }
    }

    /** Starts ffmpeg with args; throws if a command is still running. */
    public synchronized void execute(String[] args, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (current != null) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        current = new Run(args, handler);
        new Thread(current, "ffmpeg").start();
    }

    /** Stops the running command and waits for it to end; that run reports nothing more. */
    public void killRunningProcesses() {
        Process process;
        synchronized (this) {
            if (current == null) {
                return;
            }
            current.stopped = true;
            process = current.process;
            current = null;
        }
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) != -1) {
            // discard
        }
    }

    private class Run implements Runnable {
        private final String[] args;
        private final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean stopped;

        Run(String[] args, ExecuteBinaryResponseHandler handler) {
            this.args = args;
            this.handler = handler;
        }

        @Override
        public void run() {
            post(handler::onStart);
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                List<String> command = new ArrayList<>();
                command.add("ffmpeg");
                command.addAll(Arrays.asList(args));
                Process started;
                synchronized (FFmpeg.this) {
                    if (stopped) {
                        return;
                    }
                    started = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process = started;
                }
                started.getOutputStream().close();
                readLines(started.getInputStream(), output);
                exitCode = started.waitFor();
            } catch (IOException | InterruptedException ex) {
                output.append(ex).append('\n');
                exitCode = -1;
            }
            final boolean success = exitCode == 0;
            final String text = output.toString();
            mainHandler.post(() -> {
                synchronized (FFmpeg.this) {
                    if (current != this) {
                        return;
                    }
                    current = null;
                }
                if (success) {
                    handler.onSuccess(text);
                } else {
                    handler.onFailure(text);
                }
                handler.onFinish();
            });
        }

        /** Copies the stream into output and reports each non-empty line (ended by \n or \r). */
        private void readLines(InputStream in, StringBuilder output) throws IOException {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buffer = new char[8192];
            StringBuilder line = new StringBuilder();
            int count;
            while ((count = reader.read(buffer)) != -1) {
                output.append(buffer, 0, count);
                for (int i = 0; i < count; i++) {
                    char c = buffer[i];
                    if (c == '\n' || c == '\r') {
                        reportLine(line);
                    } else {
                        line.append(c);
                    }
                }
            }
            reportLine(line);
        }

        private void reportLine(StringBuilder line) {
            if (line.length() > 0) {
                final String text = line.toString();
                line.setLength(0);
                post(() -> handler.onProgress(text));
            }
        }

        /** Runs the callback on the main thread if this is still the current run. */
        private void post(final Runnable callback) {
            mainHandler.post(() -> {
                synchronized (FFmpeg.this) {
                    if (current != this) {
                        return;
                    }
                }
                callback.run();
            });
        }
    }
}
