/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not
 * served here: what the generated binding classes of this app call, doing the same work.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout's binding: the views the layout tags ("binding_N", and the root "layout/NAME_0") or
 * names by id, the observables it watches, and a rebind on the main thread when they change.
 */
public abstract class ViewDataBinding extends BaseObservable {
    public static class IncludedLayouts {
    }

    private final View mRoot;
    private final Observable[] mObserved;
    private final Observable.OnPropertyChangedCallback[] mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind;
    private final Runnable mRebind = () -> {
        mPendingRebind = false;
        executePendingBindings();
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mObserved = new Observable[localFieldCount];
        mCallbacks = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    private static final java.util.Map<View, ViewDataBinding> sBindings = new java.util.WeakHashMap<>();

    /**
     * Keeps the binding in a weak map keyed by the view, whereas the data-binding library stores
     * it as a tag on the view itself.
     */
    protected void setRootTag(View view) {
        sBindings.put(view, this);
    }

    /**
     * The binding whose root is this view, if one was made.
     */
    public static ViewDataBinding getBinding(View view) {
        return sBindings.get(view);
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /**
     * Always runs executeBindings, whereas the library's version returns early when
     * hasPendingBindings() is false and requests another rebind if it is called while bindings are
     * already running.
     */
    public void executePendingBindings() {
        executeBindings();
    }

    protected void requestRebind() {
        if(!mPendingRebind) {
            mPendingRebind = true;
            mHandler.post(mRebind);
        }
    }

    /**
     * Watches the observable in the slot, in place of what the slot watched before.
     */
    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        if(mObserved[localFieldId] == observable) {
            return false;
        }
        if(mObserved[localFieldId] != null) {
            mObserved[localFieldId].removeOnPropertyChangedCallback(mCallbacks[localFieldId]);
        }
        mObserved[localFieldId] = observable;
        if(observable != null) {
            mCallbacks[localFieldId] = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if(onFieldChange(localFieldId, sender, propertyId)) {
                        requestRebind();
                    }
                }
            };
            observable.addOnPropertyChangedCallback(mCallbacks[localFieldId]);
        }
        return true;
    }

    /**
     * The includes and component arguments are ignored, so views of included layouts get no
     * binding of their own, unlike the library, which binds included layouts into their slots.
     */
    protected static Object[] mapBindings(DataBindingComponent component, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapView(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapView(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if(tag instanceof String) {
            String text = (String) tag;
            int index = -1;
            if(text.startsWith("layout/")) {
                index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
            }
            else if(text.startsWith("binding_")) {
                index = Integer.parseInt(text.substring("binding_".length()));
            }
            if(index >= 0 && index < bindings.length) {
                bindings[index] = view;
            }
        }
        if(viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if(index >= 0) {
                bindings[index] = view;
            }
        }
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                mapView(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    protected static int safeUnbox(Integer value) {
        return value == null ? 0 : value;
    }

    protected static long safeUnbox(Long value) {
        return value == null ? 0 : value;
    }

    protected static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
                                                                   ViewGroup parent, boolean attachToParent, Object component) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if(attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) bind(component, root, layoutId);
    }

    protected static ViewDataBinding bind(Object component, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) component, view, layoutId);
    }
}
