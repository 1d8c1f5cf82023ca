/*
 * Builds the TV settings screen as one long composable: it reads each preference into a state
 * holder, derives a few gating flags, then lays out eight collapsible groups of switch, list, edit
 * and menu rows. Each row shows a holder's value and writes the user's choice back through .value.
 * Some writes are followed by a call into ThemeManager, AppLocaleManager or SettingsChangeManager.
 * Enable flags tie rows together: VPN mode, the hev tunnel and the local proxy decide which VPN,
 * SOCKS and DNS rows can be edited. Observatory edits pass through the view model's validators,
 * and the root switches go through its root request before they turn on.
 */
package com.belvetec.ang.ui.tv.settings

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import com.belvetec.ang.vm.SettingsViewModel

/**
 * The two click callbacks are passed straight to menu rows. systemVpnSettingsAvailable only
 * decides whether the system VPN settings row is shown at all.
 */
@Composable
internal fun TvSettingsRows.TvSettingsForm(
    viewModel: SettingsViewModel,
    systemVpnSettingsAvailable: Boolean,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit
) {
    // Expansion flags use rememberSaveable, so open or closed groups survive configuration
    // changes. They are screen state only and are not written as preferences here.
    val uiSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val vpnSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val coreSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    // Mux, fragment and observatory start collapsed; the other five groups start open.
    val muxSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val fragmentSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val observatorySettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedExpanded = rememberSaveable { mutableStateOf(true) }
    val modeSettingsExpanded = rememberSaveable { mutableStateOf(true) }

    // UI settings state
    val language = remember { mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto") }
    // Each rememberMmkvString or rememberMmkvBool call takes a preference key and the default used
    // when nothing is stored, and the row callbacks below assign the holder's .value. The language
    // state above is different: it is a plain remembered state seeded once from
    // decodeSettingsString, falling back to "auto" when the lookup returns null.
    val uiModeNight = MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    val dynamicColor = MmkvManager.rememberMmkvBool("pref_dynamic_color", true)
    val speedEnabled = MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    val confirmRemove = MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    val doubleColumnDisplay = MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    val groupAllDisplay = MmkvManager.rememberMmkvBool("pref_group_all_display", false)

    // VPN settings state
    val ipv6Enabled = MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    val preferIpv6 = MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    val localDnsEnabled = MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    val fakeDnsEnabled = MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    // An empty default, as here and for MTU, the hev timeout, the SOCKS fields and the DNS fields,
    // leaves the edit row blank until the user types a value.
    val vpnDns = MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    val appendHttpProxy = MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    val vpnBypassLan = MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    val vpnInterfaceAddressConfigIndex = MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    val vpnMtu = MmkvManager.rememberMmkvString("pref_vpn_mtu", "")
    // Defaults to true, so in VPN mode hevTunnelAvailable starts true and the local proxy switch
    // stays locked on until this switch is turned off.
    val useHevTunnel = MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    val hevTunnelLogLevel = MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    val hevTunnelRwTimeout = MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")

    // Local proxy settings
    val enableLocalProxy = MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    val proxySharingEnabled = MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)
    val dynamicSocksPort = MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    val socksPort = MmkvManager.rememberMmkvString("pref_socks_port", "")
    val socksUsername = MmkvManager.rememberMmkvString("pref_socks_username", "")
    val socksPassword = MmkvManager.rememberMmkvString("pref_socks_password", "")
    val socksEnableUdp = MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)

    // Mux settings state
    val muxEnabled = MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Both mux concurrencies are kept as text. Only the XUDP one is parsed below, and only to gate
    // the QUIC list.
    val muxConcurrency = MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    val muxXudpConcurrency = MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    val muxXudpQuic = MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")

    // Fragment settings state
    val fragmentEnabled = MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    val fragmentPackets = MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    val fragmentLength = MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    val fragmentInterval = MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    val fragmentMaxSplit = MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")

    // Core settings state
    val sniffingEnabled = MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    val routeOnlyEnabled = MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)

    val remoteDns = MmkvManager.rememberMmkvString("pref_remote_dns", "")
    val domesticDns = MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    val dnsParallelQuery = MmkvManager.rememberMmkvBool("pref_dns_parallel_query", false)
    val dnsServeStale = MmkvManager.rememberMmkvBool("pref_dns_serve_stale", false)
    val dnsValidateRegion = MmkvManager.rememberMmkvBool("pref_dns_validate_region", true)
    val dnsHosts = MmkvManager.rememberMmkvString("pref_dns_hosts", "")

    val coreLogLevel = MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    val outboundDomainResolveMethod =
        MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    val hysteriaPortHoppingInterval = MmkvManager.rememberMmkvString("pref_hysteria_port_hopping_interval", "30")

    // Observatory settings
    val observatoryLeastPingInterval = MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    // Durations are kept as strings with units, such as "3m" or "30s". Edits to the two intervals
    // and the timeout pass through validateObservatoryDuration before they are stored.
    val observatoryLeastLoadInterval = MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    val observatoryLeastLoadMethod = MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    val observatoryLeastLoadSampling = MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    val observatoryLeastLoadTimeout = MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    // Advanced / misc
    val isBooted = MmkvManager.rememberMmkvBool("pref_is_booted", false)
    val delayTestUrl = MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    val realPingConcurrency = MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    val ipApiUrl = MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // Mode & Root state
    val mode = MmkvManager.rememberMmkvString("pref_mode", "VPN")
    // Both root switches default to off. Turning one on needs a cached root or a successful pass
    // through checkAndRequestRoot in the mode group.
    val rootModeEnabled = MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    val rootLanSharing = MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)

    // Mode is compared exactly with "VPN", so any other stored value disables every VPN-only row.
    // Below, hevTunnelAvailable needs both VPN mode and the hev switch, and socksEnabled is true
    // when the local proxy is on or hev is available. For example, VPN mode with hev on and the
    // local proxy off still gives socksEnabled = true. All three are recomputed on each
    // recomposition.
    val isVpnMode = mode.value == "VPN"

    // Derived states
    val hevTunnelAvailable = isVpnMode && useHevTunnel.value

    // Computed: socks enabled when local proxy enabled OR hev tunnel active
    val socksEnabled = enableLocalProxy.value || hevTunnelAvailable

    // An empty or non-numeric XUDP concurrency falls back to 8, and the result only gates the QUIC
    // list, which needs 0 or more. For example, "-1" gives -1 and greys out the list even with mux
    // on, while "abc" gives 8 and leaves the list enabled.
    val xudpConcurrency = muxXudpConcurrency.value.toIntOrNull() ?: 8
    // Dynamic color needs API 31 (VERSION_CODES.S) or newer.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Keyed on a value that is fixed for the device, so this runs once when the form enters
    // composition. On older devices a stored true is reset to false and ThemeManager is told, so
    // the disabled switch never shows as on.
    LaunchedEffect(dynamicColorSupported) {
        if (!dynamicColorSupported && dynamicColor.value) {
            dynamicColor.value = false
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // ── UI Settings ──
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    // Labels and stored values come from paired arrays and are passed together to each ListRow.
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()

    // ── VPN Entries ──
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val vpnInterfaceAddressEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val vpnInterfaceAddressValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevLogLevelEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // Reads the same array as the entries, so the stored log level is the shown label itself. Core
    // log level, fragment packets and the observatory method work the same way.
    val hevLogLevelValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()

    // ── Core Entries ──
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundDomainResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundDomainResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()

    // ── Mux Entries ──
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()

    // ── Fragment Entries ──
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()

    // ── Observatory Entries ──
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()

    // ── Mode ──
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // ═════════════════════════════════════════════
    // UI 设置
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_ui_settings), uiSettingsExpanded.value) { uiSettingsExpanded.value = it }
    // Rows exist only while the group is expanded. Collapsing removes them from composition but
    // leaves the stored values as they are.
    if (uiSettingsExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_speed_enabled),
            stringResource(R.string.summary_pref_speed_enabled),
            speedEnabled.value, { speedEnabled.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_confirm_remove),
            stringResource(R.string.summary_pref_confirm_remove),
            confirmRemove.value, { confirmRemove.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_double_column_display),
            stringResource(R.string.summary_pref_double_column_display),
            doubleColumnDisplay.value, {
                // Stores the new value first and then calls makeSetupGroupTab. The group-all
                // switch below uses the same pairing.
                doubleColumnDisplay.value = it; SettingsChangeManager.makeSetupGroupTab()
            })
        SwitchRow(
            stringResource(R.string.title_pref_group_all_display),
            stringResource(R.string.summary_pref_group_all_display),
            groupAllDisplay.value, { groupAllDisplay.value = it; SettingsChangeManager.makeSetupGroupTab() })
        SwitchRow(
            stringResource(R.string.title_pref_dynamic_color),
            stringResource(R.string.summary_pref_dynamic_color),
            dynamicColor.value, {
                // The switch is disabled when dynamic color is unsupported. When enabled, the
                // stored flag and ThemeManager are updated together.
                dynamicColor.value = it
                ThemeManager.setDynamicColorEnabled(it)
            }, dynamicColorSupported
        )
        // The chosen value goes into the local language state and is handed to
        // AppLocaleManager.setApplicationLanguage. This form does not write it back any other way.
        ListRow(
            R.string.title_language, languageEntries, languageValues,
            language.value, { language.value = it; AppLocaleManager.setApplicationLanguage(it) })
        // Night mode stores the chosen value and passes the same string to
        // ThemeManager.setThemeMode.
        ListRow(
            R.string.title_pref_ui_mode_night, uiModeNightEntries, uiModeNightValues,
            uiModeNight.value, { uiModeNight.value = it; ThemeManager.setThemeMode(it) })
    }

    // ═══════════════════════════════════════════
    // VPN 设置
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_vpn_settings), vpnSettingsExpanded.value) { vpnSettingsExpanded.value = it }
    // Most rows here are gated on isVpnMode. The two IPv6 switches can always be edited.
    if (vpnSettingsExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_ipv6_enabled),
            stringResource(R.string.summary_pref_ipv6_enabled),
            ipv6Enabled.value, { ipv6Enabled.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_prefer_ipv6),
            stringResource(R.string.summary_pref_prefer_ipv6),
            preferIpv6.value, { preferIpv6.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_local_dns_enabled),
            stringResource(R.string.summary_pref_local_dns_enabled),
            localDnsEnabled.value, { localDnsEnabled.value = it }, enabled = isVpnMode)
        // Fake DNS can be edited only with local DNS on, while the VPN DNS field below needs local
        // DNS off. So at most one of the two can be edited at a time.
        SwitchRow(
            stringResource(R.string.title_pref_fake_dns_enabled),
            stringResource(R.string.summary_pref_fake_dns_enabled),
            fakeDnsEnabled.value, { fakeDnsEnabled.value = it }, enabled = isVpnMode && localDnsEnabled.value)
        EditRow(
            stringResource(R.string.title_pref_vpn_dns), vpnDns.value,
            { vpnDns.value = it }, enabled = isVpnMode && !localDnsEnabled.value)
        // Gated on socksEnabled. Turning the local proxy off clears this flag, so it cannot stay
        // on while its row is greyed out.
        SwitchRow(
            stringResource(R.string.title_pref_append_http_proxy),
            stringResource(R.string.summary_pref_append_http_proxy),
            appendHttpProxy.value, { appendHttpProxy.value = it }, enabled = socksEnabled)
        ListRow(
            R.string.title_pref_vpn_bypass_lan, bypassLanEntries, bypassLanValues,
            vpnBypassLan.value, { vpnBypassLan.value = it }, enabled = isVpnMode)
        ListRow(
            R.string.title_pref_vpn_interface_address, vpnInterfaceAddressEntries, vpnInterfaceAddressValues,
            vpnInterfaceAddressConfigIndex.value, { vpnInterfaceAddressConfigIndex.value = it }, enabled = isVpnMode)
        EditRow(
            stringResource(R.string.title_pref_vpn_mtu), vpnMtu.value,
            { vpnMtu.value = it }, enabled = isVpnMode, isNumber = true)
        SwitchRow(
            stringResource(R.string.title_pref_use_hev_tunnel),
            stringResource(R.string.summary_pref_use_hev_tunnel),
            useHevTunnel.value, {
                // Turning hev on also forces the local proxy on, which matches the lock on the
                // local proxy switch in the core group. Turning hev off leaves the local proxy as
                // it was.
                useHevTunnel.value = it
                // enabling hev also turns on the local proxy
                if (it && !enableLocalProxy.value) {
                    enableLocalProxy.value = true
                }
            }, enabled = isVpnMode)
        // Both hev rows can be edited only while hevTunnelAvailable is true, that is, in VPN mode
        // with the hev switch on.
        ListRow(
            R.string.title_pref_hev_tunnel_loglevel, hevLogLevelEntries, hevLogLevelValues,
            hevTunnelLogLevel.value, { hevTunnelLogLevel.value = it }, enabled = hevTunnelAvailable)
        EditRow(
            stringResource(R.string.title_pref_hev_tunnel_rw_timeout), hevTunnelRwTimeout.value,
            { hevTunnelRwTimeout.value = it }, enabled = hevTunnelAvailable, isNumber = true)
    }

    // ═══════════════════════════════════════════
    // 核心设置（路由 / DNS / 本地代理）
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_core_settings), coreSettingsExpanded.value) { coreSettingsExpanded.value = it }
    if (coreSettingsExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_sniffing_enabled),
            stringResource(R.string.summary_pref_sniffing_enabled),
            sniffingEnabled.value, { sniffingEnabled.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_route_only_enabled),
            stringResource(R.string.summary_pref_route_only_enabled),
            routeOnlyEnabled.value, { routeOnlyEnabled.value = it })

        // Local proxy settings
        SwitchRow(
            stringResource(R.string.title_pref_enable_local_proxy),
            stringResource(R.string.summary_pref_enable_local_proxy),
            enableLocalProxy.value, {
                // local proxy can't be switched off while the hev tunnel is active
                if (!hevTunnelAvailable) {
                    // The guard repeats the row's enabled flag, using the hevTunnelAvailable
                    // captured when this callback was built. Switching the local proxy off also
                    // clears appendHttpProxy. For example, with the proxy on, append on and hev
                    // off, toggling the proxy off leaves both false.
                    enableLocalProxy.value = it
                    if (!it && appendHttpProxy.value) appendHttpProxy.value = false
                }
            }, enabled = !hevTunnelAvailable)
        // These SOCKS rows follow socksEnabled, so they stay editable in VPN mode with hev on even
        // when the local proxy switch reads off.
        SwitchRow(
            stringResource(R.string.title_pref_proxy_sharing_enabled),
            stringResource(R.string.summary_pref_proxy_sharing_enabled),
            proxySharingEnabled.value, { proxySharingEnabled.value = it }, enabled = socksEnabled)
        SwitchRow(
            stringResource(R.string.title_pref_dynamic_socks_port),
            stringResource(R.string.summary_pref_dynamic_socks_port),
            dynamicSocksPort.value, { dynamicSocksPort.value = it }, enabled = socksEnabled)
        // The fixed port can be edited only while the dynamic port is off. With the dynamic port
        // on, the stored port is kept but cannot be changed here.
        EditRow(
            stringResource(R.string.title_pref_socks_port), socksPort.value,
            { socksPort.value = it }, enabled = socksEnabled && !dynamicSocksPort.value, isNumber = true)
        EditRow(
            stringResource(R.string.title_pref_socks_username), socksUsername.value,
            { socksUsername.value = it }, enabled = socksEnabled)
        EditRow(
            stringResource(R.string.title_pref_socks_password), socksPassword.value,
            { socksPassword.value = it }, enabled = socksEnabled, isPassword = true)
        SwitchRow(
            stringResource(R.string.title_pref_socks_enable_udp),
            stringResource(R.string.summary_pref_socks_enable_udp),
            socksEnableUdp.value, { socksEnableUdp.value = it }, enabled = socksEnabled)

        // DNS settings
        EditRow(
            stringResource(R.string.title_pref_remote_dns), remoteDns.value,
            { remoteDns.value = it })
        // The DNS rows in this group have no enable gate and can always be edited while the group
        // is open.
        EditRow(
            stringResource(R.string.title_pref_domestic_dns), domesticDns.value,
            { domesticDns.value = it })
        SwitchRow(
            stringResource(R.string.title_dns_parallel_query),
            stringResource(R.string.summary_dns_parallel_query),
            dnsParallelQuery.value, { dnsParallelQuery.value = it })
        SwitchRow(
            stringResource(R.string.title_dns_serve_stale),
            stringResource(R.string.summary_dns_serve_stale),
            dnsServeStale.value, { dnsServeStale.value = it })
        SwitchRow(
            stringResource(R.string.title_pref_dns_validate_region),
            stringResource(R.string.summary_pref_dns_validate_region),
            dnsValidateRegion.value, { dnsValidateRegion.value = it })
        EditRow(
            stringResource(R.string.title_pref_dns_hosts), dnsHosts.value,
            { dnsHosts.value = it })

        // Core log level
        ListRow(
            R.string.title_core_loglevel, coreLogLevelEntries, coreLogLevelValues,
            coreLogLevel.value, { coreLogLevel.value = it })
        // Stores the value paired with the chosen label, starting from "1" when nothing is stored.
        ListRow(
            R.string.title_outbound_domain_resolve_method, outboundDomainResolveEntries, outboundDomainResolveValues,
            outboundDomainResolveMethod.value, { outboundDomainResolveMethod.value = it })

        // Hysteria
        EditRow(
            stringResource(R.string.title_pref_hysteria_port_hopping_interval), hysteriaPortHoppingInterval.value,
            { hysteriaPortHoppingInterval.value = it })
    }

    // ═══════════════════════════════════════════
    // XMux
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_mux_settings), muxSettingsExpanded.value) { muxSettingsExpanded.value = it }
    // Every mux row after the switch depends on it, and the QUIC list also needs a parsed XUDP
    // concurrency of zero or more.
    if (muxSettingsExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_mux_enabled),
            stringResource(R.string.summary_pref_mux_enabled),
            muxEnabled.value, { muxEnabled.value = it })
        EditRow(
            stringResource(R.string.title_pref_mux_concurrency), muxConcurrency.value,
            { muxConcurrency.value = it }, enabled = muxEnabled.value, isNumber = true)
        EditRow(
            stringResource(R.string.title_pref_mux_xudp_concurrency), muxXudpConcurrency.value,
            { muxXudpConcurrency.value = it }, enabled = muxEnabled.value, isNumber = true)
        ListRow(
            R.string.title_pref_mux_xudp_quic, xudpQuicEntries, xudpQuicValues,
            muxXudpQuic.value, { muxXudpQuic.value = it }, enabled = muxEnabled.value && xudpConcurrency >= 0)
    }

    // ═══════════════════════════════════════════
    // Fragment
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_fragment_settings), fragmentSettingsExpanded.value) { fragmentSettingsExpanded.value = it }
    // Passes null for the summary text, and the remaining fragment rows are gated on this switch.
    if (fragmentSettingsExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_fragment_enabled), null,
            fragmentEnabled.value, { fragmentEnabled.value = it })
        ListRow(
            R.string.title_pref_fragment_packets, fragmentPacketsEntries, fragmentPacketsValues,
            fragmentPackets.value, { fragmentPackets.value = it }, enabled = fragmentEnabled.value)
        // Length and interval are free text ranges such as "50-100" or "10-20", and this form does
        // not validate them.
        EditRow(
            stringResource(R.string.title_pref_fragment_length), fragmentLength.value,
            { fragmentLength.value = it }, enabled = fragmentEnabled.value)
        EditRow(
            stringResource(R.string.title_pref_fragment_interval), fragmentInterval.value,
            { fragmentInterval.value = it }, enabled = fragmentEnabled.value)
        EditRow(
            stringResource(R.string.title_pref_fragment_maxsplit), fragmentMaxSplit.value,
            { fragmentMaxSplit.value = it }, enabled = fragmentEnabled.value, isNumber = true)
    }

    // ═══════════════════════════════════════════
    // Observatory
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_observatory_settings), observatorySettingsExpanded.value) { observatorySettingsExpanded.value = it }
    // Edits to the two intervals, the sampling and the timeout are checked by the view model. A
    // null result discards the edit and the holder keeps its previous value.
    if (observatorySettingsExpanded.value) {
        // Values are only stored when validation returns a usable value
        EditRow(
            stringResource(R.string.title_pref_observatory_least_ping_interval), observatoryLeastPingInterval.value,
            {
                // The value written is the validator's result, which may differ from the typed
                // text. The same validator serves the load interval and the timeout.
                val validated = viewModel.validateObservatoryDuration(it)
                if (validated != null) observatoryLeastPingInterval.value = validated
            })
        EditRow(
            stringResource(R.string.title_pref_observatory_least_load_interval), observatoryLeastLoadInterval.value,
            {
                val validated = viewModel.validateObservatoryDuration(it)
                if (validated != null) observatoryLeastLoadInterval.value = validated
            })
        // The load method is chosen from a fixed list, so no validator is applied.
        ListRow(
            R.string.title_pref_observatory_least_load_method, observatoryLeastLoadMethodEntries, observatoryLeastLoadMethodValues,
            observatoryLeastLoadMethod.value, { observatoryLeastLoadMethod.value = it })
        EditRow(
            stringResource(R.string.title_pref_observatory_least_load_sampling), observatoryLeastLoadSampling.value,
            {
                // Sampling has its own validator, and a null result again leaves the old value in
                // place.
                val validated = viewModel.validateObservatorySampling(it)
                if (validated != null) observatoryLeastLoadSampling.value = validated
            }, isNumber = true)
        EditRow(
            stringResource(R.string.title_pref_observatory_least_load_timeout), observatoryLeastLoadTimeout.value,
            {
                val validated = viewModel.validateObservatoryDuration(it)
                if (validated != null) observatoryLeastLoadTimeout.value = validated
            })
    }

    // ═══════════════════════════════════════════
    // 高级
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_advanced), advancedExpanded.value) { advancedExpanded.value = it }
    if (advancedExpanded.value) {
        SwitchRow(
            stringResource(R.string.title_pref_is_booted),
            stringResource(R.string.summary_pref_is_booted),
            isBooted.value, { isBooted.value = it })
        // The system VPN settings entry appears only when the caller reports it is available, and
        // its click goes straight to onSystemVpnSettingsClicked.
        if (systemVpnSettingsAvailable) {
            MenuRow(
                stringResource(R.string.title_system_vpn_settings),
                onClick = onSystemVpnSettingsClicked,
                subtitle = stringResource(R.string.summary_system_vpn_settings)
            )
        }

        // Latency
        EditRow(
            stringResource(R.string.title_pref_delay_test_url), delayTestUrl.value,
            { delayTestUrl.value = it })
        // Stored as text with a default of "16". isNumber is passed to the row, and no range is
        // checked here.
        EditRow(
            stringResource(R.string.title_pref_real_ping_concurrency), realPingConcurrency.value,
            { realPingConcurrency.value = it }, isNumber = true)
        EditRow(
            stringResource(R.string.title_pref_ip_api_url), ipApiUrl.value,
            { ipApiUrl.value = it })
    }

    // ═══════════════════════════════════════════
    // Mode 设置
    // ═══════════════════════════════════════════
    GroupHeader(stringResource(R.string.title_mode_settings), modeSettingsExpanded.value) { modeSettingsExpanded.value = it }
    if (modeSettingsExpanded.value) {
        // Changing mode changes isVpnMode on the next recomposition, which enables or disables the
        // VPN-only and hev rows above. No other value is reset by this callback.
        ListRow(
            R.string.title_mode, modeEntries, modeValues,
            mode.value,
            onSelected = { mode.value = it }
        )
        // 模式帮助按钮
        MenuRow(
            stringResource(R.string.title_mode_help),
            onClick = onModeHelpClicked
        )
        // When turning on without a cached root, the switch is handed to checkAndRequestRoot, and
        // its callback is the only place that sets the flag true in that case. Until that callback
        // runs, the switch stays off. Turning on with a cached root, or turning off, writes the
        // value directly.
        SwitchRow(
            stringResource(R.string.title_root_mode_enabled),
            stringResource(R.string.summary_root_mode_enabled),
            rootModeEnabled.value,
            {
                if (it && !RootManager.cachedRoot()) {
                    viewModel.checkAndRequestRoot { rootModeEnabled.value = true }
                } else {
                    rootModeEnabled.value = it
                }
            }
        )
        // LAN sharing uses the same root check with its own callback, so each switch asks for root
        // separately.
        SwitchRow(
            stringResource(R.string.title_root_lan_sharing),
            stringResource(R.string.summary_root_lan_sharing),
            rootLanSharing.value,
            {
                if (it && !RootManager.cachedRoot()) {
                    viewModel.checkAndRequestRoot { rootLanSharing.value = true }
                } else {
                    rootLanSharing.value = it
                }
            }
        )
    }
}
