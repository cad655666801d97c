/*
 * Contract for a lookup that returns CD stubs and may fail with IOException.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.musicbrainz.CdStub;

import java.io.IOException;

public interface CdStubQuery {
    Iterable<CdStub> execute() throws IOException;
}
