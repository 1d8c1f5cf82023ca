/*
 * Stand-in for the device camera's QR preview of ScannerScreen. The camera belongs to the device
 * and this host has none, so the preview is a plain dark frame that never reads a code
 * ([onResult] is what a real preview calls with the decoded text). Picking an image still decodes
 * for real through QRCodeDecoder.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun CameraPreview(modifier: Modifier, onResult: (String) -> Unit) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Text(text = "No camera on this host", color = Color.White)
    }
}
