/*
 * Answers every data-binding lookup by handing it unchanged to one mapper created with this
 * object. That covers binders for one view or several, layout ids for tags, BR id names and the
 * dependency list.
 */
package androidx.databinding;

import android.view.View;

import java.util.List;

/**
 * The app's data-binding mapper: its one module's mapper, then that mapper's dependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Created with the field, so each instance holds its own delegate, and dependency collection
     * is left to that delegate as well.
     */
    private final DataBinderMapper mAppMapper = new org.ixritra.engine.DataBinderMapperImpl();

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return mAppMapper.getDataBinder(component, view, layoutId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return mAppMapper.getDataBinder(component, views, layoutId);
    }

    @Override
    public int getLayoutId(String tag) {
        return mAppMapper.getLayoutId(tag);
    }

    @Override
    public String convertBrIdToString(int id) {
        return mAppMapper.convertBrIdToString(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        return mAppMapper.collectDependencies();
    }
}
