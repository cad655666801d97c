package com.talvolor.apache.commons.lang;

import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringStyles {

	/**
	 * The default style, but naming the class by its simple name and without the identity hash
	 * code: SimpleName[field=value,...].
	 */
	public static final ToStringStyle DEFAULT_SIMPLE_CLASS_NAME = ToStringStyle.SHORT_PREFIX_STYLE;
}
