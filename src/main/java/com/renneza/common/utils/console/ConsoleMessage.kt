/*
 * Immutable pair of a title and a content string, both non-null.
 */
package com.renneza.common.utils.console

class ConsoleMessage(val title: String, val content: String)
