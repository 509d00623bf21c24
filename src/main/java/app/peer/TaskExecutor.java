/*
 * Process-wide holder for one single-thread ExecutorService, so tasks submitted through
 * getInstance().executor run one at a time in submission order.
 */
package app.peer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    public final ExecutorService executor;

    public static class TaskExecutorHolder {
        /**
         * Created when the holder class is first loaded, on the first getInstance call.
         */
        private static final TaskExecutor instance = new TaskExecutor();

        private TaskExecutorHolder() {}

        public static TaskExecutor getInstance() {
            return instance;
        }
    }

    public static TaskExecutor getInstance() {
        return TaskExecutorHolder.getInstance();
    }

    public TaskExecutor() {
        this.executor = Executors.newSingleThreadExecutor();
    }
}
