/*
 * Wraps the editor's inner text field in a top-start box and, while the field state's text is
 * empty, draws a faded monospace "{ }" behind it. The placeholder uses the editor's font size and
 * line height, so it lines up with where typed text will appear.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** Shows a dimmed "{ }" placeholder behind the text field while it is empty. */
private class PlaceholderTextFieldDecorator(private val textFieldState: TextFieldState) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable (() -> Unit)) {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Reading the state's text here makes the placeholder disappear as soon as any
            // character is entered.
            if (textFieldState.text.isEmpty()) {
                Text(
                    text = "{ }",
                    style =
                        TextStyle(
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            fontFamily = FontFamily.Monospace,
                            fontSize = EditorConstants.FONT_SIZE,
                            lineHeight = EditorConstants.LINE_HEIGHT,
                        ),
                )
            }
            // Called after the placeholder, so the editable text is layered above it in the Box.
            innerTextField()
        }
    }
}
