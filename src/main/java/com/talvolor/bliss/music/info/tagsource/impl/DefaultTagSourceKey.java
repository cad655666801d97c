/*
 * Package-private base class for tag source keys; it adds nothing to the interface it implements.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagSourceKey;

abstract class DefaultTagSourceKey<T> implements TagSourceKey<T> {
}
