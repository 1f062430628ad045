// Stand-in for the WBA event collector, the server behind the `wba` section's `event_endpoint`,
// which can't be had here. It reads the multipart body WBAEvent posts (each part: the schema's
// 8-byte fingerprint, big-endian, then the Avro-encoded record), matches the fingerprint against the
// schemas it was given (CRC-64-AVRO of each one's parsing canonical form), decodes the record with
// Apache Avro and answers {"EventsQueued":n,"EventsWithUnknownSchema":m}. A part whose schema it
// does not know is queued undecoded and counted in m; a part that does not decode is not queued.
package standin

import com.sun.net.httpserver.HttpExchange
import org.apache.avro.Schema
import org.apache.avro.SchemaNormalization
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericEnumSymbol
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WBACollector(schemas: Iterable<String>) : StandInServer() {
    /** One decoded record: its schema's name and its fields as plain values (String, Long, List, Map..). */
    data class Event(val schema: String, val fields: Map<String, Any?>)

    private val known = ConcurrentHashMap<Long, Schema>()
    val events = CopyOnWriteArrayList<Event>()
    /** The fingerprints of the queued events whose schema it did not know. */
    val unknownFingerprints = CopyOnWriteArrayList<Long>()

    init {
        schemas.forEach { know(it) }
    }

    /** Adds a schema (its JSON text), as pushing a schema to the collector would. */
    fun know(schemaJson: String) {
        val schema = Schema.Parser().parse(schemaJson)
        known[SchemaNormalization.parsingFingerprint64(schema)] = schema
    }

    fun eventsNamed(name: String) = events.filter { it.schema == name }

    override fun handle(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        val body = exchange.requestBody.readBytes()
        val decoded = ArrayList<Event>()
        val unknown = ArrayList<Long>()
        if (!boundary.isNullOrEmpty()) for (part in parts(body, boundary)) {
            if (part.size < 8) continue
            val fingerprint = ByteBuffer.wrap(part, 0, 8).long
            val schema = known[fingerprint]
            if (schema == null) {
                unknown.add(fingerprint)
                continue
            }
            val record = runCatching {
                val decoder = DecoderFactory.get().binaryDecoder(part, 8, part.size - 8, null)
                GenericDatumReader<GenericRecord>(schema).read(null, decoder).takeIf { decoder.isEnd }
            }.getOrNull() ?: continue
            decoded.add(Event(schema.name, schema.fields.associate { it.name() to plain(record[it.name()]) }))
        }
        reply(exchange, 200, "application/json",
            """{"EventsQueued":${decoded.size + unknown.size},"EventsWithUnknownSchema":${unknown.size}}""")
        // Kept once answered, so that whoever reads them sees what the SDK has been told.
        events.addAll(decoded)
        unknownFingerprints.addAll(unknown)
    }

    /** The contents of each part: what follows its headers, up to the line break before the next delimiter. */
    private fun parts(body: ByteArray, boundary: String): List<ByteArray> =
        ("\n" + String(body, Charsets.ISO_8859_1)).split("\n--$boundary").drop(1)
            .filter { !it.startsWith("--") }
            .mapNotNull { part ->
                val p = part.removeSuffix("\r")
                Regex("\r?\n\r?\n").find(p)?.let { p.substring(it.range.last + 1).toByteArray(Charsets.ISO_8859_1) }
            }

    private fun plain(value: Any?): Any? = when (value) {
        is CharSequence, is GenericEnumSymbol<*> -> value.toString()
        is Collection<*> -> value.map { plain(it) }
        is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
        else -> value
    }
}
