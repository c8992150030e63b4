package nl.jalsatia.social.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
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
        // would stack a second copy. The field then takes the restored fragment.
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
        else
        {
            fragment = getFragmentManager().findFragmentById(R.id.mainContent);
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

        // Up closes this activity, unless the fragment handles it as a back press. Other items
        // report unhandled.
        if (item.getItemId() == android.R.id.home)
        {
            if (!(fragment instanceof GenericFragmentActivity.BackPressedListener) || !((GenericFragmentActivity.BackPressedListener)fragment).onBackPressed())
            {
                this.finish();
            }
            handled = true;
        }

        return handled;
    }

    /**
     * As in GenericFragmentActivity: the fragment may handle the back press itself.
     */
    @Override
    public void onBackPressed()
    {
        if (!(fragment instanceof GenericFragmentActivity.BackPressedListener) || !((GenericFragmentActivity.BackPressedListener)fragment).onBackPressed())
        {
            super.onBackPressed();
        }
    }

    /**
     * Results of activities that the fragment started through this activity go to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
