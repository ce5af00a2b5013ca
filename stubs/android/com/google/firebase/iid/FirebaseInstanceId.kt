// Stand-in for com.google.firebase:firebase-iid (FirebaseInstanceId): the real class registers with Google's servers,
// which no run here may contact. The token is a random id made locally, one per process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val INSTANCE by lazy { FirebaseInstanceId() }

        // This never throws; the library's getInstance fails when no FirebaseApp has been
        // initialised.
        @JvmStatic
        fun getInstance(): FirebaseInstanceId = INSTANCE
    }
}
