/*
 * A contact's blocked and seller flags; the contacts table has columns of the same names.
 */
package com.alibaba.mobileim.gingko.presenter.contact;

public interface IWxContact {
	boolean isBlocked();

	boolean isSeller();
}
