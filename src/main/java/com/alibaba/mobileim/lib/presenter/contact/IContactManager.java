package com.alibaba.mobileim.lib.presenter.contact;

import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;

public interface IContactManager {
	/** 不在联系人表里返回null */
	IWxContact getContact(String userId);
}
