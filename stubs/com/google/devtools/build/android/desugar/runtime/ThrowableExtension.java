// Stand-in for the desugar runtime's ThrowableExtension (not served); only the call the app makes.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
