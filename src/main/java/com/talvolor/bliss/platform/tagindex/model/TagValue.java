/*
 * Pairs a tag with a string value as a key whose equality and hash cover both parts, serialised by
 * hand through Externalizable.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TagValue implements Externalizable {
	private Tag tag;
	private String value;

	/**
	 * Externalizable needs a public no-arg constructor; both fields stay null until readExternal
	 * fills them.
	 */
	public TagValue() {
	}

	public TagValue(final Tag tag, final String value) {
		this.tag = tag;
		this.value = value;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof TagValue)) {
			return false;
		}
		final TagValue compare = (TagValue) obj;
		return new EqualsBuilder().append(tag, compare.tag)
				.append(value, compare.value).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(tag).append(value).toHashCode();
	}

	@Override
	public String toString() {
		return tag + ":" + value;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		tag = (Tag) in.readObject();
		// Reads in the order writeExternal wrote: the tag object first, then the value string.
		value = in.readUTF();
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(tag);
		// writeUTF throws on a null string, so only a TagValue with a non-null value can be
		// written.
		out.writeUTF(value);
		
	}
}
