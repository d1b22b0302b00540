package com.evdevik.android.taxi.driver.user_center;

import android.support.v4.app.Fragment;

/** Written by issue 19; an empty shell until then, so that the files naming it compile. */
public class HowToUpgrade extends Fragment {
}
