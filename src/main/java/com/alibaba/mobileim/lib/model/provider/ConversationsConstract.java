/*
 * Uri for the conversations table, built on the same authority as the other table Uris.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.net.Uri;

public class ConversationsConstract {
	public static class Conversations {
		public static final Uri CONTENT_URI = Uri.parse("content://" + Constract.AUTHORITY + "/conversations");
	}
}
