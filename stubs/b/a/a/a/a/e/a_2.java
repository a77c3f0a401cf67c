package b.a.a.a.a.e;

/** Stand-in for the store's in-app review service: called when a task completes. */
public interface a_2<T> {
    void a(e<T> task);
}
