package com.belvetec.ang.handler

/** Style of an in-app notification; selects its background colour. */
enum class AppNotificationType {
    NORMAL,
    SUCCESS,
    ERROR,
    INFO,
}
