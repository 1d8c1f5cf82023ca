/*
 * Builds the phone settings screen: an activity hosts a Compose screen where almost every
 * preference is a state variable bound by key and default through MmkvManager, laid out in eight
 * collapsible groups in one scrolling column. On each resume the activity asks the view model to
 * refresh whether a system VPN settings screen exists, and the screen collects that flag and
 * isLoading as lifecycle-aware state. Rows are enabled from derived flags: isVpnMode from the
 * stored mode, then hevTunnelRuntimeActive and socksRuntimeActive, so changing mode, the HEV
 * tunnel switch or the local proxy switch enables or greys out dependent rows on the next
 * recomposition without touching their stored values. Some callbacks also update another setting
 * or call ThemeManager, AppLocaleManager, SettingsChangeManager, RootManager or the view model's
 * validation and root request before a value is stored.
 */
package com.belvetec.ang.ui.mobile

import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.mobile.compose.SettingsEditItem
import com.belvetec.ang.ui.mobile.compose.SettingsListItem
import com.belvetec.ang.ui.mobile.compose.SettingsMenuItem
import com.belvetec.ang.ui.mobile.compose.SettingsSwitchItem
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar
import com.belvetec.ang.vm.SettingsViewModel
import kotlinx.coroutines.launch

/** Phone settings screen host. */
class SettingsActivity : BaseComponentActivity() {

    /**
     * Obtained through viewModels(), so one SettingsViewModel instance is kept for this activity
     * across configuration changes and is the same object handed to SettingsScreen by
     * ScreenContent.
     */
    private val viewModel: SettingsViewModel by viewModels()

    /**
     * Starts one coroutine in lifecycleScope; repeatOnLifecycle runs its block each time the
     * activity reaches RESUMED, cancels it when the activity drops below RESUMED, and only returns
     * once the lifecycle is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-checked on every resume, so the system VPN settings row follows the device.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.refreshSystemVpnSettingsAvailability()
            }
        }
    }

    /**
     * Screen body for BaseComponentActivity; SettingsScreen takes no activity parameter, so the
     * lambdas here capture this activity for finish() and for the two view-model calls that need
     * it.
     */
    @Composable
    override fun ScreenContent() {
        SettingsScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onModeHelpClicked = { viewModel.openModeHelp(this) },
            onSystemVpnSettingsClicked = { viewModel.openSystemVpnSettings(this) }
        )
    }
}

