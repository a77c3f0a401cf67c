package b.a.a.a.a.e;

/** Stand-in for the store's in-app review service: called with a successful task's result. */
public interface c_2<T> {
    void a(T result);
}
