package com.talvolor.bliss.music.info;

import java.io.Serializable;

/**
 * The least score a result must have to be returned by a query.
 */
public interface QueryCertainty extends Serializable {

    double getValue();
}
