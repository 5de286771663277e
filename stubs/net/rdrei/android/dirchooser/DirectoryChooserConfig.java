// Stand-in for the dirchooser library's DirectoryChooserConfig (served 3.2 needs unserved com.gu:option).
package net.rdrei.android.dirchooser;

public class DirectoryChooserConfig {
    private final String newDirectoryName;
    private final boolean allowNewDirectoryNameModification;
    private final boolean allowReadOnlyDirectory;

    private DirectoryChooserConfig(Builder builder) {
        newDirectoryName = builder.newDirectoryName;
        allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
        allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String newDirectoryName;
        private boolean allowNewDirectoryNameModification;
        private boolean allowReadOnlyDirectory;

        /** Sets the name offered for a new folder. */
        public Builder newDirectoryName(String newDirectoryName) {
            this.newDirectoryName = newDirectoryName;
            return this;
        }

        /** Sets whether a read-only folder may be chosen. */
        public Builder allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
            this.allowReadOnlyDirectory = allowReadOnlyDirectory;
            return this;
        }

        /** Sets whether the new folder's name may be edited. */
        public Builder allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
            this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
