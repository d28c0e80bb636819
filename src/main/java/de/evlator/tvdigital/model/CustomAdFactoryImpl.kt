/*
 * Turns custom ad settings into a snapping horizontal recipe carousel fed by a JSON feed. createAd
 * asks getData for the feed. getData either answers at once from the one-hour cache in adDataMap
 * or attaches the caller to a running CustomAdTask. The task parses the feed, stores the result
 * with addData and then calls each waiting callback, which pushes the recipes into the adapter.
 * The cache, the task list and the view list live in the companion object, so every factory
 * instance shares them.
 */
package de.evlator.tvdigital.model

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.tvdigital.R
import de.evlator.ads.CustomAdSettings
import de.evlator.ads.ICustomAdFactory
import de.evlator.app.ContextProvider
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.model.EatClubRecipe
import de.evlator.model.EatClubRecipeExternalData
import de.evlator.ui.LinearSnapHelper
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Builds horizontal recipe carousels. Feed data is cached per ad id for LIFE_TIME, and requests
 * for the same ad id and URL are shared across views.
 */
class CustomAdFactoryImpl : ICustomAdFactory {

    /**
     * Returns null unless the ad id and the data URL are both non-blank and the inflated layout
     * contains the custom_ad_container RecyclerView. The view is added to customAdList only after
     * getData has run, so when the data is cached the adapter is filled before createAd returns.
     */
    override fun createAd(ctx: Context, settings: CustomAdSettings): View? {
        logMe(CustomAdFactoryImpl::createAd.name)
        if (settings.adId.isNotBlank() && settings.dataUrl?.isNotBlank() == true) {
            val adView = LayoutInflater.from(ctx)
                .inflate(R.layout.custom_ad_horizontal_recycler_view, null, false)
            val rv = adView.findViewById<RecyclerView>(R.id.custom_ad_container)
            rv?.let {
                val adapter = CustomAdRecyclerAdapter()
                // Moves on by one item when a next item exists. With 4 items, first visible 2
                // scrolls to 3, while first visible 3 stays put. With no visible item the position
                // is -1, so any non-empty list scrolls to 0.
                adapter.setRequestSlideListener {
                    (rv.layoutManager as? LinearLayoutManager)?.let {
                        val currentPosition = it.findFirstVisibleItemPosition()
                        val count = adapter.itemCount
                        if(count > currentPosition + 1) {
                            rv.smoothScrollToPosition(currentPosition + 1)
                        }
                    }
                }
                rv.adapter = adapter
                LinearSnapHelper().attachToRecyclerView(rv)

                // The non-null assertion holds because the check above required dataUrl to be
                // non-blank.
                getData(settings.adId, settings.dataUrl!!, object : ITaskCallback {
                    override fun onFinished() {
                        logMe("getData finished")
                        // Reads the result back from the cache rather than receiving it, so it
                        // depends on the task storing its data before calling back. If the entry
                        // is missing, the adapter is left untouched.
                        adDataMap[settings.adId]?.let {
                            (rv.adapter as? CustomAdRecyclerAdapter)?.setData(it.adData)
                        }
                    }

                    override fun onFailed() {
                        logMe("getData failed")
                        (rv.adapter as? CustomAdRecyclerAdapter)?.setData(null)
                    }
                })

                customAdList.add(WeakReference(adView))
                return adView
            }
        }
        return null
    }

    /**
     * Only logs, as do onResume and onPause; with DEBUG false nothing is written.
     */
    override fun onRefresh(ctx: Context, adView: View?) {
        logMe(CustomAdFactoryImpl::onRefresh.name)
    }

    /**
     * Removes the first weak reference whose view equals adView and returns at once, so the loop
     * never indexes past the shortened list. References whose views were already collected are
     * passed over and stay in the list.
     */
    override fun onDestroy(adView: View?) {
        logMe(CustomAdFactoryImpl::onDestroy.name)
        adView?.let {
            val length = customAdList.size
            for (n in 0 until length) {
                customAdList[n].get()?.let {
                    if (adView == it) {
                        customAdList.removeAt(n)
                        return
                    }
                }
            }
        }
    }

