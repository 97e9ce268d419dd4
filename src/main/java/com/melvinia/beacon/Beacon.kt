/*
 * Starts the SDK: init builds a global Koin graph from beaconModule and stores the beacon id.
 * beaconModule wires preferences-backed stores, one Room database, one Retrofit client and the
 * view models. Every single is built on first request and then shared, so the database and HTTP
 * client each exist once per process. The repositories take their DAOs from that one database, and
 * both remote services come from the same Retrofit instance.
 */
package com.melvinia.beacon

import android.content.Context
import androidx.room.Room
import com.melvinia.beacon.chat.repository.ChatDatastore
import com.melvinia.beacon.chat.repository.ChatEventMapper
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.ChatSyncRepository
import com.melvinia.beacon.chat.repository.UserRepository
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.data.local.db.BeaconDatabase
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.presentation.inject.modules.ConversationViewModelDefinition
import com.melvinia.beacon.internal.presentation.inject.modules.ConversationsViewModelDefinition
import com.melvinia.beacon.internal.presentation.inject.modules.HomeViewModelDefinition
import com.melvinia.beacon.internal.presentation.inject.modules.SendMessageViewModelDefinition
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationMapper
import com.melvinia.beacon.storage.JsonConverters
import com.melvinia.beacon.storage.PrefsBeaconDatastore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object Beacon {

    /**
     * Uses the application context so the graph holds no Activity. startKoin keeps one global
     * instance, so a second call throws. Fetching BeaconDatastore here creates that single before
     * the id is written to it.
     */
    @JvmStatic
    fun init(context: Context, beaconId: String, baseUrl: String) {
        val koin = startKoin {
            androidContext(context.applicationContext)
            modules(beaconModule(baseUrl))
        }.koin
        koin.get<BeaconDatastore>().beaconId = beaconId
    }
}

internal fun beaconModule(baseUrl: String) = module {
    single<BeaconDatastore> { PrefsBeaconDatastore(androidContext()) }
    single { DraftDatastore(androidContext(), JsonConverters) }
    single { ChatDatastore(androidContext()) }
    single { Room.databaseBuilder(androidContext(), BeaconDatabase::class.java, "beacon.db").build() }
    single {
        // Retrofit rejects a baseUrl whose path does not end with a slash, so a bad baseUrl fails
        // when this single is first built.
        Retrofit.Builder().baseUrl(baseUrl).client(OkHttpClient())
            .addConverterFactory(JsonConverters.getConverterFactory()).build()
    }
    single { ChatApiClient(get<Retrofit>().create(ChatService::class.java), get()) }
    single { ChatEventMapper() }
    single { UserRepository(get<BeaconDatabase>().userDao()) }
    single { ChatRepository(get(), get(), get<BeaconDatabase>().chatEnvelopeDao(), get(), get()) }
    single {
        val database = get<BeaconDatabase>()
        ChatSyncRepository(
            get(), get(), database.chatEventDao(), database.attachmentDao(), database.unfurledMediaDao(), get(), get()
        )
    }
    // Any class that asks for a CoroutineDispatcher gets the IO pool.
    single<CoroutineDispatcher> { Dispatchers.IO }
    single { get<Retrofit>().create(ConversationService::class.java) }
    single { ConversationMapper() }
    // Each view model is registered under a name, so callers must request it with the same named
    // qualifier.
    viewModel(named("conversation"), definition = ConversationViewModelDefinition)
    viewModel(named("conversations"), definition = ConversationsViewModelDefinition)
    viewModel(named("home"), definition = HomeViewModelDefinition)
    viewModel(named("sendMessage"), definition = SendMessageViewModelDefinition)
}
