// Stand-in for the PLM platform's id utility.
package com.taltatro.base.common.utility;

import java.util.UUID;

public class ObjectUtility {
	/** 新的36位唯一标识 */
	public String getNewObjectID36() {
		return UUID.randomUUID().toString();
	}
}
