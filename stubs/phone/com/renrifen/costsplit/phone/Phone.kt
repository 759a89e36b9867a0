// Stands in for the phone: runs the app in Robolectric from the manifest's launcher activity,
// follows the activities it starts and finishes, and prints each screen it reaches. Optional user
// steps come from the file given by -Dsteps=<file> (syntax: see README).
package com.renrifen.costsplit.phone

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * Runs the app under Robolectric as a user on a device would. run() grants the manifest's
 * permissions, turns System.exit into an exception, applies leading config steps and launches the
 * launcher activity, then performs each remaining step and prints the screen after it. settle()
 * advances the main looper in 100 ms slices and calls follow(), which maps the activities the app
 * started or finished onto this class's own stack and delivers their results. Printing and finding
 * views both read that stack's top and the front dialog.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    // straight to the console: surefire keeps the test's System.out in a report file and uses the
    // JVM's own stdout for its channel, so the screens go to the JVM's stderr
    private val out = PrintStream(FileOutputStream(FileDescriptor.err), true)
    private val app get() = RuntimeEnvironment.getApplication()

    /** The activity stack, top last; each knows who started it for a result. */
    private class Entry(val controller: ActivityController<out Activity>, val caller: Entry?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var resumed = false
    }

    private val stack = mutableListOf<Entry>()
    /** Requests for a result sent to another app (gallery, camera), newest last; `pick` answers one. */
    private val pending = mutableListOf<Triple<Entry, Int, Intent>>()
    private var toastsSeen = 0
    private var notificationsSeen = 0
    private var interstitialsSeen = 0
    private var exited = false
    private var configServed = false

    @Test
    fun run() {
        useAndroidRetrofit()
        val perms = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: arrayOf(Manifest.permission.INTERNET)
        shadowOf(app).grantPermissions(*perms)
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            // An exit becomes a SecurityException so the JVM running the test survives; exited
            // then stops further steps and settling.
            override fun checkExit(status: Int) {
                exited = true
                throw SecurityException("app ended its process (exit $status)")
            }
        })
        val override = File("data/api-override.json")
        try {
            val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
            // {run} in a step: a number of this run, for e-mail addresses no earlier run used
            val run = System.currentTimeMillis().toString()
            val lines = steps.map { it.trim().replace("{run}", run) }.filter { it.isNotEmpty() && !it.startsWith("#") }
            // config steps before any other: the config the app finds at its first launch
            val first = lines.takeWhile { it.startsWith("config ") }
            first.forEach { step(it) }
            launch()
            settle(20)
            printScreen()
            for (line in lines.drop(first.size)) {
                if (exited) break
                out.println("\n> $line")
                try {
                    step(line)
                } catch (e: SecurityException) {
                    if (!exited) throw e
                } catch (e: Exception) {
                    out.println("  step failed: $e")
                }
                // Each step other than wait gets up to 20 s to settle; a wait step settles for its
                // own full length instead.
                if (!exited && !line.startsWith("wait")) settle(20)
                printScreen()
            }
        } finally {
            System.setSecurityManager(previous)
            // a config served for this run only
            if (configServed && override.delete()) out.println("(config: the stand-in's own again)")
        }
    }

    /** Retrofit 2.9 posts callbacks to the main looper only with its Android platform ("Dalvik"). */
    private fun useAndroidRetrofit() {
        // Platform.get() makes OkHttp choose its platform under the real VM name, so only
        // Retrofit's Platform class is initialised while the name reads Dalvik.
        okhttp3.internal.platform.Platform.get()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, retrofit2.Retrofit::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    private fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        out.println("launch ${intent.component!!.shortClassName}")
        while (stack.isNotEmpty()) destroy(stack.last())
        start(intent, null, -1)
    }

    // ---------------------------------------------------------------- activities

    private fun start(intent: Intent, caller: Entry?, requestCode: Int) {
        // Unlike Android, only CLEAR_TASK and CLEAR_TOP are honoured; any other intent, single-top
        // or new-task included, pushes a new instance. CLEAR_TOP also removes the matching entry:
        // with stack [A, B, C], an intent for B leaves [A] before the new B starts.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) destroy(stack.last())
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfFirst { it.activity.javaClass.name == intent.component!!.className }
            if (i >= 0) while (stack.size > i) destroy(stack.last())
        }
        stack.lastOrNull()?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        out.println("  -> ${cls.simpleName} started")
        val entry = Entry(Robolectric.buildActivity(cls, intent), caller, requestCode)
        val below = stack.lastOrNull()
        stack.add(entry)
        below?.resumed = false
        entry.controller.setup()
        entry.resumed = true
        below?.controller?.stop()
    }

    private fun destroy(entry: Entry) {
        val wasTop = stack.lastOrNull() === entry
        stack.remove(entry)
        try {
            if (wasTop) entry.controller.pause()
            entry.controller.stop().destroy()
            // as Android closes the windows a destroyed activity leaked: its dialogs go with it
            ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === entry.activity }.forEach { it.dismiss() }
        } catch (e: Exception) {
            out.println("  (${entry.activity.javaClass.simpleName} failed to close: $e)")
        }
        out.println("  <- ${entry.activity.javaClass.simpleName} finished")
    }

    private fun owner(c: Context): Context = if (c is Activity || c !is ContextWrapper) c else owner(c.baseContext)

    /** Takes what the app did since the last look: started activities, finished ones, results. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val forResult = shadowOf(app).peekNextStartedActivityForResult()
            var requestCode = -1
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                requestCode = forResult.requestCode
                shadowOf(app).nextStartedActivityForResult
            }
            val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.let { android.content.ComponentName(it.packageName, it.name) }
            if (target != null && target.packageName == app.packageName) {
                start(Intent(intent).setComponent(target), stack.lastOrNull { !it.activity.isFinishing }, requestCode)
            } else {
                // No other app runs: the intent is only printed, and a request for a result waits
                // in pending until a pick step answers it.
                out.println("  intent to another app: ${describe(intent)}")
                val caller = stack.lastOrNull { !it.activity.isFinishing }
                if (requestCode >= 0 && caller != null) pending += Triple(caller, requestCode, intent)
            }
        }
        // Finished activities are removed from anywhere in the stack, not just the top, and a
        // result reaches the caller only if the caller is still on the stack.
        for (entry in stack.filter { it.activity.isFinishing }) {
            val result = shadowOf(entry.activity)
            destroy(entry)
            if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
                shadowOf(entry.caller.activity).callOnActivityResult(entry.requestCode, result.resultCode, result.resultIntent)
            }
        }
        val top = stack.lastOrNull()
        // A top uncovered by a finish was stopped earlier, so it is restarted and resumed, as a
        // device does on return.
        if (top != null && !top.resumed) {
            top.resumed = true
            top.controller.restart().resume()
        }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (inner != null) return "chooser for " + describe(inner)
        val b = StringBuilder(intent.action ?: "(no action)")
        intent.data?.let { b.append(" ").append(it) }
        intent.categories?.let { b.append(" ").append(it) }
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { b.append(" subject=\"").append(it).append('"') }
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { b.append(" text=\"").append(it).append('"') }
        intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.let { b.append(" to=").append(it.joinToString()) }
        return b.toString()
    }

    /**
     * Lets the app run as time passes (main looper, clock, network callbacks) until the screen
     * stays the same for 1.5 s and no busy spinner shows, or maxSeconds pass.
     */
    private fun settle(maxSeconds: Int, exact: Boolean = false) {
        val end = System.currentTimeMillis() + maxSeconds * 1000L
        var last = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && !exited) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                follow()
            } catch (e: SecurityException) {
                if (!exited) throw e
            }
            val now = signature()
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            } else if (!exact && System.currentTimeMillis() - stableSince > 1500 && !busy()) {
                return
            }
            Thread.sleep(100)
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    private fun frontDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun busy(): Boolean {
        val root = frontDialog()?.window?.decorView ?: return false
        // Only the front dialog counts: a spinner with no shown text, such as a bare progress
        // dialog, means busy, while a spinner in the activity itself does not.
        return views(root).any { it is ProgressBar && it.isShown } && views(root).none { it is TextView && it.isShown }
    }

    private fun views(root: View): List<View> {
        val all = mutableListOf(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) all += views(root.getChildAt(i))
        return all
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id < 0) null else try {
            val pkg = v.resources.getResourcePackageName(v.id)
            (if (pkg == "android") "android:id/" else "") + v.resources.getResourceEntryName(v.id)
        } catch (e: Exception) {
            null
        }

    private fun describe(v: View): String? {
        val id = idName(v)?.let { "[$it] " } ?: ""
        return when {
            v is EditText -> id + "edit \"${v.text}\"" + (if (v.text.isEmpty() && v.hint != null) " hint \"${v.hint}\"" else "") +
                (v.error?.let { " ERROR \"$it\"" } ?: "")
            v is android.widget.CompoundButton -> id + (if (v.isChecked) "[x] " else "[ ] ") + "\"${v.text}\""
            v is TextView && v.text.isNotEmpty() -> id + "\"${v.text.toString().replace("\n", "\\n")}\"" + (v.error?.let { " ERROR \"$it\"" } ?: "")
            v is android.webkit.WebView -> id + "web page ${shadowOf(v).lastLoadedUrl}"
            v is RecyclerView -> id + "list, ${v.adapter?.itemCount ?: 0} rows"
            v is AdapterView<*> -> id + "list, ${v.adapter?.count ?: 0} rows"
            v is ImageView && id.isNotEmpty() && (v.hasOnClickListeners() || v.isClickable) -> id + "(image button)"
            v is ProgressBar && v.isShown -> id + "(spinner)"
            id.isNotEmpty() && v.hasOnClickListeners() -> id + "(button)"
            else -> null
        }
    }

    /**
     * As the phone draws: a view that is not VISIBLE still shows while an animation holds it in
     * (e.g. fillAfter ending at some alpha).
     */
    private fun drawn(v: View): Boolean {
        if (v.visibility == View.VISIBLE) return true
        val a = v.animation ?: return false
        if (v.visibility == View.GONE || !a.hasStarted()) return false
        val t = android.view.animation.Transformation()
        a.getTransformation(a.startTime + a.computeDurationHint(), t)
        return t.alpha > 0f
    }

    private fun visible(v: View): Boolean {
        var p: Any? = v
        while (p is View) {
            if (!drawn(p)) return false
            p = p.parent
        }
        return v.isAttachedToWindow
    }

    private fun lines(root: View, indent: String, into: MutableList<String>) {
        if (!drawn(root)) return
        describe(root)?.let { into += indent + it }
        if (root is ViewGroup) {
            val group = root
            val isList = root is RecyclerView || root is AdapterView<*>
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (isList) {
                    val pos = if (root is RecyclerView) root.getChildAdapterPosition(child) else (root as AdapterView<*>).getPositionForView(child)
                    into += "$indent  row $pos:"
                    lines(child, "$indent    ", into)
                } else {
                    lines(child, indent, into)
                }
            }
        }
    }

    private fun signature(): String {
        val top = stack.lastOrNull() ?: return ""
        val l = mutableListOf(top.activity.javaClass.name)
        top.activity.window?.decorView?.let { lines(it, "", l) }
        frontDialog()?.window?.decorView?.let { lines(it, "", l) }
        return l.joinToString("\n") + shadowOf(app).shownToasts.size
    }

    private fun printScreen() {
        if (exited) {
            out.println("== the app ended its process (the phone shows the home screen)")
            return
        }
        val top = stack.lastOrNull()
        if (top == null) {
            out.println("== no activity: the app is closed")
        } else {
            val a = top.activity
            val title = (a as? AppCompatActivity)?.supportActionBar?.title ?: a.title
            out.println("== screen: ${a.javaClass.simpleName}  title \"$title\"")
            val l = mutableListOf<String>()
            a.window?.decorView?.let { lines(it, "  ", l) }
            printCollapsed(l)
            val toolbarMenu = a.window?.decorView?.let { views(it) }?.filterIsInstance<Toolbar>()?.flatMap { t ->
                (0 until t.menu.size()).map { t.menu.getItem(it) }.filter { it.isVisible }
            }
            if (!toolbarMenu.isNullOrEmpty()) out.println("  menu: " + toolbarMenu.joinToString { "${name(it.itemId)} \"${it.title}\"" })
            val nav = a.window?.decorView?.let { views(it) }?.filterIsInstance<NavigationView>()?.firstOrNull()
            if (nav != null) out.println("  drawer: " + (0 until nav.menu.size()).map { nav.menu.getItem(it) }
                .filter { it.isVisible }.joinToString { "${name(it.itemId)} \"${it.title}\"" })
        }
        frontDialog()?.let { d ->
            out.println("  dialog:")
            val l = mutableListOf<String>()
            d.window?.decorView?.let { lines(it, "    ", l) }
            printCollapsed(l)
        }
        val toasts = shadowOf(app).shownToasts
        // Only the toasts since the last print are listed, while every notification still posted
        // is listed each time, with the new ones marked.
        for (t in toasts.drop(toastsSeen)) out.println("  toast: \"${toastText(t)}\"")
        toastsSeen = toasts.size
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        notes.forEachIndexed { i, n ->
            val x = n.extras
            val text = x.getCharSequence("android.bigText") ?: x.getCharSequence("android.text")
            out.println("  notification $i${if (i >= notificationsSeen) " (new)" else ""}: \"${x.getCharSequence("android.title") ?: ""}\" \"${text ?: ""}\"")
        }
        notificationsSeen = notes.size
        val ads = com.google.android.gms.ads.InterstitialAd.getShownCount()
        if (ads > interstitialsSeen) out.println("  interstitial ad shown: ${com.google.android.gms.ads.InterstitialAd.getLastShownUnitId()}")
        interstitialsSeen = ads
    }

    /** Repeated lines (e.g. the guide's page dots) once, with a count. */
    private fun printCollapsed(l: List<String>) {
        var i = 0
        while (i < l.size) {
            var n = 1
            while (i + n < l.size && l[i + n] == l[i]) n++
            out.println(if (n > 1) "${l[i]} x$n" else l[i])
            i += n
        }
    }

    private fun toastText(t: Toast): String = try {
        val shadow: Any = Shadow.extract(t)
        val f = shadow.javaClass.getDeclaredField("text")
        f.isAccessible = true
        f.get(shadow)?.toString() ?: ""
    } catch (e: Exception) {
        ShadowToast.getTextOfLatestToast() ?: ""
    }

    private fun name(id: Int): String = try {
        app.resources.getResourceEntryName(id)
    } catch (e: Exception) {
        id.toString()
    }

    // ---------------------------------------------------------------- steps

    private fun idOf(name: String): Int {
        if (name.startsWith("android:id/")) return app.resources.getIdentifier(name.removePrefix("android:id/"), "id", "android")
        return app.resources.getIdentifier(name, "id", app.packageName)
    }

    /** A shown view by id name or by its text; the front dialog is searched first. */
    private fun find(what: String): View {
        val roots = listOfNotNull(frontDialog()?.window?.decorView, stack.lastOrNull()?.activity?.window?.decorView)
        val id = idOf(what)
        for (root in roots) {
            val all = views(root).filter { visible(it) }
            all.firstOrNull { id != 0 && it.id == id }?.let { return it }
            all.firstOrNull { it is TextView && it.text.toString().equals(what, true) }?.let { return it }
            all.firstOrNull { it is TextView && it.text.toString().contains(what, true) }?.let { return it }
        }
        throw IllegalArgumentException("no view \"$what\" on the screen")
    }

    private fun step(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        val arg = parts.getOrNull(1) ?: ""
        when (parts[0]) {
            "tap" -> {
                // tap takes the whole rest of the line, so text with spaces can match. A view that
                // does not handle the click passes it to its nearest ancestor with a click
                // listener.
                val v = find(line.substringAfter(' ').trim())
                if (!v.performClick()) clickable(v)?.performClick()
            }
            "type" -> (find(arg) as EditText).setText(parts.getOrElse(2) { "" })
            "tap-row" -> touchRow(arg, parts[2].trim().toInt(), false)
            "longtap-row", "longtap" -> touchRow(arg, parts[2].trim().toInt(), true)
            "menu" -> {
                val a = stack.last().activity
                val item = views(a.window.decorView).filterIsInstance<Toolbar>().mapNotNull { it.menu.findItem(idOf(arg)) }.firstOrNull()
                    ?: throw IllegalArgumentException("no menu item $arg")
                if (item.actionView != null) item.expandActionView() else a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
            }
            "drawer" -> {
                val nav = views(stack.last().activity.window.decorView).filterIsInstance<NavigationView>().first()
                // "drawer open" opens it (its header is tapped then), else an item is picked
                if (arg == "open") (nav.parent as DrawerLayout).openDrawer(nav, false)
                else nav.menu.performIdentifierAction(idOf(arg), 0)
            }
            "back" -> {
                val d = frontDialog()
                if (d != null) d.onBackPressed() else stack.lastOrNull()?.activity?.onBackPressed()
            }
            "wait" -> settle(arg.toDouble().toInt().coerceAtLeast(1), exact = true)
            "screen" -> {}
            "relaunch" -> launch()
            "push" -> push(File(arg))
            "tap-notification" -> {
                val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
                notes[arg.toInt()].contentIntent.send()
            }
            "config" -> {
                // the config API stand-in serves data/api-override.json when it is there: the
                // stand-in's own config with the given file's keys put over it
                val target = File("data/api-override.json")
                configServed = arg != "reset"
                if (arg == "reset") target.delete()
                else target.writeText(merge(JSONObject(File("stubs/fixtures/api.json").readText()), JSONObject(File(arg).readText())).toString(2))
                out.println("  config served: ${if (arg == "reset") "the stand-in's own" else "with $arg"}")
            }
            "open-mail" -> {
                // the user opens the link of the newest mail of a kind (verify|reset) to an address
                val suffix = "-$arg-" + parts[2].trim().replace(Regex("[^A-Za-z0-9@._-]"), "_") + ".json"
                val mail = File("data/mail").listFiles { f -> f.name.endsWith(suffix) }?.maxByOrNull { it.name }
                    ?: throw IllegalArgumentException("no $arg mail to ${parts[2]}")
                val link = JSONObject(mail.readText()).getString("link")
                val code = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(link).build()).execute().use { it.code() }
                out.println("  opened $link -> HTTP $code")
            }
            "pick" -> pick(File(line.substringAfter(' ').trim()))
            "shot" -> shot(File(arg))
            else -> throw IllegalArgumentException("unknown step")
        }
    }

    private fun merge(base: JSONObject, over: JSONObject): JSONObject {
        for (key in over.keys()) {
            val b = base.opt(key)
            val o = over.get(key)
            base.put(key, if (b is JSONObject && o is JSONObject) merge(b, o) else o)
        }
        return base
    }

    private fun clickable(v: View): View? {
        var p: Any? = v.parent
        while (p is View) {
            if (p.hasOnClickListeners()) return p
            p = p.parent
        }
        return null
    }

    /** A finger on row n of a list: down and up (a tap), or down, held 1 s, up (a long press). */
    private fun touchRow(listId: String, n: Int, long: Boolean) {
        val list = find(listId)
        if (list is android.widget.Spinner) return list.setSelection(n)
        if (list is AdapterView<*>) {
            // n is an adapter position; only a row that is currently laid out can be reached,
            // since the child index is n minus the first visible position.
            val row = list.getChildAt(n - list.firstVisiblePosition)
            if (long) row.performLongClick() else list.performItemClick(row, n, list.getItemIdAtPosition(n))
            return
        }
        val rv = list as RecyclerView
        // A RecyclerView row that is not laid out is scrolled to first. The tap then goes through
        // touch events at the row's centre, so the app's own touch handling decides between click
        // and long press.
        if (rv.findViewHolderForAdapterPosition(n) == null) {
            rv.scrollToPosition(n)
            settle(2)
        }
        val row = rv.findViewHolderForAdapterPosition(n)?.itemView ?: throw IllegalArgumentException("no row $n")
        val x = (row.left + row.width / 2).toFloat()
        val y = (row.top + row.height / 2).toFloat()
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A data message from FCM, delivered to the app's messaging service. */
    private fun push(file: File) {
        // a data payload, or a record of the FCM stand-in (data/fcm/*.json): its message.data
        val json = JSONObject(file.readText()).let { it.optJSONObject("message")?.optJSONObject("data") ?: it }
        val data = json.keys().asSequence().associateWith { json.get(it).toString() }
        val info = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).first().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<FirebaseMessagingService>
        // The service is created but never started: onMessageReceived is called directly,
        // bypassing onStartCommand, and first() throws if no service handles the messaging action.
        Robolectric.buildService(cls).create().get().onMessageReceived(RemoteMessage(data))
    }

    /** The gallery or camera app answers the front activity's newest request with a copy of the file. */
    private fun pick(file: File) {
        val request = pending.lastOrNull { it.first === stack.lastOrNull() }
            ?: throw IllegalArgumentException("no request to the gallery or camera is pending")
        pending.remove(request)
        val (entry, requestCode, intent) = request
        val copy = file.copyTo(File(app.cacheDir, "${System.currentTimeMillis()}-${file.name}"))
        // the camera (no output file asked) returns its picture in "data", the gallery a Uri
        val result = if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) Intent().putExtra("data", BitmapFactory.decodeFile(copy.path))
            else Intent().setData(Uri.fromFile(copy))
        out.println("  ${intent.action} answered with $copy")
        shadowOf(entry.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, result)
    }

    private fun shot(file: File) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            out.println("  shot: Robolectric's native graphics do not run here; no picture taken")
            return
        }
        val root = (frontDialog()?.window ?: stack.last().activity.window).decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("  shot saved: $file")
    }
}
