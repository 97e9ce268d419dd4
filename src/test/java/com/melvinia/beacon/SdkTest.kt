/*
 * Gives each Robolectric test a freshly started SDK. Before each test, any leftover Koin context
 * is stopped and Beacon.init runs against the server's base URL. After each test, the server and
 * the database taken from Koin are closed, and Koin is stopped again. Subclasses fetch SDK objects
 * through get and wait for asynchronous work with settle.
 */
package com.melvinia.beacon

import android.app.Application
import android.os.Looper
import com.melvinia.beacon.internal.data.local.db.BeaconDatabase
import com.melvinia.beacon.stub.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    internal val server = StandInServer()
    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        stopKoin()
        Beacon.init(app, "beacon-1", server.baseUrl)
    }

    @After
    fun stop() {
        server.close()
        // The database must be closed before stopKoin, because get reads from GlobalContext.
        get<BeaconDatabase>().close()
        stopKoin()
    }

    /**
     * A null name looks up the unqualified binding; a non-null name becomes a Koin named
     * qualifier.
     */
    internal inline fun <reified T : Any> get(name: String? = null): T = GlobalContext.get().get(name?.let { named(it) })

    /** Runs the main looper until [until] holds. */
    fun settle(until: () -> Boolean) {
        // 500 rounds with 10 ms sleeps give background work about five seconds, plus idle time,
        // before error fails the test.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        error("timed out")
    }
}
