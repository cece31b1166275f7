/*
 * Empty platform Fragment that adds no views or behaviour of its own.
 */
package cn.fentelin.udrive.fragment;

import android.app.Fragment;

public class FragmentAbout extends Fragment {
}
