/*
 * Builds the home screen's state from the beacon fetched by the stored beacon id. The config, the
 * agents and the agents as chat users are written on the io dispatcher first. The state is then
 * read back from the datastore, so the flags and suggestions shown are the ones just stored.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.repository.UserRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.SuggestedArticle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal object LoadHomeAction : ViewAction

internal data class HomeState(
    val docsEnabled: Boolean, val messagingEnabled: Boolean, val chatEnabled: Boolean,
    val companyName: String, val agents: List<BeaconAgent>, val suggestedArticles: List<SuggestedArticle>
) : ViewState

/**
 * The agents become the chat's users too; a beacon without a company name shows the app's.
 */
internal class HomeReducer(
    private val service: ConversationService,
    private val datastore: BeaconDatastore,
    private val users: UserRepository,
    private val context: Context,
    private val io: CoroutineDispatcher
) : BaseBeaconViewStateReducer() {

    override fun dispatch(action: ViewAction, state: ViewState) = load(datastore) {
        val beacon = service.beacon(datastore.beaconId)
        withContext(io) {
            datastore.setRawConfig(beacon.config)
            datastore.agents = beacon.agents
            // Each agent's id is parsed with toInt, so a non-numeric id makes this block throw.
            beacon.agents.forEach { users.saveUser(UserApi(it.id.toInt(), it.name, it.photo, UserApi.AGENT)) }
        }
        with(datastore) {
            // A blank company name, including one of only spaces, falls back to the app's label.
            val company = companyName.ifBlank { context.applicationInfo.loadLabel(context.packageManager).toString() }
            HomeState(docsEnabled, messagingEnabled, chatEnabled, company, agents, suggestionArticles)
        }
    }
}
