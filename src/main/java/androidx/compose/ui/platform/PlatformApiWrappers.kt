/*
 * Holds one stateless object whose methods pass their arguments straight to platform constructors,
 * or cast an untyped value to a platform interface type, so callers get these types without naming
 * them. The methods share no state, and none depends on another being called first.
 */
package androidx.compose.ui.platform

import android.graphics.ColorSpace
import android.graphics.Point
import android.graphics.Rect
import android.text.GraphemeClusterSegmentFinder
import android.text.SegmentFinder
import android.text.TextPaint
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureTarget
import android.view.View
import android.view.translation.ViewTranslationCallback
import java.util.function.DoubleUnaryOperator

// Thin wrappers around newer platform APIs so callers don't reference them directly.
object PlatformApiWrappers {
    /**
     * The seven values are passed to the constructor in the same order they arrive.
     */
    fun createTransferParameters(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double, g: Double): ColorSpace.Rgb.TransferParameters {
        return ColorSpace.Rgb.TransferParameters(a, b, c, d, e, f, g);
    }
    /**
     * These three overloads differ only in which platform ColorSpace.Rgb constructor they reach,
     * and each forwards its arguments unchanged.
     */
    fun createRgbColorSpace(name: String, toXyz: FloatArray, transferParameters: ColorSpace.Rgb.TransferParameters): ColorSpace.Rgb {
        return ColorSpace.Rgb(name, toXyz, transferParameters);
    }
    fun createRgbColorSpace(name: String, primaries: FloatArray, whitePoint: FloatArray, oetf: DoubleUnaryOperator, eotf: DoubleUnaryOperator, min: Float, max: Float): ColorSpace.Rgb {
        return ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max);
    }
    fun createRgbColorSpace(name: String, primaries: FloatArray, whitePoint: FloatArray, transferParameters: ColorSpace.Rgb.TransferParameters): ColorSpace.Rgb {
        return ColorSpace.Rgb(name, primaries, whitePoint, transferParameters);
    }
    /**
     * The returned finder segments the given text using the supplied paint.
     */
    fun createGraphemeClusterSegmentFinder(text: CharSequence, textPaint: TextPaint): GraphemeClusterSegmentFinder {
        return GraphemeClusterSegmentFinder(text, textPaint);
    }
    /**
     * Null stays null; a non-null value that is not a SegmentFinder throws ClassCastException.
     */
    fun toSegmentFinder(value: Any?): SegmentFinder? {
        return value as SegmentFinder?;
    }
    /**
     * Uses the same nullable cast as toSegmentFinder, so a wrong type throws instead of returning
     * null.
     */
    fun toScrollCaptureCallback(value: Any?): ScrollCaptureCallback? {
        return value as ScrollCaptureCallback?;
    }
    fun doNothing() {
    }
    fun doNothing2() {
    }
    /**
     * All four arguments go to the ScrollCaptureTarget constructor unchanged and in order.
     */
    fun createScrollCaptureTarget(view: View, localVisibleRect: Rect, positionInWindow: Point, callback: ScrollCaptureCallback): ScrollCaptureTarget {
        return ScrollCaptureTarget(view, localVisibleRect, positionInWindow, callback);
    }
    fun doNothing3() {
    }
    /**
     * Follows the same nullable cast rule.
     */
    fun toViewTranslationCallback(value: Any?): ViewTranslationCallback? {
        return value as ViewTranslationCallback?;
    }
}
