/*
 * Assessment of art found in a file at a location: it records the file path, names that file as
 * its target, and is visited through visit(FileCoverArtAssessment) before its children. It
 * serialises through a proxy holding a copy of the children and the location, and readResolve
 * rebuilds it through the constructor, which works out the path again.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

/**
 * An assessment of {@link CompliantHasArtCoverArtAssessment} that's been assessed this way because of the presence of art in a specific file.
 */
public class CompliantFileCoverArtAssessment extends CompliantHasArtCoverArtAssessment implements FileCoverArtAssessment, Serializable{
    private final String filePath;

    public CompliantFileCoverArtAssessment(CoverArtLocation location, CoverArtAssessment... childAssessments) {
        super(location, childAssessments);
        // The path is read once here; a null identifier or path would fail or be stored at this
        // point.
        filePath = location.getIdentifier().getPath();
    }

    private Object writeReplace() throws ObjectStreamException {
        // Only the children and the location are written; filePath is rebuilt by the constructor
        // on deserialisation.
        return new CompliantFileCoverArtAssessmentSerialisationProxy(getChildren().toArray(new CoverArtAssessment[getChildren().size()]), getCoverArtLocation());
    }

    private static final class CompliantFileCoverArtAssessmentSerialisationProxy extends CompliantHasArtCoverArtAssessmentSerialisationProxy {
        public CompliantFileCoverArtAssessmentSerialisationProxy(CoverArtAssessment[] children, CoverArtLocation location) {
            super(children, location);
        }

        private Object readResolve() throws ObjectStreamException {
            return new CompliantFileCoverArtAssessment(location, children);
        }
    }

    @Override
    public void accept(AssessmentVisitor assessmentVisitor) {
        // This node is visited before its children, so a visitor can take the file before its
        // sub-assessments.
        assessmentVisitor.visit(this);
        acceptChildren(assessmentVisitor);
    }

    @Override
    public File[] getTargetFiles() {
        // Builds a new one-element array on each call, so callers may change it freely.
        return new File[]{new File(filePath)};
    }

    @Override
    public String getSummary() {
        // Keeps only the file name, so "/music/a/folder.jpg" gives "folder.jpg".
        return FilenameUtils.getName(filePath);
    }
}
