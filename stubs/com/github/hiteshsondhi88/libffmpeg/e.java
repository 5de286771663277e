// Stand-in for the ffmpeg wrapper's command handler (ExecuteBinaryResponseHandler); called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface e {
    /** The command started. */
    void a();

    /** One line of ffmpeg's output. */
    void b(String line);

    /** The command exited with code 0; output is all it wrote. */
    void a(String output);

    /** The command failed; output is all it wrote. */
    void c(String output);

    /** The command ended, after a(String) or c(String). */
    void b();
}
