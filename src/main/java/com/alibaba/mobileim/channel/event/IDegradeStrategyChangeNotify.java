/*
 * Receives the new sdkEnable and wxEnable values when DegradeStrategyMgr sees either one change.
 */
package com.alibaba.mobileim.channel.event;

public interface IDegradeStrategyChangeNotify {
	void onDegradeStrategyChange(int sdkEnable, int wxEnable);
}
