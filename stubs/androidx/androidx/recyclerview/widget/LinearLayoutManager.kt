// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: a marker; the stand-in RecyclerView always lays rows out vertically.
package androidx.recyclerview.widget

import android.content.Context

open class LinearLayoutManager(context: Context) : RecyclerView.LayoutManager()
