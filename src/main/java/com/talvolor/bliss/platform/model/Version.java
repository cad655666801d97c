package com.talvolor.bliss.platform.model;

/**
 * Version of the running program.
 */
public interface Version {

    /**
     * Version of a build that runs from the development tree.
     */
    Version DEVELOPMENT = new FixedVersion("development");

    /**
     * Version whose text could not be parsed.
     */
    Version COULDNT_PARSE = new FixedVersion("unparseable");

    /**
     * Version that could not be read.
     */
    Version FAILED_TO_READ = new FixedVersion("unknown");

    String getAsString();

    boolean earlierThan(Version version);

    /**
     * A named version that is earlier than no other.
     */
    final class FixedVersion implements Version {
        private final String name;

        private FixedVersion(String name) {
            this.name = name;
        }

        @Override
        public String getAsString() {
            return name;
        }

        @Override
        public boolean earlierThan(Version version) {
            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
