/*
 * Binds each ConsoleMessage to a console row: a time-prefixed title and the content.
 */
package com.renneza.common.utils.console

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renneza.common.R

class ConsoleAdapter :
    BaseQuickAdapter<ConsoleMessage, BaseViewHolder>(R.layout.common_recycler_item_console) {

    override fun convert(helper: BaseViewHolder, item: ConsoleMessage) {
        item?.let {
            val dateForm = "HH:mm:ss"
            // Uses the clock when the row is bound, not a time on the message; at 14:05:09 the
            // title row reads "(14:05:09)  title".
            val dateTime = TimeUtils.millis2String(System.currentTimeMillis(), dateForm)
            helper.setText(R.id.common_tv_console_time_use, "($dateTime)  ${item.title}")
            helper.setText(R.id.common_tv_console_content, item.content)
        }
    }
}
