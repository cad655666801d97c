/*
 * A Guice provider of a TagSource supplier. Each get builds a new InformationTagSource from the
 * injected information source and HTTP configuration, and OfInstanceSupplierProvider wraps it in a
 * fixed supplier.
 */
package com.talvolor.bliss.main

import java.util.function.Supplier

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info.InformationSource
import com.talvolor.bliss.music.info.tagsource.TagSource
import com.talvolor.bliss.music.info.tagsource.impl.InformationTagSource
import com.google.inject.{Inject, Provider}

/** Supplies [[InformationTagSource]].
	*/
private class TagSourceSupplierProvider @Inject()(is: InformationSource,
																									httpConfig: HttpClientConfiguration) extends Provider[Supplier[TagSource]] with OfInstanceSupplierProvider[TagSource] {
	override def supplied: InformationTagSource = new InformationTagSource(is, httpConfig)
}