/**
 * Declares nearly all preference states at function scope before any layout, so flags that depend
 * on several settings can be computed once per recomposition and read by rows in different groups;
 * a few states used by only one group are declared inside that group's block instead.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit
) {
    // Shared by verticalScrollbar and verticalScroll so both read the same scroll position.
    val scrollState = rememberScrollState()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED; the value
    // is only passed on to AppTopBar.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // Feeds the if-check in the Advanced group, which composes the system VPN settings row only
    // while this is true.
    val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()

    // UI Settings
    var speedEnabled by MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    // Each var below is a Compose delegate returned by MmkvManager for the key and default shown;
    // assigning to it inside a row callback is how this screen writes that key.
    var confirmRemove by MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    var doubleColumnDisplay by MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    var groupAllDisplay by MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    // Unlike its neighbours, language is read once with decodeSettingsString into plain remembered
    // state; the ?: "auto" covers a null result, and later assignments change only this local
    // state, so the actual language switch is left to AppLocaleManager.setApplicationLanguage.
    var language by remember { mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto") }
    // Stored as a value string from ui_mode_night_value, default "0", and passed unchanged to
    // ThemeManager.setThemeMode when the user picks another option.
    var uiModeNight by MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    // Defaults to true, so on devices below API 31 the effect below turns it off the first time
    // this screen is shown.
    var dynamicColor by MmkvManager.rememberMmkvBool("pref_dynamic_color", true)

    // Dynamic color needs API 31 or higher
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // If the preference is still on while the OS does not provide dynamic color,
    // force it off and persist.
    LaunchedEffect(dynamicColorSupported) {
        // Example: on API 30 with the stored flag true, the flag becomes false and ThemeManager is
        // told; on API 31 or higher nothing happens. The key never changes while the process runs,
        // so the effect runs once when the screen enters composition.
        if (!dynamicColorSupported && dynamicColor) {
            dynamicColor = false
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // VPN Settings
    var ipv6Enabled by MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    // preferIpv6 is not gated on ipv6Enabled here; both switches stay enabled independently of
    // each other and of the mode.
    var preferIpv6 by MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    // localDnsEnabled splits two rows: fake DNS is enabled only with it on and the VPN DNS field
    // only with it off, so in VPN mode exactly one of them is editable and outside VPN mode
    // neither is.
    var localDnsEnabled by MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    var fakeDnsEnabled by MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    var appendHttpProxy by MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    // Free text, empty by default, never parsed on this screen.
    var vpnDns by MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // Holds one of the vpn_bypass_lan_value strings; the default is "1".
    var vpnBypassLan by MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    // Despite the index in its name, the value is kept as a string and matched against the string
    // entries of vpn_interface_address_value.
    var vpnInterfaceAddressConfigIndex by MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    // Empty by default and stored as text; the row only marks the field numeric.
    var vpnMtu by MmkvManager.rememberMmkvString("pref_vpn_mtu", "")
    // Defaults to true but only matters in VPN mode: hevTunnelRuntimeActive needs both, and the
    // switch itself is disabled outside VPN mode.
    var useHevTunnel by MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    var hevTunnelLogLevel by MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    // Editable only while hevTunnelRuntimeActive holds; empty by default and stored as text.
    var hevTunnelRwTimeout by MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")

    // Core Settings
    var muxEnabled by MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Both concurrency fields are free text defaulting to "8"; only the XUDP one is parsed here,
    // and only to decide whether the QUIC row is enabled.
    var muxConcurrency by MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    var muxXudpConcurrency by MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    // Holds one of the mux_xudp_quic_value strings, default "reject".
    var muxXudpQuic by MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")

    // Fragment Settings
    var fragmentEnabled by MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    // Fragment defaults: packets "tlshello", length "50-100", interval "10-20", maxsplit "10";
    // length and interval are free-text range strings, and only maxsplit uses a numeric field.
    var fragmentPackets by MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    var fragmentLength by MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    var fragmentInterval by MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    var fragmentMaxSplit by MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")

    // Hysteria port hopping
    var hysteriaPortHoppingInterval by MmkvManager.rememberMmkvString(
        "pref_hysteria_port_hopping_interval",
        "30"
    )

    // Observatory durations are strings carrying a unit suffix, such as "3m", "5m" and "30s" here;
    // every edit to them goes through validateObservatoryDuration before it is stored.
    var observatoryLeastPingInterval by MmkvManager.rememberMmkvString(
        "pref_observatory_least_ping_interval",
        "3m"
    )
    var observatoryLeastLoadInterval by MmkvManager.rememberMmkvString(
        "pref_observatory_least_load_interval",
        "5m"
    )
    var observatoryLeastLoadMethod by MmkvManager.rememberMmkvString(
        "pref_observatory_least_load_method",
        "HEAD"
    )
    // Sampling is a numeric string, default "2", checked by validateObservatorySampling instead of
    // the duration check.
    var observatoryLeastLoadSampling by MmkvManager.rememberMmkvString(
        "pref_observatory_least_load_sampling",
        "2"
    )
    var observatoryLeastLoadTimeout by MmkvManager.rememberMmkvString(
        "pref_observatory_least_load_timeout",
        "30s"
    )

    // Advanced Settings
    var mode by MmkvManager.rememberMmkvString("pref_mode", "VPN")
    // Both root flags can only become true once RootManager.cachedRoot() is true or the view
    // model's root request calls back; switching them off is never gated.
    var rootModeEnabled by MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    var rootLanSharing by MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    // Every VPN-only row keys off this exact string comparison; any other stored mode disables
    // local DNS, fake DNS, VPN DNS, bypass LAN, interface address, MTU and the HEV switch, and
    // through hevTunnelRuntimeActive also the HEV log level and timeout.
    val isVpnMode = mode == "VPN"
    // Defaults to true; the HEV switch sets it to true when turning HEV on, and the local proxy
    // switch cannot change it while hevTunnelRuntimeActive holds.
    var enableLocalProxy by MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    // Empty by default; the field is disabled while dynamicSocksPort is on but keeps whatever text
    // was stored.
    var socksPort by MmkvManager.rememberMmkvString("pref_socks_port", "")
    var dynamicSocksPort by MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    var socksUsername by MmkvManager.rememberMmkvString("pref_socks_username", "")
    var socksPassword by MmkvManager.rememberMmkvString("pref_socks_password", "")
    var socksEnableUdp by MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)

    // LAN Sharing Settings
    var proxySharingEnabled by MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)

    // Control which settings are enabled based on other settings
    val hevTunnelRuntimeActive = isVpnMode && useHevTunnel
    // SOCKS-related rows stay enabled if either the local proxy is on or the HEV tunnel would run.
    // Example: local proxy off, mode "VPN", HEV on gives true; the same with any other mode gives
    // false, which disables append HTTP proxy, proxy sharing, dynamic port, port, username,
    // password and UDP.
    val socksRuntimeActive = enableLocalProxy || hevTunnelRuntimeActive

    // Parsed only for the XUDP QUIC row. Examples: "16" gives 16, "" or "abc" fall back to 8, and
    // "-1" gives -1, which with mux on disables that row because the check is >= 0.
    val xudpConcurrency = muxXudpConcurrency.toIntOrNull() ?: 8

    // Language options from resources
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    // Each entries array is passed to SettingsListItem as labels and its paired values array as
    // the candidates for currentValue and onValueChange, so a pair must describe the same options
    // in the same order.
    val languageValues = stringArrayResource(R.array.language_select_value).toList()

    // Night mode options from resources
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()

    val vpnBypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val vpnBypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val vpnInterfaceAddressEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val vpnInterfaceAddressValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevTunnelLogLevelEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // Entries and values come from the same hev_tunnel_loglevel array, so the stored log level is
    // the label text itself; the core log level, fragment packets and least-load method lists
    // below do the same.
    val hevTunnelLogLevelValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundDomainResolveMethodEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundDomainResolveMethodValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val muxXudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val muxXudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    // isVpnMode only holds when the stored mode equals "VPN", so that exact string must be one of
    // the mode_value entries for the VPN-only rows to be enabled after a pick.
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // contentWindowInsets = WindowInsets(0) keeps Scaffold from adding system bar insets to
    // paddingValues, so the padding applied to the column covers the top bar, and the end of the
    // list is left to the spacers at the bottom.
    Scaffold(
        topBar = {
            AppTopBar(title = stringResource(R.string.title_settings), onBackClick = onBackClick, isLoading = isLoading)
        },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // UI Settings
            var uiSettingsExpanded by rememberSaveable { mutableStateOf(true) }
            // The expanded flag lives in rememberSaveable, so which groups are open survives
            // configuration changes; UI, VPN, Core, Advanced and Mode start open, while Mux,
            // Fragment and Observatory start closed.
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_ui_settings),
                expanded = uiSettingsExpanded,
                onToggle = { uiSettingsExpanded = it }
            )
            
            // Rows are composed only while the group is expanded; collapsing removes the rows but
            // not their states, because this group's state vars are declared at function scope.
            if (uiSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_speed_enabled),
                    summary = stringResource(R.string.summary_pref_speed_enabled),
                    checked = speedEnabled,
                    onCheckedChange = { speedEnabled = it }
                )
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_confirm_remove),
                    summary = stringResource(R.string.summary_pref_confirm_remove),
                    checked = confirmRemove,
                    onCheckedChange = { confirmRemove = it }
                )
                
                // makeSetupGroupTab is called after the new value has been assigned; the group-all
                // switch below follows the same order.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_double_column_display),
                    summary = stringResource(R.string.summary_pref_double_column_display),
                    checked = doubleColumnDisplay,
                    onCheckedChange = {
                        doubleColumnDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_group_all_display),
                    summary = stringResource(R.string.summary_pref_group_all_display),
                    checked = groupAllDisplay,
                    onCheckedChange = {
                        groupAllDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )

                // Disabled below API 31; its callback keeps ThemeManager in step with every change
                // of the stored flag.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_color),
                    summary = stringResource(R.string.summary_pref_dynamic_color),
                    checked = dynamicColor,
                    onCheckedChange = {
                        dynamicColor = it
                        ThemeManager.setDynamicColorEnabled(it)
                    },
                    enabled = dynamicColorSupported
                )
                
                // currentValue is the local language state, so the row shows a pick at once, and
                // AppLocaleManager.setApplicationLanguage receives the same value string that was
                // picked.
                SettingsListItem(
                    title = stringResource(R.string.title_language),
                    entries = languageEntries,
                    values = languageValues,
                    currentValue = language,
                    onValueChange = { newValue ->
                        language = newValue
                        AppLocaleManager.setApplicationLanguage(newValue)
                    }
                )
                
                // Assigns the new value first, then calls setThemeMode with that same string.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_ui_mode_night),
                    entries = uiModeNightEntries,
                    values = uiModeNightValues,
                    currentValue = uiModeNight,
                    onValueChange = { newValue ->
                        uiModeNight = newValue
                        ThemeManager.setThemeMode(newValue)
                    }
                )
            }

            // VPN Settings
            var vpnSettingsExpanded by rememberSaveable { mutableStateOf(true) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_vpn_settings),
                expanded = vpnSettingsExpanded,
                onToggle = { vpnSettingsExpanded = it }
            )
            
            // Most rows here read isVpnMode, localDnsEnabled or the derived runtime flags, so
            // changing the mode in the Mode group greys them out on the next recomposition without
            // clearing their stored values.
            if (vpnSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_ipv6_enabled),
                    summary = stringResource(R.string.summary_pref_ipv6_enabled),
                    checked = ipv6Enabled,
                    onCheckedChange = { ipv6Enabled = it }
                )
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_prefer_ipv6),
                    summary = stringResource(R.string.summary_pref_prefer_ipv6),
                    checked = preferIpv6,
                    onCheckedChange = { preferIpv6 = it }
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_local_dns_enabled),
                    summary = stringResource(R.string.summary_pref_local_dns_enabled),
                    checked = localDnsEnabled,
                    onCheckedChange = { localDnsEnabled = it },
                    enabled = isVpnMode
                )
                
                // Example: VPN mode with local DNS off leaves this switch disabled even if
                // fakeDnsEnabled is stored as true; disabling the row does not reset the flag.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fake_dns_enabled),
                    summary = stringResource(R.string.summary_pref_fake_dns_enabled),
                    checked = fakeDnsEnabled,
                    onCheckedChange = { fakeDnsEnabled = it },
                    enabled = isVpnMode && localDnsEnabled
                )
                
                // Editable only in VPN mode with local DNS off; free text with no validation here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_dns),
                    value = vpnDns,
                    onValueChange = { vpnDns = it },
                    enabled = isVpnMode && !localDnsEnabled
                )
                
                // Enabled only while socksRuntimeActive holds, and switched off automatically when
                // the local proxy switch is turned off.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_append_http_proxy),
                    summary = stringResource(R.string.summary_pref_append_http_proxy),
                    checked = appendHttpProxy,
                    onCheckedChange = { appendHttpProxy = it },
                    enabled = socksRuntimeActive
                )
                
                // Stores the picked vpn_bypass_lan_value string as is; disabled outside VPN mode.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_bypass_lan),
                    entries = vpnBypassLanEntries,
                    values = vpnBypassLanValues,
                    currentValue = vpnBypassLan,
                    onValueChange = { vpnBypassLan = it },
                    enabled = isVpnMode
                )
                
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_interface_address),
                    entries = vpnInterfaceAddressEntries,
                    values = vpnInterfaceAddressValues,
                    currentValue = vpnInterfaceAddressConfigIndex,
                    onValueChange = { vpnInterfaceAddressConfigIndex = it },
                    enabled = isVpnMode
                )
                
                // The typed MTU is stored as text; nothing here parses it or checks its range.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_mtu),
                    value = vpnMtu,
                    onValueChange = { vpnMtu = it },
                    enabled = isVpnMode,
                    isNumeric = true
                )
                
                // Turning HEV on in VPN mode makes hevTunnelRuntimeActive true, which then locks
                // the local proxy switch on; turning HEV off leaves enableLocalProxy as it is.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_use_hev_tunnel),
                    summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                    checked = useHevTunnel,
                    onCheckedChange = { newValue ->
                        useHevTunnel = newValue

                        // Auto-enable local proxy when enabling HEV (if not already enabled)
                        if (newValue && !enableLocalProxy) {
                            // Without this, HEV could run with the local proxy off while the local
                            // proxy switch is disabled, leaving this screen no way to turn the
                            // proxy back on.
                            enableLocalProxy = true
                        }
                    },
                    enabled = isVpnMode
                )
                
                // Enabled only while both VPN mode and the HEV switch are on; the stored value is
                // the label text from hev_tunnel_loglevel.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_loglevel),
                    entries = hevTunnelLogLevelEntries,
                    values = hevTunnelLogLevelValues,
                    currentValue = hevTunnelLogLevel,
                    onValueChange = { hevTunnelLogLevel = it },
                    enabled = hevTunnelRuntimeActive
                )
                
                // Numeric field stored as text, empty by default, editable under the same
                // condition as the log level row.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout),
                    value = hevTunnelRwTimeout,
                    onValueChange = { hevTunnelRwTimeout = it },
                    enabled = hevTunnelRuntimeActive,
                    isNumeric = true
                )
            }

            // Core Settings
            var coreSettingsExpanded by rememberSaveable { mutableStateOf(true) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_core_settings),
                expanded = coreSettingsExpanded,
                onToggle = { coreSettingsExpanded = it }
            )
            
            // Sniffing and DNS states are declared inside this block, so their delegates are only
            // created while the Core group is expanded.
            if (coreSettingsExpanded) {
                // Sniffing Settings
                var sniffingEnabled by MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
                var routeOnlyEnabled by MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_sniffing_enabled),
                    summary = stringResource(R.string.summary_pref_sniffing_enabled),
                    checked = sniffingEnabled,
                    onCheckedChange = { sniffingEnabled = it }
                )
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_route_only_enabled),
                    summary = stringResource(R.string.summary_pref_route_only_enabled),
                    checked = routeOnlyEnabled,
                    onCheckedChange = { routeOnlyEnabled = it }
                )
                
                // The enabled flag and the guard in the callback both test hevTunnelRuntimeActive,
                // so a change event that still arrives while the row is disabled stores nothing.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_enable_local_proxy),
                    summary = stringResource(R.string.summary_pref_enable_local_proxy),
                    checked = enableLocalProxy,
                    onCheckedChange = { newValue ->
                        // Only allow changing if it's not forced to ON (when HEV tunnel is active)
                        if (!hevTunnelRuntimeActive) {
                            enableLocalProxy = newValue

                            // Disable append HTTP proxy when local proxy is disabled
                            if (!newValue && appendHttpProxy) {
                                // Example: local proxy on, append HTTP proxy on, HEV inactive;
                                // switching the local proxy off stores false for both.
                                appendHttpProxy = false
                            }
                        }
                    },
                    enabled = !hevTunnelRuntimeActive  // Disabled when it's forced ON
                )
                
                // Enabled only while socksRuntimeActive holds; not tied to the root LAN sharing
                // switch in the Mode group.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_proxy_sharing_enabled),
                    summary = stringResource(R.string.summary_pref_proxy_sharing_enabled),
                    checked = proxySharingEnabled,
                    onCheckedChange = { proxySharingEnabled = it },
                    enabled = socksRuntimeActive
                )
                
                // With dynamic port on, the fixed port field below is disabled but keeps its
                // stored text.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_socks_port),
                    summary = stringResource(R.string.summary_pref_dynamic_socks_port),
                    checked = dynamicSocksPort,
                    onCheckedChange = { dynamicSocksPort = it },
                    enabled = socksRuntimeActive
                )
                
                // Needs both socksRuntimeActive and dynamic port off to be editable; stored as
                // text, not parsed here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_port),
                    value = socksPort,
                    onValueChange = { socksPort = it },
                    enabled = socksRuntimeActive && !dynamicSocksPort,
                    isNumeric = true
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_username),
                    value = socksUsername,
                    onValueChange = { socksUsername = it },
                    enabled = socksRuntimeActive
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_password),
                    value = socksPassword,
                    onValueChange = { socksPassword = it },
                    enabled = socksRuntimeActive,
                    isPassword = true
                )
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_socks_enable_udp),
                    summary = stringResource(R.string.summary_pref_socks_enable_udp),
                    checked = socksEnableUdp,
                    onCheckedChange = { socksEnableUdp = it },
                    enabled = socksRuntimeActive
                )

                // DNS Settings
                var remoteDns by MmkvManager.rememberMmkvString("pref_remote_dns", "")
                // DNS defaults: remote DNS, domestic DNS and hosts empty, parallel query and
                // serve-stale off, region validation on, core log level "warning", resolve method
                // "1".
                var domesticDns by MmkvManager.rememberMmkvString("pref_domestic_dns", "")
                var dnsParallelQuery by MmkvManager.rememberMmkvBool("pref_dns_parallel_query", false)
                var dnsServeStale by MmkvManager.rememberMmkvBool("pref_dns_serve_stale", false)
                var dnsValidateRegion by MmkvManager.rememberMmkvBool("pref_dns_validate_region", true)
                var dnsHosts by MmkvManager.rememberMmkvString("pref_dns_hosts", "")
                var coreLogLevel by MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
                var outboundDomainResolveMethod by MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")

                // Free text for both DNS servers and hosts; nothing on this screen validates or
                // splits them.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_remote_dns),
                    value = remoteDns,
                    onValueChange = { remoteDns = it }
                )

                SettingsEditItem(
                    title = stringResource(R.string.title_pref_domestic_dns),
                    value = domesticDns,
                    onValueChange = { domesticDns = it }
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_dns_parallel_query),
                    summary = stringResource(R.string.summary_dns_parallel_query),
                    checked = dnsParallelQuery,
                    onCheckedChange = { dnsParallelQuery = it }
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_dns_serve_stale),
                    summary = stringResource(R.string.summary_dns_serve_stale),
                    checked = dnsServeStale,
                    onCheckedChange = { dnsServeStale = it }
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dns_validate_region),
                    summary = stringResource(R.string.summary_pref_dns_validate_region),
                    checked = dnsValidateRegion,
                    onCheckedChange = { dnsValidateRegion = it }
                )

                SettingsEditItem(
                    title = stringResource(R.string.title_pref_dns_hosts),
                    value = dnsHosts,
                    onValueChange = { dnsHosts = it }
                )
                
                SettingsListItem(
                    title = stringResource(R.string.title_core_loglevel),
                    entries = coreLogLevelEntries,
                    values = coreLogLevelValues,
                    currentValue = coreLogLevel,
                    onValueChange = { coreLogLevel = it }
                )

                // Holds one of the outbound_domain_resolve_method_value strings, unlike the log
                // level row whose label is stored directly.
                SettingsListItem(
                    title = stringResource(R.string.title_outbound_domain_resolve_method),
                    entries = outboundDomainResolveMethodEntries,
                    values = outboundDomainResolveMethodValues,
                    currentValue = outboundDomainResolveMethod,
                    onValueChange = { outboundDomainResolveMethod = it }
                )

                // The hysteria interval is declared at the top of the function with default "30"
                // but shown here, so it can only be edited while the Core group is open.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_hysteria_port_hopping_interval),
                    value = hysteriaPortHoppingInterval,
                    onValueChange = { hysteriaPortHoppingInterval = it }
                )
            }

            // Mux Settings
            var muxSettingsExpanded by rememberSaveable { mutableStateOf(false) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_mux_settings),
                expanded = muxSettingsExpanded,
                onToggle = { muxSettingsExpanded = it }
            )
            
            // Concurrency fields are only editable with mux on and store whatever text is entered;
            // nothing here parses muxConcurrency.
            if (muxSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_mux_enabled),
                    summary = stringResource(R.string.summary_pref_mux_enabled),
                    checked = muxEnabled,
                    onCheckedChange = { muxEnabled = it }
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_concurrency),
                    value = muxConcurrency,
                    onValueChange = { muxConcurrency = it },
                    enabled = muxEnabled,
                    isNumeric = true
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_xudp_concurrency),
                    value = muxXudpConcurrency,
                    onValueChange = { muxXudpConcurrency = it },
                    enabled = muxEnabled,
                    isNumeric = true
                )
                
                // Two gates: mux on, and the parsed XUDP concurrency not negative; an unparsable
                // XUDP value counts as 8 and keeps this row enabled.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_mux_xudp_quic),
                    entries = muxXudpQuicEntries,
                    values = muxXudpQuicValues,
                    currentValue = muxXudpQuic,
                    onValueChange = { muxXudpQuic = it },
                    enabled = muxEnabled && xudpConcurrency >= 0
                )
            }

            // Fragment Settings
            var fragmentSettingsExpanded by rememberSaveable { mutableStateOf(false) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_fragment_settings),
                expanded = fragmentSettingsExpanded,
                onToggle = { fragmentSettingsExpanded = it }
            )
            
            // Every row after the switch follows fragmentEnabled; the switch itself has no summary
            // line.
            if (fragmentSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fragment_enabled),
                    checked = fragmentEnabled,
                    onCheckedChange = { fragmentEnabled = it }
                )
                
                // Entries and values share fragment_packets, so the stored value is the label
                // text; default "tlshello".
                SettingsListItem(
                    title = stringResource(R.string.title_pref_fragment_packets),
                    entries = fragmentPacketsEntries,
                    values = fragmentPacketsValues,
                    currentValue = fragmentPackets,
                    onValueChange = { fragmentPackets = it },
                    enabled = fragmentEnabled
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_length),
                    value = fragmentLength,
                    onValueChange = { fragmentLength = it },
                    enabled = fragmentEnabled
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_interval),
                    value = fragmentInterval,
                    onValueChange = { fragmentInterval = it },
                    enabled = fragmentEnabled
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_maxsplit),
                    value = fragmentMaxSplit,
                    onValueChange = { fragmentMaxSplit = it },
                    enabled = fragmentEnabled,
                    isNumeric = true
                )
            }

            // Observatory Settings
            var observatorySettingsExpanded by rememberSaveable { mutableStateOf(false) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_observatory_settings),
                expanded = observatorySettingsExpanded,
                onToggle = { observatorySettingsExpanded = it }
            )
            
            // Each observatory edit is stored only when the view model returns a non-null value,
            // and what is stored is that returned value, which may differ from the typed text; a
            // null result leaves the previous value in place.
            if (observatorySettingsExpanded) {
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                    value = observatoryLeastPingInterval,
                    onValueChange = { newValue ->
                        val validValue = viewModel.validateObservatoryDuration(newValue)
                        if (validValue != null) {
                            observatoryLeastPingInterval = validValue
                        }
                    }
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_interval),
                    value = observatoryLeastLoadInterval,
                    onValueChange = { newValue ->
                        val validValue = viewModel.validateObservatoryDuration(newValue)
                        if (validValue != null) {
                            observatoryLeastLoadInterval = validValue
                        }
                    }
                )
                
                // Not validated; entries and values share observatory_least_load_method, so the
                // label text is stored, default "HEAD".
                SettingsListItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_method),
                    entries = observatoryLeastLoadMethodEntries,
                    values = observatoryLeastLoadMethodValues,
                    currentValue = observatoryLeastLoadMethod,
                    onValueChange = { observatoryLeastLoadMethod = it }
                )
                
                // Uses validateObservatorySampling rather than the duration check, with the same
                // rule that null keeps the previous value.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                    value = observatoryLeastLoadSampling,
                    onValueChange = { newValue ->
                        val validValue = viewModel.validateObservatorySampling(newValue)
                        if (validValue != null) {
                            observatoryLeastLoadSampling = validValue
                        }
                    },
                    isNumeric = true
                )
                
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                    value = observatoryLeastLoadTimeout,
                    onValueChange = { newValue ->
                        val validValue = viewModel.validateObservatoryDuration(newValue)
                        if (validValue != null) {
                            observatoryLeastLoadTimeout = validValue
                        }
                    }
                )
            }

            // Advanced Settings
            var advancedSettingsExpanded by rememberSaveable { mutableStateOf(true) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_advanced),
                expanded = advancedSettingsExpanded,
                onToggle = { advancedSettingsExpanded = it }
            )
            
            // isBooted, delay test URL, real ping concurrency and IP API URL are declared inside
            // this block, so they are only bound while the Advanced group is open.
            if (advancedSettingsExpanded) {
                // Get isBooted setting
                var isBooted by MmkvManager.rememberMmkvBool("pref_is_booted", false)
                
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_is_booted),
                    summary = stringResource(R.string.summary_pref_is_booted),
                    checked = isBooted,
                    onCheckedChange = { isBooted = it }
                )

                // Only shown where a system VPN settings screen is available
                if (systemVpnSettingsAvailable) {
                    // onClick is the activity's lambda, which passes the activity itself to
                    // openSystemVpnSettings.
                    SettingsMenuItem(
                        title = stringResource(R.string.title_system_vpn_settings),
                        summary = stringResource(R.string.summary_system_vpn_settings),
                        onClick = onSystemVpnSettingsClicked
                    )
                }

                // Get pref_delay_test_url setting
                var delayTestUrl by MmkvManager.rememberMmkvString("pref_delay_test_url", "")
                
                // Empty by default and stored as typed; no URL check is made here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_delay_test_url),
                    value = delayTestUrl,
                    onValueChange = { delayTestUrl = it }
                )

                // Real ping concurrency
                var realPingConcurrency by MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
                // Default "16", numeric field, stored as text and not parsed on this screen.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_real_ping_concurrency),
                    value = realPingConcurrency,
                    onValueChange = { realPingConcurrency = it },
                    isNumeric = true
                )

                // Get pref_ip_api_url setting
                var ipApiUrl by MmkvManager.rememberMmkvString("pref_ip_api_url", "")
                
                // Empty by default and stored as typed, like the delay test URL above.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_ip_api_url),
                    value = ipApiUrl,
                    onValueChange = { ipApiUrl = it }
                )
            }

            // Mode Settings
            var modeSettingsExpanded by rememberSaveable { mutableStateOf(true) }
            CollapsiblePreferenceGroupHeader(
                text = stringResource(R.string.title_mode_settings),
                expanded = modeSettingsExpanded,
                onToggle = { modeSettingsExpanded = it }
            )
            
            if (modeSettingsExpanded) {
                // Changing mode flips isVpnMode on the next recomposition, which re-enables or
                // greys out the VPN-only rows above and can change both runtime flags at once.
                SettingsListItem(
                    title = stringResource(R.string.title_mode),
                    entries = modeEntries,
                    values = modeValues,
                    currentValue = mode,
                    onValueChange = { mode = it }
                )

                // Help entry explaining the modes
                SettingsMenuItem(
                    title = stringResource(R.string.title_mode_help),
                    onClick = onModeHelpClicked
                )

                // Switching off is always immediate, and switching on is immediate too when
                // RootManager already reports cached root.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_mode_enabled),
                    summary = stringResource(R.string.summary_root_mode_enabled),
                    checked = rootModeEnabled,
                    onCheckedChange = {
                        // Enabling needs root; ask for it first if not already granted
                        if (it && !RootManager.cachedRoot()) {
                            // The switch stays off until checkAndRequestRoot invokes this
                            // callback; if it never does, nothing is stored.
                            viewModel.checkAndRequestRoot {
                                rootModeEnabled = true
                            }
                        } else {
                            rootModeEnabled = it
                        }
                    }
                )

                // Same root handshake as root mode but independent of it: this switch is not gated
                // on rootModeEnabled or on the mode.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_lan_sharing),
                    summary = stringResource(R.string.summary_root_lan_sharing),
                    checked = rootLanSharing,
                    onCheckedChange = {
                        if (it && !RootManager.cachedRoot()) {
                            viewModel.checkAndRequestRoot {
                                rootLanSharing = true
                            }
                        } else {
                            rootLanSharing = it
                        }
                    }
                )
            }

            // Bottom margin after the last group; with zero contentWindowInsets, paddingValues
            // adds no bottom inset, so the end of the list relies on these two spacers.
            Spacer(modifier = Modifier.height(24.dp))
            NavigationBarsSpacer()
        }
    }
}
