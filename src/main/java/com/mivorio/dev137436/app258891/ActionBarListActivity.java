/*
 * Abstract MivorioActivity base whose concrete subclasses must implement onItemClick for list item
 * clicks.
 */
package com.mivorio.dev137436.app258891;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
		implements AdapterView.OnItemClickListener {
}
