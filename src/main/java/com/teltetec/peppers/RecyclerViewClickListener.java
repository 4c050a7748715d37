/*
 * Callback a list uses to report which row view and Group were clicked.
 */
package com.teltetec.peppers;

import android.view.View;

public interface RecyclerViewClickListener {
    void recyclerViewListClicked(View v, Group group);
}
