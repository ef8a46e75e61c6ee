/*
 * The callback NetworkManager calls with the new network type whenever the type or the location
 * changes.
 */
package com.alibaba.tcms.network;

public interface NetworkChangedListener {
    void changeNetwork(CommuType commuType);
}
