/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not
 * served here: what the generated binding classes of this app call, doing the same work.
 */
package androidx.databinding;

import android.view.View;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();
    private static DataBindingComponent sDefaultComponent;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static void setDefaultComponent(DataBindingComponent component) {
        sDefaultComponent = component;
    }

    /**
     * The binding of a view inflated from layoutId, made by the app's mapper and its dependencies.
     */
    static ViewDataBinding bind(DataBindingComponent component, View root, int layoutId) {
        ViewDataBinding binding = sMapper.getDataBinder(component, root, layoutId);
        if(binding == null) {
            for(DataBinderMapper mapper: sMapper.collectDependencies()) {
                binding = mapper.getDataBinder(component, root, layoutId);
                if(binding != null) {
                    break;
                }
            }
        }
        return binding;
    }
}
