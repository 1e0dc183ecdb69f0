/*
 * Declares the user API as a Retrofit interface. Utils.getUserServiceWithURL builds the
 * implementation, and each method returns an unstarted Call whose raw ResponseBody the caller must
 * parse. Endpoints under /v1/user/current, the inbox, content and app take the full Authorization
 * header value. The public, tenant, forgot/reset and onboarding endpoints take a tenant id, API
 * key or code instead. Paths begin with "/", so Retrofit resolves them against the host of the
 * base URL and drops any path the base URL carries.
 */
package co.pritavio.androidcore;

import co.pritavio.androidcore.model.user.ChangePasswordRequest;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserService {

    @Headers("Content-Type: application/json")
    @GET("/v1/user/sso")
    Call<ResponseBody> getSSOs(@Header("Authorization") String token);

    /**
     * Sends an X-Api-Key header instead of a user token, so no logged-in session is needed for
     * this lookup.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/tenants")
    Call<ResponseBody> getTenants(@Header("X-Api-Key") String apiKey);

    /**
     * Retrofit URL-encodes ssoID into the path and throws IllegalArgumentException if it is null.
     * A null redirectUrl just leaves the redirect_url query parameter out.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/sso/{ssoID}/login")
    Call<ResponseBody> ssoLogin(@Header("Authorization") String token, @Path("ssoID") String ssoID, @Query("redirect_url") String redirectUrl);

    @Headers("Content-Type: application/json")
    @GET("/v1/user/app")
    Call<ResponseBody> getApplication(@Header("Authorization") String token);

    @Headers("Content-Type: application/json")
    @GET("/v1/user/content/pages/{pageID}")
    Call<ResponseBody> getPage(@Header("Authorization") String token, @Path("pageID") String pageID);

    /**
     * Sends no Authorization header; tenant_id and locale go in the query string, and either one
     * is omitted when null.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/public/app")
    Call<ResponseBody> getPublicApplication(@Query("tenant_id") String tenantId, @Query("locale") String locale);
    
    @Headers("Content-Type: application/json")
    @GET("/v2/user/public/config")
    Call<ResponseBody> getConfig(@Query("tenant_id") String tenantId);

    @Headers("Content-Type: application/json")
    @GET("/v1/user/current")
    Call<ResponseBody> getUser(@Header("Authorization") String token);

    /**
     * Paging uses limit and offset, which are primitives and so are always sent. For example,
     * limit 20 with offset 40 asks for items 41 to 60. The hash value is passed through as a query
     * parameter.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/inbox")
    Call<ResponseBody> getInbox(@Header("Authorization") String token, @Query("hash") String hash, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * The boolean is sent as the text "true" or "false" in the read_status query parameter.
     */
    @Headers("Content-Type: application/json")
    @PUT("/v1/user/inbox/{messageID}")
    Call<ResponseBody> setMessageRead(@Header("Authorization") String token, @Path("messageID") String messageId, @Query("read_status") boolean isRead);

    @Headers("Content-Type: application/json")
    @DELETE("/v1/user/inbox/{messageID}")
    Call<ResponseBody> deleteMessage(@Header("Authorization") String token, @Path("messageID") String messageId);

    @Headers("Content-Type: application/json")
    @DELETE("/v1/user/inbox/all")
    Call<ResponseBody> deleteAllMessages(@Header("Authorization") String token);

    /**
     * Both password-recovery calls carry no token. Their request objects become the JSON body
     * through the converter installed in Utils.getUserServiceWithURL.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/auth/user/forgot")
    Call<ResponseBody> forgotPassword(@Body ForgotPasswordRequest requestBody);

    @Headers("Content-Type: application/json")
    @POST("/v1/auth/user/reset")
    Call<ResponseBody> resetPassword(@Body ResetPasswordRequest requestBody);

    /**
     * Authorization here carries a client token rather than the user token, and the tenant is
     * given in the X-Tenant-Id header. The TokenRequest body is serialized by the installed
     * converter.
     */
    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v2/auth/user/token")
    Call<ResponseBody> getToken(@Header("Authorization") String clientToken, @Header("X-Tenant-Id") String tenantId, @Body TokenRequest body);

    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v2/auth/user/validate")
    Call<ResponseBody> validateCredentials(@Header("Authorization") String clientToken, @Header("X-Tenant-Id") String tenantId);

    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v1/auth/user/mfa/send")
    Call<ResponseBody> sendMFA(@Header("Authorization") String clientToken, @Header("X-Tenant-Id") String tenantId, @Body SendMFARequest body);

    /**
     * Registers the device's push token for the current user under the gcm path.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/messaging/register/gcm")
    Call<ResponseBody> registerGcmToken(@Header("Authorization") String token, @Body SendPushTokenRequest requestBody);

    /**
     * Utils.logout enqueues this call with the Firebase instance id and stored push token, then
     * clears local state without waiting for the reply.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/current/logout")
    Call<ResponseBody> logout(@Header("Authorization") String token, @Body LogoutRequest requestBody);

    @Headers("Content-Type: application/json")
    @PUT("/v1/user/current/settings")
    Call<ResponseBody> changeSettings(@Header("Authorization") String token, @Body ChangeSettingsRequest requestBody);

    @Headers("Content-Type: application/json")
    @POST("/v1/user/current/reset_password")
    Call<ResponseBody> changePassword(@Header("Authorization") String token, @Body ChangePasswordRequest requestBody);

    /**
     * Unlike the other /v1/user/current calls, this v2 endpoint needs both the user token and the
     * X-Tenant-Id header.
     */
    @Headers("Content-Type: application/json")
    @PUT("/v2/auth/user/commprefs")
    Call<ResponseBody> updateCommprefs(@Header("Authorization") String token, @Header("X-Tenant-Id") String tenantId, @Body UpdateCommprefsRequest requestBody);

    /**
     * All five lookup values are query parameters, and any null one is omitted from the URL.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/onboarding/anonymous/lookup")
    Call<ResponseBody> lookupAnonymousUser(@Query("tenant") String tenant, @Query("last_name") String lastName,
                                           @Query("date_of_birth") String DOB, @Query("employee_id") String employeeID,
                                           @Query("pin") String pin);

    @Headers("Content-Type: application/json")
    @GET("/v1/user/onboarding/anonymous")
    Call<ResponseBody> validateOnboardingPassword(@Query("tenant") String tenant, @Query("password") String password);

    /**
     * Shares the onboardingCode path segment with completeOnboarding, which posts the
     * CompleteOnboardingRequest body for that same code.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/onboarding/{onboardingCode}")
    Call<ResponseBody> getOnboardingInfo(@Path("onboardingCode") String onboardingCode, @Query("tenant") String tenant);

    @Headers("Content-Type: application/json")
    @POST("/v1/user/onboarding/{onboardingCode}/onboard")
    Call<ResponseBody> completeOnboarding(@Path("onboardingCode") String onboardingCode, @Body CompleteOnboardingRequest requestBody);
}
