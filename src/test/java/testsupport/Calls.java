package testsupport;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test support: records the calls made on listener interfaces (observers, callbacks) it implements,
 * e.g. {@code calls.of(StreamObserver.class)}, so a test can wait for and read them.
 */
public final class Calls {
    /** One call: the method's name and its arguments. */
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            // Proxy passes null args for a method with no parameters. An empty array keeps
            // args.length and toString working.
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        public <T> T arg(int i) {
            // The cast is unchecked, so a wrong T fails with ClassCastException where the result
            // is used.
            return (T) args[i];
        }

        @Override
        public String toString() {
            return method + java.util.Arrays.toString(args);
        }
    }

    private final List<Call> calls = new ArrayList<>();

    /** An implementation of type whose every call is recorded (and returns a default value). */
    @SuppressWarnings("unchecked")
    public <T> T of(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // equals, hashCode and toString act on identity and are not recorded. That lets a
                // proxy go into and out of listener sets without adding to the record.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "Calls(" + type.getSimpleName() + ")";
                default:
                    // Listener calls can come from other threads, and this is the same lock the
                    // synchronized methods take.
                    synchronized (this) {
                        calls.add(new Call(method.getName(), args));
                    }
                    return defaultValue(method);
            }
        });
    }

    private static Object defaultValue(Method method) {
        Class<?> r = method.getReturnType();
        // A handler must not return null for a primitive return type, or the proxy throws
        // NullPointerException; these five types get their zero.
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        return null;
    }

    /** The calls of method so far, in order. */
    public synchronized List<Call> named(String method) {
        // This is a copy, so the caller can read it while calls keep arriving.
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.method.equals(method)) found.add(c);
        }
        return found;
    }

    /** Waits (running the main looper) for the first call of method and returns it. */
    public Call await(String method) {
        return await(method, c -> true);
    }

    /** Waits for the first call of method that which accepts, e.g. {@code c -> "cam".equals(c.arg(1))}. */
    public Call await(String method, Predicate<Call> which) {
        Meetings.await(method + " (calls so far: " + this + ")", () -> find(method, which) != null);
        // Calls are only ever appended, so the match found while waiting is still the first one
        // here.
        return find(method, which);
    }

    private synchronized Call find(String method, Predicate<Call> which) {
        for (Call c : named(method)) {
            if (which.test(c)) return c;
        }
        return null;
    }

    @Override
    public synchronized String toString() {
        return calls.toString();
    }
}
