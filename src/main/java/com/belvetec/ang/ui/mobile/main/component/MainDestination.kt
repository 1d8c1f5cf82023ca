package com.belvetec.ang.ui.mobile.main.component

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * The screens the main screen's drawer opens.
 */
enum class MainDestination(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
    Subscriptions(R.string.title_sub_setting, R.drawable.ic_subscriptions_24dp),
    UserAssets(R.string.title_user_asset_setting, R.drawable.ic_file_24dp),
    Settings(R.string.title_settings, R.drawable.ic_settings_24dp),
    Backup(R.string.title_configuration_backup_restore, R.drawable.ic_backup_24dp),
    WebFrontEnd(R.string.title_web_front_end, R.drawable.ic_promotion_24dp),
    About(R.string.title_about, R.drawable.ic_about_24dp),
}
