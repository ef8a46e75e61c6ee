/*
 * Callback for changes in network type and in signal strength.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.constant.WXType;

public interface ICommuStateListener {
	void onCommuTypeChange(WXType.WXCommuType type);

	void onCommuStrengthChange(int strength);
}
