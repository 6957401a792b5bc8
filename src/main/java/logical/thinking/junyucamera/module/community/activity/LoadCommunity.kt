/*
 * Looks up a community record by its id.
 */
package logical.thinking.junyucamera.module.community.activity

import logical.thinking.junyucamera.http.HttpService

/**
 * A null id is sent as the text "null".
 */
suspend fun loadCommunity(id: Int?) = HttpService.COMMUNITY.findById(id.toString())
