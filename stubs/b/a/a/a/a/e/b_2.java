package b.a.a.a.a.e;

/** Stand-in for the store's in-app review service: called when a task fails. */
public interface b_2 {
    void a(Exception e);
}
