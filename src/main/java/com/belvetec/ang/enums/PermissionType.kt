package com.belvetec.ang.enums

import android.Manifest

/** A runtime permission that HelperBaseComponentActivity.checkAndRequestPermission asks for. */
enum class PermissionType(val permission: String) {
    CAMERA(Manifest.permission.CAMERA),
}
