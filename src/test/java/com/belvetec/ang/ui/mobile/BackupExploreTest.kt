package com.belvetec.ang.ui.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stubs.WebDavServerStub
import com.belvetec.ang.vm.BackupViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupExploreTest {
    @get:Rule
    val compose = createAndroidComposeRule<BackupActivity>()

    private fun names() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)?.remarks }

    private fun waitToast(): String? {
        compose.waitUntil(15000) { ShadowToast.getTextOfLatestToast() != null }
        val t = ShadowToast.getTextOfLatestToast()
        ShadowToast.reset()
        return t
    }

    private fun dump() = println(compose.onAllNodes(isRoot()).onFirst().printToString(Int.MAX_VALUE))

    @Test
    fun explore() {
        val act = compose.activity
        val vm = ViewModelProvider(act)[BackupViewModel::class.java]
        println("import: " + AngConfigManager.importBatchConfig("socks://dXNlcjpwYXNz@127.0.0.1:1080#alpha\nsocks://dXNlcjpwYXNz@127.0.0.1:1081#beta", "", false))
        println("profiles: " + names())
        dump()
        // local backup
        compose.onNodeWithText("Configuration backup").performClick()
        dump()
        compose.onNodeWithText("Local file").performClick()
        compose.waitForIdle()
        val started = shadowOf(act).nextStartedActivityForResult
        println("started: ${started?.intent} extras=${started?.intent?.extras} req=${started?.requestCode}")
        val out = File(act.cacheDir, "chosen.zip")
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        println("toast: " + waitToast() + " file size=" + out.length())
        MmkvManager.removeServer(MmkvManager.decodeServerList()[1])
        println("after delete: " + names())
        compose.onNodeWithText("Configuration restore").performClick()
        compose.onNodeWithText("Local file").performClick()
        compose.waitForIdle()
        val started2 = shadowOf(act).nextStartedActivityForResult
        println("started2: ${started2?.intent}")
        shadowOf(act).receiveResult(started2.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        println("toast: " + waitToast())
        println("after restore: " + names())
        // not a backup
        val junk = File(act.cacheDir, "junk.txt").apply { writeText("hello") }
        compose.onNodeWithText("Configuration restore").performClick()
        compose.onNodeWithText("Local file").performClick()
        compose.waitForIdle()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(junk)))
        println("junk restore toast: " + waitToast())
        println("after junk: " + names())
        // webdav
        WebDavServerStub().use { dav ->
            compose.onNodeWithText("Webdav config setting").performClick()
            dump()
            compose.onNodeWithText("Webdav url").performTextInput(dav.baseUrl)
            compose.onNodeWithText("Webdav user").performTextInput("u")
            compose.onNodeWithText("Webdav pass").performTextInput("p")
            compose.onNodeWithText("Save config").performClick()
            compose.waitForIdle()
            dump()
            println("config: " + vm.webDavConfig.value + " stored=" + MmkvManager.decodeSettingsString(BackupViewModel.KEY_WEBDAV_CONFIG))
            compose.onNodeWithText("Configuration backup").performClick()
            compose.onNodeWithText("WebDAV").performClick()
            println("dav backup toast: " + waitToast() + " files=" + dav.files.mapValues { it.value.size } + " cols=" + dav.collections + " auth=" + dav.lastAuthorization)
            MmkvManager.removeServer(MmkvManager.decodeServerList()[0])
            println("after delete: " + names())
            compose.onNodeWithText("Configuration restore").performClick()
            compose.onNodeWithText("WebDAV").performClick()
            println("dav restore toast: " + waitToast())
            println("after dav restore: " + names())
        }
        // cleanup
        MmkvManager.encodeServerList(MmkvManager.decodeServerList().take(1))
        compose.onNodeWithText("Profile storage cleanup").performClick()
        dump()
        compose.onNodeWithText("Delete").performClick()
        println("cleanup toast: " + waitToast())
        compose.onNodeWithText("Profile storage cleanup").performClick()
        compose.onNodeWithText("Delete").performClick()
        println("cleanup toast 2: " + waitToast())
        // share
        compose.onNodeWithText("Configuration share").performClick()
        compose.waitUntil(15000) { shadowOf(act).peekNextStartedActivity() != null }
        val share = shadowOf(act).nextStartedActivity
        println("share: $share extras=${share.extras} inner=${(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.extras}")
        dump()
    }
}
