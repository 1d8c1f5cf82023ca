/*
 * Builds the editor screen for MASQUE server profiles and checks them before they are stored.
 * ScreenContent restores or creates a saveable ServerUiState, fills in h3 as the ALPN when it is
 * blank, and forces TLS. It then lays out the shared basic fields, the MASQUE-specific fields and
 * the shared stream-security fields inside the base scaffold. validateProtocolConfig checks the
 * header JSON and pins security, insecure and ALPN, allowing only the same h2 or h3 offered on
 * screen.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.toast
import com.belvetec.ang.ui.mobile.compose.FormTextField
import com.belvetec.ang.ui.mobile.compose.PreferenceGroupHeader
import com.belvetec.ang.util.JsonUtil

class ServerMasqueActivity : BaseServerActivity() {
    override val serverConfigType: EConfigType = EConfigType.MASQUE

    @Composable
    override fun ScreenContent() {
        val options = rememberFieldOptions()
        val scope = rememberCoroutineScope()
        // The h3 default sits inside the initializer, so it applies only when no saved state is
        // restored; a later blank ALPN is covered by the fallbacks in getProfileItem and
        // validateProtocolConfig.
        val state = rememberSaveable(saver = ServerUiState.saver) {
            ServerUiState.from(initialConfig).apply {
                if (alpn.isBlank()) {
                    alpn = ALPN_H3
                }
            }
        }
        // These are reassigned on every recomposition, so the state reports MASQUE over TLS
        // whatever initialConfig held.
        state.configType = EConfigType.MASQUE
        state.streamSecurity = "tls"
        ServerEditorScaffold(title = serverConfigType.toString(), onSave = { saveServer(state) }) {
            CommonBasicFields(state)
            MasqueProtocolFields(state)
            PreferenceGroupHeader(stringResource(id = R.string.server_lab_stream_security))
            val masqueStreamOptions = options.copy(alpnOptions = listOf(ALPN_H2, ALPN_H3))
            // Keyed on state, so the lambda is rebuilt only when the state object changes; it
            // reads state when invoked and so sees current edits, applying the same TLS and h3
            // fallback rules as validateProtocolConfig.
            val getProfileItem = remember(state) {
                {
                    state.toProfileItem(initialConfig).apply {
                        security = "tls"
                        insecure = false
                        alpn = state.alpn.ifBlank { ALPN_H3 }
                    }
                }
            }
            // The only non-constant flag is true just while ALPN is exactly h2: "h2" passes true,
            // while "h3" or a blank value passes false.
            CommonStreamSecurityFields(
                state,
                masqueStreamOptions,
                scope,
                getProfileItem,
                false,
                state.alpn == ALPN_H2,
                false,
                false,
            )
        }
    }

    /**
     * A null or blank header value skips the JSON check; for example {"Host":"a"} passes, while
     * {"n":1}, an array or malformed text shows the toast and returns false.
     */
    override fun validateProtocolConfig(config: ProfileItem): Boolean {
        // Headers must be a JSON object whose values are all strings
        val headersValue = config.headers
        if (!headersValue.isNullOrBlank()) {
            // Parse exceptions are folded into null, so malformed JSON and a null parse share one
            // toast path.
            val parsedHeaders = try {
                JsonUtil.fromJson(headersValue, JsonObject::class.java)
            } catch (_: Exception) {
                null
            }
            if (parsedHeaders == null) {
                toast(R.string.sub_setting_request_headers)
                return false
            }
            parsedHeaders.entrySet().forEach { entry ->
                if (!entry.value.isJsonPrimitive || !entry.value.asJsonPrimitive.isString) {
                    toast(R.string.sub_setting_request_headers)
                    return false
                }
            }
        }

        config.security = "tls"
        config.insecure = false
        // Trims the value and falls back to h3 when it is null or empty, so " h2 " becomes "h2"
        // and "  " becomes "h3"; a value such as "h2,h3" survives here and fails at the next line
        // without a toast.
        config.alpn = config.alpn?.trim()?.takeIf { it.isNotEmpty() } ?: ALPN_H3
        return config.alpn == ALPN_H2 || config.alpn == ALPN_H3
    }

    @Composable
    private fun MasqueProtocolFields(state: ServerUiState) {
        FormTextField(
            label = stringResource(id = R.string.server_lab_request_host_masque),
            value = state.host,
            onValueChange = { state.host = it },
        )
        FormTextField(
            label = stringResource(id = R.string.server_lab_path_masque),
            value = state.path,
            onValueChange = { state.path = it },
        )
        FormTextField(
            label = stringResource(id = R.string.sub_setting_request_headers),
            value = state.headers,
            onValueChange = { state.headers = it },
        )
        FormTextField(
            label = stringResource(id = R.string.server_lab_remote_dns),
            value = state.remoteDNS,
            onValueChange = { state.remoteDNS = it },
            placeholder = stringResource(id = R.string.server_lab_remote_dns_hint, "1.1.1.1,1.0.0.1,2606:4700:4700::1111,2606:4700:4700::1001"),
        )
        PreferenceGroupHeader(stringResource(id = R.string.server_lab_masque_warp_settings))
        FormTextField(
            label = stringResource(id = R.string.server_lab_local_address),
            value = state.localAddress,
            onValueChange = { state.localAddress = it },
            placeholder = stringResource(id = R.string.server_lab_local_address_hint, "172.16.0.2/32,2606:4700:110:8a36::2/128"),
        )
        FormTextField(
            label = stringResource(id = R.string.server_lab_masque_warp_private_key),
            value = state.secretKey,
            onValueChange = { state.secretKey = it },
        )
        FormTextField(
            label = stringResource(id = R.string.server_lab_masque_warp_public_key),
            value = state.publicKey,
            onValueChange = { state.publicKey = it },
        )
        FormTextField(
            label = stringResource(id = R.string.server_lab_final_mask),
            value = state.finalMask,
            onValueChange = { state.finalMask = it },
        )
    }

    /**
     * Shared by the screen defaults and validation, keeping the offered and accepted ALPN values
     * the same.
     */
    private companion object {
        const val ALPN_H2 = "h2"
        const val ALPN_H3 = "h3"
    }
}
