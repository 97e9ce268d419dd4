/*
 * Wraps values so each is consumed once: the first getContentIfNotHandled returns the value, and
 * later calls return null. setEvent needs the main thread; postEvent works from any thread.
 */
package core.lifecycle.live.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

internal class Event<out T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? = content.takeUnless { handled }.also { handled = true }
}

internal class LiveEvent<T> {

    private val events = MutableLiveData<Event<T>>()

    fun setEvent(value: T) = events.setValue(Event(value))

    fun postEvent(value: T) = events.postValue(Event(value))

    fun asLiveData(): LiveData<Event<T>> = events
}
