/*
 * Defines the common base of all schema types and the parser that turns JSON schema text into a
 * tree of them. Schema.parse dispatches on the JSON shape. An object is recursed into through its
 * "type" value, with the object passed down as parent properties; a string names a type that
 * create builds; an array becomes a UnionSchema. Subclasses supply type, validate, canonicalForm
 * and usually encode. The base class derives name, doc, fullName and the 64-bit fingerprint of the
 * canonical form, and its zigzag varint helper is used by the encoders.
 */
package com.wb.avro.schema

import com.wb.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

abstract class Schema protected constructor(val properties: JsonObject?)
{
    private val log = Log("Schema");

    init
    {
        log.setLevel(Log.Level.DEBUG);
    }

    abstract val type: SchemaType;
    /**
     * Only UnionSchema overrides this to true in the shown code.
     */
    open val nullable: Boolean = false

    open fun normalize(data: Any?): Any?
    {
        return (data)
    }

    /**
     * Subclasses that do not override encode throw here when asked to write data.
     */
    open fun encode(data: Any?, output: ArrayList<Byte>)
    {
        throw NotImplementedError("WBA: NOT YET")
    }

    abstract fun validate(data: Any?): Boolean

    abstract val canonicalForm: String

    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    val doc: String = (properties?.get("doc")?.let{
        try
        {
            Json.decodeFromJsonElement<String>(it)
        }
        catch(e: kotlinx.serialization.SerializationException)
        {
            null
        }
    } ?: "");

    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    val name : String = (properties?.get("name")?.let{
        try
        {
            Json.decodeFromJsonElement<String>(it)
        }
        catch(e: kotlinx.serialization.SerializationException)
        {
            null
        }
    } ?: "");

    /**
     * This is recomputed from properties on every read; with no string "namespace" it equals name.
     */
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    val fullName : String
    get()
    {
        val ns : String = (properties?.get("namespace")?.let{
            try
            {
                Json.decodeFromJsonElement<String>(it)
            }
            catch(e: kotlinx.serialization.SerializationException)
            {
                null
            }
        } ?: "");
        return (if (ns.length > 0) ns + "." + name else name)
    }

    val fingerprint: Long
        get()
        {
            // CRC-64-AVRO over the UTF-8 bytes of the canonical form
            val bytes = canonicalForm.toByteArray();
            // The running value starts at FP_EMPTY. For each byte, the low 8 bits of the value xor
            // the byte select a table entry, and that entry is xored into the value shifted right
            // by 8. The 0xFF mask cancels the sign extension of negative bytes.
            var res = Schema.FP_EMPTY;

            for (b in bytes)
                res = (res ushr 8) xor Schema.FP_TABLE[((res xor b.toLong()) and 0xFF).toInt()]

            return (res);
        }
    val fingerprintBytes: ByteArray get()
    {
        var l = fingerprint
        // Big-endian: for x = 0 the shift is 56, so the most significant byte of the fingerprint
        // comes first.
        return (ByteArray(8){ x -> (l shr (8 * (7 - x))).toByte() })
    }

    inline fun <reified T> getProperty(propName: String): T?
    {
        return properties?.get(propName)?.let{
            try
            {
                Json.decodeFromJsonElement<T>(it)
            }
            catch(e: kotlinx.serialization.SerializationException)
            {
                null
            }
        }
    }

    /**
     * Same lookup as the single-argument form, but a missing or undecodable property falls back to
     * defaultValue instead of null.
     */
    inline fun <reified T> getProperty(propName: String, defaultValue: T): T
    {
        val value = properties?.get(propName)?.let{
            try
            {
                Json.decodeFromJsonElement<T>(it)
            }
            catch(e: kotlinx.serialization.SerializationException)
            {
                null
            }
        }

        return (value ?: defaultValue)
    }

