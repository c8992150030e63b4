/*
 * Base fragment that subscribes itself to branch updates for exactly as long as its view exists,
 * unsubscribing in onDestroyView.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class FragmentBase extends Fragment implements BranchManager.BranchListener {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If a branch reply is cached, onBranchSelected runs right here, before the view is
        // returned.
        BranchManager.getInstance().addBranchListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        BranchManager.getInstance().removeBranchListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a constant entry before the superclass writes its state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBranchSelected(JSONObject json) {
    }
}
