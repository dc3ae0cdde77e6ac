package com.quavatia.zipla;

import android.os.Handler;
import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {

// you can set this up in an interface to make communication with activity easier
Handler Holder;

/**
 * Holder stays null until this is called, and each call replaces any earlier handler.
 */
public void SetHolder(Handler m_Holder )
{
	Holder = m_Holder;
}

}
