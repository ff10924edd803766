/*
 * An empty ListFragment subclass that adds nothing of its own.
 */
package com.ixteria.base;

import android.app.ListFragment;

public class BaseListFragment extends ListFragment{
	
}
