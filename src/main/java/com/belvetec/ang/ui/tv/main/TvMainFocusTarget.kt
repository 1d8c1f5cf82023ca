/*
 * Models where TV main-screen focus should return. A target is either a drawer origin (the
 * toolbar, a group tab, or a profile row with an optional action) or a removed profile together
 * with a neighbor. The Savers flatten origins into lists of strings so they survive saved-instance
 * state. DrawerOrigin writes a leading type tag, while the Profile-only Saver relies on fixed
 * positions.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

internal sealed interface TvMainFocusTarget {
    sealed interface DrawerOrigin : TvMainFocusTarget {
        companion object {
            val Saver: Saver<DrawerOrigin?, Any> =
                listSaver(
                    save = {
                        when (val origin = it) {
                            // Null is saved as an empty list, which listSaver stores as no value,
                            // so restore reads value[0] without checking the size.
                            null -> emptyList()
                            Toolbar -> listOf(TYPE_TOOLBAR)
                            is GroupTab -> listOf(TYPE_TAB, origin.id)
                            is Profile -> listOf(TYPE_PROFILE, origin.guid, origin.action?.name.orEmpty())
                        }
                    },
                    restore = { value ->
                        when (value[0] as String) {
                            TYPE_TOOLBAR -> Toolbar
                            TYPE_TAB -> GroupTab(value[1] as String)
                            // value[2] holds an enum constant name. A name that no longer matches
                            // any ProfileRowAction makes valueOf throw IllegalArgumentException.
                            TYPE_PROFILE -> Profile(value[1] as String, (value[2] as String).ifEmpty { null }?.let(ProfileRowAction::valueOf))
                            else -> null
                        }
                    },
                )

            private const val TYPE_TOOLBAR = "toolbar"
            private const val TYPE_TAB = "tab"
            private const val TYPE_PROFILE = "profile"
        }
    }

    data object Toolbar : DrawerOrigin

    data class GroupTab(
        val id: String,
    ) : DrawerOrigin

    data class Profile(
        val guid: String,
        val action: ProfileRowAction? = null,
    ) : DrawerOrigin {
        companion object {
            /**
             * Uses the same layout as the DrawerOrigin profile entry but without the type tag,
             * because the type is always Profile here.
             */
            val Saver: Saver<Profile?, Any> =
                listSaver(
                    save = { origin ->
                        if (origin == null) {
                            emptyList()
                        } else {
                            listOf(origin.guid, origin.action?.name.orEmpty())
                        }
                    },
                    restore = { value ->
                        Profile(
                            guid = value[0] as String,
                            action = (value[1] as String).ifEmpty { null }?.let(ProfileRowAction::valueOf),
                        )
                    },
                )
        }
    }

    /**
     * A focus target used after removal that pairs the removed row's origin with a neighbor
     * string, which may be null.
     */
    data class AfterRemoval(
        val origin: Profile,
        val neighbor: String?,
    ) : TvMainFocusTarget
}
