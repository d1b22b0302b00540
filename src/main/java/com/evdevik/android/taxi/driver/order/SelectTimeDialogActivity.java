package com.evdevik.android.taxi.driver.order;

import android.app.Activity;

/** Written by issue 14; an empty shell until then, so that the files naming it compile. */
public class SelectTimeDialogActivity extends Activity {
}
