package nl.jalsatia.social.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import nl.jalsatia.social.R;

import org.json.JSONObject;

/**
 * Base activity that hosts the fragment from createFragment() in mainContent and restyles the
 * action bar when a branch is selected.
 */
public abstract class SocialFragmentActivity extends AppCompatActivity implements BranchManager.BranchListener
{
    private Fragment fragment;
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_navigation_drawer);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy. The field stays null in that case.
        if (savedInstanceState == null)
        {
            fragment = createFragment();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // An unknown activity name gives no fragment and leaves the screen empty.
            if (fragment != null)
                transaction.add(R.id.mainContent, fragment);
            transaction.commit();
        }

        // Registered for the activity's whole life. The matching removal in onDestroy keeps the
        // manager from holding a destroyed activity.
        BranchManager.getInstance().addBranchListener(this);
    }

    @Override
    protected void onDestroy()
    {
        BranchManager.getInstance().removeBranchListener(this);
        super.onDestroy();
    }

    @Override
    public void onBranchSelected(JSONObject branch)
    {
        ThemeHelper.styleActionBar(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Up only closes this activity. Other items report unhandled.
        if (item.getItemId() == android.R.id.home)
        {
            this.finish();
            handled = true;
        }

        return handled;
    }
}