    override fun onResume(adView: View?) {
        logMe(CustomAdFactoryImpl::onResume.name)
    }

    override fun onPause(adView: View?) {
        logMe(CustomAdFactoryImpl::onPause.name)
    }

    companion object {
        private const val TAG = "CustomAdFactoryImpl"
        private const val DEBUG = false
        /**
         * Cache lifetime in milliseconds: one hour.
         */
        private const val LIFE_TIME = 3_600_000L


        internal interface ITaskCallback {
            fun onFinished()
            fun onFailed()
        }

        /**
         * Only adId is a constructor property, so equality and hashing of AdData use adId alone.
         * The recipe list, the URL and the storage time are set after creation.
         */
        internal data class AdData(val adId: String) {
            var adData: List<EatClubRecipe>? = null
            var dataUrl: String? = null
            var time: Long = 0L
        }

        /**
         * Keyed by ad id, holding one cached feed per id. addData replaces any earlier entry for
         * the same id.
         */
        private val adDataMap = HashMap<String, AdData>()
        /**
         * Tasks still running; each removes itself when it finishes or fails.
         */
        private val taskList = mutableListOf<CustomAdTask>()
        private val customAdList = mutableListOf<WeakReference<View>>()


        /**
         * Returns the first listed task with this ad id whatever its URL, so getData compares the
         * URL of that one task only.
         */
        @Synchronized
        private fun getTaskById(adId: String): CustomAdTask? {
            taskList.forEach {
                if (adId == it.adId) {
                    return it
                }
            }
            return null
        }

        /**
         * Expiry example: data stored at time 1,000 is still valid at 3,601,000 and is removed at
         * 3,601,001, because the test is strict. A cache hit calls onFinished synchronously before
         * returning and starts no request. The lock on adDataMap is released before the task list
         * is checked.
         */
        @Synchronized
        private fun getData(adId: String, url: String, callback: ITaskCallback? = null)  {
            logMe("getData for adId = $adId and url = $url")
            synchronized(adDataMap) {
                val timeNow = System.currentTimeMillis()
                var data: AdData? = adDataMap[adId]
                if (data != null) {
                    if (data.time + LIFE_TIME < timeNow) {
                        logMe("data to old, remove")
                        adDataMap.remove(adId)
                        data = null
                    }
                }
                if (data != null) {
                    logMe("data found")
                    callback?.onFinished()
                    return
                } else {
                    logMe("try request data")
                }
            }
            synchronized(taskList) {
                var task: CustomAdTask? = null
                // Matching is by ad id and URL. A second ad id with the same URL starts its own
                // task, so its result is stored under its own adId.
                getTaskById(adId)?.takeIf { it.dataUrl == url }?.let {
                    callback?.let { c -> it.addCallback(c) }
                    task = it
                }
                // The new task is registered before execute, so later calls for the same ad id and
                // URL attach to it.
                if (task == null) {
                    logMe("create task for adId = $adId and url = $url")
                    task = CustomAdTask(adId, url, callback)
                    taskList.add(task!!)
                    task!!.execute(3)
                } else {
                    logMe("there is already a task for this url running, add callback and skip")
                }
            }
        }

        @Synchronized
        private fun addData(data: AdData) {
            logMe("add data: ${data.adId}, ${data.dataUrl}")
            synchronized(adDataMap) {
                val old = adDataMap.put(data.adId, data)
            }
        }

        /**
         * Writes debug output only when DEBUG is true, and that constant is false.
         */
        internal fun logMe(message: String) {
            if (DEBUG) {
                Log.d(TAG, message)
            }
        }

        /**
         * Fetches and parses one feed. onProcess fills adData; then onFinish or onFailure removes
         * the task from taskList and notifies every callback.
         */
        internal class CustomAdTask(internal val adId: String, internal val dataUrl: String, callback: ITaskCallback? = null) : HttpClientJsonReaderTask() {

            private var adData: AdData? = null
            /**
             * Held until the task finishes or fails, then cleared.
             */
            private val callbacks = mutableListOf<ITaskCallback>()

            init {
                callback?.let {
                    callbacks.add(it)
                }
            }

            override fun getUrl(): URL = URL(dataUrl)

            private var isProcessingError = false

            /**
             * True when the HTTP state is STATE_FAILED or when parsing rejected the body.
             */
            val isError: Boolean
                get() = state == HttpClientTask.STATE_FAILED || isProcessingError

            val isDone: Boolean
                get() = state >= HttpClientTask.STATE_FINISHED

            fun addCallback(callback: ITaskCallback?) {
                callback?.let {
                    callbacks.add(it)
                }
            }

            /**
             * Expects a JSON object. On anything else it flags a processing error and leaves
             * adData null, which onFinish treats as a failure.
             */
            override fun onProcess(jsonReader: JsonReader) {
                logMe("onProcess for adId = $adId and url = $dataUrl")
                if (!jsonReader.optBeginObject()) {
                    isProcessingError = true
                    return
                }
                val newData = mutableListOf<EatClubRecipe>()
                var imageServer: String? = null
                // Keys are read in feed order, so image URLs are built only when imageServer comes
                // before recipes.
                while (jsonReader.hasNext()) {
                    when (jsonReader.nextName()) {
                        "recipes" -> {
                            if (jsonReader.optBeginArray()) {
                                while (jsonReader.hasNext()) {
                                    // A recipe that throws is printed and skipped, and the loop
                                    // goes on with the next element.
                                    try {
                                        EatClubRecipe.fromReader(jsonReader)?.let {
                                            newData.add(it)
                                            imageServer?.let { server ->
                                                val uri = Uri.parse(server)
                                                // Example: server S and a bc_list_row_size of 60 px
                                                // give S/120/42_1.webp for recipe id 42.
                                                it.imageUrl = uri.buildUpon().appendPath((ContextProvider.getAnyContext().resources.getDimensionPixelOffset(
                                                    R.dimen.bc_list_row_size) * 2).toString()).appendPath("${it.id}_1.webp").toString()
                                            }
                                            // Recipes read before the imageServer key get null
                                            // here.
                                            it.imageServer = imageServer
                                        }
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                    }
                                }
                                jsonReader.endArray()
                            } else {
                                // A recipes value that is not an array stops parsing early and
                                // leaves adData null, so the task fails.
                                return
                            }
                        }
                        "imageServer" -> imageServer = jsonReader.optString()
                        else -> jsonReader.skipValue()
                    }
                }
                jsonReader.endObject()
                // Overrides for this ad id replace fields of each recipe whose date has a matching
                // entry. Recipes without a date stay as parsed.
                AbstractAppConfig.getOverridesForCustomAdById(adId)?.let {externalData ->
                    newData.forEach {recipe ->
                        recipe.date?.let {date ->
                            EatClubRecipeExternalData.getOverrideForDate(date, externalData)?.let {
                                recipe.overrideWith(it)
                            }
                        }
                    }
                }
                adData = AdData(adId).also {
                    it.adData = newData
                    it.time = System.currentTimeMillis()
                    it.dataUrl = dataUrl
                }
            }

            /**
             * On success the data is stored before triggerFinished, because createAd's callback
             * reads it back from adDataMap. Failures are routed through onFailure, so both paths
             * remove the task from taskList.
             */
            override fun onFinish() {
                logMe("onFinish for adId = $adId and url = $dataUrl")
                if (isError || adData == null) {
                    onFailure(0, 0, null)
                } else {
                    taskList.remove(this)
                    this.adData?.let {
                        addData(it)
                    }
                    triggerFinished()
                }
            }

            override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
                logMe("onFailure for adId = $adId and url = $dataUrl")
                taskList.remove(this)
                triggerFailed()
            }

            private fun triggerFinished() {
                // Callbacks run newest first, and the list is then cleared, so each fires only
                // once.
                for(n in callbacks.size-1 downTo 0) {
                    callbacks[n].onFinished()
                }
                callbacks.clear()
            }

            private fun triggerFailed() {
                for(n in callbacks.size-1 downTo 0) {
                    callbacks[n].onFailed()
                }
                callbacks.clear()
            }
        }
    }

}
