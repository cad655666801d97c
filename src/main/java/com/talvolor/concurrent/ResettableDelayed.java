package com.talvolor.concurrent;

import java.util.concurrent.Delayed;

/**
 * A delayed element whose delay starts again when an equal element is queued after it, taking
 * that element's content with {@link #update(ResettableDelayed)}.
 */
public interface ResettableDelayed extends Delayed {

	void update(ResettableDelayed delayed);

	void reset();
}
