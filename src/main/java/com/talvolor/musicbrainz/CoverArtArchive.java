package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the Cover Art Archive holds for a release.
 */
@XmlRootElement(name = "cover-art-archive")
public class CoverArtArchive {
}
