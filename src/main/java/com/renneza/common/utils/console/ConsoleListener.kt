package com.renneza.common.utils.console

/**
 * @title The interface for listening console update
 */
interface ConsoleListener {

    fun notifyAdd(msg: ConsoleMessage)

    /**
     * Gets the full backlog when registered with Console.
     */
    fun notifyAddAll(msgs: List<ConsoleMessage>)
}
