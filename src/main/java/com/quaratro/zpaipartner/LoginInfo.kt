package com.quaratro.zpaipartner

/** The saved login: the number last logged in with ("" when none) and whether it is logged in. */
data class LoginInfo(val phoneNumber: String, val isLoggedIn: Boolean)
