// Stand-in for the data binding runtime's ViewDataBinding (androidx.databinding, not served on
// Maven Central): the type the mappers return; no layout here uses data binding.
package androidx.databinding;

public abstract class ViewDataBinding {
}
