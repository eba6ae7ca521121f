/*
 * Builds the app's only screen in code: the framework status, fixed help texts, one row per store
 * in Targets, and, when DeepSleepRepair.supported holds, a repair flow that scans first and then
 * applies. Repair work runs on a background executor, and its result is posted back to the UI
 * thread. There, a scan keeps its package list in found and shows the apply button, and the apply
 * button hands that same list back to DeepSleepRepair.run. The static frameworkInjected flag is
 * read only once, in onCreate, so the status text reflects its value when the activity is created.
 */
package net.renvezo.sleepstore

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Created lazily on first use, so a device where repair is unsupported never creates it,
     * because only the repair buttons call repair().
     */
    private val repairWorker by lazy { BackgroundExecutors.serial("DeepSleepRepair") }
    /**
     * Every text() and button() call appends to this container, so views appear in the order
     * onCreate makes those calls.
     */
    private lateinit var content: LinearLayout
    /**
     * Initialised only in the supported branch of onCreate; repair() uses it, but only buttons
     * made in that same branch can call repair().
     */
    private lateinit var repairStatus: TextView
    private lateinit var repairApply: Button
    /**
     * Replaced by every scan; the apply button sends exactly this list, so apply always repairs
     * what the latest scan found.
     */
    private var found = emptyList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R has no layouts or ids, so the screen is built in code.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16 dp to pixels: at density 2.0 that is 32 px on every side.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        if (frameworkInjected) {
            text(R.string.framework_active)
        } else {
            text(R.string.framework_inactive)
            text(R.string.framework_hint)
        }
        listOf(R.string.protection_title, R.string.protection_body, R.string.setup_title, R.string.setup_body, R.string.scope_notice)
            .forEach(::text)
        // LABELS must have an entry for each index of PACKAGES, or storeRow throws
        // IndexOutOfBoundsException.
        Targets.PACKAGES.indices.forEach(::storeRow)
        text(R.string.repair_title)
        text(R.string.repair_description)
        if (DeepSleepRepair.supported) {
            button(R.string.repair_scan) { repair(null) }
            repairStatus = text("")
            // The lambda reads found when it is clicked, not now, so it picks up the list from the
            // latest scan; the button stays hidden until a scan finds something.
            repairApply = button(R.string.repair_apply) { repair(found) }.apply { visibility = View.GONE }
        } else {
            text(R.string.repair_unavailable)
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }

    private fun storeRow(index: Int) {
        // Null when no matching store is installed; the row then shows the not-installed text, and
        // its button can only show the toast.
        val installed = Targets.installedPackage(this, index)
        text(Targets.LABELS[index])
        text(installed ?: getString(R.string.not_installed))
        button(R.string.open_store) {
            // An installed package with no launcher activity also yields null here and takes the
            // toast branch.
            val intent = installed?.let(packageManager::getLaunchIntentForPackage)
            if (intent == null) {
                Toast.makeText(this, R.string.store_unavailable, Toast.LENGTH_SHORT).show()
            } else {
                startActivity(intent)
            }
        }
    }

    /** A scan when packages is null, else the repair of those packages; the result shows below. */
    private fun repair(packages: List<String>?) {
        // DeepSleepRepair.run runs off the main thread; runCatching turns any exception it throws
        // into the unavailable text instead of letting it escape the worker.
        repairWorker.execute {
            val result = runCatching { DeepSleepRepair.run(this, packages) }
            runOnUiThread {
                // Hidden before any result is shown, so a failure or a finished repair never
                // leaves the button offering an old list; only a scan that finds packages shows it
                // again.
                repairApply.visibility = View.GONE
                // packages == null is what tells a scan from a repair, and the two read different
                // keys of the returned JSON.
                result.onSuccess { if (packages == null) showScan(it) else showRepair(it) }
                    .onFailure { repairStatus.setText(R.string.repair_unavailable) }
            }
        }
    }

    private fun showScan(result: JSONObject) {
        found = result.getJSONArray("packages").strings()
        if (found.isEmpty()) {
            repairStatus.setText(R.string.repair_none)
            return
        }
        // For example, a scan that finds a and b formats repair_found with 2 and "a, b".
        repairStatus.text = getString(R.string.repair_found, found.size, found.joinToString(", "))
        repairApply.visibility = View.VISIBLE
    }

    private fun showRepair(result: JSONObject) {
        // repaired and failed are arrays counted by their length, while skipped is read as a plain
        // integer.
        repairStatus.text = getString(
            R.string.repair_result,
            result.getJSONArray("repaired").length(),
            result.getJSONArray("failed").length(),
            result.getInt("skipped"),
        )
    }

    /**
     * Builds a list as long as the array, where element i comes from getString(i).
     */
    private fun JSONArray.strings() = List(length(), ::getString)

    private fun text(id: Int) = text(getString(id))

    /**
     * Creates the view, appends it to content and returns it, so callers such as onCreate can keep
     * a reference to it.
     */
    private fun text(value: String) = TextView(this).apply { text = value }.also(content::addView)

    private fun button(id: Int, onClick: (View) -> Unit) =
        Button(this).apply { setText(id); setOnClickListener(onClick) }.also(content::addView)

    companion object {
        /** Set by StoreHook, by reflection, when the module is loaded into this app's process. */
        @JvmField
        @Volatile
        var frameworkInjected = false
    }
}
