/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not
 * served here: what the generated binding classes of this app call, doing the same work.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