    companion object
    {
        fun parse(ctx: SchemaInitializationContext, schema: String): Schema
        {
            return (parse(ctx, Json.parseToJsonElement(schema), null));
        }

        fun parse(ctx: SchemaInitializationContext, elem: JsonElement, parent: JsonObject?): Schema
        {
            // The check runs before the increment, so up to 11 nested parse calls are allowed. An
            // object costs two levels, one for itself and one for its "type" value.
            if (ctx.parseLevel > 10)
                throw IllegalArgumentException("WBA: Too many nested structures.")

            ctx.parseLevel++

            var res: Schema;
            if (elem is JsonObject)
            {
                // Standard case, a specific object
                val type = elem["type"];

                if (type != null)
                    // The object is passed as parent, so the schema built from its "type" gets the
                    // object's name, namespace, doc and fields as its properties.
                    res = parse(ctx, type, elem)
                else
                {
                    throw IllegalArgumentException("WBA: Schema blocks must contain 'type' key")
                }
            }
            else if (elem is JsonPrimitive)
            {
                // Special case, unnamed type with no additional metadata. Maybe "doc" or "namespace" are given,
                // but those are 'set' at the parent since 'elem' is a primitive.
                if (elem.isString)
                    // fromSchema turns "record" into Record. An unknown name makes valueOf throw
                    // IllegalArgumentException, and a known type with no case in create throws
                    // NotImplementedError.
                    res = create(ctx, SchemaType.fromSchema(elem.content), parent)
                else
                    throw IllegalArgumentException("WBA: Type parameter must be string")
            }
            else if (elem is JsonArray)
                res = UnionSchema(ctx, elem);
            else
                throw NotImplementedError("WBA");

            // The level is decremented only on a normal return, so sibling fields do not add to
            // each other's depth.
            ctx.parseLevel--
            return (res)
        }

        // FP_EMPTY must be declared before FP_TABLE, because the table initializer reads it and
        // companion properties initialize in order.
        private val FP_EMPTY = 0xc15d213aa4d7a795uL.toLong();
        private val FP_TABLE = Array<Long>(256) { l0 ->
            var l = l0.toLong()
            for (j in 0..7)
                // -(l and 1) is all ones when the low bit is set and zero otherwise, so FP_EMPTY
                // is xored in only after shifting out a 1 bit; eight such steps build each of the
                // 256 entries.
                l = (l.ushr(1)) xor (-(l and 1) and FP_EMPTY)
            l
        }

        // For a bare type string, parent is null, so the new schema has no properties, name or
        // doc.
        private fun create(ctx: SchemaInitializationContext, typ: SchemaType, parent: JsonObject?): Schema
        {
            when (typ)
            {
                SchemaType.Null -> return (NullSchema(ctx, parent))
                SchemaType.Boolean -> return (BooleanSchema(ctx, parent))
                SchemaType.Int -> return (IntSchema(ctx, parent))
                SchemaType.Long -> return (LongSchema(ctx, parent))
                SchemaType.Float -> return (FloatSchema(ctx, parent))
                SchemaType.Double -> return (DoubleSchema(ctx, parent))
                SchemaType.String -> return (StringSchema(ctx, parent))
                SchemaType.Record -> return (RecordSchema(ctx, parent))
                SchemaType.Array -> return (ArraySchema(ctx, parent))
                SchemaType.Map -> return (MapSchema(ctx, parent))
                SchemaType.Enum -> return (EnumSchema(ctx, parent))
                else -> throw NotImplementedError("WBA: " + typ + " is not implemented")
            }
        }

        fun encodeZigZag(output: ArrayList<Byte>, value: Long)
        {
            // Zigzag mapping: 1 becomes 2, while -1 shifts to -2 and is inverted to 1, so small
            // magnitudes of either sign give small unsigned values.
            var z = (value shl 1).toULong().toLong()
            if (value < 0)
                z = z.inv()

            // Seven bits are written per byte, low group first, with 0x80 marking that more bytes
            // follow. For example, 300 zigzags to 600, which is written as 0xD8 then 0x04.
            while ((z and 0x7F.toLong().inv()) != 0.toLong())
            {
                output.add(((z and 0x7F) + 0x80).toByte())
                z = z.ushr(7)
            }

            output.add(((z and 0xFF).toByte()))
        }
    }
}
