// Replacement of the service's backend: session, user and configuration endpoints.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.security.SecureRandom

class SessionArea(state: State) : Area(state) {
    private val random = SecureRandom()

    override fun register(r: Router) {
        r.post("{lang}/login/android", ::login)
        r.post("{lang}/user", ::getUser)
        r.post("{lang}/register/android", ::register)
        r.get("usertype/show", ::userTypes)
        r.post("{lang}/lostpassword", ::lostPassword)
        r.post("{lang}/user/password/check", ::passwordCheck)
        r.post("{lang}/user/password/change", ::passwordChange)
        r.post("{lang}/user/save", ::saveUser)
        r.get("{lang}/user/pin", ::getPin)
        r.post("{lang}/user/pin", ::savePin)
        r.post("token/android", ::saveToken)
        r.post("{lang}/resource", ::resources)
        r.get("setting/{key}", ::setting)
        r.get("{lang}/rate/all", ::rates)
        r.get("{lang}/intro", ::intro)
        r.get("{lang}/role/user/{user}", ::role)
    }

    /** The app's User (LoginBean.obj); password = the string the app should keep (see login/getUser). */
    fun userJson(c: Call, u: User, password: String): JsonObject = jo(
        "id" to u.id,
        "username" to u.username,
        "password" to password,
        "role" to u.role,
        "name" to u.name,
        "email" to u.email,
        "address" to u.address,
        "phone" to u.phone,
        "phone2" to u.phone2,
        "code" to u.code,
        "code_sea" to u.code_sea,
        "type" to u.type,
        "type_name" to (state.userTypes.firstOrNull { it.id == u.type }?.name ?: ""),
        "lineid" to u.lineid,
        "wechatid" to u.wechatid,
        "status" to state.text(c.lang, "user_status_" + u.status),
        "_pin" to u.pin,
        "line_uid" to u.line_uid
    )

    /** SendLoginWithToken {username, password = encrypt(typed), action, token}. */
    private fun login(c: Call): Reply {
        val username = c.b("username").trim()
        val password = c.b("password")
        if (username.isEmpty() || password.isEmpty()) return fail(c, "login_required")
        val u = state.userByName(username) ?: return fail(c, "login_unknown_user")
        if (!state.passwordMatches(u, password)) return fail(c, "login_wrong_password")
        if (u.status != "1") return fail(c, "login_not_approved")
        val token = c.b("token")
        if (token.isNotEmpty() && c.b("action") != "0") addToken(u.id, token)
        // As config/CipherConversion.kt encrypts it: the reply carries the string received at login, never the plain password.
        return ok(c, userJson(c, u, password), "login_ok")
    }

    /** SendUsername {username}. password = encrypt(plain), the same string a login sends. */
    private fun getUser(c: Call): Reply {
        val u = state.userByName(c.b("username").trim()) ?: return fail(c, "user_unknown")
        return ok(c, userJson(c, u, BackendCipher.encrypt(u.password)))
    }

    /** SendRegister; the app sends the password in plain text here. */
    private fun register(c: Call): Reply {
        val username = c.b("username").trim()
        val password = c.b("password")
        val email = c.b("email").trim()
        val name = c.b("name").trim()
        if (username.isEmpty()) return fail(c, "register_username_required")
        if (!username.matches(Regex("^[a-zA-Z]+$"))) return fail(c, "register_username_invalid")
        if (password.length < MIN_PASSWORD) return fail(c, "password_too_short")
        if (!email.matches(EMAIL)) return fail(c, "email_invalid")
        if (name.isEmpty()) return fail(c, "name_required")
        val type = state.userTypes.firstOrNull { it.id == c.b("type") && it.is_show == "1" && it.is_delete == "0" }
            ?: return fail(c, "register_type_unknown")
        if (state.userByName(username) != null) return fail(c, "register_username_taken")
        if (state.users.any { it.email.equals(email, ignoreCase = true) }) return fail(c, "email_taken")
        val id = state.nextId("user")
        state.users.add(
            User(
                id = id,
                username = username,
                password = password,
                name = name,
                email = email,
                phone = c.b("phone").trim(),
                phone2 = c.b("phone2").trim(),
                address = c.b("address").trim(),
                lineid = c.b("lineid").trim(),
                wechatid = c.b("wechatid").trim(),
                type = type.id,
                role = type.role,
                code = "WN" + id.padStart(4, '0'),
                code_sea = "WNS" + id.padStart(4, '0'),
                status = "1",
                pin = c.b("pin").ifEmpty { null },
                upload_file = state.storeUpload(c.b("upload_file"), "user"),
                token_ios = c.b("token_ios"),
                create_date = state.today()
            )
        )
        return ok(c, null, "register_ok")
    }

    private fun userTypes(c: Call): Reply =
        ok(c, state.userTypes.filter { it.is_show == "1" && it.is_delete == "0" }.map {
            jo(
                "child" to it.child, "create_by" to it.create_by, "create_date" to it.create_date, "id" to it.id,
                "is_default" to it.is_default, "is_delete" to it.is_delete, "is_show" to it.is_show,
                "mod_by" to it.mod_by, "mod_date" to it.mod_date, "name" to it.name
            )
        })

