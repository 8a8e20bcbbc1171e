// Stand-in for the data binding runtime's DataBindingComponent (androidx.databinding, not served on
// Maven Central): the component handed to the mappers; no binding adapters are used here.
package androidx.databinding;

public interface DataBindingComponent {
}
