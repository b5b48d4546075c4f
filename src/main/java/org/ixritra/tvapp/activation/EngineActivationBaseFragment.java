package org.ixritra.tvapp.activation;

import org.ixritra.tvapp.setup.BaseGuidedStepFragment;

/**
 * The base of the engine activation steps and of the settings screens: a guided step whose
 * guidance can show the progress of an install or a connection.
 */
public abstract class EngineActivationBaseFragment extends BaseGuidedStepFragment {
    public EngineActivationBaseFragment() {
    }
}
