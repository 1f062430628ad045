/*
 * Tracks nesting depth shared by all recursive Schema.parse calls of one schema.
 */
package com.wb.avro.schema

import com.wb.util.Log

class SchemaInitializationContext
{
    var parseLevel = 0
    val log = Log("Schema");

    init
    {
        log.setLevel(Log.Level.DEBUG);
    }
}
