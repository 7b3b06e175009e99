/*
 * Holds a resource location id and a resource id, created through a builder that refuses a pair
 * without a location id. The pair extends MessageBase, so DCResourceLocation can serialize it with
 * toByteArray.
 */
package com.dataeye.sdk.api.app.channel;

import android.text.TextUtils;

import com.dataeye.message.MessageBase;
import com.dataeye.sdk.service.DebugLog;

/**
 * @ClassName: DCResourcePair
 * @Description: resource pair
 */
public class DCResourcePair extends MessageBase {

	public DCResourcePair() {
	}

	/**
	 * @param rlId : resource location id, required.
	 * @param resId : resource id
	 */
	private DCResourcePair(String rlId, String resId) {
		this.rlId = rlId;
		this.resId = resId;
	}

	public static DCResourcePairBuilder newBuilder() {

		return new DCResourcePairBuilder();
	}

	public static class DCResourcePairBuilder {

		/**
		 * Both ids start empty, so calling build() without setResourceLocationId returns null.
		 */
		public String rlId = "";

		public String resId = "";

		public DCResourcePairBuilder setResourceLocationId(String resourceLocationId) {

			this.rlId = resourceLocationId;
			return this;
		}

		public DCResourcePairBuilder setResourceId(String resourceId) {

			this.resId = resourceId;
			return this;

		}

		public DCResourcePair build() {

			// Both null and "" fail this check; resId is never checked and may stay empty.
			if (TextUtils.isEmpty(this.rlId)) {
				DebugLog.warn("Invoke DCResourcePairBuilder.build fail,return null  , reason : rlId is null ");
				return null;
			} else {
				return new DCResourcePair(rlId, resId);
			}
		}
	}
}
