/**
 * Places every JAXB-mapped element in this package in the mmd-2.0 namespace. Elements are
 * qualified, so the XML must use that namespace.
 */
@XmlSchema(namespace = "http://musicbrainz.org/ns/mmd-2.0#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
