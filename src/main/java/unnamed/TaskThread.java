/*
 * Runs one callback on its own thread: once started, it hands the stored id and data to
 * listener.onTimerTask and then ends.
 */
package unnamed;

// 在新线程中执行一次定时任务
public final class TaskThread extends Thread {

    private TimerListener listener;
    private int taskId;
    private Object data;

    public TaskThread(TimerListener listener, int taskId, Object data) {
        this.listener = listener;
        this.taskId = taskId;
        this.data = data;
    }

    public final void run() {
        listener.onTimerTask(taskId, data);
    }
}
