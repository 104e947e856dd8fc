package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Wire configuration. Payloads are JSON-encoded [EventDto]s tagged by `type`; unknown fields and
 * unknown event types are tolerated.
 */
object Protocol {
    /** API host. */
    const val API_HOST = "api.game.example"

    /** Play host. */
    const val PLAY_HOST = "play.game.example"

    /** API version path prefix. */
    const val PATH_PREFIX = "/v0"

    val json: Json = Json {
        ignoreUnknownKeys = true
        // Fields left at their defaults are still written out.
        encodeDefaults = true
        // The `type` key must match the peer's tag; renaming it breaks every event.
        classDiscriminator = "type"
        serializersModule = SerializersModule {
            // Events with an unregistered type decode to UnknownEventDto instead of throwing.
            polymorphicDefaultDeserializer(EventDto::class) { UnknownEventDto.serializer() }
        }
    }

    fun decodeEvent(text: String): EventDto =
        json.decodeFromString(EventDto.serializer(), text)

    fun encodeEvent(event: EventDto): String =
        json.encodeToString(EventDto.serializer(), event)
}
