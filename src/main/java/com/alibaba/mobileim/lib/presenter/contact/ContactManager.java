package com.alibaba.mobileim.lib.presenter.contact;

import android.content.Context;
import android.database.Cursor;

import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.Constract;

/**
 * 读账号数据库的contacts表（blocked：黑名单，seller：商家）
 */
public class ContactManager implements IContactManager {
	private Context mContext;
	private String mUserId;

	public ContactManager(Context context, String userId) {
		mContext = context;
		mUserId = userId;
	}

	@Override
	public IWxContact getContact(String userId) {
		Cursor cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, Constract.Contacts.CONTENT_URI, mUserId,
				new String[] { "blocked", "seller" }, "userId=?", new String[] { userId }, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			final boolean blocked = cursor.getInt(0) == 1;
			final boolean seller = cursor.getInt(1) == 1;
			return new IWxContact() {
				@Override
				public boolean isBlocked() {
					return blocked;
				}

				@Override
				public boolean isSeller() {
					return seller;
				}
			};
		} finally {
			cursor.close();
		}
	}
}
