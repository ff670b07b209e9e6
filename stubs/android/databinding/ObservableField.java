// Stand-in for the data-binding library's ObservableField (an AAR no registry here serves): a value holder.
package android.databinding;

public class ObservableField<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
