package gg.torvidor.client

// Exchanges the sign-in code and completes the account login.
fun completeMicrosoftLogin(code: String, request: MsAuth.AuthRequest): Account =
    MsAuth.completeLogin(MsAuth.exchangeCode(code, request))
