/*
 * Carries a license's status text, remaining days and premium flag.
 */
package com.belvetec.ang.license

/**
 * isPremium is false unless the caller passes it.
 */
data class LicenseStatus(
    val status: String,
    val daysLeft: Int,
    val isPremium: Boolean = false
)
