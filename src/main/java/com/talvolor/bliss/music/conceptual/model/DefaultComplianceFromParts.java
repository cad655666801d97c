/*
 * Adds a title and an album to a parts-based compliance and serialises it through a proxy. On
 * writing, writeReplace swaps the instance for a proxy holding the creation time, parts, title and
 * album. On reading, readResolve rebuilds the instance with the protected constructor. This keeps
 * the stored creation time instead of taking a new one from the clock.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;

@SuppressWarnings("serial")
public class DefaultComplianceFromParts<T extends ComplianceAssessmentPart> extends ComplianceFromParts<T> implements Serializable {

	private final String title;
	private final Album album;

	public DefaultComplianceFromParts(Album album, String title, T ... complianceAssessmentParts) {
		super(complianceAssessmentParts);
		this.title = title;
		this.album = album;
	}

	/**
	 * Note that the order here is title before album, the reverse of the public constructor.
	 * readResolve uses this constructor to restore the stored timestamp.
	 */
	protected DefaultComplianceFromParts(long created, String title, Album album, T ... array) {
		super(created, array);
		this.title = title;
		this.album = album;
	}



	private Object writeReplace() throws ObjectStreamException {
		return new DefaultComplianceFromPartsSerialisationProxy(getTimestamp().getTime(), getParts(), title, album);
	}	
	
	public static class DefaultComplianceFromPartsSerialisationProxy extends AbstractCompliance.AbstractComplianceSerializationProxy {
		
		protected final Collection<? extends ComplianceAssessmentPart> parts;
		protected final Album album;
		protected String title;

		public DefaultComplianceFromPartsSerialisationProxy(long time, Collection<? extends ComplianceAssessmentPart> parts, String title, Album album) {
			super(time);
			this.title = title;
			this.album = album;
			this.parts = parts;
		}


		private Object readResolve() throws ObjectStreamException {
			// The rebuilt instance is typed with ComplianceAssessmentPart as its parameter, so the
			// original concrete type argument is not kept.
			return new DefaultComplianceFromParts<ComplianceAssessmentPart>(created, title, album, parts.toArray(new ComplianceAssessmentPart[parts.size()]));
		}	

		
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public URI getThumbnail() {
		return null;
	}

	public Album getAlbum() {
		return album;
	}



}
