package com.evdevik.android.taxi.driver.user;

import android.support.v4.app.Fragment;

/** Written by issue 11; an empty shell until then, so that the files naming it compile. */
public class Register2 extends Fragment {
}
