package com.obvotec.mikrotikmanager.data.auth

import com.obvotec.mikrotikmanager.data.remote.ApiResult
import com.obvotec.mikrotikmanager.data.remote.AuthApi
import com.obvotec.mikrotikmanager.data.remote.OtpRequested
import com.obvotec.mikrotikmanager.data.remote.ProfileBody
import com.obvotec.mikrotikmanager.data.remote.User
import com.obvotec.mikrotikmanager.data.session.Session
import com.obvotec.mikrotikmanager.data.session.SessionStorage
import com.obvotec.mikrotikmanager.data.session.toSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** مخزنِ احراز هویت: نشست جاری، OTP، و پروفایل. */
class AuthRepository(
    private val api: AuthApi,
    private val sessionStorage: SessionStorage,
    // scopeِ طولانی‌عمر برای ارسال درخواست خروج پس از پاک شدن نشست محلی.
    private val appScope: CoroutineScope,
) {
    /** جریان نشستِ جاری. */
    val session: Flow<Session?>
        get() = sessionStorage.session

    /** نشستِ ذخیره‌شدهٔ جاری. */
    suspend fun currentSession(): Session? = sessionStorage.current()

    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> = api.requestOtp(phone)

    /** کد را تأیید می‌کند؛ در صورت موفقیت توکن‌ها را ذخیره و «کاربر جدید است؟» را برمی‌گرداند. */
    suspend fun verify(phone: String, code: String): ApiResult<Boolean> =
        when (val r = api.verifyOtp(phone, code)) {
            is ApiResult.Ok -> {
                // Tokens are stored only on success; an Err is returned unchanged and leaves the
                // stored session as it was.
                sessionStorage.save(r.value.toSession())
                ApiResult.Ok(r.value.isNewUser)
            }
            is ApiResult.Err -> r
        }

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        email: String,
        releaseNotes: Boolean,
    ): ApiResult<User> =
        when (val r = api.updateProfile(ProfileBody(firstName, lastName, email, releaseNotes))) {
            is ApiResult.Ok -> {
                // The stored user is refreshed only from a successful response.
                sessionStorage.updateUser(r.value)
                r
            }
            is ApiResult.Err -> r
        }

    /** برای خروج: refreshTokenِ جاری برای باطل‌سازی، و سپس پاک‌سازی نشست محلی. */
    suspend fun logout() {
        // Read the refresh token before clearing, because after clear() the current session no
        // longer supplies it.
        val refresh = sessionStorage.current()?.refreshToken
        // The local session is cleared first, so logout returns without waiting for the server
        // call.
        sessionStorage.clear()
        // بی‌صدا و ناهمگام (fire-and-forget) روی appScope.
        if (refresh != null) appScope.launch { api.logout(refresh) }
    }
}
