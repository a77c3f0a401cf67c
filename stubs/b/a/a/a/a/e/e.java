package b.a.a.a.a.e;

/** Stand-in for the store's in-app review service: a task that is complete, with its result or its exception. A listener
 * added to it is called at once with that outcome. */
public class e<T> {
    private final T result;
    private final Exception exception;

    public e(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public e<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }

    public e<T> a(b_2 listener) {
        if (!d()) listener.a(exception);
        return this;
    }

    public e<T> a(c_2<T> listener) {
        if (d()) listener.a(result);
        return this;
    }

    public boolean d() {
        return exception == null;
    }

    public T b() {
        return result;
    }

    public Exception a() {
        return exception;
    }
}
