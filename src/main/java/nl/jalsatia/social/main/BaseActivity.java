/*
 * Supplies the hosted fragment from the "activity" intent extra: "image" yields an ImageFragment,
 * and any other value, including none, yields null.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;

import nl.jalsatia.social.fragments.ImageFragment;

public class BaseActivity extends SocialFragmentActivity 
{
	@Override
	protected Fragment createFragment() 
	{
		Fragment fragment = null;
    	String type = getIntent().getStringExtra("activity");
		if ("image".equals(type))
        {
			fragment = new ImageFragment();
        }
		return fragment;
	}
}
