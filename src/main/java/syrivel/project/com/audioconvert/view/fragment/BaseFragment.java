/*
 * Base for fragments that build their views in initViews. initViews is called from onViewCreated,
 * so getView and findView already work there. The class also caches the context received in
 * onAttach.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {


    private Context attachedContext = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedContext = context;
    }

    /**
     * Returns the cached attach context, which is never cleared, so it stays non-null after
     * detach. super is used only before the first onAttach.
     */
    @Override
    public Context getContext() {
        if (attachedContext != null) {
            return attachedContext;
        }
        return super.getContext();
    }

    public abstract void initViews();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    public <T extends View> T findView(@IdRes int id) {
        return getView().findViewById(id);
    }

}
