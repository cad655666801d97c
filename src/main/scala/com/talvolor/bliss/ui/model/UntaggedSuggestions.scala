/*
 * Gives static access to untagged-suggestion operations by delegating each call to a mapper. The
 * mapper is resolved again on every call, so results follow whether a client is available at that
 * moment.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.untagged.{UntaggedSuggestion, UntaggedSuggestionMapper, NullUntaggedSuggestionMapper}
import com.talvolor.util.Option

object UntaggedSuggestions {

    // falls back to a mapper that does nothing while no client is available
    private def mapper: UntaggedSuggestionMapper = Configuration.clientBox.map(_.getUntaggedSuggestionMapper).getOrElse(NullUntaggedSuggestionMapper.INSTANCE)

    def deleteAllFor(suggestion: UntaggedSuggestion):Unit = {
        mapper.delete(suggestion)
    }

    def size:Int = mapper.totalSize()

    def paged(startIndex: Int, endIndex: Int): java.lang.Iterable[UntaggedSuggestion] = {
        mapper.suggestions(startIndex, endIndex)
    }

    /**
     * Returns the project's own `Option` type from `com.talvolor.util`, not Scala's.
     */
    def find(folderName: String): Option[UntaggedSuggestion] = {
        mapper.find(folderName)
    }

}
