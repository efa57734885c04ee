/*
 * onTick receives a time value; onTimerTask receives the id and data that TaskThread hands over.
 */
package unnamed;

public interface TimerListener {

    void onTick(long time);

    void onTimerTask(int taskId, Object data);
}
