/*
 * Declares the Retrofit HTTP endpoints for auth, memories, their media and their comments, each as
 * a suspend function called from a coroutine. Most calls decode the response body into a DTO,
 * while the three delete calls return a raw Response so the caller checks the status itself.
 */
package cat.memory.android.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MemoryApi {
    @POST("api/auth/register")
    suspend fun register(@Body request: AuthRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body request: AuthRequest): AuthResponse

    /**
     * Null arguments are left out of the query string, so a call with no arguments sends no filter
     * or paging parameters.
     */
    @GET("api/memories")
    suspend fun memories(
        @Query("query") query: String? = null,
        @Query("start") start: String? = null,
        @Query("end") end: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: String? = null
    ): MemoryListResponse

    @GET("api/memories/{id}")
    suspend fun memory(@Path("id") memoryId: Long): MemoryDto

    @POST("api/memories")
    suspend fun createMemory(@Body request: CreateMemoryRequest): MemoryDto

    /**
     * Takes the same request type as createMemory, so an update sends the same fields as a create.
     */
    @PUT("api/memories/{id}")
    suspend fun updateMemory(
        @Path("id") memoryId: Long,
        @Body request: CreateMemoryRequest
    ): MemoryDto

    /**
     * Returning Response<Unit> means a non-2xx status does not throw, so the caller reads the
     * status code instead.
     */
    @DELETE("api/memories/{id}")
    suspend fun deleteMemory(@Path("id") memoryId: Long): Response<Unit>

    /**
     * Each MultipartBody.Part carries its own form name, so the list takes no part name, and the
     * media_meta part is left out when it is null.
     */
    @Multipart
    @POST("api/memories/{id}/media")
    suspend fun uploadMedia(
        @Path("id") memoryId: Long,
        @Part media: List<MultipartBody.Part>,
        @Part("media_meta") mediaMeta: RequestBody? = null
    ): MediaUploadResponse

    @GET("api/media/{id}/metadata")
    suspend fun mediaMetadata(@Path("id") mediaId: Long): MediaMetadataDto

    @POST("api/memories/{id}/comments")
    suspend fun comment(
        @Path("id") memoryId: Long,
        @Body request: CreateCommentRequest
    ): CommentDto

    @DELETE("api/memories/{id}/comments/{commentId}")
    suspend fun deleteComment(
        @Path("id") memoryId: Long,
        @Path("commentId") commentId: Long
    ): Response<Unit>

    @DELETE("api/memories/{id}/media/{mediaId}")
    suspend fun deleteMemoryMedia(
        @Path("id") memoryId: Long,
        @Path("mediaId") mediaId: Long
    ): Response<Unit>

    @PUT("api/memories/{id}/media-order")
    suspend fun updateMediaOrder(
        @Path("id") memoryId: Long,
        @Body request: UpdateMediaOrderRequest
    ): MemoryDto
}