    /** SendUsername: a new password is made and mailed (kept in State.outbox). */
    private fun lostPassword(c: Call): Reply {
        val u = state.userByName(c.b("username").trim()) ?: return fail(c, "user_unknown")
        val fresh = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        u.password = fresh
        state.outbox.add(
            OutMail(
                u.id, u.email, state.text(c.lang, "mail_reset_subject"),
                state.text(c.lang, "mail_reset_body").replace("{username}", u.username).replace("{password}", fresh),
                fresh
            )
        )
        return ok(c, null, "reset_ok")
    }

    /** SendPasswordCheck {id, password = stored login password}: obj 1 = still valid, 0 = not. */
    private fun passwordCheck(c: Call): Reply {
        val u = state.user(c.b("id"))
        val valid = u != null && u.status == "1" && state.passwordMatches(u, c.b("password"))
        return ok(c, if (valid) 1 else 0)
    }

    /** SendPasswordCheck {id, password = encrypt(new)}. */
    private fun passwordChange(c: Call): Reply {
        val u = state.user(c.b("id")) ?: return fail(c, "user_unknown")
        val fresh = BackendCipher.decryptOrNull(c.b("password")) ?: return fail(c, "password_invalid")
        if (fresh.length < MIN_PASSWORD) return fail(c, "password_too_short")
        u.password = fresh
        return ok(c, null, "password_changed")
    }

    /** SendUserSave {id, name, email, phone, address, phone2}. */
    private fun saveUser(c: Call): Reply {
        val u = state.user(c.b("id")) ?: return fail(c, "user_unknown")
        val name = c.b("name").trim()
        val email = c.b("email").trim()
        if (name.isEmpty()) return fail(c, "name_required")
        if (!email.matches(EMAIL)) return fail(c, "email_invalid")
        if (state.users.any { it !== u && it.email.equals(email, ignoreCase = true) }) return fail(c, "email_taken")
        u.name = name
        u.email = email
        u.phone = c.b("phone").trim()
        u.address = c.b("address").trim()
        u.phone2 = c.b("phone2").trim()
        return ok(c, null, "profile_saved")
    }

    /** ?user= (id or username) &password=: obj = the stored PIN string, "" when none. */
    private fun getPin(c: Call): Reply {
        val u = (state.user(c.q("user")) ?: state.userByName(c.q("user")))
            ?.takeIf { state.passwordMatches(it, c.q("password")) }
            ?: return fail(c, "auth_failed", "")
        return ok(c, u.pin ?: "")
    }

    /** SendUserPin {username, password, pin = encrypt(6 digits)}: kept as received. */
    private fun savePin(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val pin = c.b("pin")
        if (BackendCipher.decryptOrNull(pin)?.matches(Regex("^[0-9]{6}$")) != true) return fail(c, "pin_invalid")
        u.pin = pin
        return ok(c, null, "pin_saved")
    }

    /** SendToken {user, action "1" add / "0" remove, token}. A token belongs to one user at a time. */
    private fun saveToken(c: Call): Reply {
        val token = c.b("token")
        if (token.isEmpty()) return fail(c, "token_required")
        if (c.b("action") == "0") {
            state.tokens.removeAll { it.token == token }
            return ok(c, null)
        }
        state.user(c.b("user")) ?: return fail(c, "user_unknown")
        addToken(c.b("user"), token)
        return ok(c, null)
    }

    private fun addToken(user: String, token: String) {
        state.tokens.removeAll { it.token == token }
        state.tokens.add(DeviceToken(user, token))
    }

    private fun resources(c: Call): Reply =
        ok(c, (state.resources[c.lang] ?: emptyMap<String, String>()).map { (k, v) -> jo("name" to k, "resource" to v) })

    /** setting/{key} (no language in the path: titles in th). */
    private fun setting(c: Call): Reply {
        val s = state.setting(c.p("key")) ?: return fail(c, "setting_unknown")
        return ok(c, jo("key" to s.key, "resource" to s.resource?.let { it[c.lang] ?: it["th"] }, "value" to s.value))
    }

    private fun rates(c: Call): Reply =
        ok(c, state.settings.filter { it.rate }.map {
            jo("key" to it.key, "resource" to it.resource?.let { r -> r[c.lang] ?: r["th"] }, "value" to it.value)
        })

    /** obj = image URLs, url = links (relative links resolve against this server); empty lists when staff set none. */
    private fun intro(c: Call): Reply {
        return ok(
            c, state.intro.images.map { c.fileUrl(it) }, "ok",
            "url" to state.intro.links.map { if (it.startsWith("http")) it else c.base + it.trimStart('/') }
        )
    }

    /** Menu keys of the user's role with their localized titles. */
    private fun role(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val titles = state.menuTitles[c.lang] ?: emptyMap<String, String>()
        return ok(c, (state.roles[u.role] ?: emptyList<String>()).map { jo("name" to it, "resource" to (titles[it] ?: it)) })
    }

    companion object {
        const val MIN_PASSWORD = 7
        private const val ALPHABET = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
