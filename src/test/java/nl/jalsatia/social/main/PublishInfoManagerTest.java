package nl.jalsatia.social.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublishInfoManagerTest {
	@Test
	public void readsTheShippedPublishInfo() {
		PublishInfoManager publishInfo = PublishInfoManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("http://localhost:8089/", publishInfo.getServerUrl());
		assertEquals("nl.cyralor", publishInfo.getPackageName());
	}
}
