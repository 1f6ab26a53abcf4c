package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	@Test
	public void opensMainListWithoutServer() throws Exception {
		Backend.noServer();
		final Index index = Robolectric.buildActivity(Index.class).setup().get();
		Backend.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(index).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(index).getNextStartedActivity();
		assertEquals(MainList.class.getName(), next.getComponent().getClassName());

		MainList main = Robolectric.buildActivity(MainList.class, next).setup().get();
		ListView list = main.findViewById(R.id.menu);
		String[] types = main.getResources().getStringArray(R.array.product_type1);
		assertEquals(types.length, list.getAdapter().getCount());
		for (int i = 0; i < types.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(types[i], ((TextView) row.findViewById(R.id.name_textview)).getText().toString());
		}
	}
}
