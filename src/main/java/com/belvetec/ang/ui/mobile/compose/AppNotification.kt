/*
 * Shows app notifications one at a time as an animated card over the screen. AppNotificationBridge
 * collects AppNotificationManager.notifications into a bounded queue while the lifecycle is
 * resumed. It moves the queue's head into currentNotification when nothing is showing and clears
 * it after the notification's durationMs. AppNotificationHost draws whatever data it is given and
 * keeps the last value so the exit animation still has content. A timeout sets expired, which
 * makes the next card wait a short gap. A tap dismissal leaves expired false, so the next queued
 * card appears at once.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belvetec.ang.extension.delay
import com.belvetec.ang.handler.AppNotificationData
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType

/** Where the notification card sits and how it enters and leaves. */
private enum class InternalNotificationPosition { CENTER, TOP, BOTTOM }

/**
 * Pause after a timed-out card before the next queued one is shown; it is not applied after a tap
 * dismissal.
 */
private const val InterNotificationDelayMs = 250L
/**
 * Cap on waiting notifications; the card on screen has already left the queue, so up to nine can
 * be held in total.
 */
private const val MaxNotificationQueueSize = 8

/**
 * Defaults to the AppNotificationManager object itself; because it is static, providing a
 * different value recomposes the whole subtree below the provider.
 */
val LocalAppNotification = staticCompositionLocalOf { AppNotificationManager }

/**
 * Fixed at BOTTOM, so the CENTER and TOP branches below are taken only if this value changes.
 */
private val GlobalNotificationPosition = InternalNotificationPosition.BOTTOM
private val NotificationTopOffset = 64.dp
private val NotificationBottomOffset = 80.dp
/**
 * Only NORMAL has separate light and dark backgrounds; the other types use one color in both
 * themes.
 */
private val notificationNormalBgLight = Color(0xD9353A3E)
private val notificationNormalBgDark = Color(0xD94A4F54)
private val notificationSuccessBg = Color(0xD9388E3C)
private val notificationErrorBg = Color(0xD9D50000)
private val notificationInfoBg = Color(0xD93F51B5)

@Composable
fun AppNotificationBridge() {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Survives recomposition but not leaving composition, so queued notifications are lost if the
    // bridge is removed.
    val pendingQueue = remember { mutableStateListOf<AppNotificationData>() }
    var currentNotification by remember { mutableStateOf<AppNotificationData?>(null) }
    var expired by remember { mutableStateOf(false) }

    LaunchedEffect(lifecycleOwner) {
        // Collection runs only while the owner is at least RESUMED; it is cancelled on pause and
        // started again on resume.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppNotificationManager.notifications.collect { notification ->
                // Drop the oldest pending notification once the queue is full
                if (pendingQueue.size >= MaxNotificationQueueSize) {
                    // With eight items queued, a ninth arrival removes the first, so the queue
                    // then holds the second through the ninth.
                    pendingQueue.removeAt(0)
                }
                pendingQueue.add(notification)
            }
        }
    }

    // Keyed on both the queue size and the current card, so it reruns when a card clears or an
    // item arrives. An arrival during the gap cancels the wait and starts it again, because
    // expired is still true.
    LaunchedEffect(pendingQueue.size, currentNotification) {
        if (currentNotification == null && pendingQueue.isNotEmpty()) {
            // After an expiry the next one waits out the gap first.
            if (expired) delay(InterNotificationDelayMs)
            // Cleared before promotion so that this card's own later dismissal or expiry decides
            // whether a gap follows it.
            expired = false
            currentNotification = pendingQueue.removeAt(0)
        }
    }

    // When the key changes (a tap dismissal sets it to null), the running delay is cancelled, so a
    // dismissed card never marks expired.
    LaunchedEffect(currentNotification) {
        val notification = currentNotification ?: return@LaunchedEffect
        delay(notification.durationMs)
        expired = true
        currentNotification = null
    }

    // The host's onDismiss only clears the current card; the queue effect above then promotes the
    // next one.
    AppNotificationHost(
        data = currentNotification,
        onDismiss = { currentNotification = null },
    )
}

