/*
 * Sample tests, each exercising one behavior for the agent to record: a resource lookup, an
 * interface hierarchy, the always-run marker, a @Prepare factory, a started thread and an executor
 * task.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * Sample tests of resources, hierarchy and always-run; the project's own test run leaves them out.
 */
public class FeaturesTest {

    private final Operation operation = create();

    @Prepare
    private static Operation create() {
        return new Calculator();
    }

    @Test
    public void readsResource() {
        assertNotNull(getClass().getClassLoader().getResource("sample/Calculator.class"));
    }

    @Test
    @Hierarchy(Operation.class)
    public void findsOperations() {
        // The call goes through the Operation interface that @Hierarchy names.
        assertEquals(3, operation.apply(1, 2));
    }

    @Test
    @AlwaysRun
    public void alwaysRuns() {
    }

    @Test
    public void startsThread() throws InterruptedException {
        Thread thread = new Thread(() -> { });
        thread.start();
        thread.join();
    }

    @Test
    public void submitsToExecutor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> { }).get();
        executor.shutdown();
    }
}
