/*
 * A Guice provider of a factory that pairs a suggestion mapper with the injected recognition
 * strategy. Each create call builds a new mapper over suggestion stores made from the current
 * working files. It then configures the one injected strategy with that mapper, client and
 * monitor, and returns the mapper and strategy together.
 */
package com.talvolor.bliss.main

import java.util.function.Supplier

import com.talvolor.bliss.client.Client
import com.talvolor.bliss.platform.WorkingFiles
import com.talvolor.bliss.platform.model.WriteableProgressMonitor
import com.talvolor.bliss.untagged.{UntaggedRecognitionStrategy, UntaggedSuggestionMapper}
import com.talvolor.bliss.untagged2.{SuggestionStoreWriteableUntaggedSuggestionMapper, UntaggedRecognitionStrategyFactory, UntaggedSuggestionStores}
import com.talvolor.util.Tuple
import com.google.inject.{Inject, Provider}

private class UntaggedRecognitionStrategyFactoryProvider @Inject()(workingFilesSupplier: Supplier[WorkingFiles],
																																	 untaggedRecognitionStrategy: UntaggedRecognitionStrategy)
	extends Provider[UntaggedRecognitionStrategyFactory] {
	override def get(): UntaggedRecognitionStrategyFactory = {
		new UntaggedRecognitionStrategyFactory {
			override def create(client: Client, pm: WriteableProgressMonitor): Tuple[UntaggedSuggestionMapper, UntaggedRecognitionStrategy] = {
			val mapper = new SuggestionStoreWriteableUntaggedSuggestionMapper(UntaggedSuggestionStores.create(workingFilesSupplier.get))

			// Every create call configures and returns this same strategy object, not a new one.
			untaggedRecognitionStrategy.configure(mapper, client, pm)
			new Tuple[UntaggedSuggestionMapper, UntaggedRecognitionStrategy](mapper, untaggedRecognitionStrategy)
		}}
	}
}
