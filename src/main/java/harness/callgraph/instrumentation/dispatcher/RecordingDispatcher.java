/*
 * Translates dispatcher callbacks into calls on a CallRecorder: method entry and exit map to
 * beforeMethod and afterMethod, while resources and always-run markers are announced or passed on
 * directly. For a hierarchy event it announces one class node for each given interface and for
 * each loaded class that implements one of them.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.CallRecorder;
import harness.callgraph.graph.StackNode;
import harness.callgraph.instrumentation.advice.MethodStackNode;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;

public class RecordingDispatcher extends TraceDispatcher {

    private final Instrumentation instrumentation;

    private final CallRecorder recorder;

    public RecordingDispatcher(Instrumentation instrumentation, CallRecorder recorder) {
        this.instrumentation = instrumentation;
        this.recorder = recorder;
    }

    @Override
    public String enter(String identifier) {
        return recorder.beforeMethod(identifier);
    }

    @Override
    public void exit(String identifier) {
        recorder.afterMethod(identifier);
    }

    @Override
    public void resource(String name) {
        recorder.announce(StackNode.ofResource(name));
    }

    @Override
    public void hierarchy(String identifier,
                          String method,
                          String signature,
                          Class<?>[] interfaces) {
        // A set is used so that a class matching several interfaces, or an interface that is
        // itself among the loaded classes, is announced only once.
        HashSet<String> names = new HashSet<>();
        for (Class<?> type : interfaces) {
            names.add(type.getName());
        }
        // Scans every class loaded in the JVM at this moment, so the cost grows with loaded
        // classes times interfaces, and classes loaded later are not included.
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            for (Class<?> anInterface : interfaces) {
                if (anInterface.isAssignableFrom(type)) {
                    names.add(type.getName());
                }
            }
        }
        for (String name : names) {
            recorder.announce(toNode(name));
        }
    }

    @Override
    public void alwaysRun() {
        recorder.alwaysRun();
    }

    /**
     * Splits a binary class name at its last dot, e.g. "a.b.C" gives package "a.b" and simple name
     * "C", while a name without a dot gets a null package; the simple part is passed through crop
     * before the class node is built.
     */
    private static String toNode(String className) {
        int index = className.lastIndexOf('.');
        String pkg = index == -1 ? null : className.substring(0, index);
        String name = MethodStackNode.StackNodeValueMapping.crop(index == -1
                ? className
                : className.substring(index + 1));
        return StackNode.ofClass(pkg, name, false);
    }
}
