/*
 * Abstract base activity that handles list item clicks. Subclasses must implement onItemClick.
 */
package com.mivorio.dev619794.app683962;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
  extends MivorioActivity
  implements AdapterView.OnItemClickListener
{}
