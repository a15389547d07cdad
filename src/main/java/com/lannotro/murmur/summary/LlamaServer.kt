/*
 * Starts a llama-server child process on a loopback port, waits until its `/health` endpoint
 * answers, and then sends chat-completion requests whose first reply text becomes the summary.
 * `startServer` must run before `summarize`, because it sets the `port` and `process` fields that
 * `openConnection` and `close` read. A daemon thread copies the merged stdout and stderr into a
 * bounded line buffer, and error messages quote that buffer. `close` stops the process and clears
 * the field, so a second call does nothing.
 */
package com.lannotro.murmur.summary

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Runs a `llama-server` subprocess and asks it for summaries over its OpenAI-style chat
 * endpoint on a loopback port.
 *
 * The server is started with a per-run random API key, and every request carries it.
 */
class LlamaServer(
    private val executable: File,
    private val model: File,
    private val gpuLayers: Int = 99,
    private val contextTokens: Int = 16384,
    private val startTimeoutMs: Long = 180_000,
) : SummaryGenerator, AutoCloseable {
    /**
     * 24 random bytes become a 48-character hex string, which is passed to the server on its
     * command line and sent as a Bearer header by `openConnection` on every request.
     */
    private val apiKey = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    /**
     * Each access synchronizes on this deque, because the output thread appends to it while
     * `recentOutput` reads it from the caller's thread.
     */
    private val outputLines = ArrayDeque<String>()
    private var process: Process? = null
    /**
     * This stays 0 until `startServer` picks a port, and `openConnection` builds every URL from
     * it.
     */
    private var port: Int = 0

    /** The last lines llama-server printed (at most 200). */
    val recentOutput: String get() = synchronized(outputLines) { outputLines.joinToString("\n") }

    /**
     * Spawns the server and returns once `/health` answers.
     *
     * Throws [IOException] if the process exits or does not answer before [startTimeoutMs];
     * the message includes [recentOutput].
     */
    suspend fun startServer() = withContext(Dispatchers.IO) {
        // These checks throw IllegalStateException or IllegalArgumentException rather than the
        // IOException that the documentation mentions.
        check(process == null) { "already started" }
        require(executable.canExecute()) { "no llama-server at $executable" }
        require(model.isFile) { "no model at $model" }
        // Ask the kernel for a free loopback port, then release it for the server.
        port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        // Each flag is followed by its value, except `--jinja` and `--no-webui`, which stand
        // alone.
        val process =
            ProcessBuilder(
                buildList {
                    add(executable.absolutePath)
                    add("-m")
                    add(model.absolutePath)
                    add("--host")
                    add("127.0.0.1")
                    add("--port")
                    add(port.toString())
                    add("--api-key")
                    add(apiKey)
                    add("-c")
                    add(contextTokens.toString())
                    add("-np")
                    add("1")
                    add("-ngl")
                    add(gpuLayers.toString())
                    add("-fa")
                    add("on")
                    add("--jinja")
                    add("--reasoning-budget")
                    add("0")
                    add("--no-webui")
                },
            )
                .directory(executable.parentFile)
                .redirectErrorStream(true)
                .start()
        // The process is stored before health polling begins, so the timeout branch's `close()`
        // can find and stop it.
        this@LlamaServer.process = process
        // Keep draining the server's output so it never blocks on a full pipe.
        thread(isDaemon = true, name = "llama-server-output") {
            // `forEachLine` returns once the process closes its output, which ends this thread.
            process.inputStream.bufferedReader().forEachLine { line ->
                synchronized(outputLines) {
                    outputLines.addLast(line)
                    while (outputLines.size > 200) {
                        outputLines.removeFirst()
                    }
                }
            }
        }

        // With the default 180_000 ms and a 250 ms delay between polls, the loop makes roughly 720
        // health checks before giving up.
        val deadline = System.currentTimeMillis() + startTimeoutMs
        while (true) {
            // Liveness is checked first, so a crashed server reports its exit code right away
            // instead of waiting for the deadline.
            if (!process.isAlive) throw IOException("llama-server exited (${process.exitValue()}):\n$recentOutput")
            if (isHealthy) return@withContext
            if (System.currentTimeMillis() > deadline) {
                // The process is stopped before throwing, so a server that is still loading does
                // not outlive the failed start. The message divides by 1000, so 180_000 ms reads
                // as "180 s".
                close()
                throw IOException("llama-server did not load the model within ${startTimeoutMs / 1000} s:\n$recentOutput")
            }
            delay(250)
        }
    }

    /**
     * The request is built as a JSON object and sent through `postJson`. `runInterruptible` lets
     * coroutine cancellation interrupt the blocking HTTP call.
     */
    override suspend fun summarize(
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        seed: Int,
    ): String = withContext(Dispatchers.IO) {
        val request = buildJsonObject {
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "system")
                    put("content", systemPrompt)
                }
                addJsonObject {
                    put("role", "user")
                    put("content", userPrompt)
                }
            }
            put("seed", seed)
            put("max_tokens", maxTokens)
            put("cache_prompt", false)
            putJsonObject("chat_template_kwargs") {
                put("enable_thinking", false)
            }
            put("temperature", 0.7)
            put("top_p", 0.8)
            put("top_k", 20)
            put("presence_penalty", 1.5)
        }
        val response = runInterruptible { postJson("/v1/chat/completions", request.toString()) }
        // Only the first choice's message content is returned. A missing key throws
        // NullPointerException through `!!`, and an empty choices array throws
        // IndexOutOfBoundsException.
        Json.parseToJsonElement(response)
            .jsonObject["choices"]!!.jsonArray[0]
            .jsonObject["message"]!!
            .jsonObject["content"]!!
            .jsonPrimitive.content
    }

    override fun close() {
        // Reading the field and then nulling it means a repeated `close` returns immediately.
        val process = process ?: return
        this.process = null
        process.destroy()
        // The process gets up to 10 s to exit after the normal termination request, then it is
        // killed forcibly.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
        }
    }

    /**
     * A refused connection while the model is still loading raises IOException, which counts as
     * unhealthy so polling continues. Any status other than 200 is also unhealthy.
     */
    private val isHealthy: Boolean get() =
        try {
            openConnection("/health").run {
                try {
                    responseCode == 200
                } finally {
                    disconnect()
                }
            }
        } catch (_: IOException) {
            false
        }

    private fun postJson(
        path: String,
        body: String,
    ): String {
        val connection = openConnection(path)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Generation can take a long time; allow up to thirty minutes for the reply.
            connection.readTimeout = 1_800_000
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's `toByteArray()` encodes as UTF-8, which matches the JSON content type.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // For a non-2xx status the body comes from `errorStream`, which can be null;
            // `orEmpty()` then yields "".
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            // Only the first 500 characters of the error body go into the exception message.
            if (status !in 200..299) throw IOException("llama-server answered $status: ${response.take(500)}")
            return response
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(path: String): HttpURLConnection =
        (URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection).apply {
            // These short timeouts suit the health probe. `postJson` raises the read timeout for
            // generation after this setup.
            connectTimeout = 2_000
            readTimeout = 5_000
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
}
