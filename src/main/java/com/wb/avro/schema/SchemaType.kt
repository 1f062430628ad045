package com.wb.avro.schema

import java.util.Locale

enum class SchemaType
{
    Null,
    Boolean,
    Int, // 32 bit values
    Long, // 64 bit values
    Float, // 32 bit floats
    Double, // 64 bit floats
    Bytes,
    String,
    Record,
    Enum,
    Array,
    Map,
    Union, // WBA: Not a type, special
    Fixed;

    companion object
    {
        // Maps a lower-case type name such as "record" onto its constant by capitalising the first letter.
        fun fromSchema(str: String): SchemaType
        {
            val str = when (str.length > 0) {
                true -> str[0].toString().uppercase(Locale.ROOT) + str.substring(1)
                false -> str
            };

            // valueOf throws IllegalArgumentException for names with no matching constant,
            // including "" and all-caps names such as "RECORD".
            return (SchemaType.valueOf(str));
        }
    }
}