@Composable
fun AppNotificationHost(
    data: AppNotificationData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The last shown data stays for the exit animation.
    var shownData by remember { mutableStateOf(data) }
    // Written during composition, so shownData keeps the last non-null notification after data
    // becomes null and the exit animation still shows it.
    if (data != null) shownData = data
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .zIndex(999f),
    ) {
        // For example, an 800dp-tall host caps the card at 480dp and the scrolling text area at
        // 400dp.
        val maxCardHeight = maxHeight * 0.6f
        val maxContentHeight = maxHeight * 0.5f
        val density = LocalDensity.current
        // Insets come in pixels and are converted to dp so they can be added to the dp offsets
        // below.
        val statusBarTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
        val navBarBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        val position = GlobalNotificationPosition
        val alignment = when (position) {
            InternalNotificationPosition.CENTER -> Alignment.Center
            InternalNotificationPosition.TOP -> Alignment.TopCenter
            InternalNotificationPosition.BOTTOM -> Alignment.BottomCenter
        }
        val edgePadding = when (position) {
            InternalNotificationPosition.CENTER -> Modifier.padding(horizontal = 16.dp)
            InternalNotificationPosition.TOP -> Modifier.padding(top = NotificationTopOffset + statusBarTop)
            // For example, a 48dp navigation bar puts the card's bottom edge 128dp above the
            // screen's bottom.
            InternalNotificationPosition.BOTTOM -> Modifier.padding(bottom = NotificationBottomOffset + navBarBottom)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(edgePadding),
            contentAlignment = alignment,
        ) {
            val enter = when (position) {
                InternalNotificationPosition.CENTER -> {
                    scaleIn(initialScale = 0.85f) + fadeIn()
                }

                InternalNotificationPosition.TOP -> {
                    slideInVertically(initialOffsetY = { -it }) + fadeIn()
                }

                InternalNotificationPosition.BOTTOM -> {
                    // The lambda gets the card's full height, so a positive offset starts it just
                    // below its resting place; TOP uses the negative to come from above.
                    slideInVertically(initialOffsetY = { it }) + fadeIn()
                }
            }
            val exit = when (position) {
                InternalNotificationPosition.CENTER -> {
                    scaleOut(targetScale = 0.85f) + fadeOut()
                }

                InternalNotificationPosition.TOP -> {
                    slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                }

                InternalNotificationPosition.BOTTOM -> {
                    slideOutVertically(targetOffsetY = { it }) + fadeOut()
                }
            }
            // Visibility follows the incoming data, while the content reads shownData, so the card
            // stays drawn until the exit finishes.
            AnimatedVisibility(
                visible = data != null,
                enter = enter,
                exit = exit,
            ) {
                // Nothing is drawn before a first notification.
                val data = shownData ?: return@AnimatedVisibility
                // LocalDarkTheme picks between the two NORMAL backgrounds; it has no effect on the
                // other types.
                val isDark = LocalDarkTheme.current
                val bg = when (data.type) {
                    AppNotificationType.NORMAL -> if (isDark) notificationNormalBgDark else notificationNormalBgLight
                    AppNotificationType.SUCCESS -> notificationSuccessBg
                    AppNotificationType.ERROR -> notificationErrorBg
                    AppNotificationType.INFO -> notificationInfoBg
                }
                val scrollState = rememberScrollState()

                // The width is 92% of the space, capped at 420dp; a 400dp-wide screen gives 368dp
                // and a 500dp one gives 420dp. A tap anywhere on the card dismisses it, as does
                // the close button.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .widthIn(max = 420.dp)
                        .heightIn(max = maxCardHeight)
                        .clickable(onClick = onDismiss),
                    shape = RoundedCornerShape(20.dp),
                    color = bg,
                    shadowElevation = 6.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weight gives the text all the width left after the spacer and
                        // button. Its height stops at maxContentHeight, and longer text scrolls
                        // inside it.
                        Box(
                            modifier = Modifier
                                .weight(1f, fill = true)
                                .heightIn(max = maxContentHeight)
                                .verticalScroll(scrollState),
                        ) {
                            // The message is turned into a string with toString; any lines beyond
                            // fifty are cut rather than ellipsized.
                            Text(
                                text = data.message.toString(),
                                color = Color.White,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontSize = 14.sp,
                                    lineHeight = 19.sp,
                                ),
                                overflow = TextOverflow.Clip,
                                maxLines = 50,
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        CloseButton(onClick = onDismiss)
                    }
                }
            }
        }
    }
}

/**
 * Draws a 24dp circular tap target holding a 10dp cross made of two diagonal lines.
 */
@Composable
private fun CloseButton(onClick: () -> Unit) {
    val strokeColor = Color.White.copy(alpha = 0.8f)
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(10.dp)) {
            val w = size.width
            val h = size.height
            // The dp width is converted to pixels inside the draw scope; round caps soften the
            // cross's ends.
            val strokeWidth = 1.8.dp.toPx()
            drawLine(
                color = strokeColor,
                start = Offset(0f, 0f),
                end = Offset(w, h),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = strokeColor,
                start = Offset(w, 0f),
                end = Offset(0f, h),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}
