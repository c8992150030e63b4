package nl.jalsatia.social.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;

/**
 * This is a generic activity which supports only one fragment as content, created from the
 * class name passed in the "class" extra.
 */

public class GenericFragmentActivity extends AppCompatActivity {

    /**
     * Created in onCreate when there is no saved state. After the activity is recreated it is the
     * fragment that the fragment manager restored.
     */
    private Fragment fragment = null;

    /**
     * Returning true means the fragment consumed the back press. Returning false lets the activity
     * handle it.
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only on first creation, because on recreation the fragment manager restores the
        // fragments it saved. Adding again here would stack a second copy.
        if (savedInstanceState == null) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ThemeHelper.styleActionBar(this, ab);
            }

            fragment = createFragment();

            if (fragment != null) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.mainContent, fragment);
                ft.commit();
            }
        } else {
            fragment = getFragmentManager().findFragmentById(R.id.mainContent);
        }
    }

    /**
     * Any failure, such as a missing "class" extra, an unknown class, a non-Fragment class or no
     * public no-argument constructor, is logged and gives null. The content then stays empty.
     */
    protected Fragment createFragment() {
        Intent intent = getIntent();

        String className = intent.getStringExtra("class");
        try {
            return (Fragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.e("Social", "createFragment() failed", e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Call super only when the fragment does not handle the back press itself.
        boolean superNeeded = true;
        if (fragment != null && fragment instanceof BackPressedListener) {
            superNeeded = !((BackPressedListener)fragment).onBackPressed();
        }
        if (superNeeded)  {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle the back button
        boolean handled = false;
        // The Up button follows the same rule as back, but it finishes the activity instead of
        // calling super. It always reports home as handled, while other items return false.
        if (item.getItemId() == android.R.id.home) {
            if (fragment != null && fragment instanceof BackPressedListener) {
                handled = ((BackPressedListener)fragment).onBackPressed();
            }
            if (!handled) {
                // Close this activity and return to previous on stack
                finish();
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d("GenericFragmentActivity.onActivityResult: Request code " + requestCode + " for fragment " + fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }
}
