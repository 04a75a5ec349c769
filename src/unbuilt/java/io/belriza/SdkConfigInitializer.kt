/*
 * On construction, registers a StoredConfigProvider with the sdk as an install-id source. When
 * that source's execute runs, it reads the config string stored in the database, parses it into
 * RulesConfig and applies it to the logger and to the HTTP client's event rules. Any failure while
 * reading or parsing is logged and treated as no stored config, so execute then changes nothing.
 */
package io.belriza

import io.belriza.common.InstallIdSource
import org.json.JSONObject

internal class SdkConfigInitializer(
    private val sdk: BelriZaSdkImpl,
    private val databaseInterface: DatabaseInterface,
    private val logger: Logger,
    private val httpClient: HttpClient
) {
    internal class StoredConfigProvider(
        private val databaseInterface: DatabaseInterface,
        private val logger: Logger,
        private val httpClient: HttpClient
    ) : InstallIdSource {
        suspend fun readStoredConfig(): RulesConfig? {
            return try {
                // use closes the session even when reading throws, and a missing stored config
                // yields null without parsing.
                val storedConfig = databaseInterface.openSession().use { databaseSession ->
                    databaseSession.readSdkConfig()
                }
                storedConfig?.let {
                    RulesConfig(JSONObject(it))
                }
            } catch (t: Throwable) {
                val message = "Failed to parse stored SDK config"
                logger.error(message, t)
                null
            }
        }

        override suspend fun execute() {
            readStoredConfig()?.also { config ->

                logger.applyConfig(config)

                httpClient.setEventRules(
                    config.eventRules
                        .rules
                )
            }
        }
    }

    init {
        registerConfigProvider()
    }

    private fun registerConfigProvider() {
        sdk.addInstallIdSource(
            StoredConfigProvider(
                databaseInterface,
                logger,
                httpClient
            )
        )
    }
}
