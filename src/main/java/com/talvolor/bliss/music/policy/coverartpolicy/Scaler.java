package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.util.Tuple;

import java.io.IOException;

/**
 * Implementations scale an installer's image. A false first value means the scaling was not
 * accepted.
 */
public interface Scaler {

    /**
     * Perform any required scaling to this cover location store strategy.
     * 
     * @param strategyInstaller the strategy to scale
     * @return a tuple where the first value represents whether scaling was accepted, and the string
     *         is a message.
     * @throws IOException
     */
    Tuple<Boolean, String> scale(StorageStrategyInstaller strategyInstaller) throws IOException;

}
