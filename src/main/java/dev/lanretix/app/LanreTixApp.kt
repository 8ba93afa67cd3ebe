/*
 * Builds the process-wide Store and Api, starts profiling, installs crash capture, and acts as
 * Coil's image-loader factory with small caches.
 */
package dev.lanretix.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Application-scoped singletons. The store needs a Context; the api is plain.
 */
class LanreTixApp : Application(), ImageLoaderFactory {
    lateinit var store: Store
        private set
    lateinit var api: Api
        private set

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        api = Api()
        // CrashLog.install immediately replays any crash saved by the previous process through
        // Profile, so profiling is started first.
        Profile.start()
        CrashLog.install(this)
    }

    /**
     * Coil asks this factory for its app-wide loader; hardware bitmaps and crossfade are turned
     * off.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .allowHardware(false)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizeBytes(4 * 1024 * 1024) // 4 MB
                .build()
        }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("coil"))
                .maxSizeBytes(32L * 1024 * 1024) // 32 MB on disk
                .build()
        }
        .crossfade(false)
        .build()
}
