package com.evdevik.android.taxi.driver.info_center;

import android.support.v4.app.Fragment;

/** Written by issue 16; an empty shell until then, so that the files naming it compile. */
public class Contacts extends Fragment {
}
