/*
 * Resolves data binding objects for this module's layouts. A layout resource id is first mapped to
 * a local constant, the root view's tag is checked against the expected tag string, and only then
 * is TvAppPlayerHudBindingImpl built. Two reverse tables turn a tag string back into a layout id
 * and a binding variable number into its name. The base adapters mapper is returned as this
 * mapper's one dependency.
 */
package org.ixritra.engine;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixritra.engine.databinding.TvAppPlayerHudBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_TVAPPPLAYERHUD = 1;

  /**
   * Maps R.layout ids to the local constants used in the switches. SparseIntArray.get yields 0 for
   * any id not put here, so 0 means the layout is not handled by this mapper.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.ixritra.engine.R.layout.tv_app_player_hud, LAYOUT_TVAPPPLAYERHUD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A lookup result of 0 skips all tag checks and the method returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_TVAPPPLAYERHUD: {
          // The tag must match exactly, so a tagged view from a different layout file gets
          // IllegalArgumentException instead of a binding that does not fit it.
          if ("layout/tv_app_player_hud_0".equals(tag)) {
            return new TvAppPlayerHudBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for tv_app_player_hud is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags give 0, the same value the layout lookups treat as not found.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids outside the 0 to 7 put in InnerBrLookup.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "currentProgramTitle");
      sKeys.put(2, "currentTime");
      sKeys.put(3, "engineInfo");
      sKeys.put(4, "length");
      sKeys.put(5, "player");
      sKeys.put(6, "progress");
      sKeys.put(7, "title");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/tv_app_player_hud_0", org.ixritra.engine.R.layout.tv_app_player_hud);
    }
  }
}
