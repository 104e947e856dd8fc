package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.protocol.Protocol
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments

/**
 * Where each capability lives, derived from one configurable base.
 *
 * Every capability's path is relative to the API version: `<base>/v0/games`, never `<base>/games`.
 */
public class Endpoints(private val baseUrl: String) {

    /** `/v0/games` */
    public val games: Url get() = at("games")

    /** `/v0/games/{id}` */
    public fun game(gameId: GameId): Url = at("games", gameId.value)

    /** `/v0/games/{id}/events` */
    public fun events(gameId: GameId): Url = at("games", gameId.value, "events")

    /** `/v0/games/{id}/moves` */
    public fun moves(gameId: GameId): Url = at("games", gameId.value, "moves")

    /** `/v0/games/{id}/resign` */
    public fun resign(gameId: GameId): Url = at("games", gameId.value, "resign")

    /** `/v0/invites/{invite}/redeem` */
    public fun redeem(invite: Invite): Url = at("invites", invite.code, "redeem")

    /**
     * PATH_PREFIX.trim('/') gives the single segment "v0". encodeSlash = true percent-encodes any '/'
     * inside an id or invite, so "a/b" stays one segment ("a%2Fb"). Game "g1" becomes
     * <base>/v0/games/g1.
     */
    private fun at(vararg segments: String): Url = URLBuilder(baseUrl)
        .appendPathSegments(listOf(Protocol.PATH_PREFIX.trim('/'), *segments), encodeSlash = true)
        .build()
}
