package com.jaltevia.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

// Кольцевой лог на последние строки. Каждая строка перед записью
// обезличивается (clean) — без UUID, адресов серверов и email.
object AltheaLog {
    private const val MAX = 400
    private val buf = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside the synchronized add.
     */
    private val fmt = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)

    private val hide: List<Pair<Regex, String>> = listOf(
        // UUID
        Regex("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") to "•••",
        // /sub/<токен> — адреса подписки с секретным id
        Regex("""(?i)(/sub/)[^\s"'?&#]+""") to "$1•••",
        // ссылки-ключи всех схем — прячем всё после «://»
        Regex("""(?i)\b(vless|vmess|trojan|ss|hysteria2?|tuic)://\S+""") to "$1://•••",
        // «tcp:host:443» / «udp:host:443» — заменяем всё после первого двоеточия
        Regex("""(?i)\b(tcp|udp):[^\s:]+:\d+""") to "$1:•••",
        Regex("""(?i)\b(email|e-mail)=\S+""") to "$1=•••"
    )

    fun clean(s: String): String {
        var r = s
        for ((re, rep) in hide) r = re.replace(r, rep)
        return r
    }

    @Synchronized
    fun add(line: String) {
        // The line is cleaned before it is stored, so the buffer never holds unmasked text.
        buf.addLast(fmt.format(Date()) + "  " + clean(line))
        // Keeps at most MAX (400) lines. The oldest are dropped first.
        while (buf.size > MAX) buf.removeFirst()
    }

    @Synchronized
    fun text(): String = buf.joinToString("\n")
}
