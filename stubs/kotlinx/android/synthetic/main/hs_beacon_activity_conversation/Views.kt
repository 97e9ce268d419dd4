/*
 * Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates
 * for the layout hs_beacon_activity_conversation: the plugin does not run in this Maven build.
 * Each property finds its view by id.
 */
package kotlinx.android.synthetic.main.hs_beacon_activity_conversation

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.widget.DataView
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.RefreshLayout
import com.melvinia.beacon.ui.R

/**
 * Each access calls findViewById anew with no cache, and a missing view throws at once, unlike the
 * plugin's properties, which cache views per activity.
 */
internal val Activity.conversationRefreshLayout get() = findViewById<RefreshLayout>(R.id.conversationRefreshLayout)!!
internal val Activity.conversationDataView get() = findViewById<DataView>(R.id.conversationDataView)!!
internal val Activity.recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
internal val Activity.conversationTitle get() = findViewById<TextView>(R.id.conversationTitle)!!
internal val Activity.conversationScrollableContentShadow get() = findViewById<View>(R.id.conversationScrollableContentShadow)!!
internal val Activity.conversationOpenReplyButton get() = findViewById<Button>(R.id.conversationOpenReplyButton)!!
internal val Activity.conversationOpenDraftReplyButton get() = findViewById<Button>(R.id.conversationOpenDraftReplyButton)!!
internal val Activity.conversationCloseImage get() = findViewById<View>(R.id.conversationCloseImage)!!
