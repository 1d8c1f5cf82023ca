/*
 * Holds a server profile's editor fields as Compose state and converts them to and from
 * ProfileItem. from fills a form from a stored profile, turning nulls into empty strings. The
 * editor then changes the fields, and toProfileItem writes them back over a copy of the original,
 * turning blank text into null. saver stores the type name first, then insecure, then the text
 * fields in textFields order, and restores them in that same order.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import kotlin.reflect.KMutableProperty1

/**
 * The editable form of a server profile. Every field is Compose state, and [saver] keeps it across
 * recreation.
 */
class ServerUiState(configType: EConfigType) {
    /**
     * Not in textFields: saver stores its enum name first, and restore passes that name to
     * EConfigType.valueOf, which throws for a name that no longer exists.
     */
    var configType by mutableStateOf(configType)
    var remarks by mutableStateOf("")
    var address by mutableStateOf("")
    /**
     * Kept as text; nothing here checks that it is a number, and toProfileItem only trims it and
     * maps blank to null.
     */
    var port by mutableStateOf("")
    var host by mutableStateOf("")
    var path by mutableStateOf("")
    var headers by mutableStateOf("")
    var remoteDNS by mutableStateOf("")
    var localAddress by mutableStateOf("")
    var secretKey by mutableStateOf("")
    var publicKey by mutableStateOf("")
    var finalMask by mutableStateOf("")
    var streamSecurity by mutableStateOf("")
    var sni by mutableStateOf("")
    var alpn by mutableStateOf("")
    var fingerprint by mutableStateOf("")
    var insecure by mutableStateOf(false)
    var shortId by mutableStateOf("")
    var spiderX by mutableStateOf("")
    var echConfigList by mutableStateOf("")
    var pinnedCA256 by mutableStateOf("")

    /**
     * The profile this form describes: a copy of [initialConfig] (so fields the form does not show
     * are kept) with the form's values written over it; blank text fields are stored as null.
     */
    fun toProfileItem(initialConfig: ProfileItem?): ProfileItem =
        (initialConfig?.copy() ?: ProfileItem()).also {
            it.configType = configType
            // Trimmed but never null: a blank remark is stored as an empty string.
            it.remarks = remarks.trim()
            it.server = address.trim().ifBlank { null }
            it.serverPort = port.trim().ifBlank { null }
            // From here on the text fields are not trimmed: " a " is stored with its spaces, and
            // only an all-blank value becomes null.
            it.host = host.ifBlank { null }
            it.path = path.ifBlank { null }
            it.headers = headers.ifBlank { null }
            it.remoteDns = remoteDNS.ifBlank { null }
            it.localAddress = localAddress.ifBlank { null }
            it.secretKey = secretKey.ifBlank { null }
            it.publicKey = publicKey.ifBlank { null }
            it.finalMask = finalMask.ifBlank { null }
            it.security = streamSecurity.ifBlank { null }
            it.sni = sni.ifBlank { null }
            it.alpn = alpn.ifBlank { null }
            it.fingerprint = fingerprint.ifBlank { null }
            // Always written, so a null insecure in initialConfig becomes false in the result.
            it.insecure = insecure
            it.shortId = shortId.ifBlank { null }
            it.spiderX = spiderX.ifBlank { null }
            it.echConfigList = echConfigList.ifBlank { null }
            it.pinnedCA256 = pinnedCA256.ifBlank { null }
        }

    companion object {
        /** The text fields in the order [saver] stores them. */
        private val textFields: List<KMutableProperty1<ServerUiState, String>> = listOf(
            ServerUiState::remarks, ServerUiState::address, ServerUiState::port, ServerUiState::host,
            ServerUiState::path, ServerUiState::headers, ServerUiState::remoteDNS,
            ServerUiState::localAddress, ServerUiState::secretKey, ServerUiState::publicKey,
            ServerUiState::finalMask, ServerUiState::streamSecurity, ServerUiState::sni,
            ServerUiState::alpn, ServerUiState::fingerprint, ServerUiState::shortId,
            ServerUiState::spiderX, ServerUiState::echConfigList, ServerUiState::pinnedCA256,
        )

        /**
         * Saves 21 strings: [0] is the configType name, [1] is insecure as "true" or "false", and
         * [2..20] are the 19 textFields values. For example, address sits at textFields index 1
         * and so at position 3.
         */
        val saver: Saver<ServerUiState, Any> = listSaver(
            save = { state ->
                listOf(state.configType.name, state.insecure.toString()) + textFields.map { it.get(state) }
            },
            restore = { saved ->
                ServerUiState(EConfigType.valueOf(saved[0])).also { state ->
                    state.insecure = saved[1].toBoolean()
                    // The +2 skips the type and insecure entries. Adding or reordering textFields
                    // shifts every later position, and this stays consistent only because save and
                    // restore read the same list.
                    textFields.forEachIndexed { i, field -> field.set(state, saved[i + 2]) }
                }
            },
        )

        /** The form holding [config]; an empty one for null (a new profile, whose editor sets its type). */
        fun from(config: ProfileItem?): ServerUiState =
            ServerUiState(config?.configType ?: EConfigType.VMESS).also {
                // For a null config the form keeps its defaults: VMESS, empty text and insecure
                // false.
                if (config == null) return@also
                it.remarks = config.remarks
                it.address = config.server.orEmpty()
                it.port = config.serverPort.orEmpty()
                it.host = config.host.orEmpty()
                it.path = config.path.orEmpty()
                it.headers = config.headers.orEmpty()
                it.remoteDNS = config.remoteDns.orEmpty()
                it.localAddress = config.localAddress.orEmpty()
                it.secretKey = config.secretKey.orEmpty()
                it.publicKey = config.publicKey.orEmpty()
                it.finalMask = config.finalMask.orEmpty()
                it.streamSecurity = config.security.orEmpty()
                it.sni = config.sni.orEmpty()
                it.alpn = config.alpn.orEmpty()
                it.fingerprint = config.fingerprint.orEmpty()
                // A null insecure shows as false, and toProfileItem will then store false rather
                // than null.
                it.insecure = config.insecure ?: false
                it.shortId = config.shortId.orEmpty()
                it.spiderX = config.spiderX.orEmpty()
                it.echConfigList = config.echConfigList.orEmpty()
                it.pinnedCA256 = config.pinnedCA256.orEmpty()
            }
    }
}
