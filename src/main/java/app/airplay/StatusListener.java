/*
 * Implementers receive receiver state changes, each with a message to display.
 */
package app.airplay;

/** 接收器状态回调：state 2 为就绪，3 为失败。 */
public interface StatusListener {
    void showStatus(int state, String message);
}
