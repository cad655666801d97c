package com.talvolor.bliss.platform;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.model.Platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Test fixture: the null platform, whose client keeps its activities in an in-memory stream, as
 * the executor of responses records each run there.
 */
public final class PlatformWithActivityStream {

	private PlatformWithActivityStream() {
	}

	public static Platform create() {
		return replacing(Platform.class, NullPlatform.INSTANCE, "getClient",
				replacing(Client.class, NullClient.INSTANCE, "getActivityStream", ActivityStreams.inMemory()));
	}

	private static <T> T replacing(final Class<T> type, final T delegate, final String method, final Object value) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals(method)) {
				return value;
			}
			try {
				return m.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}
}
