/*
 * Runs a Netty HTTP server on the port from the app settings, with one thread accepting
 * connections and four handling them. Each accepted connection gets a pipeline that decodes
 * requests, joins them into whole messages, applies open CORS rules and hands them to
 * ServerHandler. start blocks its calling thread until the server channel closes, then releases
 * both thread groups. stop shuts the groups down from another thread, which ends that wait.
 */
package logical.thinking.junyucamera.push

import com.renneza.common.ext.log

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.WriteBufferWaterMark
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequestDecoder
import io.netty.handler.codec.http.HttpResponseEncoder
import io.netty.handler.codec.http.cors.CorsConfigBuilder
import io.netty.handler.codec.http.cors.CorsHandler
import io.netty.util.ResourceLeakDetector
import logical.thinking.junyucamera.utils.getSetting

class HttpServer {

    var listenGrp: EventLoopGroup? = null
    var workGrp: EventLoopGroup? = null

    fun start() {
        // ADVANCED leak detection reports where leaked Netty buffers were last accessed, at extra
        // cost for each tracked buffer.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED)
        listenGrp = NioEventLoopGroup(1)
        workGrp = NioEventLoopGroup(4)
        try {
            val bootstrap = ServerBootstrap()
            // Up to 1024 connections may wait to be accepted. A connection turns unwritable once
            // more than 65536 bytes of output are queued, and writable again when the queue drops
            // below 32768.
            bootstrap.group(listenGrp, workGrp)
                .channel(NioServerSocketChannel::class.java)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.SO_RCVBUF, 1048576)
                .childOption(ChannelOption.SO_SNDBUF, 65536)
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark(32768, 65536))
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    @Throws(Exception::class)
                    override fun initChannel(socketChannel: SocketChannel) {
                        // Allows any origin, including a null one, to send requests with
                        // credentials.
                        val config = CorsConfigBuilder.forAnyOrigin().allowNullOrigin().allowCredentials().build()
                        // The response encoder only handles outbound data. Inbound bytes pass
                        // through the decoder, then the aggregator, which joins a request's parts
                        // into one full request of at most 65536 content bytes before CORS and
                        // ServerHandler see it.
                        socketChannel.pipeline()
                            .addLast(HttpResponseEncoder())
                            .addLast(HttpRequestDecoder())
                            .addLast(HttpObjectAggregator(65536))
                            .addLast(CorsHandler(config))
                            .addLast(ServerHandler())
                    }
                })


            val channelFuture = bootstrap.bind(getSetting().http_port).sync()
            log("服务器开启")
            // Blocks until the server channel closes, so start holds its thread for the server's
            // whole lifetime.
            channelFuture.channel().closeFuture().sync()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } finally {
            // Runs however start ends, including on exceptions other than InterruptedException,
            // which still propagate afterwards.
            listenGrp?.shutdownGracefully()
            workGrp?.shutdownGracefully()
        }
    }

    fun stop() {
        listenGrp?.shutdownGracefully()
        workGrp?.shutdownGracefully()
    }
}
