/*
 * Checks that ViewEditTextSuggestion treats its text as valid, with the comma-joined Addr fields
 * as its tag, only while the text equals a suggestion that was picked or matched, and that any
 * later edit clears both.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewEditTextSuggestionTest {

	@Test
	public void pickedOrMatchingSuggestionIsTheTagUntilTheTextChanges() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewEditTextSuggestion et = new ViewEditTextSuggestion(activity, null);
		activity.setContentView(et);
		// Runs the work posted by setContentView before the test touches the view.
		ShadowLooper.idleMainLooper();
		ArrayList<Addr> list = new ArrayList<Addr>();
		list.add(new Addr("北京市", "海淀区", "中关村"));
		list.add(new Addr("北京市", "朝阳区", "国贸"));

		// The text is set before the suggestions; "国" is only part of "国贸", so it does not count
		// as valid.
		et.setText("国");
		et.setSuggestions(list);
		assertFalse(et.isTextValid());
		// Position 1 is the second Addr in the list.
		et.popup.performItemClick(1);
		assertEquals("国贸", et.getText().toString());
		assertTrue(et.isTextValid());
		assertEquals("北京市,朝阳区,国贸", et.getTag());

		// Any change to the text, even appending, drops the pick.
		et.append("x");
		assertFalse(et.isTextValid());
		assertNull(et.getTag());

		// a restored address that a suggestion matches counts as picked
		et.setText("中关村");
		et.setSuggestions(list);
		assertEquals("北京市,海淀区,中关村", et.getTag());
	}
}
