/*
 * Process-wide console state: an open flag, a message deque and listeners keyed by each
 * registrant's toString().
 */
package com.renneza.common.utils.console

import java.util.HashMap
import java.util.LinkedList

object Console {
    private const val DEQUE_MAX_SIZE = 100
    private val messageDeque: LinkedList<ConsoleMessage> = LinkedList()
    private var listenerMap = HashMap<String, ConsoleListener>()
    var open = false

    // Messages are currently not recorded.
    @Synchronized
    fun addMessage(title: String, content: String) {
    }

    /**
     * A repeat key is ignored; a new listener is first handed the whole deque through
     * notifyAddAll.
     */
    fun <T> register(t: T, listener: ConsoleListener) {
        if (listenerMap[t.toString()] == null) {
            listenerMap[t.toString()] = listener
            listener.notifyAddAll(messageDeque)
        }
    }

    fun <T> unregister(t: T) {
        listenerMap.remove(t.toString())
    }
}
