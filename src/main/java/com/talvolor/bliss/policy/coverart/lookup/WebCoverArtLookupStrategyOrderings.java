/*
 * Orders lookup strategies by their byte order value, lowest first.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

public class WebCoverArtLookupStrategyOrderings
{
    /**
     * The getOrder bytes are compared naturally, so order -1 sorts before order 3, and equal
     * values compare as equal.
     */
    public static final Ordering<WebCoverArtLookupStrategy> ORDER_LOWEST_FIRST =
            Ordering.natural().onResultOf(
                    new Function<WebCoverArtLookupStrategy,Byte>()
                    {
                        public Byte apply(WebCoverArtLookupStrategy strategy)
                        {
                            return strategy.getOrder();
                        }
                    }
            );
}
