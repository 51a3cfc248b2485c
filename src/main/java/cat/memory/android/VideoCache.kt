/*
 * Builds progressive media source factories whose reads all go through one shared disk cache. The
 * cache is created on first use under the app cache directory and limited by least-recently-used
 * eviction.
 */
package cat.memory.android

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File

/** Process-wide Media3 cache for preview videos. */
@UnstableApi
object VideoCache {
    /**
     * 2 × 1024³ = 2,147,483,648 bytes (2 GiB).
     */
    private const val MAX_CACHE_BYTES = 2L * 1024L * 1024L * 1024L

    @Volatile
    private var cache: SimpleCache? = null

    fun mediaSourceFactory(context: Context): ProgressiveMediaSource.Factory {
        // The application context is used because the cache and database provider outlive any
        // caller.
        val appContext = context.applicationContext
        // Double-checked locking ensures that only one SimpleCache is ever opened on this
        // directory; Media3 rejects a second instance on the same folder.
        val cacheInstance = cache ?: synchronized(this) {
            cache ?: SimpleCache(
                File(appContext.cacheDir, "video_preview_cache"),
                LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                StandaloneDatabaseProvider(appContext),
            ).also { cache = it }
        }

        // Cache misses are served by this upstream source.
        val upstreamFactory = DefaultDataSource.Factory(appContext)
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(cacheInstance)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        return ProgressiveMediaSource.Factory(dataSourceFactory)
    }
}
