/*
 * Lets Moshi handle Wire types. The factory returns an adapter when the raw type is AnyMessage, a
 * Message subclass or a WireEnum, and returns null otherwise so Moshi tries its other factories.
 * Message and enum adapters are wrapped in nullSafe, so a JSON null reads as null.
 */
package io.privonor.wave

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.rawType
import com.squareup.wire.AnyMessage
import com.squareup.wire.Message
import com.squareup.wire.MoshiJsonIntegration
import com.squareup.wire.RuntimeEnumAdapter
import com.squareup.wire.WireEnum
import com.squareup.wire.internal.EnumJsonFormatter
import com.squareup.wire.internal.createRuntimeMessageAdapter
import java.lang.reflect.Type

/**
 * This [JsonAdapter.Factory] creates adapters for Wire [AnyMessage] values,
 * Wire messages and Wire enums.
 *
 * `AnyMessage` values are resolved through the adapters in `typeUrlToAdapter`.
 */
class WireJsonAdapterFactory(
    private val typeUrlToAdapter: Map<String, JsonAdapter<*>> = emptyMap(),
    private val encodeDefaults: Boolean = false,
) : JsonAdapter.Factory {
    override fun createAdapter(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi,
    ): JsonAdapter<*>? {
        val rawType = type.rawType
        // Any request that carries annotations is declined, even for a Wire type, so qualified
        // types go to other factories.
        if (annotations.isNotEmpty()) return null
        if (rawType == AnyMessage::class.java) {
            return AnyMessageJsonAdapter(typeUrlToAdapter = typeUrlToAdapter, moshi = moshi)
        }
        if (Message::class.java.isAssignableFrom(rawType)) {
            // The runtime adapter is built from the message class and its class loader, and it
            // takes encodeDefaults as given. Unknown fields are read and written as a list of
            // strings.
            @Suppress("UNCHECKED_CAST")
            val messageAdapter = createRuntimeMessageAdapter(
                type as Class<Nothing>,
                encodeDefaults,
                rawType.classLoader,
            )
            return MessageJsonAdapter(
                messageAdapter = messageAdapter,
                jsonAdapters = MoshiJsonIntegration.jsonAdapters(messageAdapter, moshi),
                unknownFieldsAdapter = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java)),
            ).nullSafe()
        }
        if (WireEnum::class.java.isAssignableFrom(rawType)) {
            @Suppress("UNCHECKED_CAST")
            val adapter = RuntimeEnumAdapter.create(type as Class<WireEnum>)
            val formatter = EnumJsonFormatter(adapter)
            return EnumJsonAdapter(formatter)
                .nullSafe()
        }
        return null
    }
}
