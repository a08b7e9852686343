package com.jalvavex.indelight2.data

class ApiConfig {
    companion object {

        /**
         * Retrofit requires the base URL to end with a slash.
         */
        private val BASE_URL: String = "https://api.example/"

        fun getBaseUrl(): String {
            return BASE_URL
        }
    }
}
