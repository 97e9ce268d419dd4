/*
 * Shows one article whose id comes from the extra that createIntent sets. The article is fetched
 * in a main-thread coroutine started in onCreate and cancelled in onDestroy, so a destroyed screen
 * stops waiting on the request.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.presentation.extensions.ui.stringExtra
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

internal class ArticleActivity : ComponentActivity() {

    private val service: ConversationService by inject()
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        val title = findViewById<TextView>(R.id.articleTitle)
        scope.launch {
            try {
                // A missing extra passes an empty id. Any exception here, from the request or from
                // the views, puts the error text in the title instead.
                val article = service.article(stringExtra(EXTRA_ARTICLE))
                title.text = article.title
                findViewById<TextView>(R.id.articleBody).text = article.body
            } catch (error: Exception) {
                title.text = getString(R.string.hs_beacon_article_error)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by createIntent and onCreate, so both write and read the same key.
         */
        private const val EXTRA_ARTICLE = "com.melvinia.beacon.ui.EXTRA_ARTICLE"

        fun createIntent(context: Context, articleId: String) =
            Intent(context, ArticleActivity::class.java).putExtra(EXTRA_ARTICLE, articleId)
    }
}
