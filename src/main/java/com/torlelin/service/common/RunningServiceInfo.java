package com.torlelin.service.common;

import java.io.Serializable;

/**
 * What a running service tells of itself through its management interface.
 */
public class RunningServiceInfo implements Serializable {

	/**
	 * Fixed, so both ends of a serialized call agree on the class version.
	 */
	private static final long serialVersionUID = 1L;
}
