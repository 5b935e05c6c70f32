package c;

// Takes the answer of a launch: a c.a_2 for an activity, a Boolean for a permission
public interface b_2 {
    void a(Object result);
}
