/*
 * Loopback servers for the engine tests, each bound to port 0 and run on daemon threads. serve is
 * the shared accept loop: each accepted socket gets its own thread and is closed after its
 * handler, with errors swallowed. socks and proxy answer their protocol's handshake and then hand
 * the client to pipeTo, which copies both ways. tlsFront chains two servers: a plain one reads the
 * ClientHello to record the requested server name, then forwards it to a TLS-terminating one that
 * pipes on to the target.
 */
package app.tunnel2

import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** Servers on 127.0.0.1 for the engine tests: SSH (Apache MINA sshd), v2ray, HTTP, HTTP proxy, TLS front, UDP echo. */
object LoopbackServers {
    const val USER = "tester"
    const val PASSWORD = "s3cret"
    /**
     * Every server here binds to this address only.
     */
    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    /**
     * Port 0 takes any free port, and the default key provider generates a host key.
     */
    fun sshd(port: Int = 0, keys: KeyPairProvider = SimpleGeneratorHostKeyProvider()): SshServer =
        SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            this.port = port
            keyPairProvider = keys
            // Only USER with PASSWORD is accepted.
            setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
            // Lets sessions open forwarded TCP channels, which the SOCKS tests go through.
            forwardingFilter = AcceptAllForwardingFilter.INSTANCE
            start()
        }

    /** A v2ray server (Debian's package) in [dir] taking [protocol] for [id] over WebSocket at /ws: its process and port. */
    fun v2ray(dir: File, protocol: String, id: String): Pair<Process, Int> {
        // Finds a free port by binding to it and releasing it.
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        // vless clients need "decryption":"none" and vmess gets alterId 0. Each string closes the
        // clients array itself, which is why the template below leaves it open.
        val client = if (protocol == "vless") """{"id":"$id"}],"decryption":"none"""" else """{"id":"$id","alterId":0}]"""
        val config = File(dir, "server-$protocol.json").apply {
            writeText("""{"inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"$protocol","settings":{"clients":[$client},
                "streamSettings":{"network":"ws","wsSettings":{"path":"/ws"}}}],"outbounds":[{"protocol":"freedom"}]}""")
        }
        // Output and errors go to <protocol>.log in dir.
        val server = ProcessBuilder("v2ray", "-config", config.path).redirectErrorStream(true).redirectOutput(File(dir, "$protocol.log")).start()
        // Tries up to 50 times, 100 ms apart (about 5 s), and returns once a TCP connect succeeds.
        repeat(50) { if (runCatching { Socket(loopback, port).close() }.isSuccess) return server to port; Thread.sleep(100) }
        error("v2ray server did not start")
    }

    /** Answers every request with 200 and [body]. */
    fun http(body: String): ServerSocket = serve(ServerSocket(0, 50, loopback)) { socket ->
        readHead(socket.getInputStream())
        // Connection: close, plus serve closing the socket, lets a client read up to end of
        // stream.
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
    }

    /**
     * A SOCKS5 server (no authentication) that carries every CONNECT to [targetPort] on this
     * machine, whatever host the client names: it stands for the far end of a tunnel.
     */
    fun socks(targetPort: Int): ServerSocket = serve(ServerSocket(0, 50, loopback)) { socket ->
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        // Version byte, not checked.
        input.readUnsignedByte()
        // Skips the method list after its count byte.
        input.skipBytes(input.readUnsignedByte())
        output.write(byteArrayOf(5, 0))
        // Skips version, command and reserved.
        input.skipBytes(3)
        // Address type 1 is IPv4 (4 bytes) and 3 is a length-prefixed name; anything else is read
        // as a 16-byte IPv6 address.
        when (input.readUnsignedByte()) {
            1 -> input.skipBytes(4)
            3 -> input.skipBytes(input.readUnsignedByte())
            else -> input.skipBytes(16)
        }
        // The requested port is ignored, and targetPort is used instead.
        input.readUnsignedShort()
        output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
        pipeTo(socket, Socket(loopback, targetPort))
    }

    /** An HTTP proxy that reads one request head, answers 200 and then pipes to [targetPort]. */
    fun proxy(targetPort: Int, heads: MutableList<String>): ServerSocket = serve(ServerSocket(0, 50, loopback)) { socket ->
        heads += readHead(socket.getInputStream())
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        pipeTo(socket, Socket(loopback, targetPort))
    }

    /**
     * A TLS front (certificate for front.example.com) that pipes to [targetPort]. The server name
     * the client asks for is read from its ClientHello on the way in.
     */
    fun tlsFront(targetPort: Int, keyStore: File, serverNames: MutableList<String>): ServerSocket {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "changeit".toCharArray()) } }
        val context = SSLContext.getInstance("TLS").apply {
            // With null trust managers and random source, the defaults are used; only the key
            // managers are set.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        val terminator = serve(context.serverSocketFactory.createServerSocket(0, 50, loopback)) { socket ->
            (socket as SSLSocket).startHandshake()
            pipeTo(socket, Socket(loopback, targetPort))
        }
        return serve(ServerSocket(0, 50, loopback)) { socket ->
            val input = DataInputStream(socket.getInputStream())
            // TLS record header: content type, 2-byte version, then 2-byte length.
            val header = ByteArray(5).also(input::readFully)
            // The length is big-endian from bytes 3 and 4; for example, 0x02 and 0x00 give 512.
            // Only the first record is read, so the whole ClientHello must fit in it.
            val body = ByteArray(((header[3].toInt() and 255) shl 8) or (header[4].toInt() and 255)).also(input::readFully)
            serverNames += serverName(ByteBuffer.wrap(body))
            val upstream = Socket(loopback, terminator.localPort)
            // The bytes already read are forwarded unchanged, so the terminator sees a complete
            // handshake.
            upstream.getOutputStream().write(header + body)
            pipeTo(socket, upstream)
        }
    }

    /** The host_name of a ClientHello's server_name extension. */
    private fun serverName(hello: ByteBuffer): String {
        // Skips the handshake type (1 byte), length (3), client version (2) and random (32).
        hello.position(4 + 2 + 32)
        fun skip(length: Int) = hello.position(hello.position() + length)
        // Skips the session id, cipher suites and compression methods, each by its length prefix.
        skip(hello.get().toInt() and 255)
        skip(hello.short.toInt() and 0xFFFF)
        skip(hello.get().toInt() and 255)
        // The extensions block length gives the end position.
        val end = (hello.short.toInt() and 0xFFFF).let { it + hello.position() }
        while (hello.position() < end) {
            val type = hello.short.toInt()
            val length = hello.short.toInt() and 0xFFFF
            // Extension type 0 is server_name: skip the list length (2 bytes) and name type (1
            // byte), then read the 2-byte length and the name.
            if (type == 0) {
                hello.position(hello.position() + 3)
                return String(ByteArray(hello.short.toInt() and 0xFFFF).also { hello.get(it) })
            }
            skip(length)
        }
        // Empty when the ClientHello has no server_name extension.
        return ""
    }

    /** Makes a PKCS12 key store with a self-signed certificate for front.example.com (keytool). */
    fun frontKeyStore(dir: File): File {
        val file = File(dir, "front.p12")
        // Uses keytool from the running Java installation.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "front", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=front.example.com", "-ext", "SAN=dns:front.example.com", "-validity", "2",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).start()
        // Output is drained before waitFor so keytool cannot block on a full pipe.
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        return file
    }

    fun udpEcho(): DatagramSocket = DatagramSocket(0, loopback).also { socket ->
        thread(isDaemon = true) {
            val buffer = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // Closing the socket makes receive throw, which ends the thread.
                runCatching { socket.receive(packet) }.onFailure { return@thread }
                // Only the received length is copied, because the buffer is reused across packets.
                val reply = "echo:".toByteArray() + packet.data.copyOfRange(0, packet.length)
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private fun serve(server: ServerSocket, handler: (Socket) -> Unit): ServerSocket = server.also {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept fails once the server is closed, and the thread ends.
                val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                thread(isDaemon = true) { runCatching { socket.use(handler) } }
            }
        }
    }

    private fun readHead(input: InputStream): String {
        val head = ByteArrayOutputStream()
        // Reads one byte at a time, so nothing past the blank line is consumed and the later pipe
        // gets the rest. End of stream also stops it.
        while (!head.toString().endsWith("\r\n\r\n")) {
            val value = input.read()
            if (value < 0) break
            head.write(value)
        }
        return head.toString()
    }

    fun pipeTo(client: Socket, upstream: Socket) {
        // A daemon thread copies client to upstream while the caller copies upstream to client.
        // use closes upstream once the return direction ends, and serve closes the client.
        upstream.use {
            val done = CopyOnWriteArrayList<Unit>()
            thread(isDaemon = true) { copy(client.getInputStream(), upstream.getOutputStream()); done += Unit }
            copy(upstream.getInputStream(), client.getOutputStream())
        }
    }

    private fun copy(input: InputStream, output: OutputStream) {
        runCatching { input.copyTo(output, 8192).also { output.flush() } }
        // Closing the output after the input ends passes end of stream on to the other side.
        runCatching { output.close() }
    }
}
