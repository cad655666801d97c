/*
 * Records what happened when cover art was stored (saved URIs, failures and uncertain matches) and
 * replays it through visit to a visitor whose finished call marks the end. The nested failure
 * types each produce a reason text. Plain and exceptional failures share the report-only base, and
 * the exceptional kind also keeps its cause. Reasons for write failures are built from the
 * exception and the target file. The REASON function extracts the reason text from any failure.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.base.Function;

import java.io.File;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.util.Collection;
import java.util.List;

public interface CoverArtStorageStrategyResults {

    void successfullyComplied(URI localCoverArtFile);

    void failedToComply(CoverArtStorageFailure failure);

    void visit(CoverArtStorageStrategyResultsVisitor activity);

    void unsure(Collection<CoverArtResult> uncertainMatches);

    interface CoverArtStorageStrategyResultsVisitor {
        void failure(CoverArtStorageFailure failure);

        void success(URI success);

        void finished();

        void alternatives(List<CoverArtResult> alternatives);
    }

    static interface CoverArtStorageFailure {
        String getReason();
    }

    static class CoverArtStorageFailureFunctions {
        public static final Function<CoverArtStorageFailure,String> REASON = new Function<CoverArtStorageFailure, String>() {
            @Override
            public String apply(CoverArtStorageFailure failure) {
                return failure.getReason();
            }
        };
    }

    /**
     * Adds no members; both the plain and the exceptional failures extend it, while the ID3v1
     * failure implements the interface directly.
     */
    static abstract class ReportOnlyCoverArtStorageFailure implements CoverArtStorageFailure {
    }

    static class NotExceptionalCoverArtDownloadFailure extends ReportOnlyCoverArtStorageFailure {

        private final String reason;

        public NotExceptionalCoverArtDownloadFailure(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    static class ExistingFileCoverArtDownloadFailure extends NotExceptionalCoverArtDownloadFailure {

        public ExistingFileCoverArtDownloadFailure(File actualImageFilename) {
            // For example, a target /music/a/cover.jpg gives "Could not save to /music/a/cover.jpg
            // because the file already exists".
            super("Could not save to " + actualImageFilename.getAbsolutePath() + " because the file already exists");
        }

    }

    static class ExceptionalCoverArtStorageFailure extends ReportOnlyCoverArtStorageFailure {

        private final Throwable t;
        private final String reason;

        public ExceptionalCoverArtStorageFailure(Throwable t, String reason) {
            this.t = t;
            this.reason = reason;
        }

        public Throwable getCause() {
            return t;
        }

        public String getReason() {
            return reason;
        }
    }

    static class CouldntWriteToFileCoverArtDownloadFailure extends ExceptionalCoverArtStorageFailure {

        public CouldntWriteToFileCoverArtDownloadFailure(File actualImageFilename, Throwable t) {
            super(t, getReason(t, actualImageFilename));
        }

        /**
         * Access denial gets a permissions hint plus the exception's reason in brackets when there
         * is one. Any other exception gives its message, or "<SimpleName> occured" when the
         * message is null, and a null exception gives "unknown". If the detail already names the
         * file it is returned as is; otherwise it is prefixed, so IOException(null) gives "Could
         * not save to /x/cover.jpg because IOException occured".
         */
        private static String getReason(Throwable e, File actualImageFilename) {
            String detailString;
            if (e instanceof AccessDeniedException) {
                AccessDeniedException ade = (AccessDeniedException) e;
                detailString = "access was denied. Check permissions for the file and the parent folder." + (ade.getReason() != null ? " (" + ade.getReason() + ")" : "");
            } else {
                detailString = e != null ? (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName() + " occured") : "unknown";
            }

            return detailString.contains(actualImageFilename.getName()) ? detailString : "Could not save to " + actualImageFilename.getAbsolutePath() + " because " + detailString;
        }
    }

    static class Id3v1TagDoesntSupportCoverArt implements CoverArtStorageFailure {
        @Override
        public String getReason() {
            // A fixed reason with no file or cause, since the failure comes from the tag format
            // rather than a write attempt.
            return "Cover art is not compliant. Embedded art was requested but this album uses ID3v1 tags which do not support embedded images.";
        }
    }

}
