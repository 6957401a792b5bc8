/*
 * Process-wide bounded queue holding up to 30 FLV packet buffers, fed by DefaultUSB.
 */
package logical.thinking.junyucamera.push

import io.netty.buffer.ByteBuf

import java.util.concurrent.ArrayBlockingQueue

object FlvBuffer {
    var data: ArrayBlockingQueue<ByteBuf> = ArrayBlockingQueue(30)
}
