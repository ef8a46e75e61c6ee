package com.alibaba.mobileim.gingko.presenter.tribe;

/**
 * 群管理（会话层不调用其成员）
 */
public interface ITribeManager {
}
