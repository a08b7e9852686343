package com.jalvavex.indelight2.data

class ApiConfig {
    companion object {

        /**
         * Retrofit requires the base URL to end with a slash. The setting indelight.api.url points it elsewhere.
         */
        private val BASE_URL: String = System.getProperty("indelight.api.url", "https://api.example/")

        val baseUrl: String
            get() = BASE_URL
    }
}
